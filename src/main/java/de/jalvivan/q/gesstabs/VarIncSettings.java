/*
 * Serializable settings for variable include generation: output type, language resource files and
 * label, SPSS exclusion switches for dichotomous and multiple variables, HTML removal, comment
 * writing and encoding, plus the state of an existing generated file. Display texts are looked up
 * from Resources when an instance is built, so they follow the resource language active at that
 * moment. The constructor fills the selectable type names and the defaults before any setter runs.
 */
package de.jalvivan.q.gesstabs;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.VARINC_TYPE;

public class VarIncSettings implements Serializable
{
  /********************************************************************************************************************/
  /* MEMBERS */
  /********************************************************************************************************************/
  private VARINC_TYPE type;
  /**
   * Filled in the constructor with the name of each VARINC_TYPE constant, in declaration order.
   */
  private final List<String> types = new ArrayList<>();
  /**
   * Filled through addLrsFile and emptied by clearLrsFiles; duplicates are kept.
   */
  private final List<String> lrsFiles = new ArrayList<>();
  private String languageRessourceFile;
  private String lrsLabel;
  private boolean spssExcludeDicho;
  private boolean spssExcludeMulti;
  private boolean deleteHTML;
  private boolean varIncExists; // existence of an generated VARINC file
  private boolean writeComments;
  /**
   * Stays null until setVarIncLastModified is called; afterwards it holds either - or a formatted
   * timestamp.
   */
  private String varIncLastModified;
  /**
   * Defaults to UTF-8 and is not changed anywhere in this class.
   */
  private String encoding = "UTF-8";

  /********************************************************************************************************************/
  /* MEMBERS (TEXTS) */
  /********************************************************************************************************************/
  private String txtLanguage = Resources.getResourceString("TXT_LANGUAGE");
  private String txtDichotomous = Resources.getResourceString("DICHOTOMOUS");
  private String txtMultiples = Resources.getResourceString("MULTIPLES");
  private String txtSettings = Resources.getResourceString("TXT_SETTINGS");
  private String txtType = Resources.getResourceString("TXT_TYPE");
  private String txtRebuild = Resources.getResourceString("MSG_FILE_REBUILD");
  private String txtWriteComments = Resources.getResourceString("LABEL_SYSTEM_COMMENTS");
  private String txtSpssExcludes = Resources.getResourceString("SPSS_EXCLUDES");
  private String txtRemoveHTML = Resources.getResourceString("LABEL_REMOVE_HTML");

  /********************************************************************************************************************/
  /* CONSTRUCTORS */
  /********************************************************************************************************************/
  public VarIncSettings()
  {
    VARINC_TYPE[] typeArray = VARINC_TYPE.values();
    for (VARINC_TYPE t : typeArray)
    {
      types.add(t.name());
    }
    // Defaults: LEGACY type, HTML kept, comments written; the two SPSS exclusion flags stay false
    // as boolean defaults.
    type = VARINC_TYPE.LEGACY;
    deleteHTML = false;
    writeComments = true;
    // Routed through the setter so that lrsLabel gets the original-script label instead of staying
    // null.
    setLanguageRessourceFile(null); // creates lrsLabel
  }

  /********************************************************************************************************************/
  /* FUNCTIONS */
  /********************************************************************************************************************/
  public void addLrsFile(String fn)
  {
    lrsFiles.add(fn);
  }

  public void clearLrsFiles()
  {
    lrsFiles.clear();
  }
  
  /********************************************************************************************************************/
  /* GETS / SETS */
  /********************************************************************************************************************/
  public boolean isDeleteHTML()
  {
    return deleteHTML;
  }

  public void setDeleteHTML(boolean deleteHTML)
  {
    this.deleteHTML = deleteHTML;
  }

  public boolean isWriteComments()
  {
    return writeComments;
  }

  public void setWriteComments(boolean writeComments)
  {
    this.writeComments = writeComments;
  }

  public boolean isSpssExcludeDicho()
  {
    return spssExcludeDicho;
  }

  public void setSpssExcludeDicho(boolean spssExcludeDicho)
  {
    this.spssExcludeDicho = spssExcludeDicho;
  }

  public boolean isSpssExcludeMulti()
  {
    return spssExcludeMulti;
  }

  public void setSpssExcludeMulti(boolean spssExcludeMulti)
  {
    this.spssExcludeMulti = spssExcludeMulti;
  }

  public String getLanguageRessourceFile()
  {
    return languageRessourceFile;
  }

  public void setLanguageRessourceFile(String languageRessourceFile)
  {
    this.languageRessourceFile = languageRessourceFile;
    // A null or empty name selects the LABEL_ORIGINALSCRIPT resource text; a name of only blanks
    // is used as given.
    lrsLabel = (languageRessourceFile == null || languageRessourceFile.length() == 0) ? 
               Resources.getResourceString("LABEL_ORIGINALSCRIPT") : languageRessourceFile; 
  }

  public VARINC_TYPE getType()
  {
    return type;
  }

  public void setType(VARINC_TYPE type)
  {
    this.type = type;
  }

  public boolean isVarIncExists()
  {
    return varIncExists;
  }

  public void setVarIncExists(boolean varIncExists)
  {
    this.varIncExists = varIncExists;
  }

  public String getVarIncLastModified()
  {
    return varIncLastModified;
  }

  public void setVarIncLastModified(Date varIncDate)
  {
    // Null becomes - as a placeholder; otherwise the date is written as day.month.year with
    // 24-hour time to the second, in the JVM default time zone, using a new formatter on each
    // call.
    if (varIncDate == null)
      this.varIncLastModified = "-";
    else
    {
      this.varIncLastModified = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(varIncDate);
    }
  }
}
