package quabedex.html.server;

import static org.junit.Assert.assertTrue;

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
}
