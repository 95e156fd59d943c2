/*
 * Manages a survey's respondent IDs through admin actions, sent as query strings to LocalServer
 * and through the admin page in AdminBrowser, and starts interviews with those IDs. Each test
 * creates its own survey from SCRIPT and keeps one admin server for all its calls, while each
 * respondent gets a new server. The states read back from downloadsingles move from fresh to
 * active to finished as a respondent starts and completes. The browser test's row counts depend on
 * every earlier add, upload and delete in the same order.
 */
package quabedex.html.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

import com.microsoft.playwright.options.FilePayload;

import quabedex.html.localserver.AdminBrowser;
import quabedex.html.localserver.LocalServer;

/** Respondent IDs and sample of a survey (generate, upload, preloads, show, change, remove, validate, download, clear) and the start with an ID. */
public class IdsAndSampleTest
{
  /**
   * Two screens: city's answer is posted as field cityo, and bye is the page whose Next finishes
   * the interview, so two next calls take a respondent from start to finished.
   */
  static final String SCRIPT = "openq city;\ntext = \"Where do you live?\";\n\ntextq bye;\ntext = \"Thank you.\";\n\nblock main = (city bye);\n";
  /**
   * Login part of each admin query; s below adds the survey name to it.
   */
  private static final String ADMIN = "lcompany=local&lname=admin&lpass=admin";

  @Test
  public void managesIdsAndStartsWithThem() throws Exception
  {
    ScriptSurvey.create("ids", SCRIPT, "filesystem", false);
    LocalServer admin = new LocalServer();
    String s = "&survey=ids&" + ADMIN;
    // multi=1 adds the posted IDs as multi-use; idsmulti later starts with idmode=m and appears in
    // downloadmultis.
    assertTrue(admin.postBody("action=uploadids&multi=1" + s, "{\"ids\":[\"idsmulti\"]}").contains("Added: 1"));
    // The returned preload header is ID and city only, without the T column, and the city value
    // Berlin later fills the question for idspre.
    String upload = admin.postFile("action=uploadpreloads" + s, Collections.emptyMap(), "file-0", "sample.csv",
        "ID;T;city\nidspre;s;Berlin\n".getBytes(StandardCharsets.UTF_8));
    assertTrue(upload, upload.contains("\"idsAdded\":[\"idspre\"]") && upload.contains("\"preloadHeader\":[\"ID\",\"city\"]"));
    String table = admin.get("action=idspagedatatable&draw=1&start=0&length=10&single=true&multi=true" + s);
    // Listing singles and multis together gives two records; idspre's row has type S, state fresh
    // and Berlin in the last column.
    assertTrue(table, table.contains("\"recordsTotal\":2") && table.contains("[\"idspre\",\"\",\"S\",\"fresh\",\"\",\"\",\"\",\"Berlin\"]"));
    assertTrue(admin.get("action=showid" + s).contains("\"preloadHeader\":[\"ID\",\"city\"]"));

    // a respondent starts with the ID: the preload is on the page, the ID is active, then finished
    LocalServer respondent = new LocalServer();
    // idmode=s starts with a single-use ID, and the preload appears as the open answer's text.
    String page = respondent.get("action=startsurvey&survey=ids&idmode=s&respid=idspre");
    assertTrue(page, page.contains(">Berlin</textarea>"));
    assertTrue(admin.get("action=downloadsingles" + s).contains("idspre active"));
    // Two Next presses, the first one sending Bonn, end the interview, after which the ID's state
    // reads finished.
    page = ScriptSurvey.next(respondent, ScriptSurvey.next(respondent, page, "cityo", "Bonn"));
    assertTrue(page, page.contains("The interview is finished"));
    assertTrue(admin.get("action=downloadsingles" + s).contains("idspre finished"));
    assertTrue(new LocalServer().get("action=startsurvey&survey=ids&idmode=m&respid=idsmulti").contains("Where do you live?"));
    assertTrue(admin.get("action=downloadmultis" + s).contains("idsmulti"));
    // The links list gives each multi-use ID the path survey/m/ID.
    assertTrue(admin.get("action=downloadlinks" + s).contains("/ids/m/idsmulti"));
    // an ID with its interviewer but no password and mode keeps the interviewer
    admin.get("action=saveuserassign&access=local_admin" + s);
    admin.postFile("action=uploadpreloads" + s, Collections.emptyMap(), "file-0", "int.csv",
        "ID;T;PW;MODE;INT;city\nidsint;s;;undef;local_admin;Bonn\n".getBytes(StandardCharsets.UTF_8));
    // The fields are ID, state, password, mode and interviewer; the empty password leaves two
    // spaces between fresh and undef.
    assertTrue(admin.get("action=downloadsingles" + s).contains("idsint fresh  undef local_admin"));
  }

