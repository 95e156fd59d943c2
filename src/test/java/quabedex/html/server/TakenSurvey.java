package quabedex.html.server;

import quabedex.html.localserver.LocalServer;

/**
 * Test survey of the data tests: a single, a multi with an open label and an open question, taking
 * unknown IDs, taken as a browser does.
 */
class TakenSurvey
{
  static final String SCRIPT = "singleq s1;\ntext = \"Your favourite colour?\";\nlabels = 1 \"red\" 2 \"green\" 3 \"blue\";\n\n"
      + "multiq m1;\ntext = \"Which pets do you have?\";\nlabels = 1 \"cat\" 2 \"dog\" 3 \"other:\" open;\n\n"
      + "openq o1;\ntext = \"Anything else?\";\n\nblock main = (s1 m1 o1);\n";

  static void create(String name) throws Exception
  {
    ScriptSurvey.create(name, SCRIPT, "filesystem", true);
  }

  /** Starts the survey with a respondent ID and answers `screens` screens; returns the last page. */
  static String take(LocalServer browser, String name, String respid, int screens) throws Exception
  {
    String page = browser.get("action=startsurvey&survey=" + name + "&idmode=s&respid=" + respid);
    String[][] answers = { { "s1s", "2" }, { "m1_1m", "1", "m1_3m", "3", "m1.3.open", "hamster" }, { "o1o", "hello" } };
    for (int i = 0; i < screens; i++)
      page = ScriptSurvey.next(browser, page, answers[i]);
    return page;
  }
}
