/*
 * Holds the state of the respondent-ID page for one survey. This covers a message and success
 * flag, interviewer names, entries that failed, preload column headers, a validate flag, the last
 * changed entry, a removal flag and an IDUploadResult. It also holds many captions and the full
 * value arrays of IDSTATE and MIXEDMODE. The constructor passes UI_PAGE.showids to Base and starts
 * with msg empty, success true and an empty interviewer list. errEntries, preloadHeader, changed,
 * removed and uploadResult stay null until they are set. Callers append through addErrEntry and
 * addInterviewer, or overwrite fields through the setters.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.UI_PAGE;

public class IdsPage extends Base
  {
  private static final long serialVersionUID = 4296445182455260264L;
  /**
   * Each caption is fetched through Resources.getResourceString in a field initializer, once per
   * page instance, before the constructor body runs.
   */
  private String mainHeader = Resources.getResourceString ("TITLE_RESP_IDS");
  private String survey;
  private String msg;
  private boolean success;
  private List<String>interviewer;
  private List<IDEntry> errEntries;
  private String[] preloadHeader;
  private boolean validate;
  private IDEntry changed;
  /**
   * Boxed Boolean, so it has three states: null when no removal was reported, or true or false
   * once setRemoved is called.
   */
  private Boolean removed;
  private IDUploadResult uploadResult;
  private String txt_add = Resources.getResourceString("TXT_ADD");
  private String txt_added = Resources.getResourceString("TXT_ADDED");
  private String txt_add_ids = Resources.getResourceString("TXT_ADD_IDS");
  private String txt_add_ids_info = Resources.getResourceString("TXT_ADD_INFO");
  private String txt_alpha = Resources.getResourceString("TXT_ALPHA");
  private String txt_amount = Resources.getResourceString("TXT_AMOUNT");
  private String txt_change_info = Resources.getResourceString("IDS_EDIT");
  private String txt_changed = Resources.getResourceString("CHANGED");
  private String txt_csv_select = Resources.getResourceString("TXT_CSV_SELECT");
  private String txt_csv_upload = Resources.getResourceString("TXT_CSV_UPLOAD");
  private String txt_del = Resources.getResourceString("TXT_DELETE");
  private String txt_del_info = Resources.getResourceString("IDS_DELETE_INFO");
  private String txt_del_ids = Resources.getResourceString("TXT_DELETE_IDS");
  private String txt_del_ids_info = Resources.getResourceString("TXT_DEL_INFO");
  private String txt_del_ids_type = Resources.getResourceString("TXT_DEL_TYPE");
  private String txt_edit = Resources.getResourceString("TXT_EDIT");
  private String txt_enter_login = Resources.getResourceString("TITLE_LOGIN");
  private String txt_generator = Resources.getResourceString("IDS_GENERATOR");
  private String txt_id = Resources.getResourceString("TXT_ID");
  private String txt_ids = Resources.getResourceString("TXT_IDS");
  private String txt_ignored = Resources.getResourceString("TXT_IGNORED");
  private String txt_input_miss_numeric = Resources.getResourceString("IDS_INPUT_MISS_NUMERIC");
  private String txt_input_miss_alpha = Resources.getResourceString("IDS_INPUT_MISS_ALPHA");
  private String txt_input_invalid = Resources.getResourceString("IDS_INPUT_INVALID");
  private String txt_interviewer = Resources.getResourceString("TXT_INTERVIEWER");
  private String txt_merged = Resources.getResourceString("TXT_MERGED");
  private String txt_mode = Resources.getResourceString("TXT_MODE");
  private String txt_multis = Resources.getResourceString("IDS_MULTI");
  private String txt_numeric = Resources.getResourceString("TXT_NUMERIC");
  private String txt_oneperrow = Resources.getResourceString("IDS_ONE_PER_ROW");
  private String txt_override_passwords = Resources.getResourceString("OVERRIDE_PASSWORDS");
  private String txt_override_modes = Resources.getResourceString("OVERRIDE_MODES");
  private String txt_password = Resources.getResourceString("TXT_PASSWORD");
  private String txt_preloads = Resources.getResourceString("TXT_PRELOADS");
  private String txt_range_check = Resources.getResourceString("IDS_RANGE_CHECK");
  private String txt_rangefrom = Resources.getResourceString("TXT_RANGE_FROM");
  private String txt_range_size = Resources.getResourceString("IDS_RANGE_SMALL");
  private String txt_rangeto = Resources.getResourceString("TXT_RANGE_TO");
  private String txt_removed = Resources.getResourceString("REMOVED");
  private String txt_singles = Resources.getResourceString("IDS_SINGLE");
  private String txt_state = Resources.getResourceString("TXT_STATE");
  private String txt_type = Resources.getResourceString("TXT_TYPE");
  private String txt_upload_summary = Resources.getResourceString("IDS_UPLOAD_SUMMARY");
  private String txt_validation_result = Resources.getResourceString ("IDS_VALIDATION_RESULT");
  private String txt_invalid_states = Resources.getResourceString("IDS_INVALID_STATES");
  private String buttonUpload = Resources.getResourceString("BUTTON_UPLOAD");
  private String selectFileMsg = Resources.getResourceString("MSG_SELECT_FILE");
  private String uploadingFile = Resources.getResourceString("MSG_UPLOADING_FILE");
  private String txtCompany = Resources.getResourceString("TXT_COMPANY");
  private String txtName = Resources.getResourceString("TXT_NAME");
  private String txtPassword = Resources.getResourceString("TXT_PASSWORD");
  private String txtLoadLink = Resources.getResourceString("TXT_GENERATESHORTLINKS");
  /**
   * Each call to values() returns a new array, so each page holds its own copy of every IDSTATE
   * constant in declaration order; modes below works the same way for MIXEDMODE.
   */
  private IDSTATE[] states = IDSTATE.values();
  private MIXEDMODE modes[] = MIXEDMODE.values();
  
  /**
   * Because success starts true and msg starts empty, isSuccess returns true until
   * setSuccess(false) is called.
   */
  public IdsPage (String survey)
    {
    super(UI_PAGE.showids);
    this.survey = survey;
    msg = "";
    success = true;
    interviewer = new LinkedList<> ();
    this.survey = survey;
    }


  /**
   * Creates the error list lazily on the first call. getErrEntries therefore returns null when no
   * entry was ever added, and a list in insertion order afterwards. After setErrEntries(null), the
   * next call creates a fresh list.
   */
  public void addErrEntry (IDEntry entry)
    {
    if (errEntries == null)
      errEntries = new LinkedList<> ();
    errEntries.add (entry);
    }


  /**
   * Appends to the list made in the constructor; duplicate and null names are kept as given.
   */
  public void addInterviewer (String name)
    {
    interviewer.add (name);
    }


  public List<String> getInterviewer ()
    {
    return interviewer;
    }


  /**
   * May return null (see addErrEntry). The returned list is the field itself, so changes the
   * caller makes affect this page.
   */
  public List<IDEntry> getErrEntries ()
    {
    return errEntries;
    }


  /**
   * A list set here is the one that addErrEntry appends to afterwards, so it must support add.
   */
  public void setErrEntries (List<IDEntry> errEntries)
    {
    this.errEntries = errEntries;
    }


  public boolean isSuccess ()
    {
    return success;
    }


  /**
   * Returns the stored array itself, so a caller that changes its elements changes the page.
   */
  public String[] getPreloadHeader ()
    {
    return preloadHeader;
    }


  public void setPreloadHeader (String[] preloadHeader)
    {
    this.preloadHeader = preloadHeader;
    }


  public void setSuccess (boolean success)
    {
    this.success = success;
    }


  public String getMsg ()
    {
    return msg;
    }


  public void setMsg (String msg)
    {
    this.msg = msg;
    }


  public boolean isValidate ()
    {
    return validate;
    }


  public void setValidate (boolean validate)
    {
    this.validate = validate;
    }


  public IDEntry getChanged ()
    {
    return changed;
    }


  public void setChanged (IDEntry changed)
    {
    this.changed = changed;
    }


  /**
   * Returns null until setRemoved is called.
   */
  public Boolean getRemoved ()
    {
    return removed;
    }


  public void setRemoved (Boolean removed)
    {
    this.removed = removed;
    }


  /**
   * Null until setUploadResult is called. The object is shared, not copied, so later add calls on
   * it show here.
   */
  public IDUploadResult getUploadResult ()
    {
    return uploadResult;
    }


  public void setUploadResult (IDUploadResult uploadResult)
    {
    this.uploadResult = uploadResult;
    }
  }
