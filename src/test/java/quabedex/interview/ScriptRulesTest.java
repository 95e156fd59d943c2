/*
 * Runs small interview scripts end to end through the objects the check action uses, and asserts
 * on routing, assertions, computed values and helper functions. writeSurvey writes four surveys
 * under a class-wide temporary folder and creates the one SurveyServer with its FileAccess; it
 * must run before build, which reads the scripts through that server. Each test builds a fresh
 * HTMLMainFrame, starts it, posts answers to the age screen with next, then inspects the returned
 * page, the current question or the interview document.
 */
package quabedex.interview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quabedex.base.filesystem.FileAccess;
import quabedex.base.misc.StringTools;
import quabedex.html.localserver.LocalServer;
import quabedex.html.qview.HTMLDebugApplicationContext;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.qview.QHTMLPrintStream;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.JavaSession;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

/**
 * The script rules the author checks rest on: an interview built from a small script as the program builds it
 * (SurveyServer with its FileAccess, FileAccess.getScriptReader with include/define handling, HTMLMainFrame in
 * the check action's debug context).
 */
public class ScriptRulesTest
{
  /**
   * With LONG defined, age 40 gives older = 40 + 10 = 50 and the adult screen, age 10 gives
   * doubled[1] = 10 * 2 = 20 and the young screen, and age 3 fails the assertion. The #ifdef has
   * to wrap both the adult question and its entry in the block.
   */
  private static final String SCRIPT = String.join("\n",
      "opennumformat yrs = 1 3 0 0 0 120 \"0 to 120\";",
      "array doubled[1];",
      "#include \"parts.inc\"; NAME=\"age\";",
      "assert age.1 ge 5 \"At least 5.\";",
      "continueactionblock = { set(doubled[1] = age.1 * 2); };",
      "compute older = age.1 + 10;",
      "textq young;",
      "text = \"Young, doubled @insert(doubled[1]).\";",
      "flt = age.1 lt 18;",
      "#ifdef LONG",
      "textq adult;",
      "text = \"Adult, in ten years @insert(older).\";",
      "flt = age.1 ge 18;",
      "#endif",
      "block main = (age young",
      "#ifdef LONG",
      "adult",
      "#endif",
      ");");

  /** The same age screen with two assertions shown together, then computed values, a replaceall and a group. */
  private static final String CHECKS = String.join("\n",
      "opennumformat yrs = 1 3 0 0 0 120 \"0 to 120\";",
      "array diffs[2];",
      "textarray words = {\"caab\"};",
      "textelement cleaned;",
      "group colour;",
      "labels = 1 \"red\" (age.1 ge 0) json = \"{}\" 2 \"blue\" (age.1 lt 0);",
      "numq age;",
      "text = \"Age?\";",
      "labels = 1 \"years\" format yrs;",
      "showallerrors;",
      "assert age.1 ge 5 \"Too young.\" exit 7;",
      "assert age.1 ge 10 \"Under ten.\";",
      "continueactionblock = { set(diffs[1] = age.1 - 50); set(diffs[2] = age.1 - 60); replaceall(cleaned, words[1], \"a+\", \"b\"); };",
      "compute highest = max(diffs);",
      "compute noon = tomillis(1, 1, 2020, 12, 0, 0);",
      "vararray ages = (age.1);",
      "compute counted = num(ages);",
      "export;",
      "textq result;",
      "text = \"Cleaned @insert(cleaned). Colour @insert(colour), highest @insert(highest), noon @insert(noon).\";",
      "block main = (age result);");

  /** A share between 0 and 1 with up to two decimals and an assertion without a message. */
  private static final String SHARE = String.join("\n",
      "opennumformat share = 0 1 0 2 0 1 \"0 to 1\";",
      "numq age;",
      "text = \"Share?\";",
      "labels = 1 \"share\" format share;",
      "assert age.1 ne 1;",
      "textq done;",
      "text = \"Done.\";",
      "block main = (age done);");

  /** add() on a numq's array fills the first empty label, the answered one stays. */
  private static final String ARRAYS = String.join("\n",
      "opennumformat yrs = 1 3 0 0 0 120 \"0 to 120\";",
      "numq age;",
      "text = \"Ages?\";",
      "labels = 1 \"you\" format yrs 2 \"partner\" format yrs;",
      "nomissing = no;",
      "continueactionblock = { add(age, 7); };",
      "textq result;",
      "text = \"Ages @insert(age.1) and @insert(age.2).\";",
      "block main = (age result);");

  /**
   * Created before writeSurvey and removed after the last test, so all four surveys stay on disk
   * for the whole class.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static SurveyServer server;

  /**
   * JUnit makes a new instance for each test, so each test starts with an empty report that the
   * debug contexts of all its frames write into.
   */
  private final List<String> report = new LinkedList<>();

