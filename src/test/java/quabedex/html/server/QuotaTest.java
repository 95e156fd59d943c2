package quabedex.html.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import quabedex.html.localserver.AdminBrowser;
import quabedex.html.localserver.LocalServer;

/**
 * Quotas defined in the script, counted when a case finishes, a full quota closing the case (assert with
 * exit), and the quota admin actions (upload, show, edit, change, download, delete, reset).
 */
public class QuotaTest
{
  private static final String SCRIPT = "quotawritecondition = qg;\n\nsingleq sex;\ntext = \"Are you ...\";\n"
      + "labels = 1 \"male\" 2 \"female\";\nassert qg \"Sorry, this group is full.\" exit 3;\n\n"
      + "quotagroup qg begin;\nquotavar qm = sex eq 1;\nquotavar qf = (sex eq 2);\nquotagroup end;\n\n"
      + "textq bye;\ntext = \"Thank you.\";\n\nblock main = (sex bye);\n";
  private static final String S = "&survey=quota&lcompany=local&lname=admin&lpass=admin";

  @Test
  public void countsQuotasAndClosesFullOnes() throws Exception
  {
    ScriptSurvey.create("quota", SCRIPT, "filesystem", false);
    LocalServer admin = new LocalServer();
    String shown = admin.post("action=uploadquota" + S, Collections.singletonMap("filecontent", "qm 1 male\nqf 5 female"));
    assertTrue(shown, shown.contains("male") && shown.contains("female"));

    assertTrue(take("1").contains("The interview is finished"));
    assertTrue(quota(admin, "qm").contains("\"current\":1,\"target\":1"));
    // the quota is full: the next case of that group is closed with the script's message and exit code, and not counted
    String closed = take("1");
    assertTrue(closed, closed.contains("Sorry, this group is full.") && closed.contains("name='qfinishcode' value='3'"));
    assertTrue(quota(admin, "qm").contains("\"current\":1,\"target\":1"));
    assertTrue(take("2").contains("The interview is finished"));
    assertTrue(quota(admin, "qf").contains("\"current\":1,\"target\":5"));

    // in the admin page: the quota table, Edit selected, a new target, description and one added to the current count
    try (AdminBrowser b = new AdminBrowser("local", "admin", "admin", "quota"))
    {
      b.clickText("Quotas");
      b.page.check("input.qquotacb[value=qm]");
      b.click("input[value='Edit selected']");
      b.page.fill("input[name=qm]", "3");
      b.page.fill("input[name=qm_qd_desc]", "men");
      b.page.fill("input[name=qm_qd_current]", "1");
      b.clickText("Save");
      assertTrue(b.frame().innerText(), b.frame().innerText().contains("qm\tmen\t2\t3"));
      assertTrue(quota(admin, "qm").contains("\"current\":2,\"target\":3"));
      assertTrue(take("1").contains("The interview is finished"));
      assertTrue(admin.get("action=downloadquota" + S).contains("qm 3 \"men\""));
      // the edit survey page's quota table: Recount answers the table again
      b.clickText("Edit");
      b.click("#qframe button:text-is('Edit quota')");
      b.clickText("Recount");
      assertTrue(b.frame().innerText(), b.frame().innerText().contains("Quotas (quota)"));
    }
    admin.get("action=resetquota" + S);
    assertTrue(quota(admin, "qf").contains("\"current\":0,\"target\":5"));
    admin.get("action=editquota&delete=1&confirm=yes&num=1&var1=qf" + S);
    assertTrue(!admin.get("action=downloadquota" + S).contains("qf"));
  }

  /** An upload with two lines of five words: one error message, not one page per bad line. */
  @Test
  public void answersOneErrorForMalformedUpload() throws Exception
  {
    String shown = new LocalServer().post("action=uploadquota" + S, Collections.singletonMap("filecontent", "qm 1 a b c\nqf 2 a b c"));
    assertEquals(shown, 1, shown.split("A line of the quota list is not in the form", -1).length - 1);
  }

  private static String take(String sex) throws Exception
  {
    LocalServer respondent = new LocalServer();
    String page = respondent.get("action=startsurvey&survey=quota&idmode=t");
    page = ScriptSurvey.next(respondent, page, "sexs", sex);
    return page.contains("Thank you.") ? ScriptSurvey.next(respondent, page) : page;
  }

  private static String quota(LocalServer admin, String name) throws Exception
  {
    return admin.get("action=editquota&edit=1&num=1&var1=" + name + S);
  }
}
