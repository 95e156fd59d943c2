package quabedex.html.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.microsoft.playwright.Page;

import quabedex.html.localserver.AdminBrowser;
import quabedex.html.localserver.LocalServer;

/**
 * Server admin: the status data lists a running interview, freezing ends it; the server and request
 * logs; licence activation is refused (the licence check stays in force).
 */
public class ServerAdminTest
{
  @Test
  public void statusFreezeLogsAndLicence() throws Exception
  {
    LocalServer admin = new LocalServer();
    AdminLoginTest.login(admin, "local", "admin", "admin");
    String name = "servers" + System.currentTimeMillis();
    admin.get("action=createsurvey&model=standard&title=Admin&name=" + name);
    admin.get("action=setsurveystatus&status=1&survey=" + name);

    try (AdminBrowser b = new AdminBrowser("local", "admin", "admin", null))
    {
      // server status with auto reload: an interview started meanwhile shows up; observe it, freeze it
      b.clickText("Server status");
      b.page.check("text=Auto reload");
      assertTrue(new LocalServer().get("action=startsurvey&idmode=t&survey=" + name).contains("Welcome to the survey."));
      b.page.waitForFunction("n => document.getElementById('qframe').innerText.indexOf(n) >= 0", name);
      b.page.uncheck("text=Auto reload"); // the rows stay while they are clicked
      b.settle();
      Page observed = b.page.waitForPopup(() -> b.click("tr:has-text('" + name + "') button"));
      observed.waitForLoadState();
      assertTrue(observed.content().contains("Welcome to the survey."));
      b.page.check("tr:has-text('" + name + "') input[name=cb_interviews]");
      b.click("button:has-text('Freeze')");
      assertTrue(b.frame().innerText().contains("1 Interviews frozen"));
      b.clickText("Server status");
      assertTrue(b.frame().locator("th").count() > 0); // the table of the running interviews
      assertFalse(b.frame().innerText().contains(name));

      // the request log (the API key and a user's new password masked), the server log and its download
      new LocalServer().get("action=getstatus&apiAccessKey=key" + name + "&upassword=pw" + name);
      String requestLog = new String(b.download(() -> b.click("button:has-text('Request log')")), StandardCharsets.UTF_8);
      assertTrue(requestLog.contains("action=serverstatusdata"));
      assertTrue(requestLog.contains("apiAccessKey=*****") && !requestLog.contains("key" + name) && !requestLog.contains("pw" + name));
      assertTrue(new String(b.download(() -> b.click("button:has-text('Server log') >> nth=1")), StandardCharsets.UTF_8).contains("local/admin logged in"));
      b.click("button:has-text('Server log') >> nth=0");
      assertTrue(b.frame().innerText().contains("local/admin logged in"));

      // licence activation from the header's link: a key is refused (the licence check stays in force)
      b.click(".qlicense a");
      assertEquals("Licence activation", b.frame().locator(".qmessages").innerText());
      b.page.fill("input[name=key]", "AAAA-BBBB-CCCC");
      b.click("#qframe button");
      assertTrue(b.frame().innerText().contains("The licence could not be activated."));
    }
    assertTrue(admin.get("action=serverinfo").matches("(?s).*\"licensed\"\\s*:\\s*false.*"));
  }
}
