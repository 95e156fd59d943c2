/*
 * Runs an embedded Jetty server that serves the web application from a local root directory and
 * opens the default browser on it. main refuses to start unless the local version is allowed, then
 * reads an optional root directory and port. It configures one connector with 64 KiB header and
 * buffer sizes, loads web.xml from the classpath and blocks in join until the server stops.
 * shutdown is shared by the JVM shutdown hook and the start-failure path.
 */
package quabedex.html.localserver;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import quabedex.base.configurations.ConfigStuff;

public class JettyServer
{
  private static final int DEFAULT_PORT = 8080;

  private static final String DEFAULT_ROOT = "root";
  public static final String ERR_LOCAL_SERVER_FORBIDDEN = "Sorry. This version of GESS Q. is not allowed to run as a local installation.";
  private static final String NOAUTOSTART = "noautostart.txt";

  /**
   * With no arguments the server uses directory root and port 8080. One argument sets the root,
   * and two set root and port. More than two arguments abort startup.
   */
  public static void main(String[] args)
  {
    if (!ConfigStuff.isLocalVersion())
    {
      System.out.println(ERR_LOCAL_SERVER_FORBIDDEN);
      return;
    }

    File root = new File(DEFAULT_ROOT);

    int port = DEFAULT_PORT;

    if (args != null)
    {
      switch (args.length)
      {
      case 0:
        break;
      case 1:
        root = new File(args[0]);
        break;
      case 2:
        root = new File(args[0]);
        try
        {
          port = Integer.parseInt(args[1]);
        }
        catch (NumberFormatException nfe)
        {
          System.out.println("Invalid port in args[1]");
        }
        // Printed even after a bad port string, showing that the default 8080 is used.
        System.out.println("Using port " + port);
        break;
      default:
        System.out.println("Startup mustn't have more than 2 parameter.");
        return;
      }
    }

    if (!root.exists())
    {
      System.out.println("Can't find root location: " + root.getAbsolutePath());
      return;
    }

    System.out.println("Starting version: " + ConfigStuff.releaseVersion + " with root location: " + root.getAbsolutePath());

    Server server = new Server();

    try (ServerConnector connector = new ServerConnector(server))
    {
      connector.setPort(port);

      HttpConfiguration config = connector.getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration();
      // Header, output buffer and input buffer sizes are all 65536 bytes.
      config.setRequestHeaderSize(65536);
      config.setResponseHeaderSize(65536);
      config.setOutputBufferSize(65536);
      connector.getConnectionFactory(HttpConnectionFactory.class).setInputBufferSize(65536);

      server.setConnectors(new Connector[]
      { connector });
    }

    // The descriptor comes from the classpath, while static content is served from the root
    // directory.
    String webXml = JettyServer.class.getClassLoader().getResource("WEB-INF/web.xml").toExternalForm();

    WebAppContext webapp = new WebAppContext();
    webapp.setDescriptor(webXml);
    webapp.setResourceBase(root.getAbsolutePath());
    webapp.setContextPath("/");
    webapp.setInitParameter("pathInfoOnly", "true");
    // Stops Jetty's default servlet from memory-mapping the files it serves.
    webapp.setInitParameter("useFileMappedBuffer", "false");
    // Classes are looked up in the launching classpath before the web application's own.
    webapp.setParentLoaderPriority(true);
    server.setHandler(webapp);

    // The hook stops the server without calling System.exit.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      shutdown(server, false);
    }));

    try
    {
      server.start();
      // 60 * 60 * 2 = 7200 seconds, so sessions expire after two hours of inactivity.
      webapp.getSessionHandler().setMaxInactiveInterval(60 * 60 * 2);
      
      // A noautostart.txt file in the working directory suppresses opening the browser.
      if (!new File(NOAUTOSTART).exists())
      {
        if (Desktop.isDesktopSupported())
        {
          try
          {
            Desktop.getDesktop().browse(new URI("http://localhost:" + port + "/"));
          }
          catch (UnsupportedOperationException | IOException uoe)
          {
            System.out.println("Error: Cannot open default browser");
            System.out.println("Reason:" + uoe.getMessage());
          }
        }
      }
      // Blocks the main thread until the server stops.
      server.join();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // After a start failure, shutdown runs with exit set to true, so the process terminates.
      new Thread(() -> {
        shutdown(server, true);
      }).start();
    }
  }

  // exit is false in the shutdown hook: System.exit there would block the JVM's exit for good.
  private static void shutdown(Server server, boolean exit)
  {
    try
    {
      System.out.println("Shutting down the server...");
      server.stop();
      System.out.println("Server has stopped.");
    }
    catch (Exception ex)
    {
      System.out.println("Error when stopping Jetty server: " + ex.getMessage());
    }
    if (exit)
      System.exit(0);
  }

}
