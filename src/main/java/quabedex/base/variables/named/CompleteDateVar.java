/*
 * A time variable that packs the current year, month and day as year*10000+month*100+day, so its
 * digits read as yyyymmdd.
 */
package quabedex.base.variables.named;

import quabedex.base.InterviewDocument;
import quabedex.base.QDate;

public class CompleteDateVar extends TimeVar
{
  public CompleteDateVar(String n, boolean utc, InterviewDocument script)
  {
    super(n, utc, script);
  }

  @Override
  protected void setValue()
  {
    QDate date = new QDate();
    val = date.getYear() * 10000 + date.getMonth() * 100 + date.getDay();
  }
}
