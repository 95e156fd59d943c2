/*
 * Drives the CATI client API (client=webcati) of a local server, with an admin login in the query.
 * A survey is bound to a study, found in the survey list, queried for finish codes and quotas, has
 * a quota changed and its address labels discarded. Each JSON answer carries success and data,
 * which the assertions read. A second test starts a dialer script outside a CATI start and expects
 * the error page.
 */
package de.jalvivan.q.webcati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import quabedex.html.localserver.LocalServer;

/**
 * The API the WebCATI system calls (client=webcati): a survey bound to a CATI study once only, the
 * survey list naming the binding, finish codes, quotas read and changed, address labels discarded, and
 * no answer without an admin login.
 */
public class WebCatiApiTest
{
  private static final String SURVEY = "webcati";
  private static final String API = "client=webcati&lcompany=local&lname=admin&lpass=admin&action=";
  /**
   * The study posted to connectprojects. Its studyGop 7 is read back from the survey list and
   * reused to discard address labels.
   */
  private static final String STUDY = "{\"survey\":\"" + SURVEY + "\",\"customerGop\":1,\"customerId\":\"c1\",\"isPapi\":false,"
      + "\"qServ\":\"q1\",\"studyGop\":7,\"studyId\":\"s7\",\"url\":\"http://127.0.0.1:1/api\"}";

  @Test
  public void servesWebCatiApi() throws Exception
  {
    LocalServer server = new LocalServer();
    LocalServer.copySample(SURVEY);

    assertTrue(new JSONObject(server.postBody(API + "connectprojects", STUDY)).getBoolean("success"));
    // Posting the same study a second time is refused, with a message naming the survey.
    JSONObject again = new JSONObject(server.postBody(API + "connectprojects", STUDY));
    assertFalse(again.getBoolean("success"));
    assertEquals("The survey is already assigned to a WebCATI study [" + SURVEY + "]", again.getString("data"));

    JSONArray surveys = new JSONObject(server.postBody(API + "getsurveylist", "{}")).getJSONArray("data");
    JSONObject mine = null;
    // The list can hold other surveys, so the entry is picked by name.
    for (int i = 0; i < surveys.length(); i++)
      if (surveys.getJSONObject(i).getString("name").equals(SURVEY))
        mine = surveys.getJSONObject(i);
    assertEquals(7, mine.getJSONObject("catiStudy").getLong("studyGop"));

    String body = "{\"survey\":\"" + SURVEY + "\",\"page\":1,\"limit\":10}";
    assertTrue(new JSONObject(server.postBody(API + "getfinishcodes", body)).getJSONObject("data").has("Completed"));

    // quotas: current changes by a delta, target is set, and a count below 0 is refused
    Files.write(Paths.get("surveys", SURVEY, "text", "skript.q"), ("singleq sex;\ntext = \"Are you ...\";\nlabels = 1 \"male\" 2 \"female\";\n"
        + "quotagroup qg begin;\nquotavar qm = sex eq 1;\nquotavar qf = sex eq 2;\nquotagroup end;\nblock main = (sex);\n").getBytes(StandardCharsets.UTF_8));
    // The script written above defines quotas qm and qf. The upload gives each one a line with its
    // label, and resetquota brings their current counts to 0.
    server.post("lcompany=local&lname=admin&lpass=admin&action=uploadquota&survey=" + SURVEY, Collections.singletonMap("filecontent", "qm 1 male\nqf 5 female"));
    server.get("lcompany=local&lname=admin&lpass=admin&action=resetquota&survey=" + SURVEY);
    // After the reset qm's current is 0, so a delta of 2 gives 2, and its target is set to 4,
    // which gives the expected "qm 2 4".
    String change = "{\"survey\":\"" + SURVEY + "\",\"quotas\":[{\"name\":\"qm\",\"current\":2,\"target\":4}]}";
    JSONArray changed = new JSONObject(server.postBody(API + "changequota", change)).getJSONArray("data");
    assertEquals("qm 2 4", changed.getJSONObject(0).getString("name") + " " + changed.getJSONObject(0).getInt("current") + " "
        + changed.getJSONObject(0).getInt("target"));
    // A delta of -1 on qf, whose current is 0, would go below 0, so the whole request fails.
    String below = "{\"survey\":\"" + SURVEY + "\",\"quotas\":[{\"name\":\"qf\",\"current\":-1}]}";
    assertFalse(new JSONObject(server.postBody(API + "changequota", below)).getBoolean("success"));
    JSONObject quotas = new JSONObject(server.postBody(API + "getquota", body));
    assertEquals(2, quotas.getInt("total"));
    // Row 1 is qf, still at 0 because the refused change left it as it was.
    assertEquals(0, quotas.getJSONArray("data").getJSONObject(1).getInt("current"));
    String upper = "{\"survey\":\"" + SURVEY + "\",\"page\":1,\"limit\":10,\"query\":\"FEMALE\"}";
    // The query FEMALE, in upper case, still matches exactly one quota, so the match ignores case.
    assertEquals(1, new JSONObject(server.postBody(API + "getquota", upper)).getInt("total"));
    assertTrue(new JSONObject(server.postBody(API + "discardaddresslabels", "{\"studyGop\":7}")).getBoolean("success"));

    // A new server with no login in the query gets no answer data, only the login error.
    JSONObject refused = new JSONObject(new LocalServer().postBody("client=webcati&action=getsurveylist", "{}"));
    assertFalse(refused.getBoolean("success"));
    assertEquals("Login incorrect.", refused.getString("data"));
  }

  /** The interview's dialer call without a WebCATI start (no CATI header) ends in the CATI error page. */
  @Test
  public void dialerWithoutCatiHeaderFails() throws Exception
  {
    LocalServer browser = new LocalServer();
    LocalServer.copySample("catidialer");
    Files.write(Paths.get("surveys", "catidialer", "text", "skript.q"), ("startactionblock = { dialerplaybackon(\"hello.wav\"); };\n"
        + "textq intro;\ntext = \"Hi\";\nblock main = (intro);\n").getBytes(StandardCharsets.UTF_8));
    // A start with idmode=t carries no CATI header, so dialerplaybackon in the start action block
    // finds no CATI variables and the page shows that failure.
    assertTrue(browser.get("action=startsurvey&idmode=t&survey=catidialer").contains("DialerPlaybackOn request failed due to missing CATI sysvariables."));
  }
}
