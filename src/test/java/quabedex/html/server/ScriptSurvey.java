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
 * Test survey of the ID, quota, database and data tests: a tiny script of the test's own,
 * placed in the server's survey folder under its own name, with settings that refuse unknown IDs unless it is
 * anonymous; pages are answered as a browser posts them.
 */
public class ScriptSurvey
{
  private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"");

  /**
   * Writes script, the sample's page template and finish text, and settings with the given ID source; what an
   * earlier run left of the survey (its folder, its storage database) is removed first.
   */
  public static void create(String name, String script, String idSource, boolean anonymous) throws Exception
  {
    for (Path old : new Path[] { Paths.get("surveys", name), Paths.get("storage", "sqlite", name + ".config") })
      if (Files.exists(old))
        try (Stream<Path> files = Files.walk(old))
        {
          files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    Path text = Files.createDirectories(Paths.get("surveys", name, "text"));
    Files.write(text.resolve("skript.q"), script.getBytes(StandardCharsets.UTF_8));
    for (String f : new String[] { "template.html", "finished.msg" })
      Files.copy(Paths.get("surveys", "sample", "text", f), text.resolve(f), StandardCopyOption.REPLACE_EXISTING);
    String config = "{\"name\":\"" + name + "\",\"active\":true,\"testmode\":true,\"capiMode\":\"" + (anonymous ? "anonymous" : "sample")
        + "\",\"idSource\":\"" + idSource + "\",\"acceptUnknownIDs\":" + anonymous + ",\"urlParameter\":\"respid\",\"title\":\"" + name + "\"}";
    Files.write(Paths.get("surveys", name, "config.json"), config.getBytes(StandardCharsets.UTF_8));
  }

  /** The page's form fields (its hidden fields) with the given answers (name, value, ...) added. */
  public static Map<String, String> form(String page, String... answers)
  {
    Map<String, String> form = new LinkedHashMap<>();
    Matcher m = HIDDEN.matcher(page);
    while (m.find())
      form.put(m.group(1), m.group(2));
    for (int i = 0; i < answers.length; i += 2)
      form.put(answers[i], answers[i + 1]);
    return form;
  }

  /** Submits the page's form with the given answers and the next button; returns the next page. */
  public static String next(LocalServer browser, String page, String... answers) throws Exception
  {
    Map<String, String> form = form(page, answers);
    form.put("qcontinue", "next");
    return browser.post(null, form);
  }
}
