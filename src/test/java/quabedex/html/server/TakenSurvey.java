package quabedex.html.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import quabedex.html.localserver.LocalServer;

/**
 * Test survey of the data jobs (W7, W9): a single, a multi with an open label and an open question,
 * placed in the shared server's survey folder under its own name, and taken as a browser does.
 */
class TakenSurvey
{
  static final String SCRIPT = "singleq s1;\ntext = \"Your favourite colour?\";\nlabels = 1 \"red\" 2 \"green\" 3 \"blue\";\n\n"
      + "multiq m1;\ntext = \"Which pets do you have?\";\nlabels = 1 \"cat\" 2 \"dog\" 3 \"other:\" open;\n\n"
      + "openq o1;\ntext = \"Anything else?\";\n\nblock main = (s1 m1 o1);\n";

  private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"");

  /**
   * Writes the survey afresh (script, the sample's page template and finish text, settings taking unknown
   * IDs); what an earlier run left in the reused runtime copy goes first.
   */
  static void create(String name) throws Exception
  {
    if (Files.exists(Paths.get("surveys", name)))
      try (Stream<Path> old = Files.walk(Paths.get("surveys", name)))
      {
        old.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
      }
    Path text = Files.createDirectories(Paths.get("surveys", name, "text"));
    Files.write(text.resolve("skript.q"), SCRIPT.getBytes(StandardCharsets.UTF_8));
    for (String f : new String[] { "template.html", "finished.msg" })
      Files.copy(Paths.get("surveys", "sample", "text", f), text.resolve(f), StandardCopyOption.REPLACE_EXISTING);
    String config = "{\"name\": \"" + name + "\", \"access\": [], \"version\": 1, \"active\": true, \"languages\": {},"
        + " \"capiMode\": \"anonymous\", \"capiSyncMode\": \"manual\", \"capiSyncApiKey\": \"\", \"idSource\": \"filesystem\","
        + " \"acceptUnknownIDs\": true, \"tags\": [], \"debug\": false, \"testmode\": true, \"urlParameter\": \"respid\","
        + " \"title\": \"" + name + "\", \"usesCookies\": false}";
    Files.write(Paths.get("surveys", name, "config.json"), config.getBytes(StandardCharsets.UTF_8));
  }

  /** Starts the survey with a respondent ID and answers `screens` screens; returns the last page. */
  static String take(LocalServer browser, String name, String respid, int screens) throws Exception
  {
    String page = browser.get("action=startsurvey&survey=" + name + "&idmode=s&respid=" + respid);
    String[][] answers = { { "s1s", "2" }, { "m1_1m", "1", "m1_3m", "3", "m1.3.open", "hamster" }, { "o1o", "hello" } };
    for (int i = 0; i < screens; i++)
    {
      Map<String, String> form = new LinkedHashMap<>();
      Matcher m = HIDDEN.matcher(page);
      while (m.find())
        form.put(m.group(1), m.group(2));
      for (int j = 0; j < answers[i].length; j += 2)
        form.put(answers[i][j], answers[i][j + 1]);
      form.put("qcontinue", "next");
      page = browser.post(null, form);
    }
    return page;
  }
}
