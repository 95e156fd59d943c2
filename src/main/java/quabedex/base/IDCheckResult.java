/*
 * Result of an ID check: one of four type codes plus a count, both defaulting to zero.
 */
package quabedex.base;

class IDCheckResult {
    public final static int INVALID = 0;
    public final static int INFINITE = 1;
    public final static int MULTI = 2;
    public final static int ONCE = 3;

    public int type = INVALID;
    public int count = 0;
    
    /**
     * Unknown type codes print as an empty name, for example "IDCheckResult, type: , count: 0".
     */
    public String toString() {
        String s;
        switch (type) {
        case INVALID: s = "INVALID"; break;
        case INFINITE: s = "INFINITE"; break;
        case MULTI: s = "MULTI"; break;
        case ONCE: s = "ONCE"; break;
        default: s = "";
        }
        return "IDCheckResult, type: " + s + ", count: " + count;
    }
  
}
