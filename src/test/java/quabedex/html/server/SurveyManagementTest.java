/*
 * Drives the survey manager through a logged-in admin session of the local server, and in one test
 * through a real admin page in a browser, checking each action's answer as text or JSON. Each test
 * makes a survey whose name ends in the current time, then chains actions whose order matters: the
 * survey is deactivated before it can be deleted, the export is fetched before the delete so that
 * it can be imported again, and the delete leaves the backup that is downloaded afterwards. The
 * upload test first lists this server's own URL in config/server.lst so that it can serve as the
 * target server.
 */
package quabedex.html.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;

import quabedex.html.localserver.AdminBrowser;
import quabedex.html.localserver.LocalServer;

/**
 * Survey manager: create from the shipped model, settings, status, user assignment, files, export,
 * delete (with its backup), import, backups, logs, feedback, reporting settings, archive, and the upload to
 * another server (this machine's own web program).
 */
public class SurveyManagementTest
{
  /**
   * Recognises a zip archive by its first two bytes; the length check makes a short or empty
   * answer fail the test instead of throwing an index exception.
   */
  private static boolean zip(byte[] b)
  {
    return b.length > 4 && b[0] == 'P' && b[1] == 'K';
  }

  /**
   * Each call returns a new session, already logged in as local/admin.
   */
  private static LocalServer admin() throws Exception
  {
    LocalServer admin = new LocalServer();
    AdminLoginTest.login(admin, "local", "admin", "admin");
    return admin;
  }

  @Test
  public void managesSurvey() throws Exception
  {
    LocalServer admin = admin();
    // The time suffix makes the name unique, so a survey left over from an earlier run never
    // collides with this one.
    String name = "managem" + System.currentTimeMillis();
    String s = "&survey=" + name;
    // A name with a hyphen is rejected with a message that begins with "Only letters, digits".
    assertTrue(admin.get("action=createsurvey&model=standard&title=Managed&name=bad-name").contains("Only letters, digits"));
    assertTrue(new JSONObject(admin.get("action=createsurvey&model=standard&title=Managed&name=" + name)).getBoolean("success"));
    assertEquals("{\"success\":true}", admin.get("action=setsurveystatus&status=1" + s));
    // An active survey cannot be deleted, which is why the status is set back to 0 before the real
    // delete below.
    assertTrue(admin.get("action=deletesurvey&company=local&name=admin&password=admin" + s).contains("Please deactivate the survey first."));
    admin.get("action=setsurveystatus&status=0" + s);

    // no box ticked: no access parameter
    assertTrue(admin.get("action=saveuserassign" + s).contains("\"access\":[]"));

    assertTrue(admin.get("action=filemenu" + s).contains("skript.q"));
    assertTrue(admin.get("action=getfile&filename=skript.q" + s).contains("block main"));

    // export, then delete (refused with a wrong password; makes a backup) and import the export again
    byte[] qp = admin.getBytes("action=downloadfile&filename="
        + new JSONObject(admin.get("action=exportsurvey" + s)).getString("downloadTmpFile"));
    // The export answers with the name of a temporary file, which downloadfile then fetches; the
    // .qp file must be a zip.
    assertTrue(zip(qp));
    // A wrong password leaves the survey in place, so the next delete still has a survey to remove
    // and back up.
    assertTrue(admin.get("action=deletesurvey&company=local&name=admin&password=wrong" + s).contains("Login incorrect."));
    assertTrue(admin.get("action=deletesurvey&company=local&name=admin&password=admin" + s).contains("The survey has been deleted."));
    assertTrue(!admin.get("action=filemenu" + s).contains("skript.q"));
    // The import is a multipart post: the action and file name as form fields, plus a part
    // "file-0" that holds the exported bytes.
    Map<String, String> form = new LinkedHashMap<>();
    form.put("action", "importsurvey");
    form.put("filename", name + ".qp");
    assertTrue(admin.postFile(null, form, "file-0", name + ".qp", qp).contains("The survey has been imported."));
    // Finding the script again shows that the import restored the survey's files.
    assertTrue(admin.get("action=getfile&filename=skript.q" + s).contains("block main"));

    // The delete made a backup; the menu lists backups keyed by survey name, and the name of the
    // first one is used for the download and the delete.
    String backup = new JSONObject(admin.get("action=adminmenu&new=new")).getJSONObject("backups").getJSONArray(name)
        .getJSONObject(0).getString("name");
    assertTrue(zip(admin.getBytes("action=downloadbackup&filename=" + backup + s)));
    assertEquals("{\"success\":true}", admin.get("action=deletebackup&filename=" + backup + s));

    assertTrue(admin.get("action=getsurveylog" + s).contains("\"page\":\"serverlog\""));
    // Every status label is given and finished code 1 is mapped to "Done", so the settings are
    // accepted.
    assertTrue(admin.get("action=savereporting&ignoreids=test&total=All&current=Now&cancelled=Stop&finished1=Done&finishcodes1=1" + s)
        .contains("Settings saved"));
    // An empty label for the total is refused with an error flag instead of being saved.
    assertTrue(admin.get("action=savereporting&total=&current=Now&cancelled=Stop" + s).contains("\"error\":true"));
    // the reporting users (assigned and admins) do not leak into the survey's user assignment
    assertTrue(admin.get("action=adminmenu&edit=edit" + s).contains("\"access\":[\"local_admin\"]"));

    // After archiving, the archive downloads as a zip and the survey is still listed by name in
    // the menu.
    assertTrue(admin.get("action=archivesurvey" + s).contains("The survey has been archived."));
    assertTrue(zip(admin.getBytes("action=downloadarchive" + s)));
    assertTrue(admin.get("action=adminmenu&new=new").contains("\"name\":\"" + name + "\""));
  }

