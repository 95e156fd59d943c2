package quabedex.base.enums;

/**
 * Kind of a captured media file; each but all is also the name of its folder.
 */
public enum MEDIA_TYPE
{
	all, misc, audio, photo, video
}
