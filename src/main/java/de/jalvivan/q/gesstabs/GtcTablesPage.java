/*
 * Holds the state of the table-selection page: the survey name, the result kinds in results, an
 * error list and a heading text. The constructor tags it with UI_PAGE.gtcselection. The heading
 * starts as the table menu title and switches to the error title only when setErr receives a
 * non-empty list.
 */
package de.jalvivan.q.gesstabs;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

public class GtcTablesPage extends Base
{
  /***************************************************************************************/
	/*    S T A T I C F I N A L S                                                          */
	/***************************************************************************************/
  private static final long serialVersionUID = -2002848179329569791L;
  
  /***************************************************************************************/
	/*    M E M B E R S                                                                    */
	/***************************************************************************************/
	private String mainHeader = Resources.getResourceString("TITLE_TABLE_MENU");
  private String survey;
  /**
   * The four type_ fields hold enum constant names as plain strings, not the GTC_RESULT values
   * themselves.
   */
  private String type_html = GTC_RESULT.html.name();
  private String type_excel = GTC_RESULT.exceloutashtml.name();
  private String type_officeexport = GTC_RESULT.officeexport.name();
  private String type_pdf = GTC_RESULT.printfilepdf.name();
  private List<String> err = new LinkedList<>();
  private List<GTC_RESULT> results = new LinkedList<GTC_RESULT>();

  /***************************************************************************************/
	/*    C O N S T R U C T O R                                                            */
	/***************************************************************************************/
  
  public GtcTablesPage(String surveyName)
  {
    super(UI_PAGE.gtcselection);
    survey = surveyName;
  }

  /***************************************************************************************/
	/*    G E T /S E T S                                                                   */
	/***************************************************************************************/
  
  public List<GTC_RESULT> getResults()
  {
    return results;
  }

  public void setResults(List<GTC_RESULT> results)
  {
    this.results = results;
  }

  public String getSurvey()
  {
    return survey;
  }

  public void setSurvey(String survey)
  {
    this.survey = survey;
  }

  public List<String> getErr()
  {
    return err;
  }

  /**
   * Once switched to the error title, the heading is not restored by a later null or empty list.
   */
  public void setErr(List<String> err)
  {
    this.err = err;
    if (err != null)
    {
      if (!err.isEmpty())
        mainHeader = Resources.getResourceString("TITLE_GTC_ERROR");
    }
  }

  /**
   * Appends to the current list without touching the heading, so the error title appears only
   * through setErr.
   */
  public void addErr(String text)
  {
    err.add(text);
  }
}
