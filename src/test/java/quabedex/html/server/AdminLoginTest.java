package quabedex.html.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import quabedex.html.localserver.AdminBrowser;
import quabedex.html.localserver.LocalServer;

/**
 * Admin login, main menu and logout through the login form; users created, changed and deleted under
 * Users; rights refused to a user without them; the block after five failed logins.
 */
public class AdminLoginTest
{
  private static final String DISABLED = "This function is disabled.";

  static String login(LocalServer browser, String company, String name, String password) throws Exception
  {
    Map<String, String> form = new LinkedHashMap<>();
    form.put("action", "initiallogin");
    form.put("company", company);
    form.put("name", name);
    form.put("password", password);
    return browser.post(null, form);
  }

  private static String saveUser(LocalServer admin, String oldId, String name, String password, String role) throws Exception
  {
    Map<String, String> form = new LinkedHashMap<>();
    form.put("uidtoedit", oldId);
    form.put("ucompany", "logintest");
    form.put("uname", name);
    form.put("uid", "");
    form.put("upassword", password);
    form.put("uaccess", role);
    form.put("uapikey", "");
    return admin.post("action=saveuser", form);
  }

  @Test
  public void loginMenuUsersAndRights() throws Exception
  {
    LocalServer admin = new LocalServer();
    String menu = login(admin, "local", "admin", "admin");
    assertTrue(menu.contains("Logged in (local/admin)"));
    assertTrue(menu.contains("showInFrame('qmenu', 'userconfig')"));
    assertTrue(admin.get("action=adminmenu&userconfig=userconfig").contains("value=\"local_admin\""));

    String name = "rep" + System.currentTimeMillis();
    String id = "logintest_" + name;
    try (AdminBrowser b = new AdminBrowser("local", "admin", "admin", null))
    {
      // a reporting user added under Users: may log in, may not manage users or create surveys
      b.click("a.menu_button:has-text('Users')");
      b.click("#qframe input[value='New user']");
      b.page.fill("#qframe input[name=ucompany]", "logintest");
      b.page.fill("#qframe input[name=uname]", name);
      b.page.fill("#qframe input[name=upassword]", "pw1");
      b.page.selectOption("#qframe select[name=uaccess]", "rep");
      b.click("#qframe button:has-text('Save')");
      LocalServer user = new LocalServer();
      assertTrue(login(user, "logintest", name, "pw1").contains("Logged in (logintest/" + name + ")"));
      assertTrue(user.get("action=edituserconfig&add=add").contains(DISABLED));
      assertTrue(user.get("action=createsurvey&name=x").contains(DISABLED));

      // changed to a regular user in the user form, password kept ("*****"); a refused save shows the form again
      // with its message, still for the same user
      b.click("#qframe input[value=" + id + "]");
      b.click("#qframe input[value='Edit user']");
      assertEquals("rep", b.page.inputValue("#qframe select[name=uaccess]"));
      assertEquals("*****", b.page.inputValue("#qframe input[name=upassword]"));
      b.page.fill("#qframe input[name=uname]", "bad-name");
      b.click("#qframe button:has-text('Save')");
      assertTrue(b.frame().innerText().contains("Only letters, digits and underscores are allowed (bad-name)"));
      b.page.fill("#qframe input[name=uname]", name);
      b.page.selectOption("#qframe select[name=uaccess]", "reduced");
      b.click("#qframe button:has-text('Save')");
      assertTrue(b.frame().locator("tr:has-text('" + id + "')").innerText().contains("Regular User"));
    }
    // at the next login the user list is open to the user
    String asUser = "&lcompany=logintest&lpass=pw1&lname=" + name;
    assertTrue(new LocalServer().get("action=adminmenu&userconfig=1" + asUser).contains("User assign"));
    // but an admin stays out of a regular user's reach, and a name is taken once
    assertTrue(new LocalServer().get("action=edituserconfig&edit=edit&selectuser=local_admin" + asUser).contains("no permission"));
    assertTrue(saveUser(admin, "", name, "pw2", "rep").contains("Another user already has this value"));

    // deleted: the login is refused
    assertTrue(admin.post("action=edituserconfig&delete=delete&selectuser=" + id, new LinkedHashMap<>()).contains("User removed."));
    assertFalse(admin.get("action=adminmenu&userconfig=1").contains(id));
    assertTrue(login(new LocalServer(), "logintest", name, "pw1").contains("Invalid login."));

    // logout ends the session
    assertTrue(admin.get("action=logout").contains("Not logged in"));
    assertTrue(admin.get("action=adminmenu&userconfig=1").contains("Your session has timed out"));
  }

  @Test
  public void blocksAfterFiveFailedLogins() throws Exception
  {
    LocalServer browser = new LocalServer();
    String name = "block" + System.currentTimeMillis();
    login(browser, "local", "admin", "admin");
    saveUser(browser, "", name, "right", "rep");
    for (int i = 0; i < 4; i++)
      assertTrue(login(browser, "logintest", name, "wrong").contains("Invalid login."));
    assertTrue(login(browser, "logintest", name, "wrong").contains("Too many failed logins"));
    // blocked even with the right password; other names are not
    assertTrue(login(browser, "logintest", name, "right").contains("Too many failed logins"));
    assertTrue(login(new LocalServer(), "logintest", "nobody" + name, "wrong").contains("Invalid login."));
  }

  @Test
  public void refusedEditKeepsTheUser() throws Exception
  {
    LocalServer admin = new LocalServer();
    login(admin, "local", "admin", "admin");
    String name = "keep" + System.currentTimeMillis();
    saveUser(admin, "", name, "pw1", "rep");
    saveUser(admin, "", name + "b", "pw2", "rep");
    // renamed to the other user's name: refused, and the user stays as it was
    assertTrue(saveUser(admin, "logintest_" + name, name + "b", "*****", "rep").contains("Another user already has this value"));
    assertTrue(login(new LocalServer(), "logintest", name, "pw1").contains("Logged in (logintest/" + name + ")"));
  }
}
