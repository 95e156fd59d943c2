package quabedex.base.enums;

/**
 * Outcome of starting a survey.
 */
public enum SURVEYSTARTRESULT
{
	success, brokenlink, idinvalid, idinvalidstate, idclosed, inuse, badpassword, enterpassword, badinterviewer, badmixedmode, catiheadermissing, demoversion, surveyclosed
}
