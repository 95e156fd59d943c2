/*
 * Holds the data for the page that assigns users to a survey, sorting each user passed to addUser
 * into an assigned list or an unassigned list. Both lists start empty, and nothing here removes
 * entries.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;
import quabedex.html.server.login.LoginID;

/**
 * user assignment page
 */
public class UserAssignPage extends Base
{
	private static final long serialVersionUID = -4893368967669881937L;
	
	private final String mainHeader = Resources.getResourceString("TITLE_USER_ASSIGN");
	private final String txtCompany = Resources.getResourceString("TXT_COMPANY");
	private final String txtUser = Resources.getResourceString("TXT_NAME");
	private final String txtSave = Resources.getResourceString("TXT_SAVE");
	
	private String survey;
	private List<LoginID> assignedUsers;
	private List<LoginID> users;
	
	public UserAssignPage(String survey)
	{
		super(UI_PAGE.userassign);
		this.survey = survey;
		assignedUsers = new LinkedList<>();
		users = new LinkedList<>();
	}

	public void addUser(LoginID id, boolean assigned)
	{
		// The password is cleared on the newly built LoginID, not on id, so the caller's object
		// keeps its password. There is no duplicate check, so adding the same user twice lists it
		// twice.
		LoginID user = new LoginID(id);
		user.setPasswd(null);

		if (assigned)
		{
			assignedUsers.add(user);
		}
		else
		{
			users.add(user);
		}
	}
}
