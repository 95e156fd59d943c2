/*
 * Builds the state of the user editing page from a LoginID: company, name, password, id and API
 * key are copied with null turned into empty strings, hashed passwords are masked, and the role
 * list is paired with a description array in the same order.
 */
package quabedex.base.json.model;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.enums.USERROLE;
import quabedex.html.server.login.LoginID;

public class EditUserPage  extends Base {
	
	private static final long serialVersionUID = 5055688793588569277L;
	
	private final String mainHeader=Resources.getResourceString("TITLE_EDIT_USER");
	
	private final String txtApiKey=Resources.getResourceString("TXT_API_KEY");
	private final String txtCompany=Resources.getResourceString("TXT_COMPANY");
	private final String txtGenerate=Resources.getResourceString("TXT_GENERATE");
	private final String txtId=Resources.getResourceString("TXT_ID");
	private final String txtMedium=Resources.getResourceString("MEDIUM");
	private final String txtName=Resources.getResourceString("TXT_NAME");
	private final String txtPassword=Resources.getResourceString("TXT_PASSWORD");
	private final String txtPasswordInfo=Resources.getResourceString("PASSWORD_INFO");
	private final String txtUserrole=Resources.getResourceString("TXT_USERROLE");
	private final String txtSave=Resources.getResourceString("TXT_SAVE");
	private final String txtStrong=Resources.getResourceString("STRONG");
	private final String txtWeak=Resources.getResourceString("WEAK");
	
	private String company;
	private String name;
	private String password;
	private String id;
	private String apiKey;
	private USERROLE role;
	
    private String msg;
	
    /**
     * Filled by its initializer before the constructor body runs, so the loop below can rely on
     * its length.
     */
    private USERROLE[] userroles=USERROLE.values();
	private String[] roleDescriptions;
	

	/**
	 * Because userroles is already set, roleDescriptions[i] always describes userroles[i]; with
	 * three roles, for example, the array gets three entries in the enum's order. A null id fails
	 * inside setCurrent before the loop runs.
	 */
	public EditUserPage(LoginID id){
		super(UI_PAGE.edituser);
		setCurrent(id);
		roleDescriptions=new String[userroles.length];
		for(int i=0;i<userroles.length;i++){
			roleDescriptions[i]=userroles[i].getDescription();
		}
	}

	/**
	 * Can be called again to load another user, and it overwrites every field it touches. The role
	 * is copied unchanged and may be null.
	 */
	public void setCurrent(LoginID id){
		company=id.getCompany()==null ? "":id.getCompany();
		name=id.getName()==null ? "":id.getName();
		password=id.getPasswd()==null ? "":id.getPasswd();
		// A stored value starting with "sha:" is shown as five asterisks instead; any other
		// password, including an empty one, is kept as it is.
		if(password.startsWith("sha:"))password="*****"; 
		this.id=id.getId()==null ? "": id.getId();
		apiKey=id.getApikey()==null ? "":id.getApikey();
		role=id.getRole();
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
