/*
 * Holds one user's credentials and role, and finds out who is logged in for a servlet request. A
 * login comes from an API key, from one of two sets of request parameters checked against
 * IResourceAccess, or from the LoginID stored in the HTTP session under "qlogin". Form logins made
 * through checkLoginAddingSession replace the session and store the result there. The String
 * constructor parses the semicolon-separated key=value text that getUserString writes.
 */
package quabedex.html.server.login;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.StringTools;
import quabedex.tokenizer.QScriptTokenizer;
import quabedex.tokenizer.tokens.Token;

/**
 * Describes a login ID
 */
public class LoginID implements Serializable
{
  private static final long serialVersionUID = 4647395775566139333L;

  /**
   * Cached copy of isAdmin(), refreshed only through setRole, which every constructor except the
   * String one calls.
   */
  private boolean isAdmin;
  private USERROLE role;
  private String passwd;
  private String apikey;
  private String id;
  private String name;
  private String company;

  public LoginID()
  {
    // Empty strings for the text fields and a null role, so hasRight and isAdmin return false.
    this("", "", "", "", "", null);
  }

  public LoginID(LoginID l)
  {
    this(l.getCompany(), l.getName(), l.getPasswd(), l.getId(), l.getApikey(), l.getRole());
  }

  public LoginID(String pCompany, String pName, String password)
  {
    this(pCompany, pName, password, "", "", null);
  }

  public LoginID(String pCompany, String pName, String password, String pId, String key, USERROLE access)
  {
    this.company = pCompany;
    this.name = pName;
    this.passwd = password;
    this.id = pId;
    this.apikey = key;
    this.setRole(access);
  }

