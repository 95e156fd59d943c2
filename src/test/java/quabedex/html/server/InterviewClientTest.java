package quabedex.html.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;

import quabedex.html.localserver.LocalServer;

/**
 * In a browser (headless Chromium, as PrintInterviewTest): the question types whose pages run on the client
 * functions of qdot.js (graphical single with preview and keyboard input, graphical multi with a least number of
 * answers and with an open label, graphical numeric with no-answer buttons, decision lab) answer, and a feedback
 * with its screenshot is sent from a survey page and listed for the admin.
 */
public class InterviewClientTest
{
  private static final String SCRIPT = "missingtext = \"Please answer the question.\";\nfeedback = yes;\n"
      + "html {\n  continuebuttontext = \"Next\";\n  singleqclass = \"gsingleq\";\n  setProperty(button_preview \"../buttonChecked.svg\");\n"
      + "  setProperty(ki_active \"yes\");\n};\n"
      + "singleq s1;\ntext = \"Your favourite colour?\";\nlabels = 1 \"red\" 2 \"green\" 3 \"blue\";\n\n"
      + "html {\n  setProperty(ki_active \"no\");\n  multiqclass = \"gmultiq\";\n  setProperty(minNumAnswers \"2\");\n};\n"
      + "multiq m1;\ntext = \"Which pets do you have?\";\nlabels = 1 \"cat\" 2 \"dog\" 3 \"bird\" 4 \"none\" single;\n\n"
      + "opennumformat hours = 1 2 0 0 0 24 99 \"Hours a day (0 to 24)\";\nhtml {\n  numqclass = \"gnumq\";\n};\n"
      + "numq n1;\ntext = \"How many hours do you sleep and work?\";\nlabels = 1 \"sleep\" format hours 2 \"work\" format hours;\n\n"
      + "html {\n  multiqclass = \"decisionlab\";\n  setProperty(dl_maxClicks \"2\");\n  setProperty(dl_layout \"2 1\");\n};\n"
      + "multiq d1;\ntitle = \"Choose a car @openFeatureText(Show)\";\ntext = \"Open two features.\";\n"
      + "labels = group(1 \"colour\" 2 \"engine\" 3 \"seats\") group(11 \"red\" 12 \"black\") group(21 \"petrol\" 22 \"electric\") group(31 \"four\" 32 \"seven\");\n\n"
      + "screen d2 = column (d1);\ntext = \"Choose what you want for each feature you opened.\";\n\n"
      + "html {\n  multiqclass = \"gmultiq\";\n  setProperty(minNumAnswers \"0\");\n  javascriptautoopenlabel = yes;\n};\n"
      + "multiq m2;\ntext = \"Other pets?\";\nlabels = 1 \"fish\" 2 \"horse\" 3 \"other:\" open;\n\n"
      + "textq bye;\ntext = \"Thanks: @insert(s1) / @insert(m1) / @insert(n1) / @insert(d1) / @insert(m2) @insert(m2.3.open)\";\n\n"
      + "block main = (s1 m1 n1 d1 d2 m2 bye);\n";