  @BeforeClass
  public static void writeSurvey() throws Exception
  {
    // IDManager is one per program (the first FileAccess's): the web program of the other tests owns it
    new LocalServer();
    // Each survey gets surveys/<name>/text holding skript.q and a copy of template.html; the
    // folder name is the survey name that build passes.
    File text = new File(tmp.getRoot(), "surveys/checkengine/text");
    text.mkdirs();
    Files.write(new File(text, "skript.q").toPath(), SCRIPT.getBytes(StandardCharsets.UTF_8));
    // The include line in SCRIPT sets NAME to age, so this file supplies the numq age that next
    // posts to, using the yrs format declared before the include.
    Files.write(new File(text, "parts.inc").toPath(), "numq NAME;\ntext = \"Age?\";\nlabels = 1 \"years\" format yrs;\n".getBytes(StandardCharsets.UTF_8));
    // The tests search the returned page for assertion messages and question texts, so the
    // template carries the @error and @qtext slots.
    Files.write(new File(text, "template.html").toPath(), "<html><body>\n@error\n@qtext\n@input\n@submit\n</body></html>\n".getBytes(StandardCharsets.UTF_8));
    File checks = new File(tmp.getRoot(), "surveys/checks/text");
    checks.mkdirs();
    Files.write(new File(checks, "skript.q").toPath(), CHECKS.getBytes(StandardCharsets.UTF_8));
    Files.copy(new File(text, "template.html").toPath(), new File(checks, "template.html").toPath());
    File share = new File(tmp.getRoot(), "surveys/checkshare/text");
    share.mkdirs();
    Files.write(new File(share, "skript.q").toPath(), SHARE.getBytes(StandardCharsets.UTF_8));
    Files.copy(new File(text, "template.html").toPath(), new File(share, "template.html").toPath());
    File arrays = new File(tmp.getRoot(), "surveys/checkarrays/text");
    arrays.mkdirs();
    Files.write(new File(arrays, "skript.q").toPath(), ARRAYS.getBytes(StandardCharsets.UTF_8));
    Files.copy(new File(text, "template.html").toPath(), new File(arrays, "template.html").toPath());
    String surveys = new File(tmp.getRoot(), "surveys").getPath();
    String root = tmp.getRoot().getPath();
    // The folders given to the server and to its FileAccess all lie in the temporary folder.
    server = new SurveyServer(surveys, root);
    server.setFileAccess(new FileAccess(server, surveys, "", root, root, server.getAppContext(), new File(root, "nogtc"), root));
  }

  /** The interview as the check action builds it: debug context, fresh script reader, given defines. */
  private HTMLMainFrame build(String... defines)
  {
    return build("checkengine", defines);
  }

  private HTMLMainFrame build(String survey, String[] defines)
  {
    HTMLDebugApplicationContext context = new HTMLDebugApplicationContext(new QHTMLPrintStream(report));
    // Each call gives a new context and frame, so no interview state passes between frames; only
    // the server and the report list are shared.
    return new HTMLMainFrame(null, server, context, survey, "9999", "1", JavaSession.NotUsed, defines, null, false);
  }

  private String next(HTMLMainFrame frame, String answer) throws Exception
  {
    StringWriter page = new StringWriter();
    // as the page posts it: the screen's name, the interview's random pass and the answer
    RequestParams params = new RequestParams("qname=age&_rpass=" + frame.getInterviewDocument().getRandomID() + "&age_1n=" + answer);
    frame.triggerNext(new PrintWriter(page), params, new QServletRequest("localhost", params));
    return page.toString();
  }

  @Test
  public void conditionsRouteAndVariablesAreComputed() throws Exception
  {
    // LONG keeps the adult question and its place in the block.
    HTMLMainFrame frame = build("LONG");
    frame.startSurvey(new PrintWriter(new StringWriter()), new RequestParams(), new QServletRequest("localhost", new RequestParams()), false);
    assertEquals("age", frame.getCurrentQuestion());

    // 3 fails age.1 ge 5, so the message shows and the frame stays on age.
    String page = next(frame, "3");
    assertTrue(page, page.contains("At least 5."));
    assertEquals("age", frame.getCurrentQuestion());

    // 40 passes, and age.1 ge 18 holds, so young is filtered out and adult shows older = 50.
    assertTrue(next(frame, "40").contains("Adult, in ten years 50."));
    assertEquals("adult", frame.getCurrentQuestion());

    // A new frame starts over; 10 is below 18, so young is shown with doubled[1] = 20.
    HTMLMainFrame young = build("LONG");
    young.startSurvey(new PrintWriter(new StringWriter()), new RequestParams(), new QServletRequest("localhost", new RequestParams()), false);
    assertTrue(next(young, "10").contains("Young, doubled 20."));
    assertEquals("young", young.getCurrentQuestion());
  }

