package quabedex.html.localserver;

import java.nio.file.Files;
import java.util.List;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Download;
import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;

/**
 * Test helper: the admin page in headless Chromium (Playwright on Debian's chromium, as PrintInterviewTest), on the
 * web program of LocalServer, logged in through the login form; clicks as a user clicks and waits for the answers.
 */
public class AdminBrowser implements AutoCloseable
{
  public final LocalServer server;
  private final Playwright playwright;
  private final Browser browser;
  public final Page page;

  /** Opens the login page, logs in and shows the admin menu with the survey chosen (null: the first). */
  public AdminBrowser(String company, String name, String password, String survey) throws Exception
  {
    server = new LocalServer();
    playwright = Playwright.create();
    browser = playwright.chromium().launch(new BrowserType.LaunchOptions().setArgs(List.of("--disable-background-networking",
        "--disable-component-update", "--disable-sync", "--no-first-run", "--disable-gpu")));
    page = browser.newPage();
    page.onDialog(d -> d.accept());
    page.navigate(server.url("action=login"));
    page.fill("input[name=company]", company);
    page.fill("input[name=name]", name);
    page.fill("input[name=password]", password);
    page.click("a.menu_button");
    page.waitForSelector("form[name=qmenu]");
    if (survey != null)
    {
      page.navigate(server.url("action=admin&survey=" + survey));
      page.waitForSelector("form[name=qmenu]");
    }
  }

  /** Clicks an element (a menu entry or a view's button) and waits until the page's requests are answered. */
  public void click(String selector)
  {
    page.click(selector);
    settle();
  }

  /** Clicks the visible button or link with this text in the frame or the menu. */
  public void clickText(String text)
  {
    click("text=" + text);
  }

  /** Waits until jQuery has no request open. */
  public void settle()
  {
    page.waitForTimeout(100);
    page.waitForFunction("() => window.jQuery && jQuery.active === 0");
  }

  /** The frame below the menu, where the answers are shown. */
  public Locator frame()
  {
    return page.locator("#qframe");
  }

  /** Runs a click that starts a download and gives the downloaded bytes. */
  public byte[] download(Runnable click) throws Exception
  {
    Download d = page.waitForDownload(click);
    return Files.readAllBytes(d.path());
  }

  @Override
  public void close()
  {
    browser.close();
    playwright.close();
  }
}
