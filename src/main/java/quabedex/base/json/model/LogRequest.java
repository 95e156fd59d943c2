/*
 * Carries the parameters of a log request: file name, survey, respondent id, case id, mode,
 * screen, interviewer and a column list. Each field is read and written through a plain getter and
 * setter with no checks, and every field starts null.
 */
package quabedex.base.json.model;

import java.io.Serializable;

public class LogRequest implements Serializable
  {
  private static final long serialVersionUID = 4354043045629192590L;
  private String filename;
  private String survey;
  private String respid;
  /**
   * A boxed Long, so it can be null; unboxing a null value into a long throws
   * NullPointerException.
   */
  private Long caseid;
  private String mode;
  private String screen;
  private String interviewer;
  private String[] columns;
  
  public String getFilename ()
    {
    return filename;
    }
  
  public void setFilename (String filename)
    {
    this.filename = filename;
    }
  
  public String getSurvey ()
    {
    return survey;
    }
  
  public void setSurvey (String survey)
    {
    this.survey = survey;
    }
  
  public String getRespid ()
    {
    return respid;
    }
  
  public void setRespid (String respid)
    {
    this.respid = respid;
    }
  
  public String getScreen ()
    {
    return screen;
    }
  
  public void setScreen (String screen)
    {
    this.screen = screen;
    }
  
  public Long getCaseid ()
    {
    return caseid;
    }
  
  public void setCaseid (Long caseid)
    {
    this.caseid = caseid;
    }
  
  public String[] getColumns ()
    {
    return columns;
    }
  
  /**
   * Stores the array reference itself, so later changes to the caller's array show here.
   */
  public void setColumns (String[] columns)
    {
    this.columns = columns;
    }
  
  public String getMode ()
    {
    return mode;
    }
  
  /**
   * The mode is kept as a plain string, with no check against any set of modes.
   */
  public void setMode (String modestr)
    {
    this.mode = modestr;
    }


  public String getInterviewer ()
    {
    return interviewer;
    }


  public void setInterviewer (String interviewer)
    {
    this.interviewer = interviewer;
    }
  
  
  
  }
