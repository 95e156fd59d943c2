/*
 * Public-field holder for an ID check: id, lfd, a valid flag that starts false, an IDSTATE and a
 * mode.
 */
package quabedex.base;

import quabedex.base.enums.IDSTATE;

public class IDRequest {
  public String id;
  public long lfd;
  public boolean valid = false;
  public IDSTATE state;
  
 
  public static final int ID_UNDEF = 0;
  public static final int ID_ONCE = 1;
  public static final int ID_MULTI = 2;
  
  public int mode;
}
