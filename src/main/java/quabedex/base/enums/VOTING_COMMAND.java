/*
 * Voting command names: discover, url, reset and hereiam.
 */
package quabedex.base.enums;

public enum VOTING_COMMAND {
	discover, url, reset, hereiam
}
