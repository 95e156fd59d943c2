package quabedex.base.enums;

/** enumeration for data file types */
@SuppressWarnings("unused")
public enum DATAFILETYPE
{ALL,BRK,CMPL}
