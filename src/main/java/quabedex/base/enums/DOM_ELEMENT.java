package quabedex.base.enums;

/** enumeration for common DOM elements */
@SuppressWarnings("unused")
public enum DOM_ELEMENT
{
    /**
     * name() yields the upper-case element name, e.g. "H1".
     */
    DIV,
    H1,
    SPAN,
    LABEL
}