  @Test
  public void answersQuestionTypesAndSendsFeedbackInBrowser() throws Exception
  {
    ScriptSurvey.create("qtypes", SCRIPT, "filesystem", true);
    LocalServer server = new LocalServer();
    try (Playwright playwright = Playwright.create();
        Browser browser = playwright.chromium().launch(new BrowserType.LaunchOptions().setArgs(List.of("--disable-gpu"))))
    {
      Page page = browser.newPage();
      page.navigate(server.url("action=startsurvey&survey=qtypes&idmode=t"));
      // graphical single: the label's preview follows the mouse; the typed code presses label 3's button
      page.hover("#id_s1_bi1");
      page.waitForSelector("#mouseOverLayer img[src$='buttonChecked.svg']");
      page.mouse().move(0, 0);
      assertTrue(page.isHidden("#mouseOverLayer"));
      page.keyboard().press("3");
      assertEquals("3", page.inputValue("#s1s"));
      next(page, "#qdiv_m1");
      // graphical multi with at least two answers: Next is usable from the second on
      page.click("#id_m1_bi1");
      assertTrue(page.isDisabled("#continuebutton"));
      page.click("#id_m1_bi2");
      assertFalse(page.isDisabled("#continuebutton"));
      next(page, "#qdiv_n1");
      // graphical numeric: a value, and the second label's no-answer button writes the format's no-answer value
      page.fill("input[name=n1_1n]", "8");
      page.locator("td.qbuttoncell").nth(1).click();
      assertEquals("99", page.inputValue("input[name=n1_2n]"));
      next(page, "#qdiv_d1");
      // decision lab: two features opened (maxClicks), then a characteristic chosen for each
      page.click("#qdiv_d1 button >> nth=1");
      page.click("#qdiv_d1 button >> nth=0");
      assertTrue(page.isDisabled("#qdiv_d1 button"));
      next(page, "text=Choose what you want");
      page.click("text=electric");
      page.click("text=red");
      next(page, "#qdiv_m2");
      // open label of a graphical multi: a click on its button leaves the focus in its field; typing alone selects it
      page.click("#id_m2_bi3");
      page.waitForSelector("input[name='m2.3.open']:focus");
      page.click("#id_m2_bi3");
      page.fill("input[name='m2.3.open']", "parrot");
      next(page, "text=Thanks:");
      assertTrue(page.textContent(".qtext"), page.textContent(".qtext").contains("Thanks: blue / 1 2 m m / 8 99 / 2 1 22 11 m m m m m / 3 m m parrot"));

      // feedback from the page, with the page's screenshot
      page.click("a.qfeedback");
      page.fill("textarea[name=qfeedbackmsg]", "take browser feedback");
      page.click("#gess-q-feedback-button button >> nth=0");
      page.waitForSelector("text=Thank you for your feedback.");
    }
    String list = new LocalServer().get("lcompany=local&lname=admin&lpass=admin&action=editfeedback&survey=qtypes");
    assertTrue(list, list.contains("\"msg\":\"take browser feedback\""));
    String shot = list.replaceAll("(?s).*\"screenshot\":\"([^\"]+)\".*", "$1");
    byte[] png = Files.readAllBytes(Paths.get("surveys", "qtypes", "feedback", shot));
    assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
  }

  /** A multi grid whose single answers deselect the others loads without a script error. */
  @Test
  public void multiGridWithDeselectModeLoadsWithoutScriptError() throws Exception
  {
    ScriptSurvey.create("takedeselect", "html {\n  javascriptsinglemode = \"deselect\";\n};\n"
        + "multigridq g1;\ntext = \"Where?\";\ngriditems = 1 \"a\" 2 \"b\";\ngridlabels = 1 \"x\" 2 \"y\" 9 \"none\" single;\n"
        + "block main = (g1);\n", "filesystem", true);
    LocalServer server = new LocalServer();
    try (Playwright playwright = Playwright.create();
        Browser browser = playwright.chromium().launch(new BrowserType.LaunchOptions().setArgs(List.of("--disable-gpu"))))
    {
      Page page = browser.newPage();
      List<String> errors = new ArrayList<>();
      page.onPageError(errors::add);
      page.navigate(server.url("action=startsurvey&survey=takedeselect&idmode=t"));
      page.waitForSelector("#qdiv_g1");
      assertTrue(errors.toString(), errors.isEmpty());
    }
  }

  /** A graphical multi with at least two answers: a single answer, and then another single, each let Next be used. */
  @Test
  public void secondSingleOfGraphicalMultiKeepsNextUsable() throws Exception
  {
    ScriptSurvey.create("takesingles", "html {\n  multiqclass = \"gmultiq\";\n  setProperty(minNumAnswers \"2\");\n  javascriptsinglemode = \"deselect\";\n};\n"
        + "multiq m1;\ntext = \"Which pets?\";\nlabels = 1 \"cat\" 2 \"dog\" 8 \"unknown\" single 9 \"none\" single;\nblock main = (m1);\n", "filesystem", true);
    LocalServer server = new LocalServer();
    try (Playwright playwright = Playwright.create();
        Browser browser = playwright.chromium().launch(new BrowserType.LaunchOptions().setArgs(List.of("--disable-gpu"))))
    {
      Page page = browser.newPage();
      page.navigate(server.url("action=startsurvey&survey=takesingles&idmode=t"));
      page.click("#id_m1_bi8");
      assertFalse(page.isDisabled("#continuebutton"));
      page.click("#id_m1_bi9");
      assertFalse(page.isDisabled("#continuebutton"));
    }
  }

  /** Presses Next and waits for the next page's element. */
  private static void next(Page page, String selector)
  {
    page.click("#continuebutton");
    page.waitForSelector(selector);
  }
}
