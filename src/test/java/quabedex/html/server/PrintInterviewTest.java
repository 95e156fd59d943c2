package quabedex.html.server;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import quabedex.html.localserver.LocalServer;

/**
 * Print interview: the admin's printinterview walks a survey in Chromium (through Playwright, pointed at the
 * installed browser by PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD and PLAYWRIGHT_BROWSERS_PATH) and gives its screens as PNGs in a zip.
 */
public class PrintInterviewTest
{
  @Test
  public void printsSampleScreensIntoZip() throws Exception
  {
    LocalServer admin = new LocalServer();
    String url = URLEncoder.encode(admin.url("action=startsurvey&survey=sample&idmode=t"), StandardCharsets.UTF_8);
    byte[] zip = admin.getBytes("lcompany=local&lname=admin&lpass=admin&action=printinterview&survey=sample&url=" + url);
    List<String> names = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
    {
      for (ZipEntry e; (e = in.getNextEntry()) != null;)
        names.add(e.getName());
    }
    // the intro and the first question (which stops the walk: it needs an answer)
    assertTrue(names.toString(), names.stream().anyMatch(n -> n.matches(".*_cap-sample/sample_intro_\\d+\\.png")));
    assertTrue(names.toString(), names.stream().anyMatch(n -> n.matches(".*_cap-sample/sample_q1_\\d+\\.png")));
  }
}
