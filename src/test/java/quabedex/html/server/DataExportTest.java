/*
 * Drives a survey's data export end to end. The first test takes a survey, then calls the admin's
 * download, case edit and print actions as plain query strings on LocalServer and checks their
 * JSON or text answers. A second test defines database connections in a script and reads the admin
 * menu's table list for each database. The browser test writes one completed case file straight
 * into surveys/<survey>, then works through the Data export page with AdminBrowser in a fixed
 * order: counts, SPSS, column map, variable list, CSV, PDF, edit, delete, recover, view. Each step
 * relies on the file state that the step before it left.
 */
package quabedex.html.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

import com.microsoft.playwright.Page;
import com.microsoft.playwright.options.FilePayload;

import quabedex.html.localserver.AdminBrowser;
import quabedex.html.localserver.LocalServer;

/**
 * Data export of a survey taken through the program: column map and variable list from its script,
 * the CSV download, the SPSS export through the gtc program, and the case edits' refusals.
 */
public class DataExportTest
{
  /**
   * Survey name shared by the query prefix below and by the create and take calls of the first
   * test.
   */
  private static final String SURVEY = "export";
  /**
   * Admin login and survey as a query prefix ending in action=, so each call appends only the
   * action name and its parameters.
   */
  private static final String ADMIN = "lcompany=local&lname=admin&lpass=admin&survey=" + SURVEY + "&action=";

  @Test
  public void exportsTakenSurvey() throws Exception
  {
    LocalServer server = new LocalServer();
    TakenSurvey.create(SURVEY);
    // The respondent takes the survey on a LocalServer of its own, separate from the admin's
    // server above, and the finished page must appear before export is checked.
    assertTrue(TakenSurvey.take(new LocalServer(), SURVEY, "x7a", 3).contains("The interview is finished"));

    // SPSS goes through the gtc program named by qonline.cfg gtcApp; its messages come back in errLog
    JSONObject spss = new JSONObject(server.get(ADMIN + "downloaddata&cmpl=1&type=spss"));
    assertTrue(spss.getBoolean("offerSPSS"));
    assertTrue(spss.getJSONArray("errLog").toString().contains("gtc stand-in: exportspss.tab"));

    // lfd 999999 belongs to no case, so delete and edit must both answer success false;
    // deletecases with no case list is answered as a bad request.
    JSONObject deleted = new JSONObject(server.get(ADMIN + "deletecase&lfd=999999"));
    assertEquals("Invalid case", deleted.getString("msg"));
    assertTrue(!deleted.getBoolean("success"));
    assertTrue(!new JSONObject(server.get(ADMIN + "editcase&lfd=999999")).getBoolean("success"));
    assertEquals("Bad request.", new JSONObject(server.get(ADMIN + "deletecases")).getString("msg"));
    // printcase takes the encrypted lfd that editnative lists, so a plain number such as 1 is
    // refused with this text.
    assertEquals("Invalid request: invalid lfd.", server.get(ADMIN + "printcase&lfd=1"));
    assertEquals("Invalid request: url must use http or https.", server.get(ADMIN + "printinterview&url=file%3A%2F%2F%2Fetc%2Fpasswd"));
  }

  @Test
  public void listsDatabaseTablesUnderTheirDatabase() throws Exception
  {
    // a table of database dba defined after one of dbb stays with dba
    ScriptSurvey.create("exportdb", "databaseconnection c1 = (\"dba\", \"t1\", (o1));\n"
        + "databaseconnection c2 = (\"dbb\", \"t2\", (o1));\ndatabaseconnection c3 = (\"dba\", \"t3\", (o1));\n"
        + "textq o1;\ntext = \"Hi\";\nblock main = (o1);\n", "filesystem", true);
    // dba is named first, so its tables are listed under key 1 and dbb's under key 2; c3 comes
    // after c2 but, being dba again, adds t3 to key 1, giving [t1,t3] and [t2].
    JSONObject page = new JSONObject(new LocalServer().get("lcompany=local&lname=admin&lpass=admin&survey=exportdb&action=adminmenu&exportdata=1"));
    assertEquals("[\"t1\",\"t3\"]", page.getJSONObject("dbTables").getJSONArray("1").toString());
    assertEquals("[\"t2\"]", page.getJSONObject("dbTables").getJSONArray("2").toString());
  }

