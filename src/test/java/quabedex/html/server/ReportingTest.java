package quabedex.html.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;

import com.microsoft.playwright.Page;

import quabedex.html.localserver.AdminBrowser;
import quabedex.html.localserver.LocalServer;

/**
 * Reporting of a survey taken through the program: statistics (JSON and page), overview, gtc tables,
 * and LiveTabs with its data callback, which authenticates by api key.
 */
public class ReportingTest
{
  private static final String SURVEY = "report";
  private static final String ADMIN = "lcompany=local&lname=admin&lpass=admin&survey=" + SURVEY + "&action=";

  @Test
  public void reportsTakenSurvey() throws Exception
  {
    LocalServer server = new LocalServer();
    TakenSurvey.create(SURVEY);
    // no contacts yet: each share is 0, a JSON number
    String none = server.get(ADMIN + "getjson&document=surveystats").replaceAll("\\s", "");
    assertTrue(none, none.contains("{\"key\":\"total\",\"label\":\"Total\",\"abs\":0,\"prz\":0.0}"));
    TakenSurvey.take(new LocalServer(), SURVEY, "y9a", 3);
    TakenSurvey.take(new LocalServer(), SURVEY, "y9b", 1);

    String stats = server.get(ADMIN + "getjson&document=surveystats").replaceAll("\\s", "");
    assertTrue(stats.contains("{\"key\":\"total\",\"label\":\"Total\",\"abs\":2,"));
    assertTrue(stats.contains("{\"key\":\"finished_1\",\"label\":\"Completed\",\"abs\":1,"));
    assertTrue(stats.contains("{\"key\":\"current\",\"label\":\"active\",\"abs\":1,"));
    assertTrue(server.get(ADMIN + "surveystats").contains("Statistics (" + SURVEY + ")"));
    assertTrue(server.get(ADMIN + "surveyoverview").contains("Survey overview (" + SURVEY + ")"));

    server.get(ADMIN + "rebuildcolmap");
    // in the admin page: Tables lists the table types the gtc run gave; one opens its tables in a new window
    server.get(ADMIN + "savereportingvisibility&user=local_admin&tables=1&tabfile=a.tab");
    try (AdminBrowser b = new AdminBrowser("local", "admin", "admin", SURVEY))
    {
      b.clickText("Tables");
      assertEquals("html exceloutashtml", String.join(" ", b.frame().locator("button").allInnerTexts()));
      Page tables = b.page.waitForPopup(() -> b.click("#qframe button:text-is('html')"));
      tables.waitForLoadState();
      assertTrue(tables.content().contains("<table"));
    }
    assertTrue(server.get(ADMIN + "showgtctable&tabletype=printfilepdf").contains("missing PRINTFILE PDF"));

    String uuid = new JSONObject(server.get(ADMIN + "livetabs")).getString("uuid");
    server.get(ADMIN + "saveuser&ucompany=reportco&uname=reportlive&upassword=reportpw&uaccess=full&uapikey=reportkey");
    Map<String, String> data = liveTabsData(server, "{\"apikey\":\"reportkey\",\"uuid\":\"" + uuid + "\"}");
    assertTrue(data.get(uuid + "/data.json").contains("\"title\": \"" + SURVEY + "\""));
    assertTrue(data.containsKey(uuid + "/cmpl_tabs.csv") && data.containsKey(uuid + "/var_tabs.inc"));
    assertTrue(liveTabsData(server, "{\"apikey\":\"wrong\",\"uuid\":\"" + uuid + "\"}").values().toString().contains("Bad authentication."));
  }

  /** A case finished with exit code 5, the number of the upload entries' type, is not counted as active. */
  @Test
  public void countsCaseFinishedWithCode5() throws Exception
  {
    ScriptSurvey.create("reportcode5", "completedexitcode = 5;\n" + TakenSurvey.SCRIPT, "filesystem", true);
    TakenSurvey.take(new LocalServer(), "reportcode5", "y9c", 3);
    String stats = new LocalServer().get(ADMIN.replace(SURVEY, "reportcode5") + "getjson&document=surveystats").replaceAll("\\s", "");
    assertTrue(stats, stats.contains("{\"key\":\"current\",\"label\":\"active\",\"abs\":0,"));
  }

  /** The LiveTabs program's call: a JSON body, answered with a zip; returns its entries' texts. */
  private static Map<String, String> liveTabsData(LocalServer server, String body) throws Exception
  {
    byte[] zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url("action=livetabsdata")))
        .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofByteArray()).body();
    Map<String, String> entries = new HashMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
    {
      for (ZipEntry e; (e = in.getNextEntry()) != null;)
        entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    return entries;
  }
}
