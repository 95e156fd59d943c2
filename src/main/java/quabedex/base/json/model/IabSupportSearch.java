/*
 * Carries the result of a support search for one case: the ID entry with its password masked, a
 * message and success flag, case variables copied from the interview data, two preload values and
 * the sorted ids of interviewers. Callers fill it through the setters, and the set-from-source
 * methods read fixed variable and key names.
 */
package quabedex.base.json.model;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.interview.InterviewDataObject;
import quabedex.html.server.login.LoginID;
import quabedex.base.enums.USERROLE;
import quabedex.base.misc.StringTools;

public class IabSupportSearch extends Base
{
private static final long serialVersionUID=-277491846591650213L;

private IDEntry            id;
private boolean            inClientCache;
private String             msg;
private List<String>       interviewer;
private String             lpp;
private String             selbst;
private String             infomail;
private String             lfd;
private String             millis;
private boolean            finalisiert;
private boolean            zfinalisiert;
private boolean            success;

public IabSupportSearch()
    {
    super(null);
    interviewer=new LinkedList<String>();
    }

public boolean isSuccess()
	{
	return success;
	}
public void setSuccess(boolean success)
	{
	this.success=success;
	}

public IDEntry getId()
    {
    return id;
	}

public void setId(IDEntry id)
    {
	this.id=id;
	// Masks the password on the passed IDEntry object itself whenever it is non-empty.
	if (!StringTools.nullOrEmpty(this.id.getPassword())) this.id.setPassword("*****");
	}

public boolean isInClientCache()
    {
    return inClientCache;
	}

public void setInClientCache(boolean inClientCache)
    {
    this.inClientCache=inClientCache;
	}

public String getMsg()
    {
    return msg;
	}

public void setMsg(String msg)
    {
    this.msg=msg;
	}

public void setDatasetVariables(InterviewDataObject ido)
    {
    lfd=ido.getVariable("_caseid").getValue();
    millis=ido.getVariable("_currentmillis").getValue();
    // Each flag is true only when the variable holds exactly "1"; any other value gives false.
    finalisiert=ido.getVariable("finalisiert").getValue().equals("1");
    zfinalisiert=ido.getVariable("Zfinalisiert").getValue().equals("1");
    infomail=ido.getVariable("_infomailrecipient").getValue();
	}

public void setPreloadVariables(Map<String, String> vars)
    {
    lpp=vars.get("lpp");
    selbst=vars.get("selbst");
	}

public void addInterviewer(List<LoginID> loginIDList)
    {
    // Only interviewer-role ids are added; the list is resorted after each call, and ids from
    // repeated calls are appended again rather than merged.
    for (LoginID id:loginIDList) if (id.getRole()==USERROLE.interviewer) interviewer.add(id.getId());
    Collections.sort(interviewer);
	}
}