  /**
   * Through the admin page: data export's views. Demo mode writes no case data, so the test places a completed case
   * in the writer's format (FileDataManager.writeInterview: surveys/S/S#respid#lfd#date#cmpl.dat, the lines of
   * InterviewDataObject.getStringList, UTF-8 with a BOM).
   */
  @Test
  public void exportsAndEditsThroughAdminPage() throws Exception
  {
    String survey = "exportadmin";
    TakenSurvey.create(survey);
    // Case file name in the form survey#respid#lfd#date#cmpl; respid x7b, lfd 10000042 and date
    // 20250601 repeat the respID, id and saveDate lines written below.
    Path caseFile = Paths.get("surveys", survey, survey + "#x7b#10000042#20250601#cmpl.dat");
    // The content starts with a BOM before info. The answers s1 2 and o1 hello are checked later
    // as the checked radio value 2, the CSV cell "hello" and the edited line o1 changed.
    Files.write(caseFile, String.join("\n", "\ufeffinfo", "startDate 01.06.2025/10:00:00", "endDate 01.06.2025/10:05:00",
        "surveyname " + survey, "respID x7b", "id 10000042", "current o1", "breakCount 0", "currentPath main", "defines ",
        "saveDate 20250601", "completed true", "whitelist ", "lrs ", "nextScreens []", "numSubmits {\"s1\":1,\"o1\":1}",
        "shownQs [\"s1\",\"o1\"]", "numScreenSubmits {\"s1\":1,\"o1\":1}", "shownScreens [\"s1\",\"o1\"]", "cQuota ",
        "decimalSeparator .", "groupingSeparator ,", "sendInfomailOnUpload false", "variables", "_caseid 10000042", "_respid x7b",
        "_finished 1", "s1 2", "o1 hello", "routing", "labels", "screens", "pbar", "pbar1 null", "pbar2 (null)", "")
        .getBytes(StandardCharsets.UTF_8));
    try (AdminBrowser b = new AdminBrowser("local", "admin", "admin", survey))
    {
      b.clickText("Data export");
      // The second cell of the Completed row counts the one placed case file.
      assertEquals("1", b.frame().locator("tr:has-text('Completed') td").nth(1).innerText());
      // SPSS with no column map: gtc's error lines are HTML, shown as such
      b.page.selectOption("select[name=type]", "spss");
      b.click("button:text-is('Download data and media')");
      // No column map exists yet, so gtc fails, and its HTML error lines are rendered with the
      // heading GTC error.
      assertEquals("GTC error", b.frame().locator(".qmessages h1").innerText());

      b.click("button:text-is('Column map')");
      b.click("button:text-is('Rebuild')");
      // A map rebuilt from the script lists s1, the open field of m1's label 3, and o1 as open.
      byte[] colmap = b.download(() -> b.page.click("button:text-is('Download')"));
      String map = new String(colmap, StandardCharsets.UTF_8);
      assertTrue(map, map.contains("\ns1 ") && map.contains("\nm1.3.open open") && map.contains("\no1 open"));
      // The same downloaded bytes are uploaded back, so the refreshed page must still show o1
      // open.
      b.page.setInputFiles("input[name=file-0]", new FilePayload("colmap.lst", "text/plain", colmap));
      b.click("button:text-is('Upload')");
      assertTrue(b.frame().innerText(), b.frame().innerText().contains("File refreshed") && b.frame().innerText().contains("o1 open"));

      b.clickText("Data export");
      b.click("button:text-is('Variable list')");
      b.click("button:text-is('Rebuild')");
      assertTrue(b.frame().locator("pre").innerText().contains("SingleQ s1"));
      assertTrue(new String(b.download(() -> b.page.click("button:text-is('Download')")), StandardCharsets.UTF_8).contains("SingleQ s1"));
      // The variable list can be rebuilt and downloaded but not uploaded.
      assertTrue(b.page.isDisabled("button:text-is('Upload')"));

      b.clickText("Data export");
      b.page.selectOption("select[name=type]", "csv");
      String csv = new String(b.download(() -> b.page.click("button:text-is('Download data and media')")), StandardCharsets.UTF_8);
      // The CSV begins with a UTF-8 BOM, separates fields with semicolons, puts casenumber first
      // and quotes text, so case 10000042 with o1 hello gives 10000042;"hello";.
      assertTrue(csv, csv.startsWith("\ufeffcasenumber;o1;") && csv.contains("10000042;\"hello\";"));

      // the case: its PDF, a variable changed
      b.click("button:text-is('Native data')");
      // ISO-8859-1 maps each byte to one char, so the binary PDF reads as text and its %PDF header
      // can be compared.
      assertTrue(new String(b.download(() -> b.page.click("button:text-is('PDF')")), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
      b.click("button:text-is('Edit')");
      b.page.fill("input[name=o1]", "changed");
      // Tab moves focus out of the field before settle waits; only then is the case file on disk
      // read for the changed line.
      b.page.press("input[name=o1]", "Tab");
      b.settle();
      assertTrue(new String(Files.readAllBytes(caseFile), StandardCharsets.UTF_8).contains("\no1 changed"));

      // deleted, then recovered from the deleted data
      b.clickText("Data export");
      b.click("button:text-is('Native data')");
      b.click("button:text-is('Delete')");
      // Delete moves the file, under the same name, into a deleted folder beside it, which is
      // where Recover finds it.
      assertTrue(!Files.exists(caseFile) && Files.exists(caseFile.resolveSibling("deleted").resolve(caseFile.getFileName())));
      b.clickText("Data export");
      // The button label now counts the one deleted case.
      b.click("button:text-is('Native data (1)')");
      b.click("button:text-is('Recover')");
      assertTrue(b.frame().innerText(), b.frame().innerText().contains("Recover: 10000042"));
      assertTrue(Files.exists(caseFile));

      // the recovered case viewed read-only in a new window
      b.clickText("Data export");
      b.click("button:text-is('Native data')");
      // waitForPopup catches the window that the View click opens; the recovered case's s1 answer
      // 2 must show as the checked radio.
      Page view = b.page.waitForPopup(() -> b.page.click("button:text-is('View')"));
      view.waitForLoadState();
      assertEquals("2", view.locator("input[type=radio]:checked").getAttribute("value"));
      view.close();
    }
  }
}
