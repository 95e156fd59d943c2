package quabedex.html.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

import com.microsoft.playwright.Download;
import com.microsoft.playwright.Page;

import quabedex.html.localserver.AdminBrowser;
import quabedex.html.localserver.LocalServer;

/** The author checks of the web program on a small survey of its own, asked for as the admin pages ask. */
public class AuthorChecksTest
{
  private static final String ADMIN = "survey=check&lcompany=local&lname=admin&lpass=admin&action=";

  private static LocalServer server;

  @BeforeClass
  public static void writeSurvey() throws Exception
  {
    File text = new File("surveys/check/text");
    text.mkdirs();
    Files.copy(new File("surveys/sample/text/template.html").toPath(), new File(text, "template.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
    Files.write(new File(text, "parts.inc").toPath(), "numq NAME;\ntext = \"Age?\";\nlabels = 1 \"years\" format yrs;\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(text, "skript.q").toPath(), String.join("\n",
        "opennumformat yrs = 1 3 0 0 0 120 \"0 to 120\";",
        "#include \"parts.inc\"; NAME=\"age\";",
        "metaname \"age.1\" \"alter\";",
        "textq young;", "text = \"Young.\";", "flt = age.1 lt 18;",
        "#ifdef LONG", "textq adult;", "text = \"Adult.\";", "flt = age.1 ge 18;", "#endif",
        "#ifdef BROKEN", "foo bar;", "#endif",
        "block main = (age young", "#ifdef LONG", "adult", "#endif", ");").getBytes(StandardCharsets.UTF_8));
    server = new LocalServer();
  }

  @Test
  public void scriptCheckCountsErrorsAndScreens() throws Exception
  {
    String ok = server.get(ADMIN + "checkskript2&defines=LONG");
    assertTrue(ok, ok.contains("Errors: 0</th><th>Screens: 3</th>"));
    String broken = server.get(ADMIN + "checkskript2&defines=BROKEN");
    assertTrue(broken, broken.contains("Errors: 1</th><th>Screens: ?</th>"));
    assertTrue(broken, broken.contains("<a href='#err1'>Error: #### Unknown command: foo bar"));
    // the statement with its file and line
    assertTrue(broken, broken.contains("<b>skript.q</b><span style=\"color:red;\"> (13)</span>: <pre style=\"display:inline\">foo bar</pre>"));
  }

  /** The checks clicked in the admin page: edit survey's tools, downloads and print, the start page's meta names. */
  @Test
  public void checksFromTheAdminPage() throws Exception
  {
    try (AdminBrowser b = new AdminBrowser("local", "admin", "admin", "check"))
    {
      b.click("a.menu_button:has-text('Edit')");
      b.click("#qframe button:has-text('Check script')");
      assertTrue(b.frame().innerText().contains("Errors: 0"));
      // the report's refresh checks again with its defines field, in the frame of the admin page
      b.page.fill("#q-scriptcheck-defines", "BROKEN");
      b.click("#qframe a.refreshable");
      assertTrue(b.frame().innerText().contains("Error: #### Unknown command: foo bar"));
      assertTrue(b.page.url().contains("action=admin"));

      b.click("a.menu_button:has-text('Edit')");
      String expanded = download(b, "Download expanded script", "skript_expanded.q");
      assertTrue(expanded, expanded.contains("numq age;\ntext = \"Age?\";\nlabels = 1 \"years\" format yrs;\nmetaname"));
      assertFalse(expanded, expanded.contains("#") || expanded.contains("adult") || expanded.contains("foo bar"));
      assertTrue(download(b, "Download LRS", "def_lang.lrs").contains("age_qqtext Age?"));
      assertTrue(download(b, "Download LRS as CSV", "def_lang.csv").contains("\"age_qqtext\";\"age\";\"\";\"age\";\"1\";\"Age?\""));

      // print: a new window whose page lists the JSON export, here with the define appended
      b.page.fill("#qframe input[name=append]", "define=LONG");
      Page print = b.page.waitForPopup(() -> b.page.click("#qframe button:has-text('Print')"));
      print.waitForSelector("text=TEXTQ adult flt=(age.1 ge 18)");
      assertTrue(print.innerText("body").contains("NUMQ age"));
      print.close();

      b.click("a.menu_button:has-text('Start')");
      assertTrue(b.frame().innerText().contains("age.1\talter"));
    }
  }

  /** The expanded script: a macro closed with #macroend, a #define in a branch that is off. */
  @Test
  public void expandsMacroEndAndSkipsDefinesOfBranchesThatAreOff() throws Exception
  {
    File text = new File("surveys/checkmacro/text");
    text.mkdirs();
    Files.write(new File(text, "skript.q").toPath(), String.join("\n",
        "#ifdef NEVER", "#define LONG", "#endif",
        "#macro ask", "textq adult;", "text = \"Adult.\";", "#macroend",
        "#ifdef LONG", "&ask", "#endif",
        "textq young;", "text = \"Young.\";", "block main = (young);").getBytes(StandardCharsets.UTF_8));
    String expanded = server.get(ADMIN.replace("check", "checkmacro") + "expandskript");
    assertTrue(expanded, expanded.contains("textq young;") && !expanded.contains("adult"));
  }

  /** Clicks a download button of the frame: the file's text, once its name is checked. */
  private static String download(AdminBrowser b, String button, String filename) throws Exception
  {
    Download d = b.page.waitForDownload(() -> b.page.click("#qframe button:text-is('" + button + "')"));
    assertEquals(filename, d.suggestedFilename());
    return new String(Files.readAllBytes(d.path()), StandardCharsets.UTF_8);
  }
}
