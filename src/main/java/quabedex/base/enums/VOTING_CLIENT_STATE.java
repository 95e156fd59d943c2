/*
 * Names of the states a voting client can be in.
 */
package quabedex.base.enums;

public enum VOTING_CLIENT_STATE {
	waiting, listening, tan, asking
}
