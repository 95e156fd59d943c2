package quabedex.html.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import quabedex.html.localserver.LocalServer;

/**
 * W7: data export of a survey taken through the program: column map and variable list from its script,
 * ASCII and CSV downloads, the SPSS export through the gtc program, and the case edits' refusals.
 */
public class DataExportTest
{
  private static final String SURVEY = "w7export";
  private static final String ADMIN = "lcompany=local&lname=admin&lpass=admin&survey=" + SURVEY + "&action=";

  @Test
  public void exportsTakenSurvey() throws Exception
  {
    LocalServer server = new LocalServer();
    TakenSurvey.create(SURVEY);
    assertTrue(TakenSurvey.take(new LocalServer(), SURVEY, "x7a", 3).contains("The interview is finished"));

    JSONObject colmap = new JSONObject(server.get(ADMIN + "rebuildcolmap"));
    assertTrue(colmap.getJSONArray("colmap").toList().containsAll(Arrays.asList("o1 open", "m1.3.open open")));
    assertTrue(colmap.getJSONArray("colmap").toString().contains("\"s1 "));
    assertTrue(server.get(ADMIN + "rebuildvarinc&write_comments=write_comments").contains("SingleQ s1"));

    for (String type : new String[] { "ascii", "csv" })
    {
      JSONObject page = new JSONObject(server.get(ADMIN + "downloaddata&cmpl=1&type=" + type));
      assertTrue(page.getBoolean("triggerDownload"));
      String file = server.get("action=downloadfile&filename=" + page.getString("downloadTmpFile"));
      if (type.equals("csv"))
        assertTrue(file.startsWith("\ufeffcasenumber;"));
    }

    // SPSS goes through the gtc program named by qonline.cfg gtcApp; its messages come back in errLog
    JSONObject spss = new JSONObject(server.get(ADMIN + "downloaddata&cmpl=1&type=spss"));
    assertTrue(spss.getBoolean("offerSPSS"));
    assertTrue(spss.getJSONArray("errLog").toString().contains("gtc stand-in: exportspss.tab"));

    JSONObject deleted = new JSONObject(server.get(ADMIN + "deletecase&lfd=999999"));
    assertEquals("Invalid case", deleted.getString("msg"));
    assertTrue(!deleted.getBoolean("success"));
    assertTrue(!new JSONObject(server.get(ADMIN + "editcase&lfd=999999")).getBoolean("success"));
    assertEquals("Bad request.", new JSONObject(server.get(ADMIN + "deletecases")).getString("msg"));
    assertEquals("Invalid request: invalid lfd.", server.get(ADMIN + "printcase&lfd=1"));
    assertEquals("Invalid request: url must use http or https.", server.get(ADMIN + "printinterview&url=file%3A%2F%2F%2Fetc%2Fpasswd"));
  }
}
