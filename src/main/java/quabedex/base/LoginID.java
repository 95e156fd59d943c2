/*
 * Represents a user login with company, name, password, id, API key and role. It can be built from
 * fields, from another login, or from the semicolon-separated string that getUserString produces.
 * The role decides admin status and rights checks. Equality uses only company, name and password.
 */
package quabedex.base;

import java.io.Serializable;

import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.tokenizer.QSkriptTokenizer;
import quabedex.tokenizer.tokens.Token;

/**
 * User in a company that can do some actions (like editing)
 */
public class LoginID implements Serializable
{
	private static final long serialVersionUID = 4647395775566139333L;

	private boolean isAdmin;			// if true, full access rights
	
	private USERROLE role;
	private String company;
	private String name;
	private String passwd;
	private String id;
	private String apikey;

	public LoginID()
	{
		// Empty strings for all text fields and no role, so the user has no rights and is not an
		// admin.
		this("","","","", "", null);
	}

	

	public LoginID(LoginID loginID)
	{
		this(loginID.getCompany(), loginID.getName(), loginID.getPasswd(), loginID.getId(), loginID.getApikey(), loginID.getRole());
	}

	/**
	 * role, apikey and id not set
	 */
	public LoginID(String company, String name, String passwd)
	{
		this(company, name, passwd, "", "", null);
	}


	public LoginID(String company, String name, String passwd, String id, String apikey, USERROLE role)
	{
		this.company = company;
		this.name = name;
		this.passwd = passwd;
		this.id = id;
		this.apikey = apikey;
		// Routed through setRole so the cached isAdmin flag matches the role.
		setRole(role);
	}

	/**
	 * @param str <code>id=ID;company=COMPANY;name=NAME;password=PASSWORD;access=ROLE;apikey=APIKEY</code>
	 */
	public LoginID(String str)
	{
		try
		{
			// Each statement is tokenized. A three-token statement is read as key, separator and
			// value. Keys that are not listed leave their field unchanged.
			QSkriptTokenizer st = new QSkriptTokenizer(str, null);

			while (st.hasMore())
			{
				Token[] t = st.getTokenArray();
				if (t.length == 3)
				{
					if (t[0].equals("company"))
						company = t[2].getText();
					if (t[0].equals("name"))
						name = t[2].getText();
					if (t[0].equals("password"))
						passwd = t[2].getText();
					if (t[0].equals("id"))
						id = t[2].getText();
					if (t[0].equals("access"))
						setRole( USERROLE.valueOf(t[2].getText()));
					if (t[0].equals("apikey"))
						apikey = t[2].getText();
				}
				else if (t.length == 5)
				{
					// hashed password entry
					if (t[0].equals("password") && t[3].getType() == 14)
						passwd = "sha:" + t[4].getText();
				}
			}
		}
		catch (Exception e)
		{
			// Any parse error stops parsing. Fields set before it keep their values, the rest stay
			// null, and no exception reaches the caller.
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Returns true only if some line of the file equals the given id exactly. A read error or a
	 * missing file gives false.
	 */
	public static boolean compareAccessId(String accessidfile, String actual_accessid)
	{
		boolean found = false;

		try
		{
			StringList sl =new StringList();
			sl.loadFromFile(accessidfile, null);
			
			sl.reset();
			
			while(sl.hasNext())
			{
				String accessid = sl.next();
				
				if(accessid.equals(actual_accessid))
				{
					found = true;
					break;
				}
			}
			
		}
		catch(Exception ignore)
		{
		}
		
		return found;
	}

	
	
	public static String getHTMLForm()
	{
		String out = "<table class=\"logintable\">";
		out += "<tr><td>" + Resources.texts.get("TXT_COMPANY") + ":</td><td><input type=\"text\" name=\"company\"></td></tr>";
		out += "<tr><td>" + Resources.texts.get("TXT_NAME") + ":</td><td><input type=\"text\" name=\"name\"></td></tr>";
		out += "<tr><td>" + Resources.texts.get("TXT_PASSWORD") + ":</td><td><input type=\"password\" name=\"password\"></td></tr>";
		out += "</table>";
		return out;
	}

	public String getCompany()
	{
		return company;
	}

	public String getName()
	{
		return name;
	}

	public String getPasswd()
	{
		return passwd;
	}

	public void setPasswd(String password)
	{
		passwd = password;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String newId)
	{
		id = newId;
	}

	public String getUserString()
	{
		// Produces the key=value form read by the string constructor. A null role is written as an
		// empty access value.
		return String.format("id=%s;company=%s;name=%s;password=%s;access=%s;apikey=%s", id, company, name, passwd, role == null ? "" : role.name(), apikey);
	}

	public void setRole(USERROLE role)
	{
		this.role = role;
		// Cached copy of the admin check; it is refreshed whenever the role changes through this
		// setter.
		isAdmin = isAdmin();
	}

	public USERROLE getRole()
	{
		return role;
	}

	public boolean hasRole(USERROLE role)
	{
		return this.role == role;
	}

	// check if this user has the right to do something
	public boolean hasRight(USERRIGHT userright)
	{
		// A user with no role has no rights.
		return this.role == null ? false : role.hasRight(userright);
	}

	// check if this user has A single right of a given set of rights
	public boolean hasARight(USERRIGHT... userrights)
	{
		return this.role == null ? false : role.hasARight(userrights);
	}




	public boolean isAdmin()
	{
		if(role == null)
			return false;

		// Only the full role counts as admin.
		return role == USERROLE.full;
	}

	public String getApikey()
	{ return apikey; }

	public void setApikey(String apikey)
	{ this.apikey = apikey; }



	/**
	  * Only company, name and password are used for the comparison;
	  * id, role and apikey are not taken into account.
	  * @return true if loginID are considered equal
	  */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof  LoginID)
		{
			LoginID lid = (LoginID) obj;
			// Id, role and apikey are ignored, so two logins with the same credentials but
			// different roles are equal.
			return this.company.equals(lid.company) && this.name.equals(lid.name) && this.passwd.equals(lid.passwd);
		}
		return false;
	}
}
