/*
 * Two voting modes, named id and password.
 */
package quabedex.base.enums;

public enum VOTING_MODE {
	id, password
}
