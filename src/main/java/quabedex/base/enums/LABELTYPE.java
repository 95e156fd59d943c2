package quabedex.base.enums;

/**
 *nls: , forvalues: #, textblock: $text$, textline: text
 */
public enum LABELTYPE
{
    GROUP,  // labels
    SPLIT,
    TEXT,   // textblock / textline
    VALUE
}
