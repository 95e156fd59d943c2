package de.jalvivan.q.capi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

import quabedex.html.localserver.LocalServer;

/**
 * The CAPI pages of this (CAPI) build syncing with a survey server, here the same web program: the
 * server settings, its survey list, a survey downloaded from it with its origin kept, the sync by API key
 * (first run and login page), the survey's main menu; a login the server refuses lists nothing, and no
 * device answers on USB.
 */
public class CapiSyncTest
{
  private static final String SURVEY = "capi";

  @Test
  public void syncsWithServer() throws Exception
  {
    LocalServer capi = new LocalServer();
    LocalServer.copySample(SURVEY);
    String origin = capi.url(null);

    JSONObject settings = new JSONObject(capi.get("action=capisaveserversettings&company=local&name=admin&url="
        + URLEncoder.encode(origin, StandardCharsets.UTF_8)));
    assertEquals(origin, settings.getJSONObject("settings").getString("url"));

    String login = "&company=local&name=admin&password=admin";
    JSONObject list = new JSONObject(capi.get("action=capigetserversurveylist" + login));
    assertTrue(list.getJSONArray("surveys").toList().contains(SURVEY));
    assertTrue(new JSONObject(capi.get("action=capidownloadsurvey&survey=" + SURVEY + login)).getBoolean("success"));
    assertEquals(origin, new String(Files.readAllBytes(Paths.get("surveys", SURVEY, "capi", "surveyurl.lst")), StandardCharsets.UTF_8).trim());

    // the sync of the login page: a survey whose settings hold an API key of the server syncs by it
    capi.get("lcompany=local&lname=admin&lpass=admin&action=saveuser&ucompany=local&uname=capisync&uid=capisync"
        + "&upassword=capipass&uaccess=full&uapikey=capikey");
    Path config = Paths.get("surveys", SURVEY, "config.json");
    Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
        .replace("\"capiSyncApiKey\": \"\"", "\"capiSyncApiKey\": \"capikey\"").replace("\"manual\"", "\"auto\"").getBytes(StandardCharsets.UTF_8));
    JSONObject firstRun = new JSONObject(capi.get("action=capisaveinterviewer&interviewer=capiint"));
    assertEquals("[\"The survey has been updated from the server.\",\"There are no interviews to upload.\"]", firstRun.getJSONObject("syncLogs").get(SURVEY).toString());
    JSONObject sync = new JSONObject(capi.get("action=capilogin&sync=1"));
    assertEquals("[\"There are no interviews to upload.\"]", sync.getJSONObject("syncLogs").get(SURVEY).toString());
    assertEquals("All surveys are up to date.", sync.getString("msg_sync_info"));

    JSONObject menu = new JSONObject(capi.get("action=capisurveymainmenu&survey=" + SURVEY));
    assertEquals("Sample survey", menu.getString("title"));
    assertEquals(1, menu.getInt("nextCase"));

    JSONObject refused = new JSONObject(capi.get("action=capigetserversurveylist&company=local&name=capinobody&password=x"));
    assertTrue(refused.getJSONArray("surveys").isEmpty());
    assertFalse(new JSONObject(capi.get("action=capigetserversurveylist&company=local")).getBoolean("success"));

    String adb = capi.get("lcompany=local&lname=admin&lpass=admin&action=androidadbimport&type=Completed&survey=" + SURVEY);
    assertTrue(adb.contains("\"noDevice\":true") && adb.contains("0/0 Completed") && !adb.contains("<form"));
  }
}
