package quabedex.base.filesystem.filefilter;

import java.io.File;
import java.io.FilenameFilter;

/** Filters a list of files to be a part of a survey transfer
  * Depending on the constructor parameters will be accepted:
  * - dataset files (*.dat, *.dat_)
  * - quota base files quotavars.lst & qdesc.lst 
  * - id files
  *    preloads.csv
  *    respm.lst
  *    respo.lst
  * - config files
  *    reporting.json
  *    config.json
  *    access.lst
  *    active.cfg
  *    idproperties.cfg
  *    title.txt
  *    languages.lst
  *    quotafilter.json
  * - counter file countvars.lst
  * - text folder
  * - gtc folder
  *   
  * See details at method isX() for each file.  
  */
public class SurveyTransferFileFilter implements FilenameFilter {
  
  protected String survey;
  protected boolean textfolder;
  protected boolean gtcfolder;
  protected boolean datasets;
  protected boolean quota;
  protected boolean ids;
  protected boolean config;
  protected boolean counter;  

  /**
   * Each flag enables one file category. With all flags false, acceptsNone() is true and accept()
   * rejects everything.
   */
  public SurveyTransferFileFilter(String survey, boolean textfolder,
      boolean gtcfolder,
      boolean datasets,
      boolean quota,
      boolean ids, 
      boolean config,
      boolean counter) {
    this.survey = survey;
    this.textfolder=textfolder;
    this.gtcfolder = gtcfolder;
    this.datasets=datasets;
    this.quota = quota;
    this.ids=ids;
    this.config=config;
    this.counter=counter;
  }
  
  /** returns true if this filter accepts no single file */
  public boolean acceptsNone() {
    return !textfolder && 
        !gtcfolder && !datasets && 
        !quota && !ids && !config && !counter;
  }  

  @Override
  public boolean accept(File dir, String name) {  
    // Subclasses may narrow this check. A name rejected here can still pass a later check, e.g. a
    // .dat file inside the text folder.
    if (acceptDatasets(dir, name)) 
      return true;
    if (quota) {
      if(name.equalsIgnoreCase("quotavars.lst")) 
        return true;
      if(name.equalsIgnoreCase("qdesc.lst")) 
        return true;
    }
    if (acceptIds(name)) 
      return true;
    if (isConfig(name))
      return true;
    if (counter)
      if(name.equalsIgnoreCase("countvars.lst")) 
        return true;
    if (isTextFolder(dir, name))return true;
    if (isGtcFolder(dir, name)) return true;      
    // anything else will not be accepted
    return false;
  }

  /**
   * Walks up from dir, looking for a folder named like the survey whose child on the path is
   * "gtc". Example: dir survey1/gtc/sub, name x checks (sub,x), (gtc,sub), (survey1,gtc), and the
   * last pair matches.
   */
  private boolean isGtcFolder(File dir, String name) {
    if (!this.gtcfolder) return false;
    boolean gtc = false;
    String current = name;
    if (dir != null)
    while (true) {
      String folder = dir.getName();
      // A filesystem root has an empty name and leaves the flag unchanged.
      if (folder.length() > 0) {
        if (folder.equalsIgnoreCase(survey)
            && current.equalsIgnoreCase("gtc")) 
          gtc = true;
        else
          gtc = false;
      }
      dir = dir.getParentFile();
      // Stops at the first match or at the top of the path.
      if (gtc || dir == null)
        break;
      // else one level up
      current = folder;
    }
    if (gtc) {
      // a file in gtc folder
      if (name.equalsIgnoreCase("var.inc"))
        return false;
      // check for "exclude" extensions
      if (name.toLowerCase().
          matches(".*\\.(csv|dat|opn|sav|ser)$"))
        return false;
      // colmap also not
      if (name.equalsIgnoreCase(
          "colmap.lst"))
        return false;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Same upward walk as isGtcFolder, but for a "text" child of the survey folder.
   */
  private boolean isTextFolder(File dir, String name) {
    if (!this.textfolder) return false;
    boolean text = false;
    String current = name;
    if (dir != null)
    while (true) {
      String folder = dir.getName();
      if (folder.length() > 0) {
        if (folder.equalsIgnoreCase(survey)
            && current.equalsIgnoreCase("text")) 
          text = true;
        else
          text = false;
      }
      dir = dir.getParentFile();
      if (text || dir == null)
        break;
      // else one level up
      current = folder;
    }
    if (text) {
      // a file in text folder
      // colmap also not
      if (name.equalsIgnoreCase(
          "colmap.lst"))
        return false;
      return true;
    } else {
      return false;
    }
  }

  private boolean isConfig(String name) {
    if (!config) return false;
    if(name.equalsIgnoreCase("reporting.json")) 
      return true;
    if(name.equalsIgnoreCase("config.json")) 
      return true;    
    if(name.equalsIgnoreCase("access.lst")) 
      return true;
    if(name.equalsIgnoreCase("active.cfg")) 
      return true;
    if(name.equalsIgnoreCase("idproperties.cfg")) 
      return true;
    if(name.equalsIgnoreCase("title.txt")) 
      return true;
    if(name.equalsIgnoreCase("languages.lst")) 
      return true;
    if(name.equalsIgnoreCase("quotafilter.json")) 
      return true;
    // anything else will not be accepted
    else return false;
  }

  protected boolean acceptDatasets(File dir, String name) {
    // Case-sensitive, unlike the other checks. It matches ".dat" followed by any number of
    // underscores: a.dat, a.dat_, a.dat__.
    return datasets&&name.matches(".*\\.dat\\_*$");
  }

  protected boolean acceptIds(String name) {
    if(!ids) return false;
    if(name.equalsIgnoreCase("preloads.csv")) 
      return true;
    if(name.equalsIgnoreCase("respm.lst")) 
      return true;
    if(name.equalsIgnoreCase("respo.lst")) 
      return true;   
    return false;
  }

}
