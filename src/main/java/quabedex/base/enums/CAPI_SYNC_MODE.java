package quabedex.base.enums;

/**
 * How a CAPI device synchronises with its server.
 */
public enum CAPI_SYNC_MODE
{
	auto, manual
}