  /** The file menu's download link of a text file whose name holds a plus sign fetches that file. */
  @Test
  public void downloadsTextFileFromFileMenu() throws Exception
  {
    LocalServer admin = admin();
    String name = "managef" + System.currentTimeMillis();
    admin.get("action=createsurvey&model=standard&title=Managed&name=" + name);
    // The file is written directly into the survey's text folder, so it shows up in the file menu
    // without an upload.
    Files.write(Paths.get("surveys", name, "text", "a+b.txt"), "plus file".getBytes(StandardCharsets.UTF_8));
    String menu = admin.get("action=filemenu&survey=" + name);
    // Keeps only the query string of the link whose target ends in b.txt; it is passed on
    // unchanged, so however the link encodes the plus sign, that encoding must lead back to the
    // same file.
    String link = menu.replaceAll("(?s).*href=\"[^\"?]*\\?([^\"]*b\\.txt)\".*", "$1");
    assertEquals("plus file", admin.get(link));
  }

  @Test
  public void sendsSurveyToAnotherServer() throws Exception
  {
    LocalServer admin = admin();
    String name = "manageu" + System.currentTimeMillis();
    String s = "&survey=" + name;
    // The base URL of this server, used both as the listed server and as the upload target.
    String target = admin.url(null);
    // The leading newline puts the URL on its own line even if the file has no trailing newline;
    // the file grows by one entry on every run.
    Files.write(Paths.get("config", "server.lst"), ("\n" + target + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    admin.get("action=createsurvey&model=standard&title=Upload&name=" + name);
    admin.get("action=setsurveysettings&setsettings=1&status=0&version=0&title=Upload&idurlname=respid&capimode=anonymous"
        + "&capisyncmode=manual&capisyncapikey=&server=" + URLEncoder.encode(target, "UTF-8") + s);
    // Without a target, sendsurvey shows its form with the survey's configured server already
    // filled in.
    assertTrue(admin.get("action=sendsurvey" + s).contains("value=\"" + target + "\""));
    // the target knows the survey (it is this server), so it offers an overwrite with backup
    String t = "&target=" + URLEncoder.encode(target, "UTF-8");
    assertTrue(admin.get("action=sendsurvey" + t + s).contains("The survey already exists on the target server."));
    // With mode set, the text folder and a backup are sent; because the target is this same
    // server, the survey overwrites itself and its script is still there afterwards.
    assertTrue(admin.get("action=sendsurvey&mode=mode&cb_textfolder=on&cb_backup=on" + t + s).contains("Upload successful"));
    assertTrue(admin.get("action=getfile&filename=skript.q" + s).contains("block main"));
  }

  /** Survey manager, edit survey, user assignment and feedback clicked in the admin page. */
  @Test
  public void managesSurveyInAdminPage() throws Exception
  {
    LocalServer admin = admin();
    String name = "manageb" + System.currentTimeMillis();
    // A user of company "logintest"; in the assignment list it appears as "logintest_" followed by
    // the survey name.
    Map<String, String> user = new LinkedHashMap<>();
    user.put("ucompany", "logintest");
    user.put("uname", name);
    user.put("upassword", "pw");
    user.put("uaccess", "reduced");
    admin.post("action=saveuser", user);
    try (AdminBrowser b = new AdminBrowser("local", "admin", "admin", null))
    {
      b.click("a.menu_button:has-text('Survey manager')");
      b.page.fill("#qframe input[name=name]", name);
      b.page.fill("#qframe input[name=title]", "Managed in the browser");
      b.click("#qframe button:has-text('Create')");
      assertTrue(b.frame().innerText().contains("The survey has been created."));
      // then the admin page shows the new survey in its menu
      b.page.waitForURL(u -> u.endsWith("survey=" + name));
      b.page.waitForSelector("form[name=qmenu]");

      b.click("a.menu_button:has-text('Edit')");
      b.page.fill("#qframe input[name=title]", "Renamed");
      // Tags are saved in lower case as a list, so "T1 t2" comes back as ["t1","t2"].
      b.page.fill("#qframe input[name=tags]", "T1 t2");
      // Ticking this box turns on acceptUnknownIDs, which is checked in the saved settings below.
      b.click("#qframe input[name=idunknown]");
      b.click("#qframe button:text-is('Save')");
      assertTrue(b.frame().innerText().contains("The survey settings have been saved."));
      JSONObject settings = new JSONObject(admin.get("action=adminmenu&edit=edit&survey=" + name)).getJSONObject("settings");
      assertEquals("Renamed", settings.getString("title"));
      assertEquals("[\"t1\",\"t2\"]", settings.getJSONArray("tags").toString());
      assertTrue(settings.getBoolean("acceptUnknownIDs") && settings.getBoolean("testmode"));
      assertEquals("respid", settings.getString("urlParameter"));

      b.click("#qframe button:has-text('Assign users')");
      // The checkbox value joins company and user name with an underscore.
      b.click("#qframe input[value=logintest_" + name + "]");
      b.click("#qframe button:has-text('Save')");
      assertTrue(b.frame().innerText().contains("The user assignment has been saved."));
      assertTrue(admin.get("action=adminmenu&edit=edit&survey=" + name).contains("\"access\":[\"logintest_" + name + "\"]"));

      // a respondent's feedback (as the interview page sends it) in the list, answered, with its screenshot and print
      Map<String, String> form = new LinkedHashMap<>();
      // The same fields the interview page sends; the screenshot travels as a data URL in a text
      // file part.
      form.put("action", "feedback");
      form.put("survey", name);
      form.put("lfd", "1");
      form.put("screen", "intro");
      form.put("resolution", "800x600");
      form.put("msg", "manage typo");
      String png = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAC0lEQVR42mNgwAQAABQAAe5aaQkAAAAASUVORK5CYII="; // 3 x 2 pixels
      admin.postFile(null, form, "file-0", "shot.txt", ("data:image/png;base64," + png).getBytes(StandardCharsets.US_ASCII));
      b.click("#qframe button:has-text('Feedback')");
      // A row of the feedback list shows the screen and the resolution separated by a tab.
      assertTrue(b.frame().innerText().contains("intro\t800x600"));
      String shot = b.page.getAttribute("#qframe a:has-text('Screenshot')", "href");
      // The screenshot link's query is fetched through the browser's request context, which
      // carries its admin session; the decoded image must be 3 pixels wide.
      assertEquals(3, ImageIO.read(new ByteArrayInputStream(b.page.request().get(admin.url(shot.substring(shot.indexOf('?') + 1))).body())).getWidth());
      b.page.fill("#qframe textarea[name=comment]", "fixed");
      // Ticking done and saving the row stores it together with the comment, which editfeedback
      // then reports as JSON.
      b.click("#qframe input[name=done]");
      b.click("#qframe td button:has-text('Save')");
      assertTrue(admin.get("action=editfeedback&survey=" + name).contains("\"done\":true,\"comment\":\"fixed\""));
      // Print opens a popup; waiting for the feedback text shows that the popup lists the entry.
      Page print = b.page.waitForPopup(() -> b.page.click("#qframe button:has-text('Print')"));
      print.waitForSelector("text=manage typo");

      // the old file list: the script's download link is shown and downloads it
      b.click("a.menu_button:has-text('Edit')");
      // In the old file list, the script's row has a visible download link whose file holds the
      // script text.
      b.click("#qframe button:has-text('Old filesystem')");
      Locator dl = b.page.locator("#qframe tr:has-text('skript.q') a.downloadable");
      assertTrue(dl.isVisible());
      assertTrue(new String(b.download(dl::click), StandardCharsets.UTF_8).contains("block main"));
    }
  }
}
