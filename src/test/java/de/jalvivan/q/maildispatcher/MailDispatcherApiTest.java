/*
 * Exercises the mailer client's JSON API on a local server. A sample survey is copied and one
 * numeric respondent ID is generated for it. Then the survey list and the ID states are requested,
 * with the login in the posted body rather than the query.
 */
package de.jalvivan.q.maildispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import quabedex.html.localserver.LocalServer;

/**
 * The API of the mailer tool (client=emaildispatcher), logged in by the JSON body: the surveys it
 * may mail for and the states of respondent IDs; a wrong login gets nothing.
 */
public class MailDispatcherApiTest
{
  private static final String SURVEY = "maildispatcher";
  private static final String LOGIN = "\"company\":\"local\",\"name\":\"admin\",\"password\":\"admin\"";

  @Test
  public void answersMailer() throws Exception
  {
    LocalServer server = new LocalServer();
    LocalServer.copySample(SURVEY);
    // With amount=1 and from=140&to=140, 140 is the only ID, so 141 in the state query below does
    // not exist.
    server.get("lcompany=local&lname=admin&lpass=admin&action=generateids&survey=" + SURVEY + "&numeric=1&amount=1&dist=0&from=140&to=140");

    String list = server.postBody("client=emaildispatcher&action=getsurveylist", "{" + LOGIN + "}");
    assertTrue(list.contains("{\"name\":\"" + SURVEY + "\",\"title\":\"Sample survey\",\"active\":true}"));

    JSONObject states = new JSONObject(server.postBody("client=emaildispatcher&action=getidstates",
        "{" + LOGIN + ",\"survey\":\"" + SURVEY + "\",\"ids\":[\"140\",\"141\"]}")).getJSONObject("data");
    assertEquals("fresh", states.getJSONObject("140").getString("state"));
    // An unknown ID is left out of the data rather than given a state.
    assertFalse(states.has("141"));

    // A new LocalServer with a login name that does not exist gets success false and no list.
    JSONObject refused = new JSONObject(new LocalServer().postBody("client=emaildispatcher&action=getsurveylist",
        "{\"company\":\"local\",\"name\":\"mailernobody\",\"password\":\"x\"}"));
    assertFalse(refused.getBoolean("success"));
    assertEquals("Login incorrect. (missing)", refused.getString("data"));
    // An unknown action for this client is answered with Bad request.
    assertEquals("Bad request.", new JSONObject(server.postBody("client=emaildispatcher&action=nosuch", "{}")).getString("data"));
  }
}
