/*
 * Takes interviews in the web program with a LocalServer that holds the respondent's session,
 * using either the sample survey or small surveys written by ScriptSurvey.create. Each page's
 * hidden fields carry the interview state, such as lfd and _rpass, so every post is built from the
 * page just received, through next or form. Results are checked in the returned page text, in
 * files under surveys/, and through further actions: media upload and delete, co-browsing,
 * datalists, case PDF, ID upload, freezing and resuming. Where a page is not reassigned after a
 * rejected post, the next call answers that same page again.
 */
package quabedex.html.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quabedex.html.server.ScriptSurvey.next;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

import quabedex.base.misc.Utils;
import quabedex.html.localserver.LocalServer;
import quabedex.interview.InterviewDocument;

/**
 * A respondent takes the sample survey in the web program, posting each page's form as a browser does
 * (its hidden fields plus the answers and the pressed button).
 */
public class SurveyTakingTest
{
  /**
   * idmode=t starts a test interview; the stored media file names then contain "test" as the
   * respondent ID.
   */
  private static final String START = "action=startsurvey&survey=sample&idmode=t";
  private static final String FINISHED = "The interview is finished.";

  @Test
  public void takesSurveyToFinishPageWithUpload() throws Exception
  {
    LocalServer browser = new LocalServer();
    // The first next leaves the welcome page without answers.
    String page = next(browser, browser.get(START));
    assertTrue(page, page.contains("How satisfied are you"));
    // A post with no answer returns the question with a validation message; page is not
    // reassigned, so the following call answers the same question.
    assertTrue(page, next(browser, page).contains("Please answer the question."));
    page = next(browser, page, "q1s", "2");
    page = next(browser, page, "q2_1m", "1", "q2_5m", "5", "q2.5.open", "fax");
    // 121 is outside the allowed range, so the page comes back with the range message; the valid
    // 42 is then sent on the same page.
    assertTrue(page, next(browser, page, "q3_1n", "121").contains("Please enter your age in years (0 to 120)."));
    page = next(browser, page, "q3_1n", "42");
    page = next(browser, page, "q4o", "cheaper");
    page = next(browser, page, "q5_1_1sg", "1", "q5_2_1sg", "2", "q5_3_1sg", "3", "q6_1_1mg1", "1", "q6_2_1mg2", "2", "q6_3_1mg3", "3");
    assertTrue(page, page.contains("QDot.fileupload.create(\"q7\")"));
    // the upload field q7f comes with the form (multipart)
    Map<String, String> upload = ScriptSurvey.form(page, "qcontinue", "Next");
    page = browser.postFile(null, upload, "q7f", "photo.jpg", new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2 });
    // lfd, taken from the submitted form, names both the media folder and the stored file.
    String lfd = upload.get("lfd");
    assertTrue(new File("surveys/sample/captured_media/misc/" + lfd + "/" + lfd + "-test-q7.jpg").isFile());
    // Answers q8p, then leaves the last question page with no answers to reach the finish text.
    page = next(browser, next(browser, page, "q8p", "secret"));
    assertTrue(page, page.contains(FINISHED));
  }

  @Test
  public void backShowsFormerAnswer() throws Exception
  {
    LocalServer browser = new LocalServer();
    String q2 = next(browser, next(browser, browser.get(START)), "q1s", "3");
    // Posting qback instead of qcontinue returns the page before.
    Map<String, String> back = ScriptSurvey.form(q2, "qback", "Back");
    String q1 = browser.post(null, back);
    // The radio input's id joins question name and code, so value 3 is b_id_q13, and it must be
    // checked.
    assertTrue(q1, q1.contains("name=\"q1s\" value=\"3\" id='b_id_q13' checked"));
    assertTrue(q1, q1.contains("<label for='b_id_q13'>"));
  }

  @Test
  public void changesLanguage() throws Exception
  {
    LocalServer browser = new LocalServer();
    String page = browser.get(START);
    assertTrue(page, page.contains("javascript:changeLanguage('de.lrs')\">Deutsch"));
    // as changeLanguage() in qdot.js: the page's form with action=changelang and file
    page = browser.post(null, ScriptSurvey.form(page, "action", "changelang", "file", "de.lrs"));
    assertTrue(page, page.contains("Willkommen zur Beispielumfrage"));
    page = next(browser, page);
    assertTrue(page, page.contains("Wie zufrieden sind Sie") && page.contains("sehr zufrieden"));
    page = browser.post(null, ScriptSurvey.form(page, "action", "changelang", "file", "en.lrs"));
    assertTrue(page, page.contains("How satisfied are you"));
  }

  @Test
  public void cancelsWithIdWhichIsThenClosedAndNotRevivedUnlicensed() throws Exception
  {
    LocalServer browser = new LocalServer();
    String id = "takec" + System.currentTimeMillis(); // the test runtime folder outlives a run
    // The ID list goes as a JSON body; admin credentials and survey travel in the query string.
    assertTrue(browser.postBody("lcompany=local&lname=admin&lpass=admin&action=uploadids&survey=sample", "{\"ids\":[\"" + id + "\"]}")
        .contains("Added: 1"));
    String page = browser.get("action=startsurvey&survey=sample&idmode=s&respid=" + id);
    assertTrue(page, page.contains("name=\"respid\" value=\"" + id + "\"") && page.contains("id=\"cancelbutton\""));
    String lfd = ScriptSurvey.form(page).get("lfd");
    Map<String, String> cancel = ScriptSurvey.form(page, "qcancel", "Cancel");
    assertTrue(browser.post(null, cancel).contains(FINISHED));
    // The cancelled interview closed the ID, so a new start with it is refused.
    assertTrue(new LocalServer().get("action=startsurvey&survey=sample&idmode=s&respid=" + id).contains("Invalid respondent ID."));
    // an unlicensed (demo) server writes no case data, so there is nothing to revive
    assertEquals("Couldn't enter case: No data found.", browser.get("action=revive&survey=sample&lfd=" + Utils.encryptLfd(lfd, "sample")));
  }

  @Test
  public void mediaUploadRouteKeepsExtensionsAndDeletes() throws Exception
  {
    LocalServer browser = new LocalServer();
    // The media route takes the field name in openq and the client file name; its answer is the
    // text "true" or "false".
    Map<String, String> upload = ScriptSurvey.form(browser.get(START), "action", "capturemediaupload", "openq", "q7", "filename", "me.png");
    String lfd = upload.get("lfd");
    assertEquals("true", browser.postFile(null, upload, "file-0", "me.png", new byte[] { 1, 2, 3 }));
    File stored = new File("surveys/sample/captured_media/misc/" + lfd + "/" + lfd + "-test-q7.png");
    assertTrue(stored.isFile());
    // The same upload with a .gif name is refused, and the .png stored before is not touched.
    upload.put("filename", "me.gif");
    assertEquals("false", browser.postFile(null, upload, "file-0", "me.gif", new byte[] { 1, 2, 3 }));
    // The delete names the file by respondent "test", field and lfd, and removes it.
    assertEquals("true", browser.get("action=deletemediaupload&survey=sample&respid=test&openq=q7&lfd=" + lfd));
    assertFalse(stored.exists());
  }

  @Test
  public void coBrowsingShowsHostScreenReadOnly() throws Exception
  {
    LocalServer host = new LocalServer();
    String page = next(host, host.get(START));
    // The hidden field _rpass is the ID a viewer uses to follow this session.
    String id = ScriptSurvey.form(page).get("_rpass");
    LocalServer viewer = new LocalServer();
    assertTrue(viewer.get("action=getcobrowsestatus&uuid=" + id).contains("\"currentScreen\":\"q1\""));
    String shown = viewer.get("action=cobrowsing&id=" + id);
    assertTrue(shown, shown.contains("How satisfied are you") && shown.contains("QDot.coBrowseInit();"));
    // The viewer sees the screen but gets no form to post answers.
    assertFalse(shown, shown.contains("<form"));
  }

  @Test
  public void datalistAndPing() throws Exception
  {
    LocalServer browser = new LocalServer();
    String list = "action=readfromdatalist&survey=sample&name=cities.json&";
    // Lower-case input "ber" finds Berlin, so the text match ignores case; the answer is the
    // matching entry as JSON.
    assertEquals("[{\"label\":1,\"text\":\"Berlin\",\"state\":\"BE\",\"zip\":[\"10115\",\"10117\"]}]", browser.get(list + "param=text&input=ber"));
    // Part of a postcode finds the city that lists it.
    assertTrue(browser.get(list + "param=zip&input=2009").contains("Hamburg"));
    // codes above 127 are found as well
    assertTrue(browser.get(list + "value=200").contains("Bremen"));
    assertEquals("success", browser.get("action=ping"));
  }

  @Test
  public void printsCasePdf() throws Exception
  {
    LocalServer browser = new LocalServer();
    // Answers the screens up to the grids and stops before the upload page, so the case is still
    // open.
    String page = next(browser, next(browser, browser.get(START)), "q1s", "2");
    page = next(browser, next(browser, page, "q2_1m", "1", "q2_5m", "5", "q2.5.open", "fax"), "q3_1n", "42");
    page = next(browser, next(browser, page, "q4o", "cheaper"), "q5_1_1sg", "1", "q5_2_1sg", "2", "q5_3_1sg", "3", "q6_1_1mg1", "1");
    // the case is still open: its PDF is made by lualatex from the visited screens (single, multi, numeric, open, grids)
    String lfd = Utils.encryptLfd(ScriptSurvey.form(page).get("lfd"), "sample");
    // ISO-8859-1 maps each byte to one character, so binary PDF data can be checked as text and a
    // short prefix shown when the check fails.
    String pdf = new String(browser.getBytes("action=printcasepdf&survey=sample&lfd=" + lfd), StandardCharsets.ISO_8859_1);
    assertTrue(pdf.length() > 200 ? pdf.substring(0, 200) : pdf, pdf.startsWith("%PDF"));
  }

  @Test
  public void showsLabelCodesWhenAsked() throws Exception
  {
    ScriptSurvey.create("takecodes", "html {\n  showlabelvalues = yes;\n};\n"
        + "singleq s1;\ntext = \"Colour?\";\nlabels = 1 \"red\" 2 \"green\";\nblock main = (s1);\n", "filesystem", true);
    String page = new LocalServer().get("action=startsurvey&idmode=t&survey=takecodes");
    // With showlabelvalues on, each label begins with its code in parentheses.
    assertTrue(page, page.contains("<label for='b_id_s12'>(2) "));
  }

  @Test
  public void undecryptableLfdGivesErrorPage() throws Exception
  {
    // An lfd that cannot be decrypted gives the same error page as an unknown ID.
    assertTrue(new LocalServer().get(START + "&lfd=garbage").contains("Invalid respondent ID."));
  }

  @Test
  public void resumeLinkNeedsTheWholeSavedLfd() throws Exception
  {
    // demo mode saves no break, so one is placed in the writer's format (surveys/S/S#respid#lfd#date#brk.dat)
    ScriptSurvey.create("takeresume", "textq o1;\ntext = \"Hi\";\ntextq o2;\ntext = \"Bye\";\nblock main = (o1, o2);\n", "filesystem", true);
    // The file name joins survey, respondent ID, lfd 10000042, save date and brk.dat; "current o2"
    // makes the resumed interview open on the second question.
    Files.write(Paths.get("surveys", "takeresume", "takeresume#test#10000042#20250601#brk.dat"), String.join("\n", "\ufeffinfo",
        "startDate 01.06.2025/10:00:00", "surveyname takeresume", "respID test", "id 10000042", "current o2", "breakCount 1",
        "currentPath main", "defines ", "saveDate 20250601", "completed false", "whitelist ", "lrs ", "nextScreens []",
        "numSubmits {\"o1\":1}", "shownQs [\"o1\"]", "numScreenSubmits {\"o1\":1}", "shownScreens [\"o1\"]", "cQuota ",
        "decimalSeparator .", "groupingSeparator ,", "sendInfomailOnUpload false", "variables", "_caseid 10000042", "_respid test",
        "routing", "labels", "screens", "pbar", "pbar1 null", "pbar2 (null)", "")
        .getBytes(StandardCharsets.UTF_8));
    String start = "action=startsurvey&survey=takeresume&idmode=t&lfd=";
    // An lfd one digit short of the saved one does not match the break and is refused.
    assertTrue(new LocalServer().get(start + Utils.encryptLfd("1000004", "takeresume")).contains("Invalid respondent ID."));
    assertTrue(new LocalServer().get(start + Utils.encryptLfd("10000042", "takeresume")).contains("Bye"));
  }

  @Test
  public void completionActionsRunAtTheEndAndTimeoutCountsBreak() throws Exception
  {
    LocalServer browser = new LocalServer();
    // the completion action writes a file into the survey folder
    ScriptSurvey.create("takecmpl", "cmplactionblock = { writejsontosurvey(\"cmpl.json\", (_resume)); };\n"
        + "textq intro;\ntext = \"Hi\";\nblock main = (intro);\n", "filesystem", true);
    Path cmpl = Paths.get("surveys", "takecmpl", "cmpl.json");

    // a timeout (freezing by the admin) counts a break and runs no completion action
    String lfd = ScriptSurvey.form(browser.get("action=startsurvey&idmode=t&survey=takecmpl")).get("lfd");
    // The interview document is held before freezing so that its break count can be read once it
    // has been frozen.
    InterviewDocument frozen = SurveysManager.findByLfd("takecmpl", lfd).getInterviewDocument();
    LocalServer admin = new LocalServer();
    AdminLoginTest.login(admin, "local", "admin", "admin");
    // The checkbox value is survey and lfd separated by a space, sent as a plus sign.
    assertTrue(admin.get("action=freezeinterviews&cb_interviews=takecmpl+" + lfd).contains("1 Interviews frozen"));
    assertEquals(1, frozen.getBreakCount());
    assertFalse(Files.exists(cmpl));

    // the end of the interview runs it
    assertTrue(next(browser, browser.get("action=startsurvey&idmode=t&survey=takecmpl")).contains(FINISHED));
    assertTrue(Files.exists(cmpl));
  }
}
