package quabedex.html.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;

import com.microsoft.playwright.Page;

import quabedex.html.localserver.AdminBrowser;
import quabedex.html.localserver.LocalServer;

/**
 * Server admin: the status data lists a running interview, freezing ends it; the server and request
 * logs; licence activation is refused (the licence check stays in force).
 */
public class ServerAdminTest
{
  @Test
  public void statusFreezeLogsAndLicence() throws Exception
  {
    LocalServer admin = new LocalServer();
    AdminLoginTest.login(admin, "local", "admin", "admin");
    String name = "servers" + System.currentTimeMillis();
    admin.get("action=createsurvey&model=standard&title=Admin&name=" + name);
    admin.get("action=setsurveystatus&status=1&survey=" + name);

    try (AdminBrowser b = new AdminBrowser("local", "admin", "admin", null))
    {
      // server status with auto reload: an interview started meanwhile shows up; observe it, freeze it
      b.clickText("Server status");
      b.page.check("text=Auto reload");
      assertTrue(new LocalServer().get("action=startsurvey&idmode=t&survey=" + name).contains("Welcome to the survey."));
      b.page.waitForFunction("n => document.getElementById('qframe').innerText.indexOf(n) >= 0", name);
      b.page.uncheck("text=Auto reload"); // the rows stay while they are clicked
      b.settle();
      Page observed = b.page.waitForPopup(() -> b.click("tr:has-text('" + name + "') button"));
      observed.waitForLoadState();
      assertTrue(observed.content().contains("Welcome to the survey."));
      b.page.check("tr:has-text('" + name + "') input[name=cb_interviews]");
      b.click("button:has-text('Freeze')");
      assertTrue(b.frame().innerText().contains("1 Interviews frozen"));
      b.clickText("Server status");
      assertTrue(b.frame().locator("th").count() > 0); // the table of the running interviews
      assertFalse(b.frame().innerText().contains(name));

      // the request log (the API key and a user's new password masked), the server log and its download
      new LocalServer().get("action=getstatus&apiAccessKey=key" + name + "&upassword=pw" + name);
      String requestLog = new String(b.download(() -> b.click("button:has-text('Request log')")), StandardCharsets.UTF_8);
      assertTrue(requestLog.contains("action=serverstatusdata"));
      assertTrue(requestLog.contains("apiAccessKey=*****") && !requestLog.contains("key" + name) && !requestLog.contains("pw" + name));
      assertTrue(new String(b.download(() -> b.click("button:has-text('Server log') >> nth=1")), StandardCharsets.UTF_8).contains("local/admin logged in"));
      b.click("button:has-text('Server log') >> nth=0");
      assertTrue(b.frame().innerText().contains("local/admin logged in"));

      // licence activation from the header's link: a key is refused (the licence check stays in force)
      b.click(".qlicense a");
      assertEquals("Licence activation", b.frame().locator(".qmessages").innerText());
      b.page.fill("input[name=key]", "AAAA-BBBB-CCCC");
      b.click("#qframe button");
      assertTrue(b.frame().innerText().contains("The licence could not be activated."));
    }
    assertTrue(admin.get("action=serverinfo").matches("(?s).*\"licensed\"\\s*:\\s*false.*"));
  }

  @Test
  public void slowRequestLogDownloadStallsNoRequest() throws Exception
  {
    // an admin session, and a request log of 6 MB, more than the socket buffers hold (the forms' fields are logged)
    URI servlet = URI.create(new LocalServer().url(null));
    CookieManager cookies = new CookieManager();
    HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
    HttpRequest.Builder post = HttpRequest.newBuilder(servlet).header("Content-Type", "application/x-www-form-urlencoded");
    client.send(post.POST(HttpRequest.BodyPublishers.ofString("action=initiallogin&company=local&name=admin&password=admin")).build(), HttpResponse.BodyHandlers.ofString());
    for (int i = 0; i < 40; i++)
      client.send(post.POST(HttpRequest.BodyPublishers.ofString("action=getstatus&filler=" + "x".repeat(150000))).build(), HttpResponse.BodyHandlers.ofString());

    // a client that asks for the request log and reads only its first byte: the download blocks in its writing
    try (Socket slow = new Socket())
    {
      slow.setReceiveBufferSize(4096);
      slow.connect(new InetSocketAddress(servlet.getHost(), servlet.getPort()));
      slow.getOutputStream().write(("GET /SurveyServlet?action=downloadrequestlog HTTP/1.1\r\nHost: " + servlet.getHost() + "\r\nCookie: "
          + cookies.getCookieStore().getCookies().get(0) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      assertEquals('H', slow.getInputStream().read());
      // meanwhile other requests are answered
      assertTrue(client.send(HttpRequest.newBuilder(URI.create(servlet + "?action=getstatus")).timeout(Duration.ofSeconds(10)).build(),
          HttpResponse.BodyHandlers.ofString()).body().startsWith("OK"));
    }
  }
}
