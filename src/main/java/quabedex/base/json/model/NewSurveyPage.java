/*
 * Holds the state of the survey-management page: name, title and model, a list of model names,
 * archived SurveySettings, and backups keyed by string. It also holds a message, a success flag,
 * offer flags for archives and backups, and captions fetched per instance through
 * Resources.getResourceString. The constructor passes UI_PAGE.newsurvey to Base, reads
 * ConfigStuff.isLocalVersion() once into local, and starts models and msg empty. backups and
 * archives stay null until set, while models is only ever appended to.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.Resources;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.filesystem.BackupDescriptor;

public class NewSurveyPage extends Base
  {
  private static final long serialVersionUID = 8880577114955021716L;
  private String mainHeader = Resources.getResourceString ("TXT_SURVEY_MANAGEMENT");
  private String tableHeader = Resources.getResourceString ("NEW_CREATE_SURVEY");
  private String txtArchive = Resources.getResourceString ("TXT_ARCHIVE");
  private String txtBackups = Resources.getResourceString ("TXT_BACKUPS");
  private String txtButton = Resources.getResourceString ("TXT_CREATE");
  private String txtCharRestriction = Resources.getResourceString ("MSG_CHAR_RESTRICTION");
  private String txtDate = Resources.getResourceString ("TXT_DATE");
  private String txtImport = Resources.getResourceString ("TXT_IMPORT");
  private String txtImportInfo = Resources.getResourceString ("TXT_IMPORT_INFO");
  private String txtModel = Resources.getResourceString ("NEW_MODEL");
  private String txtName = Resources.getResourceString ("TXT_NAME");
  private String txtNew = Resources.getResourceString ("TXT_NEW");
  private String txtNoArchiveDir = Resources.getResourceString ("TXT_NO_ARCHIVE_DIR");
  private String txtNoBackupDir = Resources.getResourceString ("TXT_NO_BACKUP_DIR");
  private String txtPreview = Resources.getResourceString ("TXT_PREVIEW");
  private String selectFileMsg = Resources.getResourceString("MSG_SELECT_QP_FILE");
  private String txtTags = Resources.getResourceString ("TXT_TAGS");
  private String txtTitle = Resources.getResourceString ("TXT_TITLE");
  private String txt_select_file = Resources.getResourceString ("TXT_SELECT_FILE");
  private String uploadingFile = Resources.getResourceString("MSG_UPLOADING_FILE");
  private String name;
  private String title;
  private String model;
  /**
   * Captured only at construction, and there is no setter. An existing page does not see a later
   * change in ConfigStuff.isLocalVersion().
   */
  private boolean local;
  private boolean offerArchives;
  private boolean offerBackups;
  private String msg;
  /**
   * Starts false, so isSuccess returns false until setSuccess(true) is called, while msg starts as
   * an empty string.
   */
  private boolean success;
  /**
   * Maps a string key to that key's list of BackupDescriptor entries; it is stored and returned as
   * given and is null until setBackups is called.
   */
  private Map<String, List<BackupDescriptor>>backups;
  private List<String> models;
  private List<SurveySettings>archives;
  

  public NewSurveyPage ()
    {
    super(UI_PAGE.newsurvey);
    local = ConfigStuff.isLocalVersion();
    // Starts as an empty LinkedList so that addModel and addModels can append right away. Unlike
    // archives and backups, it has no setter and is never replaced.
    models=new LinkedList<> ();
    msg = "";
    }
  
  public void addModel(String model)
    {
    models.add (model);
    }
  
  /**
   * Appends all given names after any already present, keeping duplicates; a null list throws
   * NullPointerException.
   */
  public void addModels (List<String> models)
    {
    this.models.addAll (models);
    }
  
  /**
   * Returns the list itself, so callers can also add to it directly.
   */
  public List<String> getModels ()
    {
    return models;
    }
  
  public String getName ()
    {
    return name;
    }
  
  public void setName (String name)
    {
    this.name = name;
    }
  
  public String getTitle ()
    {
    return title;
    }
  
  public void setTitle (String title)
    {
    this.title = title;
    }
  
  public String getModel ()
    {
    return model;
    }
  
  public void setModel (String model)
    {
    this.model = model;
    }
  
  public boolean isOfferArchives ()
    {
    return offerArchives;
    }
  
  public void setOfferArchives (boolean offerArchives)
    {
    this.offerArchives = offerArchives;
    }
  
  public boolean isOfferBackups ()
    {
    return offerBackups;
    }
  
  public void setOfferBackups (boolean offerBackups)
    {
    this.offerBackups = offerBackups;
    }
  
  public String getMsg ()
    {
    return msg;
    }
  
  public void setMsg (String msg)
    {
    this.msg = msg;
    }
  
  public boolean isSuccess ()
    {
    return success;
    }
  
  public void setSuccess (boolean success)
    {
    this.success = success;
    }
  
  public List<SurveySettings> getArchives ()
    {
    return archives;
    }
  
  public void setArchives (List<SurveySettings> archives)
    {
    this.archives = archives;
    }
  
  public Map<String, List<BackupDescriptor>> getBackups ()
    {
    return backups;
    }
  
  public void setBackups (Map<String, List<BackupDescriptor>> backups)
    {
    this.backups = backups;
    }
  }
