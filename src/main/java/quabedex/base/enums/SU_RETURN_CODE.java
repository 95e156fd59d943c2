/*
 * Result codes, with ACK and NACK as general replies.
 */
package quabedex.base.enums;

public enum SU_RETURN_CODE
{
	NO_ACCESS,
	NEXT_CASE,
	SURVEY_EXISTS,
	SURVEY_ACTIVE,
	TRANSFER_ERROR,
	TRANSFER_FINISHED,
	ACK, // general
	NACK // general
}
