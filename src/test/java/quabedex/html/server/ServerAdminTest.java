package quabedex.html.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

import quabedex.html.localserver.LocalServer;

/**
 * W11: server admin: the status data lists a running interview, freezing ends it; the server and request
 * logs; licence activation is refused (the licence check stays in force).
 */
public class ServerAdminTest
{
  @Test
  public void statusFreezeLogsAndLicence() throws Exception
  {
    LocalServer admin = new LocalServer();
    AdminLoginTest.login(admin, "local", "admin", "admin");
    String name = "w11s" + System.currentTimeMillis();
    admin.get("action=createsurvey&model=standard&title=W11&name=" + name);
    admin.get("action=setsurveystatus&status=1&survey=" + name);
    assertTrue(new LocalServer().get("action=startsurvey&idmode=t&survey=" + name).contains("Welcome to the survey."));

    String status = admin.get("action=serverstatusdata");
    Matcher c = Pattern.compile("\"caseid\":\"(\\d+)\"[^}]*\"survey\":\"" + name + "\"").matcher(status);
    assertTrue(status, c.find());
    assertTrue(admin.get("action=freezeinterviews&cb_interviews=" + name + "+" + c.group(1)).contains("1 Interviews frozen"));
    assertFalse(admin.get("action=serverstatusdata").contains(name));

    assertTrue(new JSONObject(admin.get("action=getserverlog")).getJSONArray("logs").toString().contains("local/admin logged in"));
    assertTrue(admin.get("action=downloadserverlog").contains("local/admin logged in"));
    assertTrue(admin.get("action=downloadrequestlog").contains("action=serverstatusdata"));

    JSONObject licence = new JSONObject(admin.get("action=dolicense&key=AAAA-BBBB-CCCC"));
    assertFalse(licence.getBoolean("isSuccess"));
    assertTrue(admin.get("action=serverinfo").matches("(?s).*\"licensed\"\\s*:\\s*false.*"));
  }
}
