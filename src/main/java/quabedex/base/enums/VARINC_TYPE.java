/*
 * Declares the two constants LEGACY and NORMAL, with no fields or behaviour.
 */
package quabedex.base.enums;

public enum VARINC_TYPE {
	LEGACY,
	NORMAL
}