  @Test
  public void refusesUnknownUsedAndMalformedIds() throws Exception
  {
    ScriptSurvey.create("idsrules", SCRIPT, "filesystem", false);
    LocalServer admin = new LocalServer();
    String s = "&survey=idsrules&" + ADMIN;
    admin.postBody("action=uploadids" + s, "{\"ids\":[\"idsused\"]}");
    LocalServer respondent = new LocalServer();
    // idsused is finished first, so a second start with it must fail like an unknown ID.
    String page = respondent.get("action=startsurvey&survey=idsrules&idmode=s&respid=idsused");
    assertTrue(ScriptSurvey.next(respondent, ScriptSurvey.next(respondent, page, "cityo", "Rome")).contains("The interview is finished"));
    // %20 decodes to a space, giving the malformed ID bad id; each of the three starts answers
    // Invalid respondent ID.
    for (String id : new String[] { "idsused", "idsunknown", "bad%20id" })
      assertTrue(id, new LocalServer().get("action=startsurvey&survey=idsrules&idmode=s&respid=" + id).contains("Invalid respondent ID"));
    // A refused start adds no ID to the list.
    assertFalse(admin.get("action=downloadsingles" + s).contains("idsunknown"));
    // clearing the IDs needs the login confirmed
    String clear = admin.postBody("action=clearid" + s, "{\"company\":\"local\",\"name\":\"admin\",\"password\":\"wrong\"}");
    // With a wrong password, clearid answers success false and removes nothing, so idsused is
    // still listed as finished.
    assertTrue(clear, clear.contains("\"success\":false"));
    assertTrue(admin.get("action=downloadsingles" + s).contains("idsused finished"));
  }

  @Test
  public void managesIdsThroughAdminPage() throws Exception
  {
    ScriptSurvey.create("idsadmin", SCRIPT, "filesystem", false);
    try (AdminBrowser b = new AdminBrowser("local", "admin", "admin", "idsadmin"))
    {
      b.clickText("Edit");
      b.click("#qframe button:text-is('Edit ID')");
      b.page.fill("textarea[name=ids]", "idsa\nidsb");
      // The first Add takes one ID per textarea line; the second generates amount IDs of the given
      // length, here 3 IDs of 6 characters.
      b.click("button:text-is('Add') >> nth=0");
      assertTrue(b.frame().innerText(), b.frame().innerText().contains("Added: 2"));
      b.page.fill("input[name=amount]", "3");
      b.page.fill("input[name=length]", "6");
      b.click("button:text-is('Add') >> nth=1");
      assertTrue(b.frame().innerText(), b.frame().innerText().contains("Added: 3"));
      b.page.setInputFiles("input[name=file-0]", new FilePayload("ids.csv", "text/csv", "ID;T;city\nidsp;s;Berlin\n".getBytes(StandardCharsets.UTF_8)));
      b.click("button:text-is('Upload')");
      assertTrue(b.frame().locator("tr:has-text('Berlin')").innerText().startsWith("idsp"));
      // 2 typed, 3 generated and 1 uploaded make 6 IDs, all on one page.
      assertTrue(b.frame().innerText().contains("1-6 / 6"));
      b.click("button:text-is('\u203a')"); // the next page button stays on the last page
      assertTrue(b.frame().innerText(), b.frame().innerText().contains("1-6 / 6"));

      b.click("tr:has-text('idsa') >> button:text-is('Edit')");
      // The new state shows in the row and later in the single-use download as idsa cancelled.
      b.page.selectOption("form select[name=state]", "cancelled");
      b.click("form button:text-is('Edit')");
      assertTrue(b.frame().locator("tr:has-text('idsa')").innerText().contains("cancelled"));
      b.click("tr:has-text('idsb') >> button:text-is('Delete')");
      assertFalse(b.frame().locator("table").nth(0).innerText().contains("idsb"));
      b.click("button:text-is('Check the IDs against the data')");
      assertTrue(b.frame().locator("table").first().innerText().contains("idsa"));
      assertTrue(new String(b.download(() -> b.page.click("button:text-is('Single-use IDs')")), StandardCharsets.UTF_8).contains("idsa cancelled"));

      b.page.fill("input[name=company]", "local");
      b.page.fill("input[name=name]", "admin");
      b.page.fill("input[type=password]", "admin");
      // The last Delete clears every ID, using the company, name and password entered above; the
      // pager then shows 0-0 / 0.
      b.click("button:text-is('Delete') >> nth=-1");
      assertTrue(b.frame().innerText(), b.frame().innerText().contains("0-0 / 0"));
    }
  }
}