  /**
   * Parse the passed source to create a LoginID. The format is:
   *
   * <pre>
   * {@code
   * company=...;name=...;password=sha:xxx;access=full
   * }
   * </pre>
   *
   * @param source
   */
  public LoginID(String source)
  {
    // Fields not named in the source stay null, since this constructor does not chain to the
    // others. Any exception, such as an unknown access name rejected by USERROLE.valueOf, is
    // printed and ends parsing with the fields read so far.
    try
    {
      QScriptTokenizer qst = new QScriptTokenizer(source, null);
      while (qst.hasMore())
      {
        Token[] t = qst.getTokenArray();
        int len = t.length;
        // Five tokens hold a prefixed password such as password=sha:abc, giving "sha:" plus the
        // token after the colon; other five-token entries are skipped.
        if (len == 5)
        {
          // check for password="sha:xxxx"
          if (t[0].is("password") && t[3].isColon())
            this.passwd = "sha:" + t[4].getText();
          continue;
        }
        // Otherwise only key, assignment and value count, so name=u1 sets name to u1; other
        // lengths and unknown keys are ignored.
        if (t.length != 3)
          continue;

        String cmd = t[0].getText();
        String param = t[2].getText();

        switch (cmd)
        {
          case "company":
            company = param;
            break;
          case "name":
            name = param;
            break;
          case "id":
            id = param;
            break;
          case "password":
            passwd = param;
            break;
          case "access":
            setRole(USERROLE.valueOf(param));
            break;
          case "apikey":
            apikey = param;
            break;
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Helper function to check if an Access-ID is valid.
   *
   * @param filename File name of the file with all the valid IDs
   * @param s        The value to check
   * @return true, if the ID was found
   */
  public static boolean compareAccessId(String filename, String s)
  {
    // Compares s exactly with each line of the file; if loading throws, the exception is swallowed
    // and the result is false.
    boolean found = false;
    try
    {
      StringList sl = new StringList();
      sl.loadFromFile(filename, null);
      sl.reset();
      while (sl.hasNext())
      {
        String c = sl.next();
        if (c.equals(s))
        {
          found = true;
          break;
        }
      }
    }
    catch (Exception ex)
    {
      ;
    }
    return found;
  }

  public static String getHTMLForm()
  {
    return "<table class=\"logintable\"><tr><td>" + Resources.getResourceString("TXT_COMPANY") + ":</td><td><input type=\"text\" name=\"company\"></td></tr>" +
      "<tr><td>" + Resources.getResourceString("TXT_NAME") + ":</td><td><input type=\"text\" name=\"name\"></td></tr>" +
      "<tr><td>" + Resources.getResourceString("TXT_PASSWORD") + ":</td><td><input type=\"password\" name=\"password\"></td></tr></table>";
  }

  public static LoginID checkLogin(String company, String name, String pass, IResourceAccess db)
  {
    return LoginID.checkLoginAddingSession(company, name, pass, null, db);
  }

  public static LoginID checkLoginAddingSession(String company, String name, String pass, HttpServletRequest request, IResourceAccess db)
  {
    // A null or empty company, name or password is rejected without asking db, and the attempt is
    // still logged.
    if (StringTools.anyNullOrEmpty(company, name, pass))
    {
      db.addServerLog(LOGLEVEL.INFO, String.format("%s/%s login failed due to missing information", company, name));
      return null;
    }
    LoginID loginID = db.checkLogin(company, name, pass);
    if (loginID != null)
    {
      if (request != null)
      {
        // A successful login drops any existing session and stores the LoginID in a new one, so
        // the login is not tied to the session the client had before.
        HttpSession oldSession = request.getSession(false);
        if (oldSession != null)
          oldSession.invalidate();
        request.getSession(true).setAttribute("qlogin", loginID);
      }
      db.addServerLog(LOGLEVEL.INFO, String.format("%s/%s logged in", company, name));
    }
    else db.addServerLog(LOGLEVEL.INFO, String.format("%s/%s login failed", company, name));
    return loginID;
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

  public void setPasswd(String passwd)
  {
    this.passwd = passwd;
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getUserString()
  {
    // Writes the key=value form the String constructor reads; a null role becomes an empty value,
    // and other null fields are written as null.
    return String.format("id=%s;company=%s;name=%s;password=%s;access=%s;apikey=%s", id, company, name, passwd, role == null ? "" : role.name(), apikey);
  }

  public void setRole(USERROLE role)
  {
    this.role = role;
    this.isAdmin = isAdmin();
  }

  public USERROLE getRole()
  {
    return role;
  }

  public boolean hasRole(USERROLE r)
  {
    return role == r;
  }

  public boolean hasRight(USERRIGHT r)
  {
    // A null role has no rights, so a LoginID without a role never passes a right check.
    return role != null && role.hasRight(r);
  }

  public boolean hasARight(USERRIGHT... r)
  {
    return role != null && role.hasARight(r);
  }

  public boolean isAdmin()
  {
    return role != null && role == USERROLE.full;
  }

  public String getApikey()
  {
    return apikey;
  }

  public void setApikey(String apikey)
  {
    this.apikey = apikey;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof LoginID))
      return false;

    LoginID l2 = (LoginID) o;
    // Equality ignores id, API key and role.
    return company.equals(l2.company) && name.equals(l2.name) && passwd.equals(l2.passwd);
  }

  /**
   * Get the LoginID by checking the parameter passed to the Servlet.
   *
   * @param request HttpServletRequest
   * @return LoginID or null if no parameter was passed
   */
  public static LoginID getLoginViaParameter(HttpServletRequest request, String companyName, String userName, String passwd, IResourceAccess db)
  {
    // Returns null unless all three parameters are present; empty values still reach checkLogin,
    // which logs them and returns null.
    String company = request.getParameter(companyName);
    if (company == null)
      return null;

    String name = request.getParameter(userName);
    String pass = request.getParameter(passwd);
    if (name != null && pass != null)
    {
      return checkLogin(company, name, pass, db);
    }
    return null;
  }

  /**
   * Search a logged in user in request parameters or session attributes.
   *
   * @param request HttpServletRequest
   * @return LoginID or null if no logged in user was found
   */
  public static LoginID getLogin(HttpServletRequest request, IResourceAccess db)
  {
    LoginID loginID = null;

    // Sources are tried in order: API key, then parameters lcompany/lname/lpass, then
    // company/clientname/clientpass, then the session attribute; the first non-null result wins.
    String apiAccessKey = request.getParameter("apiAccessKey");
    if (StringTools.notNullOrEmpty(apiAccessKey))
    {
      loginID = db.checkLogin(apiAccessKey);
      if (loginID != null)
      {
        // Unlike checkLoginAddingSession, an API key login keeps the current session, creating one
        // if needed, and only stores the LoginID in it.
        request.getSession().setAttribute("qlogin", loginID);
        db.addServerLog(LOGLEVEL.INFO, String.format("%s/%s logged in by API key", loginID.getCompany(), loginID.getName()));
      }
      else db.addServerLog(LOGLEVEL.INFO, "Invalid ApiAccessKey login");
    }

    if (loginID == null)
      loginID = getLoginViaParameter(request, "lcompany", "lname", "lpass", db);

    if (loginID == null)
      loginID = getLoginViaParameter(request, "company", "clientname", "clientpass", db);

    if (loginID == null)
    {
      // getSession() creates a session when none exists; a missing attribute yields null.
      HttpSession session = request.getSession();
      loginID = (LoginID) session.getAttribute("qlogin");
    }

    return loginID;
  }
}
