package quabedex.html.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;

import quabedex.html.localserver.LocalServer;
import quabedex.html.qview.HTMLMainFrame;

/**
 * Print case: printcase runs the screen robot (bin/robot.jar, the stand-in the build makes from stubs/robot) on the
 * read-only interview of one case and gives each of its screens as a PNG in a zip.
 */
public class PrintCaseTest
{
  @Test
  public void printsEachScreenOfACase() throws Exception
  {
    LocalServer admin = new LocalServer();
    ScriptSurvey.create("printcase", TakenSurvey.SCRIPT.replace("block main = (s1 m1 o1);",
        "textq bye;\ntext = \"Thank you.\";\n\nblock main = (s1 m1 o1 bye);"), "filesystem", true);
    // demo mode writes no case: the writer writes the interview's data, its three questions answered, as a completed case
    TakenSurvey.take(admin, "printcase", "r1", 3);
    HTMLMainFrame frame = SurveysManager.findByRespId("printcase", "r1");
    frame.getRessourceAccess().writeInterview(frame.getDataObject(true), false);

    // the case's (encrypted) lfd as the data editing page gives it
    JSONObject cases = new JSONObject(admin.get("lcompany=local&lname=admin&lpass=admin&action=editnative&survey=printcase"))
        .getJSONObject("datasets");
    String lfd = cases.getJSONObject(frame.getLfd()).getString("lfd");
    byte[] zip = admin.getBytes("lcompany=local&lname=admin&lpass=admin&action=printcase&survey=printcase&lfd=" + lfd);
    List<String> shots = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
    {
      for (ZipEntry e; (e = in.getNextEntry()) != null;)
        if (e.getName().endsWith(".png"))
          shots.add(e.getName().substring(e.getName().lastIndexOf('/') + 1));
    }
    Collections.sort(shots);
    assertEquals(Arrays.asList("01_s1.png", "02_m1.png", "03_o1.png", "04_bye.png"), shots);
  }
}
