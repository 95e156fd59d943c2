package quabedex.base.enums;

/**
 * Folder of a survey file opened from the admin pages.
 */
public enum LOCATION
{
	doc, gtc, surveyroot, text
}
