/*
 * Time variable whose value is the current date packed as year*10000 + month*100 + day, using
 * QDate's fields as returned.
 */
package quabedex.interview.variables.named;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.QDate;

public class CompleteDateVar extends TimeVar
{
	public CompleteDateVar(String name, boolean liveUpdate, InterviewDocument doc)
	{
		super(name, liveUpdate, doc);
	}
	
	@Override
	protected void setValue()
	{
		QDate now=new QDate();
		
		val=(long)now.getYear()*10000+(long)now.getMonth()*100+(long)now.getDay();
	}
}
