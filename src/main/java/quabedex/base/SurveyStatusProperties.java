package quabedex.base;

/**
 * 
 * Die wichtigsten Zählerwerte
 * 
 *
 */
public class SurveyStatusProperties
{
  /**
   * true == gültig (resume)
   */
  public boolean status;

  /**
   * Plain public counters with no checks; they start at 0.
   */
  public int compl, cancelled, deleted;
}
