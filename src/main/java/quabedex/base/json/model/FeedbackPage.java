/*
 * Holds the state of one feedback page: a survey name given at construction, a list of Feedback
 * entries, a message and a success flag. It also holds captions that are looked up through
 * Resources.getResourceString when each instance is created. The constructor passes
 * UI_PAGE.feedback to the Base constructor and starts with an empty LinkedList, so getList returns
 * null only after setList(null). Callers fill the list by adding to the list that getList returns
 * or by replacing it through setList. msg starts null and success starts false until their setters
 * run.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;

public class FeedbackPage extends Base
  {
  private static final long serialVersionUID = -6598217851967814947L;
  /**
   * Resource lookups run in field initializers, once per instance and before the constructor body,
   * so a page only sees the resource values in effect when it was built.
   */
  private String mainHeader = Resources.getResourceString ("TITLE_FEEDBACK");
  private String survey;
  private String msg;
  private boolean success;
  private final String txtCancel = Resources.getResourceString("TXT_CANCEL");
  private final String txtCase = Resources.getResourceString("TXT_CASE");
  private final String txtDate = Resources.getResourceString("TXT_DATE");
  private final String txtDescription = Resources.getResourceString("TXT_DESCRIPTION");
  private final String txtDone = Resources.getResourceString("TXT_DONE");
  private final String txtEditFeedback = Resources.getResourceString("TXT_EDIT_FEEDBACK");
  private final String txtErrorReport = Resources.getResourceString("TXT_ERROR_REPORT");
  private final String txtPrint = Resources.getResourceString("TXT_PRINT");
  private final String txtResolution = Resources.getResourceString("TXT_RESOLUTION");
  private final String txtResponse = Resources.getResourceString("TXT_RESPONSE");
  private final String txtSave = Resources.getResourceString("TXT_SAVE");
  private final String txtScreen = Resources.getResourceString("TXT_SCREEN");
  private final String txtScreenshot = Resources.getResourceString("TXT_SCREENSHOT");
  private final String txtSystem = Resources.getResourceString("TXT_SYSTEM");
  private final String txtYourResponse = Resources.getResourceString("TXT_YOUR_RESPONSE");
  private List<Feedback>list;
  
  public FeedbackPage (String survey)
    {
    super(UI_PAGE.feedback);
    this.survey = survey;
    list = new LinkedList<> ();
    }


  public List<Feedback> getList ()
    {
    return list;
    }


  /**
   * Stores the reference itself, so later changes the caller makes to its list show through
   * getList.
   */
  public void setList (List<Feedback> list)
    {
    this.list = list;
    }


  public String getMsg ()
    {
    return msg;
    }


  public void setMsg (String msg)
    {
    this.msg = msg;
    }


  public boolean isSuccess ()
    {
    return success;
    }


  public void setSuccess (boolean success)
    {
    this.success = success;
    }

  }
