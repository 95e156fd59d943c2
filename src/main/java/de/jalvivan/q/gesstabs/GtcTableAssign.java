package de.jalvivan.q.gesstabs;

import java.io.File;

import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

public class GtcTableAssign extends Base
{
  private static final long serialVersionUID = -8566588567092692037L;

  /***************************************************************************************/
	/*    M E M B E R S                                                                    */
	/***************************************************************************************/
  
  /*
   * filename to assign to userid
   */
  public String tabFilename;
  
  /* 
   * userid to check against
   */
  public String userId;
  
  /*
   * status of TABLE really existing
   */
  public boolean tabExists;
  
  /***************************************************************************************/
	/*    C O N S T R U C T O R                                                            */
	/***************************************************************************************/
	
  public GtcTableAssign(String userId, File tabFile)
  {
    super(UI_PAGE.tableassign);
    this.userId = userId;
    this.tabFilename = tabFile.getName();
    // Reflects whether the file existed when this object was built; it is not checked again later.
    this.tabExists = tabFile.exists();
  }

  /**
   * This constructor does not look at the file system, so tabExists stays false.
   */
  public GtcTableAssign(String userId, String tabFilename)
  {
    super(UI_PAGE.tableassign);
    this.userId = userId;
    this.tabFilename = tabFilename;
  }
  
  @Override
  public String toString()
  {
    // For example, user "u1" and file "t.gtc" give "u1 t.gtc".
    return userId + " " + tabFilename;
  }
}
