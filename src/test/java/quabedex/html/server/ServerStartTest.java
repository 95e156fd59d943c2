package quabedex.html.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import quabedex.html.localserver.LocalServer;

/** The launcher starts the servlet, which answers its status heartbeat and server info. */
public class ServerStartTest
{
  @Test
  public void startsAndServesStatus() throws Exception
  {
    LocalServer server = new LocalServer();
    assertTrue(server.get("action=getstatus").matches("(?s)OK +release=.*"));
    assertTrue(server.get("action=serverinfo").matches("(?s).*\"licensed\"\\s*:\\s*false.*"));
  }

  /** The remote content action fetches no address of this machine. */
  @Test
  public void remoteContentRefusesLoopbackAddress() throws Exception
  {
    LocalServer server = new LocalServer();
    String url = URLEncoder.encode(server.url("action=getstatus"), StandardCharsets.UTF_8);
    assertEquals("invalid url parameter", server.get("action=getremotecontentbyurl&url=" + url));
  }
}
