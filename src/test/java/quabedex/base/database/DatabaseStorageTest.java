package quabedex.base.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

import quabedex.html.localserver.LocalServer;
import quabedex.html.server.ScriptSurvey;

/**
 * A survey whose ID source is the database keeps its IDs and preloads in the server's storage database
 * (qonline.cfg jdbcDriver, storageDb, storagePath: the embedded SQLite files below the runtime folder).
 */
public class DatabaseStorageTest
{
  @Test
  public void keepsIdsAndPreloadsInTheDatabase() throws Exception
  {
    ScriptSurvey.create("db", "openq city;\ntext = \"Where do you live?\";\n\nblock main = (city);\n", "database", false);
    LocalServer admin = new LocalServer();
    String s = "&survey=db&lcompany=local&lname=admin&lpass=admin";
    assertTrue(admin.postBody("action=uploadids" + s, "{\"ids\":[\"dba\",\"dbb\"]}").contains("Added: 2"));
    // a multi-use upload that repeats a single-use ID is not stored, and not reported as added
    assertTrue(admin.postBody("action=uploadids&multi=1" + s, "{\"ids\":[\"dba\",\"dbm\"]}").contains("Added: 0"));
    String upload = admin.postFile("action=uploadpreloads" + s, Collections.emptyMap(), "file-0", "sample.csv",
        "ID;T;city\ndbpre;s;Hamburg\n".getBytes(StandardCharsets.UTF_8));
    assertTrue(upload, upload.contains("\"preloadsAdded\":[\"dbpre\"]"));
    String table = admin.get("action=idspagedatatable&draw=1&start=0&length=10&single=true&multi=true" + s);
    assertTrue(table, table.contains("\"recordsTotal\":3") && table.contains("[\"dbpre\",\"\",\"S\",\"fresh\",\"\",\"\",\"\",\"Hamburg\"]"));
    assertTrue(Files.exists(Paths.get("storage", "sqlite", "db.config", "db.config")));
    assertFalse(Files.exists(Paths.get("surveys", "db", "respo.lst")));

    String page = new LocalServer().get("action=startsurvey&survey=db&idmode=s&respid=dbpre");
    assertTrue(page, page.contains(">Hamburg</textarea>"));
    assertTrue(admin.get("action=downloadsingles" + s).contains("dbpre active"));
    assertTrue(new LocalServer().get("action=startsurvey&survey=db&idmode=s&respid=dbx").contains("Invalid respondent ID"));

    assertTrue(admin.get("action=removerespid&id=dbb" + s).contains("\"removed\":true"));
    admin.postBody("action=clearid" + s, "{\"company\":\"local\",\"name\":\"admin\",\"password\":\"admin\"}");
    assertFalse(admin.get("action=downloadsingles" + s).contains("dba"));
  }

  @Test
  public void checksPreloadedPasswordsAfterLaterUploads() throws Exception
  {
    ScriptSurvey.create("dbpw", "openq pw;\ntext = \"Password?\";\nassert checkPassword(pw) eq 1 \"Wrong password.\";\n\n"
        + "textq bye;\ntext = \"Thank you.\";\n\nblock main = (pw bye);\n", "database", false);
    LocalServer admin = new LocalServer();
    String s = "&survey=dbpw&lcompany=local&lname=admin&lpass=admin";
    for (String csv : new String[] { "ID;T;PW\ndbp;s;secret\n", "ID;T;PW\ndbq;s;other\n" })
      admin.postFile("action=uploadpreloads" + s, Collections.emptyMap(), "file-0", "ids.csv", csv.getBytes(StandardCharsets.UTF_8));
    LocalServer respondent = new LocalServer();
    String page = respondent.get("action=startsurvey&survey=dbpw&idmode=s&respid=dbp");
    page = ScriptSurvey.next(respondent, page, "pwo", "secret");
    assertTrue(page, page.contains("Thank you."));
  }

  @Test
  public void reportsAWriteIntoADroppedTable() throws Exception
  {
    ScriptSurvey.create("dbwrite", "databaseconnection c1 = (\"dbw\", \"t1\", (city));\nopenq city;\ntext = \"Where do you live?\";\n"
        + "continueactionblock = { todb(c1, \"k1\"); };\n\ntextq bye;\ntext = \"Thank you.\";\n\nblock main = (city bye);\n", "filesystem", true);
    LocalServer admin = new LocalServer();
    String s = "&survey=dbwrite&lcompany=local&lname=admin&lpass=admin";
    admin.get("action=checkskript2" + s); // the script check creates the table
    LocalServer respondent = new LocalServer();
    String page = ScriptSurvey.next(respondent, respondent.get("action=startsurvey&survey=dbwrite&idmode=t"), "cityo", "Hamburg");
    assertTrue(page, page.contains("Thank you."));
    // once the table is dropped the write fails, and the interview does not go on as if it were saved
    assertTrue(admin.get("action=droptable&db=1&tabname=t1" + s).contains("true"));
    respondent = new LocalServer();
    page = ScriptSurvey.next(respondent, respondent.get("action=startsurvey&survey=dbwrite&idmode=t"), "cityo", "Hamburg");
    assertFalse(page, page.contains("Thank you."));
    assertTrue(page, page.contains("HTTP ERROR 500"));
  }
}
