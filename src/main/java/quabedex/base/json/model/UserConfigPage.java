/*
 * Holds the data for the user management page: a list of users, a description for every USERROLE
 * and an optional message. The constructor passes UI_PAGE.userconfig to Base and fills the role
 * map. Users are then added one at a time, each as a new LoginID whose password is masked, and
 * setMsg sets the message shown with them.
 */
package quabedex.base.json.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.enums.USERROLE;
import quabedex.html.server.login.LoginID;

/**
 * user management page
 */
public class UserConfigPage extends Base
{
	private static final long serialVersionUID = -4893368967669881937L;
	
	private final String mainHeader = Resources.getResourceString("TITLE_USER_MANAGEMENT");
	private final String txtCompany = Resources.getResourceString("TXT_COMPANY");
	private final String txtUser = Resources.getResourceString("TXT_NAME");
	private final String txtPassword = Resources.getResourceString("TXT_PASSWORD");
	private final String txtId = Resources.getResourceString("TXT_ID");
	private final String txtRole = Resources.getResourceString("TXT_USERROLE");
	private final String txtApiKey = Resources.getResourceString("TXT_API_KEY");
	
	private final String txtUserEdit = Resources.getResourceString("USER_EDIT");
	private final String txtGenerate = Resources.getResourceString("TXT_GENERATE");
	private final String txtCancel = Resources.getResourceString("TXT_CANCEL");
	private final String txtOk = Resources.getResourceString("TXT_OK");
	private final String txtUserNew = Resources.getResourceString("USER_NEW");
	private final String txtUserRemove = Resources.getResourceString("USER_REMOVE");
	
	private List<LoginID> users;
	private Map<USERROLE,String> roleDescriptions;
	private String msg;
	
	public UserConfigPage()
	{
		super(UI_PAGE.userconfig);
		users = new LinkedList<>();
		roleDescriptions = new HashMap<>();
		
		// Walks every USERROLE value so each role gets an entry, but the HashMap does not keep the
		// enum's order.
		for (USERROLE role: USERROLE.values())
		{
			this.roleDescriptions.put(role, role.getDescription());
		}
	}
	
	/**
	 * add a copy of the user to the page
	 * @param id user
	 */
	public void addUser(LoginID id)
	{
		LoginID user = new LoginID(id);
		// don't display password!
		user.setPasswd("*****");
		users.add(user);
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}
	
}
