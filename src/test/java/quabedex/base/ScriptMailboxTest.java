package quabedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

import quabedex.html.localserver.LocalServer;

/**
 * A script's mailbox (host, address, user, password, port) sends the mail of its sendmail action over
 * SMTPS, here to a receiver in this test on 127.0.0.1 with a key made for the run, which the JVM trusts
 * for the test's time; on the STARTTLS port 587 it starts in plain text, and goes on so to a receiver
 * that offers no STARTTLS.
 */
public class ScriptMailboxTest
{
  private static final String SURVEY = "mailbox";

  @Test
  public void sendsScriptMail() throws Exception
  {
    LocalServer browser = new LocalServer();
    Path keys = Files.createTempDirectory("mailbox").resolve("smtp.p12");
    Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "smtp", "-keyalg", "RSA",
        "-dname", "CN=127.0.0.1", "-validity", "2").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keys))
    {
      store.load(in, "secret".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "secret".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(store);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

    SSLContext before = SSLContext.getDefault();
    SSLContext.setDefault(tls); // the mailbox connects through the JVM's default SSL socket factory
    try (ServerSocket receiver = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      assertMailSent(browser, receiver);
    }
    finally
    {
      SSLContext.setDefault(before);
    }
  }

  /** On the STARTTLS port 587 the mailbox opens in plain text (upgrading only if offered), not with SSL from the first byte. */
  @Test
  public void sendsScriptMailOnStartTlsPort() throws Exception
  {
    try (ServerSocket receiver = new ServerSocket(587, 1, InetAddress.getLoopbackAddress()))
    {
      assertMailSent(new LocalServer(), receiver);
    }
  }

  /** Starts a survey whose start action mails through a mailbox on the receiver's port, and checks the mail arrived. */
  private static void assertMailSent(LocalServer browser, ServerSocket receiver) throws Exception
  {
    receiver.setSoTimeout(20000);
    LocalServer.copySample(SURVEY);
    String script = "mailbox mb = (\"127.0.0.1\", \"survey@example.org\", \"mailuser\", \"mailpass\", \"" + receiver.getLocalPort() + "\");\n"
        + "compute sent = 0;\nstartactionblock = { sendmail(mb, sent, \"someone@example.org\", \"Hello\", \"Mail from the survey\"); };\n"
        + "textq intro;\ntext = \"Hi\";\nblock main = (intro);\n";
    Files.write(Paths.get("surveys", SURVEY, "text", "skript.q"), script.getBytes(StandardCharsets.UTF_8));
    CompletableFuture<List<String>> mail = CompletableFuture.supplyAsync(() -> receive(receiver));
    browser.get("action=startsurvey&idmode=t&survey=" + SURVEY);
    List<String> got = mail.get(30, TimeUnit.SECONDS);
    assertTrue(got.toString(), got.containsAll(List.of("user mailuser", "password mailpass", "MAIL FROM:<survey@example.org>",
        "RCPT TO:<someone@example.org>", "Subject: Hello", "Mail from the survey")));
  }

  /** A one-mail SMTP receiver offering AUTH LOGIN; returns the lines it got, credentials decoded. */
  private static List<String> receive(ServerSocket receiver)
  {
    List<String> got = new ArrayList<>();
    try (Socket s = receiver.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true))
    {
      out.print("220 test\r\n");
      out.flush();
      for (String line; (line = in.readLine()) != null;)
      {
        String cmd = line.toUpperCase();
        if (cmd.startsWith("EHLO"))
          out.print("250-test\r\n250 AUTH LOGIN\r\n");
        else if (cmd.startsWith("AUTH LOGIN"))
        {
          out.print("334 VXNlcm5hbWU6\r\n");
          out.flush();
          got.add("user " + new String(Base64.getDecoder().decode(in.readLine()), StandardCharsets.UTF_8));
          out.print("334 UGFzc3dvcmQ6\r\n");
          out.flush();
          got.add("password " + new String(Base64.getDecoder().decode(in.readLine()), StandardCharsets.UTF_8));
          out.print("235 ok\r\n");
        }
        else if (cmd.startsWith("DATA"))
        {
          out.print("354 go on\r\n");
          out.flush();
          while (!(line = in.readLine()).equals("."))
            got.add(line);
          out.print("250 ok\r\n");
        }
        else if (cmd.startsWith("QUIT"))
        {
          out.print("221 bye\r\n");
          break;
        }
        else
        {
          got.add(line);
          out.print("250 ok\r\n");
        }
        out.flush();
      }
    }
    catch (Exception e)
    {
      got.add(e.toString());
    }
    return got;
  }
}
