/*
 * Holds the state of the main page: the current survey, a list of selectable surveys, boolean
 * offer flags for main-menu and reporting entries, and licensing fields. It also holds captions
 * that are fetched per instance through Resources.getResourceString. The constructor only passes
 * UI_PAGE.main to Base, so every flag starts false and every string and the survey list start
 * null. Survey entries are added only through addSelectableSurvey, which builds the list on first
 * use. The remaining fields are plain getter and setter pairs with no checks.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.misc.StringTools;

public class MainPage extends Base
  {
  private static final long serialVersionUID = 5720958729148176509L;
  private boolean restricted;
  private String survey;
  /**
   * Entries keep insertion order, and duplicate names are kept as separate entries.
   */
  private List<SelectableSurvey> surveys;
  /**
   * Each offer flag starts false, so a menu entry reads as not offered until its setter is called
   * with true.
   */
  private boolean offerEdit;
  private boolean offerExport;
  private boolean offerTranslation;
  private boolean offerRepOverview;
  private boolean offerRepQuota;
  private boolean offerRepStats;
  private boolean offerRepLiveTabs;
  private boolean offerRepTables;
  private boolean gtcAvailable;
  private String noSurvey;
  private boolean offerMainOverview;
  private boolean offerMainSurveyManager;
  private boolean offerMainUsers;
  private boolean offerMainServerStatus;
  private boolean offerMainAndroidManager;
  private boolean offerMainDoc;
  private String licenseInfo;
  private boolean offerLicensing;
  private boolean licensed;
  /**
   * Resolved once per instance in field initializers before the constructor body, so captions
   * follow the resources in effect when the page is created.
   */
  private final String txtActiveSurveys = Resources.getResourceString("TXT_ACTIVE_SURVEYS");
  private final String txtAndroidManager = Resources.getResourceString("BUTTON_ANDROID");
  private final String txtConfigure = Resources.getResourceString("BUTTON_EDIT");
  private final String txtDisabledSurveys = Resources.getResourceString("TXT_DISABLED_SURVEYS");
  private final String txtDoc = Resources.getResourceString("BUTTON_DOC");
  private final String txtExport = Resources.getResourceString("BUTTON_DATA_EXPORT");
  private final String txtLicenseDialog = Resources.getResourceString("TXT_LICENSING");
  private final String txtLicenseDialogTitle = Resources.getResourceString("TXT_LICENSING_TITLE");
  private final String txtNoGtc = Resources.getResourceString("INFO_NO_GTC");
  private final String txtOverview = Resources.getResourceString("BUTTON_OVERVIEW");
  private final String txtQuota = Resources.getResourceString("BUTTON_QUOTA");
  private final String txtReporting = Resources.getResourceString("MENU_REPORTING");
  private final String txtServerStatus = Resources.getResourceString("BUTTON_STATUS");
  private final String txtStart = Resources.getResourceString("BUTTON_START");
  private final String txtStatistics = Resources.getResourceString("BUTTON_STATISTICS");
  private final String txtSurvey = Resources.getResourceString("TXT_SURVEY");
  private final String txtSurveyManager = Resources.getResourceString("BUTTON_SURVEY_MANAGER");
  private final String txtTables = Resources.getResourceString("BUTTON_TABLES");
  private final String txtTranslation = Resources.getResourceString("BUTTON_TRANSLATION");
  private final String txtUpload = Resources.getResourceString("BUTTON_UPLOAD");
  private final String txtUsers = Resources.getResourceString("BUTTON_USER");



  public MainPage ()
    {
    super(UI_PAGE.main);
    }


  /**
   * Returns before anything is created when StringTools.nullOrEmpty is true for the name, so such
   * a call leaves surveys unchanged and possibly still null. Title and accessed are not checked
   * and are stored as given, null included.
   */
  public void addSelectableSurvey (String name, String title, boolean active, Long accessed)
    {
    if (StringTools.nullOrEmpty (name))
      return;
    // The SelectableSurvey fields are written directly, not through setters, and each call builds
    // a new entry.
    SelectableSurvey s = new SelectableSurvey();
    s.name = name;
    s.title = title;
    s.active = active;
    s.accessed = accessed;
    // The list is created only when the first survey passes the name check, so a page that got no
    // accepted name keeps surveys null rather than empty.
    if (surveys == null)
      surveys = new LinkedList<SelectableSurvey> ();
    surveys.add (s);
    }


  public boolean isRestricted ()
    {
    return restricted;
    }


  public void setRestricted (boolean restricted)
    {
    this.restricted = restricted;
    }


  public String getSurvey ()
    {
    return survey;
    }


  public void setSurvey (String survey)
    {
    this.survey = survey;
    }


  public boolean isOfferEdit ()
    {
    return offerEdit;
    }


  public void setOfferEdit (boolean offerEdit)
    {
    this.offerEdit = offerEdit;
    }


  public boolean isOfferExport ()
    {
    return offerExport;
    }


  public void setOfferExport (boolean offerExport)
    {
    this.offerExport = offerExport;
    }


  public boolean isOfferTranslation ()
    {
    return offerTranslation;
    }


  public void setOfferTranslation (boolean offerTranslation)
    {
    this.offerTranslation = offerTranslation;
    }


  public boolean isOfferRepOverview ()
    {
    return offerRepOverview;
    }


  /**
   * The parameter named offerOverview sets the reporting overview flag, which is separate from
   * offerMainOverview.
   */
  public void setOfferRepOverview (boolean offerOverview)
    {
    this.offerRepOverview = offerOverview;
    }


  public boolean isOfferRepQuota ()
    {
    return offerRepQuota;
    }


  public void setOfferRepQuota (boolean offerRepQuota)
    {
    this.offerRepQuota = offerRepQuota;
    }


  public boolean isOfferRepStats ()
    {
    return offerRepStats;
    }


  public void setOfferRepStats (boolean offerRepStats)
    {
    this.offerRepStats = offerRepStats;
    }


  public boolean isOfferRepTables ()
    {
    return offerRepTables;
    }
  
  /**
   * The live-tabs flag is independent of offerRepTables; setting one does not change the other.
   */
  public boolean isOfferRepLiveTabs ()
    {
    return offerRepLiveTabs;
    }


  public void setOfferRepLiveTabs (boolean offerLiveTabs)
    {
    this.offerRepLiveTabs = offerLiveTabs;
    }


  public void setOfferRepTables (boolean offerRepTables)
    {
    this.offerRepTables = offerRepTables;
    }


  public boolean isGtcAvailable ()
    {
    return gtcAvailable;
    }


  public void setGtcAvailable (boolean gtcAvailable)
    {
    this.gtcAvailable = gtcAvailable;
    }


  public boolean isOfferMainOverview ()
    {
    return offerMainOverview;
    }


  public void setOfferMainOverview (boolean offerMainOverview)
    {
    this.offerMainOverview = offerMainOverview;
    }


  public boolean isOfferMainSurveyManager ()
    {
    return offerMainSurveyManager;
    }


  public void setOfferMainSurveyManager (boolean offerMainSurveyManager)
    {
    this.offerMainSurveyManager = offerMainSurveyManager;
    }


  public boolean isOfferMainUsers ()
    {
    return offerMainUsers;
    }


  public void setOfferMainUsers (boolean offerMainUsers)
    {
    this.offerMainUsers = offerMainUsers;
    }


  public boolean isOfferMainServerStatus ()
    {
    return offerMainServerStatus;
    }


  public void setOfferMainServerStatus (boolean offerMainServerStatus)
    {
    this.offerMainServerStatus = offerMainServerStatus;
    }


  public boolean isOfferMainAndroidManager ()
    {
    return offerMainAndroidManager;
    }


  public void setOfferMainAndroidManager (boolean offerMainAndroidManager)
    {
    this.offerMainAndroidManager = offerMainAndroidManager;
    }


  public boolean isOfferMainDoc ()
    {
    return offerMainDoc;
    }


  public void setOfferMainDoc (boolean offerMainDoc)
    {
    this.offerMainDoc = offerMainDoc;
    }


  /**
   * licenseInfo is free text with no link to the licensed or offerLicensing flags; setting one of
   * them does not update the others.
   */
  public String getLicenseInfo ()
    {
    return licenseInfo;
    }


  public void setLicenseInfo (String licenseInfo)
    {
    this.licenseInfo = licenseInfo;
    }


  public boolean isOfferLicensing ()
    {
    return offerLicensing;
    }


  public void setOfferLicensing (boolean offerLicensing)
    {
    this.offerLicensing = offerLicensing;
    }


  public boolean isLicensed ()
    {
    return licensed;
    }


  public void setLicensed (boolean licensed)
    {
    this.licensed = licensed;
    }


  /**
   * Null until setNoSurvey is called; nothing in this class fills it from the survey list.
   */
  public String getNoSurvey ()
    {
    return noSurvey;
    }


  public void setNoSurvey (String noSurvey)
    {
    this.noSurvey = noSurvey;
    }
  }
