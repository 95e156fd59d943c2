/*
 * Reads three yes/no switches once, at construction, from a properties file under the survey
 * directory, and exposes them through getters.
 */
package quabedex.base;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Diese Infos sind für die aktuelle Oberfläche nicht wichtig
 * 
 *
 */
@Deprecated
public class SummaryProperties
{
  private boolean overview, stats, tables;

  private final static String
  PROP_OVERVIEW = "overview",
      PROP_STATS = "stats",
      PROP_TABLES = "tables";

  public SummaryProperties(String name, String path)
  {
    init(name, path);
  }

  /**
   * 
   * @param path root path of the current survey
   */
  private void init(String name, String path)
  {
    try
    {
      Properties props = new Properties();

      // The file is read from path/name/text/summary.cfg; if it is missing or cannot be read, the
      // outer catch ends init and all three flags stay false.
      try (FileInputStream fis = new FileInputStream(path + "/" + name + "/text/summary.cfg"))
      {
        props.load(fis);
      }

      // Only the exact, case-sensitive value yes sets a flag; an absent key or any other value
      // leaves it false.
      overview = (props.getProperty(PROP_OVERVIEW) != null && props.getProperty(PROP_OVERVIEW).equals("yes"));

      stats = (props.getProperty(PROP_STATS) != null && props.getProperty(PROP_STATS).equals("yes"));

      tables = (props.getProperty(PROP_TABLES) != null && props.getProperty(PROP_TABLES).equals("yes"));
    }
    catch (Exception ex)
    {
    }
  }

  public boolean hasOverview()
  {
    return overview;
  }

  public boolean hasStats()
  {
    return stats;
  }

  public boolean hasTables()
  {
    return tables;
  }
}