  @Test
  public void screenOutStaysWhenALaterAssertionFails() throws Exception
  {
    HTMLMainFrame frame = build("checks", new String[0]);
    frame.startSurvey(new PrintWriter(new StringWriter()), new RequestParams(), new QServletRequest("localhost", new RequestParams()), false);
    // 3 fails both assertions; the finish code 7 set by the first must not be cleared by the
    // second, which has no exit code.
    next(frame, "3");
    assertEquals(7, frame.getInterviewDocument().getFinishcode(), 0);
  }

  @Test
  public void groupLabelsMaximumAndTimeAreComputed() throws Exception
  {
    HTMLMainFrame frame = build("checks", new String[0]);
    frame.startSurvey(new PrintWriter(new StringWriter()), new RequestParams(), new QServletRequest("localhost", new RequestParams()), false);
    // tomillis(1, 1, 2020, 12, 0, 0) must equal this LocalDateTime taken in the system default
    // zone, so the expected value follows the machine's zone.
    long noon = LocalDateTime.of(2020, 1, 1, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    // At age 40, diffs = (-10, -20), so highest = -10; label 1's condition age.1 ge 0 holds, so
    // colour is red; replaceall turns each run of a in caab into b, giving cbb.
    String page = next(frame, "40");
    assertTrue(page, page.contains("Colour red, highest -10, noon " + noon + "."));
    assertTrue(page, page.contains("Cleaned cbb."));
  }

  @Test
  public void countOfAnUnknownArrayOrValueIsZero() throws Exception
  {
    InterviewDocument interview = build().getInterviewDocument();
    // One unknown array name, and one unknown value in the known array doubled.
    for (String count : new String[] { "count(nosuch,1)", "count(doubled,nosuch)" })
    {
      Variable node = ComputeParser.parse(Token.split(count), interview);
      node.init();
      // Both give 0, and the declaration prints back exactly as the input text.
      assertEquals(count, 0, node.getValueHolder().getValue(), 0);
      assertEquals(count, node.getDeclaration());
    }
  }

  @Test
  public void duplicateCheckOfANonArrayIsZero() throws Exception
  {
    // older is a plain compute, not an array, so the duplicate check must give 0.
    Variable node = ComputeParser.parse(Token.split("hasduplicatevalues(older)"), build().getInterviewDocument());
    node.init();
    assertEquals(0, node.getValueHolder().getValue(), 0);
  }

  @Test
  public void assertionWithoutMessageKeepsTheScreen() throws Exception
  {
    HTMLMainFrame frame = build("checkshare", new String[0]);
    frame.startSurvey(new PrintWriter(new StringWriter()), new RequestParams(), new QServletRequest("localhost", new RequestParams()), false);
    // 1 breaks assert age.1 ne 1, which has no message, and the frame must still stay on age.
    next(frame, "1");
    assertEquals("age", frame.getCurrentQuestion());
  }

  @Test
  public void plusSignIsNoDigit() throws Exception
  {
    HTMLMainFrame frame = build("checkshare", new String[0]);
    frame.startSurvey(new PrintWriter(new StringWriter()), new RequestParams(), new QServletRequest("localhost", new RequestParams()), false);
    // The encoded plus arrives as +0.5, which must be accepted within 0 to 1 so that done follows.
    assertTrue(next(frame, "%2B0.5").contains("Done."));
    assertEquals("done", frame.getCurrentQuestion());
  }

  @Test
  public void addFillsTheFirstEmptyLabel() throws Exception
  {
    HTMLMainFrame frame = build("checkarrays", new String[0]);
    frame.startSurvey(new PrintWriter(new StringWriter()), new RequestParams(), new QServletRequest("localhost", new RequestParams()), false);
    // the partner's field posted empty
    String page = next(frame, "40&age_2n=");
    // nomissing = no lets label 2 stay empty; add(age, 7) puts 7 into it and leaves 40 in label 1.
    assertTrue(page, page.contains("Ages 40 and 7."));
  }

  @Test
  public void emptyInsertKeepsTheTextOnce() throws Exception
  {
    HTMLMainFrame frame = build();
    // An @insert with nothing to insert must come out as its literal text, once.
    assertEquals("Total @insert() so far", QTextList.create("", "Total @insert() so far", frame.getInterviewDocument()).toString());
  }

  @Test
  public void jsonExportHoldsTheComputeDefinitions() throws Exception
  {
    // The export must carry the text of the compute definitions, checked here through counted's
    // num(ages).
    String json = StringTools.toJson(build("checks", new String[0]).exportJson(new LinkedList<>(), false));
    assertTrue(json, json.contains("num(ages)"));
  }
}
