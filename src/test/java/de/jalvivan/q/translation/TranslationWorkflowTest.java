package de.jalvivan.q.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.Test;

import quabedex.html.localserver.AdminBrowser;
import quabedex.html.localserver.LocalServer;

/**
 * The translation workflow on its JPA database (the embedded HSQLDB file database that qonline.cfg's
 * jdbcDriver and storagePath name): native texts read from the script, a target language added once only; then
 * in the admin page a text saved with its duplicates and the native language downloaded; the saved texts written
 * out as the language's .lrs file.
 */
public class TranslationWorkflowTest
{
  private static final String SURVEY = "translation";
  private static final String ADMIN = "lcompany=local&lname=admin&lpass=admin&survey=" + SURVEY + "&action=";

  @Test
  public void translatesSurveyTexts() throws Exception
  {
    LocalServer server = new LocalServer();
    LocalServer.copySample(SURVEY);
    server.get(ADMIN + "deletetranslation&language=en"); // the database outlives a test run

    JSONObject nativeLang = new JSONObject(server.get(ADMIN + "rebuildnativelang&language=de"));
    assertTrue(nativeLang.getJSONArray("nativeTexts").toString().contains("\"key\":\"intro_qscr_cont\""));

    JSONObject added = new JSONObject(server.get(ADMIN + "addlanguage&language=en"));
    assertTrue(added.getBoolean("success"));
    assertEquals("de", added.getString("nativeLanguage"));
    assertTrue(added.getJSONObject("languages").has("en"));
    // a language is assigned once only
    JSONObject again = new JSONObject(server.get(ADMIN + "addlanguage&language=en"));
    assertFalse(again.getBoolean("success"));
    assertEquals("The survey already has this language.", again.getString("msg"));

    try (AdminBrowser b = new AdminBrowser("local", "admin", "admin", SURVEY))
    {
      b.clickText("Edit");
      b.click("#qframe button:text-is('Languages')");
      b.click("#qframe button:has-text('English (UK) (en)')");
      String row = "#qframe tr:has(td:text-is('%s'))";
      b.page.fill(String.format(row, "q1_qscr_cont") + " textarea", "Continue");
      b.click(String.format(row, "q1_qscr_cont") + " button"); // the dialog offering the duplicates is accepted
      assertTrue(b.frame().innerText().contains("Same translation for the texts with the same native text: bye_qscr_cont"));
      assertEquals("Continue", b.page.inputValue(String.format(row, "bye_qscr_cont") + " textarea"));

      b.clickText("Edit");
      b.click("#qframe button:text-is('Languages')");
      b.click("#qframe button:has-text('Native language')");
      byte[] nativeLrs = b.download(() -> b.page.click("#qframe button:has-text('Download')"));
      assertTrue(new String(nativeLrs, StandardCharsets.UTF_8).contains("intro_qscr_cont Next"));
    }
    // the saved texts written out as the language's .lrs file
    server.get(ADMIN + "lang2lrs&language=en");
    String lrs = new String(Files.readAllBytes(Paths.get("surveys", SURVEY, "text", "en.lrs")), StandardCharsets.UTF_8);
    assertTrue(lrs, lrs.contains("q1_qscr_cont Continue") && lrs.contains("bye_qscr_cont Continue"));
  }

  @Test
  public void deletingALanguageKeepsTheSameTranslationOfAnother() throws Exception
  {
    String survey = "translatetwolanguages";
    String admin = "lcompany=local&lname=admin&lpass=admin&survey=" + survey + "&action=";
    LocalServer server = new LocalServer();
    LocalServer.copySample(survey);
    server.get(admin + "deletetranslation&language=en"); // the database outlives a test run
    server.get(admin + "deletetranslation&language=fr");
    server.get(admin + "rebuildnativelang&language=de");
    for (String language : new String[] {"en", "fr"})
    {
      server.get(admin + "addlanguage&language=" + language);
      server.postBody(admin + "savetranslation&language=" + language + "&text=OK", "[\"q1_qscr_cont\"]");
    }
    server.get(admin + "deletetranslation&language=fr"); // the same translation in en stays
    server.get(admin + "lang2lrs&language=en");
    String lrs = new String(Files.readAllBytes(Paths.get("surveys", survey, "text", "en.lrs")), StandardCharsets.UTF_8);
    assertTrue(lrs, lrs.contains("q1_qscr_cont OK"));
  }

  @Test
  public void importWithoutBomIsRefused() throws Exception
  {
    LocalServer server = new LocalServer();
    LocalServer.copySample(SURVEY);
    String answer = server.postFile(ADMIN + "importtranslation&language=en", new LinkedHashMap<>(), "file-0", "en.lrs",
        "intro_qscr_cont Continue\n".getBytes(StandardCharsets.UTF_8));
    assertTrue(answer, answer.contains("The file must be saved as UTF-8 with a byte order mark (BOM)."));
  }
}
