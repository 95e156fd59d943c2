// Stand-in for the screen robot <binPath>/robot.jar of print case, an outside program that can't be had.
package robot;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.ElementHandle;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Paths;

/**
 * Stand-in for the screen robot `<binPath>/robot.jar`, an outside program that can't be had; the build makes the
 * jar from this file (pom.xml). The server (FileAccess.runScreenCapturer, print case) calls it as
 * `java -jar robot.jar <binPath> capture <URL> <folder> <delay ms> <width>`: it walks the interview at URL (the
 * read-only interview of one case) in one browser session, Playwright on the Chromium that PLAYWRIGHT_BROWSERS_PATH
 * points at (as PrintInterview does), writes one screenshot per screen, `<nn>_<screen name>.png`, into <folder>,
 * and records each step in `<binPath>/robot.log`. The walk ends at a page without a screen name (the finish page)
 * or when Next leaves the same screen. Exit code 0, or 1 when the walk fails (the error is in robot.log).
 */
public class Robot
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 6 || !args[1].equals("capture"))
    {
      System.err.println("usage: robot.jar <binPath> capture <URL> <folder> <delay ms> <width>");
      System.exit(2);
    }
    File folder = new File(args[3]);
    int delay = Integer.parseInt(args[4]);
    int width = Integer.parseInt(args[5]);
    try (PrintWriter log = new PrintWriter(new File(args[0], "robot.log"), "UTF-8"))
    {
      log.println("capture " + args[2]);
      try (Playwright playwright = Playwright.create(); Browser browser = playwright.chromium().launch())
      {
        folder.mkdirs();
        Page page = browser.newContext(new Browser.NewContextOptions().setViewportSize(width, 800)).newPage();
        page.navigate(args[2]);
        String last = null;
        for (int n = 1;; n++)
        {
          page.waitForLoadState();
          ElementHandle field = page.querySelector("input[name=qname]");
          String screen = field == null ? "" : field.getAttribute("value");
          if (screen == null || screen.isEmpty() || screen.equals(last))
            break;
          page.waitForTimeout(delay);
          String name = String.format("%02d_%s.png", n, screen);
          page.screenshot(new Page.ScreenshotOptions().setFullPage(true).setPath(Paths.get(folder.getPath(), name)));
          log.println(name);
          last = screen;
          if (page.querySelector("#continuebutton") == null)
            break;
          page.click("#continuebutton");
        }
        log.println("done");
      }
      catch (Exception e)
      {
        e.printStackTrace(log);
        log.close();
        System.exit(1);
      }
    }
  }
}
