package quabedex.base.enums;

/** enumeration for data file format */
public enum DATAFILEFORMAT
{ASCII,AUDIO,CSV,CSVGTC,MISC,OPN,PHOTO,SPSS,UNKNOWN,VIDEO}
