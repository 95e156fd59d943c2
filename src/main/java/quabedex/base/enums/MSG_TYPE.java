package quabedex.base.enums;

/** enumeration for message types */
public enum MSG_TYPE
{

    /**
     * this error leads to an abort of the running
     * compiler, so that there is a definite error within a CRF
     */
    ERROR

    /** just an info */
    ,INFO

    /**
     * warning: this is not critical, but there is something wrong
     * with teh CRF, still usable for production system
     */
    ,WARNING
}
