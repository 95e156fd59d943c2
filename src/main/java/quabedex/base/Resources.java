/*
 * Holds the shared constants for the survey server: date formats, folder and file names, fixed
 * messages, CSS class names and the column layout of language-resource CSV files. It also keeps
 * the one static text table that localized lookups read. initFromConfigFiles must run before
 * lookups return translated text. Until it does, getResourceString falls back to the given default
 * and invalidValueMsg cannot work. The HTML helpers map enum constants to tag and class names and
 * join them into markup strings.
 */
package quabedex.base;

import de.jalvivan.q.translation.model.LANGUAGE;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.input.BOMInputStream;

import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.DATAFILEFORMAT;
import quabedex.base.enums.DOM_ELEMENT;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.VARINC_TYPE;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;

/**
 * Konstantenklasse mit generellen Variablen bzw. Funktionen, die eine Speicherung mit Locale-bezogenem Inhalt
 * brauchen und dazu da sind, um im ganzen Projekt einfach verwendet werden können
 */
public class Resources {
	/**
	 * Formats day, month and four-digit year with dots and a 24-hour time to the minute. Each
	 * DateFormat here is one static instance that every caller shares.
	 */
	public static final DateFormat DF_DD_MM_YYYY_HH_MM = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	/**
	 * Sortable dash-separated date with a 24-hour time to the second.
	 */
	public static final DateFormat DF_YYYYMMDD_HHMMSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Same fields as the line above but with no separators, so the text is fourteen digits that
	 * sort in time order.
	 */
	public static final DateFormat DF_YYYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final DateFormat DF_DD_MM_YYYY = new SimpleDateFormat("dd.MM.yyyy");
	public static final DateFormat DF_HH_MM = new SimpleDateFormat("HH:mm");

	/**
	 * US symbols keep the decimal separator a dot and the grouping separator a comma, whatever the
	 * JVM's default locale is.
	 */
	public static final DecimalFormatSymbols DECIMAL_SYMBOLS_US = new DecimalFormatSymbols(Locale.US);
	/**
	 * Anchored at both ends, so the whole string must be letters, digits, underscores or hyphens.
	 * Without the UNICODE_CHARACTER_CLASS flag, \w covers only ASCII letters, digits and
	 * underscore. The star also accepts a string with no characters.
	 */
	public static final Pattern PATTERN_RESPID = Pattern.compile("^[\\w-]*$");

	// Standard-Verzeichnisse
	public static final String FOLDER_RESET = "reset";
	/**
	 * Plain relative folder names, with no slashes unless a subfolder is part of the name.
	 */
	public static final String FOLDER_RES = "res";
	public static final String FOLDER_FEEDBACK = "feedback";
	public static final String FOLDER_BIN = "bin";
	public static final String FOLDER_GTC = "gtc";
	public static final String FOLDER_MODELS = "models";
	public static final String FOLDER_BACKUP = "backup";
	public static final String FOLDER_IMG = "img";
	public static final String FOLDER_TEX = "tex";
	public static final String FOLDER_DOC = "doc";
	public static final String FOLDER_DATA = "data";
	public static final String FOLDER_TEXT = "text";
	public static final String FOLDER_DOWNLOAD = "tmp_download";
	public static final String FOLDER_DELETED = "deleted";
	public static final String FOLDER_TEMP = "temp";
	public static final String FOLDER_LOG = "log";
	public static final String FOLDER_MEDIA = "media";
	public static final String FOLDER_SENTMEDIA = "sentmedia";
	public static final String FOLDER_CAPTURED_MEDIA = "captured_media";
	public static final String FOLDER_SURVEYS = "surveys";
	public static final String FOLDER_NODATA = "nodata";
	public static final String FOLDER_CAPI = "capi";
	/**
	 * Nested path under the capi folder, written with a forward slash.
	 */
	public static final String FOLDER_CAPI_UPLOAD_BACKUP = "capi/upload_backup";
	public static final String FOLDER_ROOT = "root";
	public static final String FOLDER_USAGE = "usage";
	public static final String FOLDER_SENTDATA = "sentdata";
	public static final String FOLDER_CAPI_OVERRIDES = "capi_overrides";
	public static final String FOLDER_CAWI_OVERRIDES = "cawi_overrides";
	public static final String FOLDER_LIVETABS = "livetabs";

	/**
	 * Unicode byte order mark character U+FEFF. It can show up as the first character when
	 * BOM-prefixed text is read without a BOM filter.
	 */
	public static final String BOM_UTF8 = "\uFEFF";

	public static final String DEF_COMP = "GESS"; //Default-Company
	public static final String DEF_NAME = "demo"; //Default-Survey-Name
	public static final String DEF_ENCODING = "UTF-8";
	public static final String DEF_SERV = "https://mobile.surveyhost.example/q1/SurveyServlet";
	public static final String CONTENT_TYPE_JSON = "application/json";

	public static final String ENC_ISO8859_1 = "ISO8859_1";
	public static final String ENC_UTF8 = "UTF-8";
	public static final String ENC_UTF16 = "UTF-16";

	public static final String PW_STARS = "*****";

	/**
	 * Human-readable descriptions of the built-in case fields, one per field.
	 */
	public static final String ET_CASEID = "Unique system internal case number";
	public static final String ET_RESPID = "Respondent identifier";
	public static final String ET_STARTDATE = "Day of first contact (YYYYMMDD)";
	public static final String ET_STARTTIME = "Daytime of first contact (HHMMSS)";
	public static final String ET_FINISHDATE = "Day of last contact (YYYYMMDD)";
	public static final String ET_FINISHTIME = "Daytime of last contact (HHMMSS)";
	public static final String ET_DURATION = "Interview duration (in milliseconds)";
	public static final String ET_DURATIONPP = "Post processing duration (in milliseconds)";
	public static final String ET_CURRENT_SCREEN = "Last shown screen";
	public static final String ET_FINISHED = "Finish code";
	public static final String ET_REVIVALS = "Number of revivals after questionnaire was closed";
	public static final String ET_BREAKCOUNT = "Number of breaks while questioning";
	public static final String ET_USERAGENT = "Respondent's user agent string";
	public static final String ET_BROWSER = "Respondent's browser derived from user agent string";
	public static final String ET_OS = "Respondent's operating system derived from user agent string";
	public static final String ET_IP = "Respondent's IP address";
	public static final String ET_SURVEYNAME = "Study name";
	public static final String ET_REVISION = "GESS Q. software version number";
	public static final String ET_EXT = "External questionnaire parameter";

	/**
	 * Prefix markers end in an underscore or dot, while the suffix markers from
	 * SYNTAX_TEXT_EXPORTTITLE onward begin with an underscore.
	 */
	public static final String SYNTAX_TEXT_CSS = "css_";
	public static final String SYNTAX_TEXT_JAVASCRIPT = "javascript_";
	public static final String SYNTAX_TEXT_JSHANDLER = "jshandler_";
	public static final String SYNTAX_TEXT_HTMLPRE = "htmlpre_";
	public static final String SYNTAX_TEXT_HTMLPOST = "htmlpost_";
	public static final String SYNTAX_TEXT_JSON = "json.";
	public static final String SYNTAX_TEXT_EXPORTTITLE = "_exporttitle";
	public static final String SYNTAX_TEXT_EXPORTTEXT = "_exporttext";
	public static final String SYNTAX_TEXT_QTEXT = "_qqtext";
	public static final String SYNTAX_TEXT_QTITLE = "_qqtitle";
	public static final String SYNTAX_TEXT_QPOSTHELPTEXT = "_qposthelptext";
	public static final String SYNTAX_TEXT_QPREHELPTEXT = "_qprehelptext";
	public static final String SYNTAX_TEXT_QPOSTINTERVIEWERHELPTEXT = "_qpostinterviewerhelptext";
	public static final String SYNTAX_TEXT_QPREINTERVIEWERHELPTEXT = "_qpreinterviewerhelptext";
	public static final String SYNTAX_TEXT_FILEVIOLATION = "_fileviolation";
	public static final String SYNTAX_ENCRYPTED_CASEID = "_encryptedcaseid";

	public static final String SYNTAX_NUM = "num";
	public static final String SYNTAX_EMPTYSTRING = "";

	public static final String VAR_RESPID = "_respid";

	public static final String BROWSER_NAV_MSG = "Bitte benutzen Sie zum Navigieren nicht die Browser-Buttons!";

	public static final String ERR_DB_NO_CONFIG = "No database configured";
	public static final String ERR_PRINT_PDF = "An unexpected error occured while printing the PDF.";
	public static final String ERR_SURVEY_CONFIG = "Couldn't read survey configuration.";
	public static final String ERR_SURVEY_UNKNOWN = "This survey doesn't exist.";
	/**
	 * User-facing error texts are plain English strings, not looked up in the texts table.
	 */
	public static final String ERR_SURVEY_INACTIVE = "The survey is currently inactive. Please try again in a few minutes. If this messages still appears the survey might already have been closed.";
	public static final String ERR_DEMOVERSION = "This execution is not possible due to a missing license.";
	public static final String ERR_MIXEDMODE = "This case is currently not editable in this survey mode.";
	/**
	 * Contains a line-break tag, so this message is meant to be placed into HTML without escaping.
	 */
	public static final String ERR_INVALID_RESPID = "Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.";
	public static final String ERR_INVALID_INTERVIEWER = "This case is assigned to another interviewer.";
	public static final String ERR_CASE_IN_USE = "The requested case is currently in use. Please try again later.";
	public static final String ERR_INVALID_NAVIGATION = "This navigation is not possible.";
	public static final String ENTER_PASSWORD = "Please enter your password to access your personal questionnaire.";
	public static final String ENTER_PASSWORD_BUTTON = "OK";
	public static final String ENTER_PASSWORD_ERROR = "Sorry, but this password is wrong.";

	/**
	 * File names of the PAGE group are bare names, except the ones prefixed with gui/, which name
	 * a subfolder.
	 */
	public static final String PAGE_ACTIONLOG = "actionlog.txt";
	@Deprecated
	public static final String PAGE_ACTIVE = "active.cfg";
	public static final String PAGE_ADB_MANAGER = "gui/adbmanager.html";
	public static final String PAGE_ADMINTEMPLATE = "admintempl.html";
	public static final String PAGE_EMPTY_ADMINTEMPLATE = "gui/emptyqpage.html";
	public static final String PAGE_CAPITEMPLATE = "capitempl.html";
	public static final String PAGE_TEXTEMPLATE = "template.tex";
	public static final String PAGE_API_KEY = "api.key";

	public static final String PAGE_CASEHISTORY = "casehistory.log";
	public static final String PAGE_CONTENTFRAME = "content.html";
	public static final String PAGE_COUNTVARS = "countvars.lst";
	public static final String PAGE_QUOTAVARS = "quotavars.lst";
	public static final String PAGE_DOWNLOAD_ERROR = "download.error";
	public static final String PAGE_FINISHED = "finished.msg";
	public static final String PAGE_GESSQSYSID = "gessqid.sys";
	public static final String PAGE_GTC_RTE = "Gtc.rte";
	public static final String PAGE_GTC_MSG = "Gtc.msg";
	public static final String PAGE_GTC_WRN = "Gtc.wrn";
	public static final String PAGE_GTC_ERR = "Gtc.err";
	public static final String PAGE_GTC_LST = "Gtc.lst";
	public static final String PAGE_GTC_SIGNAL = "GESSTABS.signal";
	public static final String PAGE_GTC_LICENSE_ERR = "GESS_LICENCE_ERROR.TXT";
	public static final String PAGE_GTC_PS = "GESSTABS.PS";
	@Deprecated
	public static final String PAGE_ACCESS = "access.lst";
	public static final String PAGE_SURVEYACCESS = "surveyaccess.json";
	public static final String PAGE_BLACKLIST = "blacklist.txt";
	/**
	 * The _OLD names use a single underscore and the current ones a double underscore. Both pairs
	 * are kept, so files under either name can be referred to.
	 */
	public static final String PAGE_CASES_PROC_BRK_OLD = "cases_proc_brk.ser";
	public static final String PAGE_CASES_PROC_CMPL_OLD = "cases_proc_cmpl.ser";
	public static final String PAGE_CASES_PROC_CMPL= "cases_proc__cmpl.ser";
	public static final String PAGE_CASES_PROC_BRK= "cases_proc__brk.ser";
	public static final String PAGE_COLMAP = "colmap.lst";
	public static final String PAGE_ENCODING = "encoding.lst";
	public static final String PAGE_EXP_MAPPING = "mappings.json";
	public static final String PAGE_EXP_SCRIPT = "skript_expanded.q";
	public static final String PAGE_EXPORTSPSS_TAB = "exportspss.tab";
	public static final String PAGE_EXPORTTAGS = "exports.ser";
	public static final String PAGE_BRKBASE_DAT = "brk_base.dat";
	public static final String PAGE_BRKBASE_CSV = "brk_base.csv";
	public static final String PAGE_BRKBASE_OPN = "brk_base.opn";
	public static final String PAGE_BRKTABS_DAT = "brk_tabs.dat";
	public static final String PAGE_BRKTABS_CSV = "brk_tabs.csv";
	public static final String PAGE_BRKTABS_OPN = "brk_tabs.opn";
	public static final String PAGE_BRK_IMAGE_EXPORT = "brk_image.html";
	public static final String PAGE_BRK_AUDIO_EXPORT = "brk_audio.html";
	public static final String PAGE_BRK_VIDEO_EXPORT = "brk_video.html";
	public static final String PAGE_BRK_MISC_EXPORT = "brk_misc.html";
	public static final String PAGE_CMPLBASE_DAT = "cmpl_base.dat";
	public static final String PAGE_CMPLBASE_CSV = "cmpl_base.csv";
	public static final String PAGE_CMPLBASE_OPN = "cmpl_base.opn";
	public static final String PAGE_CMPL_IMAGE_EXPORT = "cmpl_image.html";
	public static final String PAGE_CMPL_AUDIO_EXPORT = "cmpl_audio.html";
	public static final String PAGE_CMPL_VIDEO_EXPORT = "cmpl_video.html";
	public static final String PAGE_CMPL_MISC_EXPORT = "cmpl_misc.html";
	public static final String PAGE_CMPLTABS_DAT = "cmpl_tabs.dat";
	public static final String PAGE_CMPLTABS_CSV = "cmpl_tabs.csv";
	public static final String PAGE_CMPLTABS_OPN = "cmpl_tabs.opn";
	public static final String PAGE_ID_UNKNOWN = "id_unknown.lst";
	@Deprecated
	public static final String PAGE_IDPROPERTIES = "idproperties.cfg";
	@Deprecated
	public static final String PAGE_LANGUAGES = "languages.lst";
	public static final String PAGE_LANGUAGE_RESSOURCE = "def_lang.lrs";
	public static final String PAGE_LANGUAGE_RESSOURCE_CSV = "def_lang.csv";
	public static final String PAGE_NATIVE_LANG = "nativelang.lrs";
	public static final String PAGE_LFDCOUNT = "lfdcount.lst";
	public static final String PAGE_LICENSE_FILE = "key.lic";
	/**
	 * Same value as PAGE_SURVEYLOG_LST. The two constants are independent, so changing one does
	 * not change the other.
	 */
	public static final String PAGE_LOG = "surveylog.lst";
	public static final String PAGE_SURVEYLOG_LST = "surveylog.lst";
	public static final String PAGE_SURVEY_LOG = "survey.log";
	public static final String PAGE_MEMOVERLOAD = "memoverload.html";
	public static final String PAGE_MAINTENANCE = "maintenance.html";
	public static final String PAGE_ONCEIDLOG = "onceidlog.lst";
	public static final String PAGE_PRELOADS = "preloads.csv";
	public static final String PAGE_QCONFIG = "qonline.cfg";
	public static final String PAGE_DATA_TS = "data_ts.txt";
	public static final String PAGE_QDESC = "qdesc.lst";
	public static final String PAGE_QSR = "qsr.lst";
	@Deprecated
	public static final String PAGE_QUOTAFILTER = "quotafilter.json";
	public static final String PAGE_RESPM = "respm.lst";
	public static final String PAGE_RESPO = "respo.lst";
	public static final String PAGE_REQUEST_LOG = "request.log";
	public static final String PAGE_ROBOT_LOG = "robot.log";
	public static final String PAGE_SERVER_LOG = "server.log";
	public static final String PAGE_SERVER = "server.lst";
	public static final String PAGE_SKRIPTQ = "skript.q";
	@Deprecated
	public static final String PAGE_SUMMARY = "summary.cfg";
	@Deprecated
	public static final String PAGE_SURVEYSTATS = "surveystats.cfg";
	public static final String PAGE_SURVEY_TEMPLATE = "template.html";
	public static final String PAGE_SURVEY_ERROR = "template_error.html";
	public static final String PAGE_SURVEY_CONFIG = "config.json";
	public static final String PAGE_SURVEY_ORIGIN_LST = "surveyurl.lst";
	@Deprecated
	public static final String PAGE_TABLE_ASSIGN = "table_id_assign.lst";
	@Deprecated
	public static final String PAGE_TITLE = "title.txt";
	public static final String PAGE_UPLOADS = "uploads.json";
	public static final String PAGE_USERS = "users.lst";
	public static final String PAGE_VARINC = "var.inc";
	public static final String PAGE_VARINC_SETTINGS = "var.inc.ser";
	public static final String PAGE_VARINC_TABS = "var_tabs.inc";
	public static final String PAGE_LIVETABS_ZIP = "livetabs.zip";
	public static final String PAGE_DATA_JSON = "data.json";
	public static final String PAGE_PRINT = "gui/print.html";
	public static final String PAGE_PRINTFEEDBACK = "gui/printFeedback.html";
	public static final String PAGE_FEEDBACK = "feedback.json";
	public static final String PAGE_REPORTING_CONFIG = "reporting.json";
	public static final String PAGE_A_TAB = "a.tab";
	public static final String PAGE_DEFAULT_LANG = "default.lang";

	//skript
	public static final String JAVASCRIPT_INTERFACE_FINISH_SCRIPT = "<script type=\"text/javascript\">\r\n  if(window.Android != undefined){\r\n    window.Android.finished();\r\n  }\r\n</script>\r\n";


	/**
	 * Header-comment prefixes. The public getHeaderComment methods add a space and the variable
	 * part after each one.
	 */
	private static final String HEADER_COMMENT_SURVEY = "survey:";
	private static final String HEADER_COMMENT_SERVER = "on server:";
	/**
	 * Built once during class initialisation, so it keeps the value ConfigStuff.releaseVersion had
	 * when this class was loaded.
	 */
	private static final String HEADER_COMMENT_REVISION = "by GESS Q. release: " + ConfigStuff.releaseVersion;

	/**
	 * Joins two lookups from texts with one space: the INVALID_VALUE entry, then the entry for
	 * fieldName. fieldName is therefore a resource key, not display text. Unlike getResourceString
	 * there is no null check on texts, so this needs a loaded text table.
	 */
	public static String invalidValueMsg(String fieldName) {
		return String.format("%s %s", texts.get("INVALID_VALUE"), texts.get(fieldName));
	}

	/**
	 * Shared by the whole JVM. It stays null until initFromConfigFiles creates it, and later
	 * successful loads go into this same instance.
	 */
	public static RessourceMap texts;

	/**
	 * Uses the key as its own fallback. A missing or unloaded entry "SAVE" comes back as "SAVE",
	 * which makes untranslated keys visible in the output.
	 */
	public static String getResourceString(String key) {
		return getResourceString(key, key);
	}

	/**
	 * Returns defaultvalue in two cases: texts is still null, or texts.get returns null for the
	 * key. For example, before any load getResourceString("A", "b") gives "b".
	 */
	public static String getResourceString(String key, String defaultvalue) {
		String result = defaultvalue;
		if (texts != null) result = texts.get(key);
		return (result != null) ? result : defaultvalue;
	}

	/**
	 * Derives the name of the companion duration variable, e.g. "q1" becomes "q1.duration".
	 */
	public static String getDurationVarName(String var) {
		return var + ".duration";
	}

	/**
	 * Matches the upper-cased text against the enum constant names, so the input is
	 * case-insensitive. Any exception maps to UNKNOWN instead of reaching the caller. That covers
	 * a null format (NullPointerException from toUpperCase) and a name with no matching constant
	 * (IllegalArgumentException from valueOf).
	 */
	public static DATAFILEFORMAT getDatafileFormat(String format) {
		try {
			return DATAFILEFORMAT.valueOf(format.toUpperCase());
		} catch (Exception e) {
			return DATAFILEFORMAT.UNKNOWN;
		}
	}

	public static String getHeaderCommentSurvey(String surveyname) {
		// e.g. "demo" gives "survey: demo".
		return HEADER_COMMENT_SURVEY + " " + surveyname;
	}

	public static String getHeaderCommentProdDate() {
		// Uses the default locale's date-time style and the current time, so each call yields a
		// fresh timestamp.
		return "produced: " + DateFormat.getDateTimeInstance().format(new Date());
	}

	public static String getHeaderCommentRevision() {
		return HEADER_COMMENT_REVISION;
	}

	/**
	 * e.g. "srv1" gives "on server: srv1".
	 */
	public static String getHeaderCommentServer(String servername) {
		return HEADER_COMMENT_SERVER + " " + servername;
	}

	/**
	 * Only H1, LABEL, SPAN and DIV have tag names; any other constant falls through to the empty
	 * string. A null element throws NullPointerException, because a switch on an enum dereferences
	 * it.
	 */
	public static String getHtmlString(DOM_ELEMENT element) {
		switch (element) {
			case H1 : return "h1";
			case LABEL : return "label";
			case SPAN : return "span";
			case DIV : return "div";
		}
		return "";
	}

	/**
	 * Null input and names that match no constant both fall back to NORMAL, so this never returns
	 * null. Matching ignores case: "normal" and "Normal" both yield NORMAL.
	 */
	public static VARINC_TYPE getVarIncType(String type) {
		if (type == null) return VARINC_TYPE.NORMAL;
		for (VARINC_TYPE t : VARINC_TYPE.values()) {
			if (type.equalsIgnoreCase(t.name())) return t;
		}
		return VARINC_TYPE.NORMAL;
	}

	/**
	 * Constants not listed here return the empty string, so a class attribute can end up empty. A
	 * null argument throws NullPointerException at the switch.
	 */
	public static String getCssString(CSS_CLASS cssclass) {
		switch (cssclass) {
			case ACTIVE : return "active";
			case ADDABLE: return "addable";
			case CLICKABLE : return "clickable";
			case CLICKABLE_AREA : return "clickable_area";
			case DEFAULT_TABLE : return "defaulttable";
			case DELETABLE : return "deletable";
			case DOWNLOADABLE: return "downloadable";
			case EDITABLE: return "editable";
			case FILENAME : return "filename";
			case ICON_TEXT : return "icontext";
			case IMPORTABLE: return "importable";
			case INACTIVE : return "inactive";
			case INFO_MSG : return "infomessage";
			case LINK : return "link";
			case MENU_BUTTON : return "menu_button";
			case MENU_BUTTON_INACTIVE : return "menu_button_inactive";
			case NO_USB_ANDROID: return "nousbandroid";
			case OVERVIEW_TABLE: return "overviewtable";
			case LANGUAGE_TABLE: return "languagetable";
			case SCRIPTCHECK_ERROR: return "scriptcheckerror";
			case SCRIPTCHECK_TABLE: return "scriptchecktable";
			case SCRIPTCHECK_WARNING: return "scriptcheckwarning";
			case SPACER : return "spacer";
			case START_TABLE : return "starttable";
			case STATISTICS_ABSOLUTE : return "statsabsolute";
			case STATISTICS_DESC : return "statsdesc";
			case STATISTICS_PERCENT : return "statspercent";
			case STATISTICS_TABLE : return "statstable";
			case SUCCESS_MSG : return "successmessage";
			case TITLE_INFO : return "titleinfo";
			case USER_TABLE: return "usertable";
			case WARNING_MSG : return "warningmessage";
			case RUNNABLE: return "runnable";
			case REFRESHABLE: return "refreshable";
			case IDS_TABLE: return "idstable";
			case EDIT_COLMAPTABLE: return "editcolmaptable";
			case EDIT_GTCTABLE: return "editgtctable";
			case EDIT_MAINTABLE: return "editmaintable";
			case EDIT_VARINCTABLE: return "editvarinctable";
			case QUOTA_BAR: return "quotabar";
			case QUOTA_BAR_FRONT: return "quotabarfront";
			case QUOTA_BAR_BACK: return "quotabarback";
			case QUOTA_TARGET: return "quotatarget";
			case QUOTA_UNDERFULL: return "quotaunderfull";
			case QUOTA_FULL: return "quotafull";
			case QUOTA_OVERFULL: return "quotaoverfull";
			case QUOTA_DESC: return "quotadesc";
			case QUOTA_ID: return "quotaid";
			case DATA_RANGE: return "datarange";
			case DATEINPUT: return "dateinput";
			case ERROR_MSG: return "errormessage";
			case SERVER_UPLOAD_TABLE: return "serveruploadtable";
		}
		return "";
	}

	/**
	 * Appends each class name plus a space, then trims the outer spaces. For example, ACTIVE and
	 * LINK give "active link". A null or empty array gives "". An unmapped constant adds only a
	 * space, which can leave a double space between two names.
	 */
	public static String getCssStrings(CSS_CLASS... cssclass) {
		String result = "";
		if (cssclass != null) {
			for (CSS_CLASS c : cssclass) result += getCssString(c) + " ";
		}
		return result.trim();
	}

	/**
	 * Same as the four-argument form with no id or for attribute.
	 */
	public static String surroundWith(DOM_ELEMENT element, String content, CSS_CLASS cssclass) {
		return surroundWith(element, content, cssclass, null);
	}

	/**
	 * For a LABEL the name goes into a for attribute so the label binds to that input; other
	 * elements get an id. nameOrId and content are inserted as they are, with no escaping.
	 * Example: LABEL, "Name", INFO_MSG, "f1" gives <label for="f1"
	 * class="infomessage">Name</label>. With a null nameOrId no attribute is written.
	 */
	public static String surroundWith(DOM_ELEMENT element, String content, CSS_CLASS cssclass, String nameOrId) {
		String idAttribute = "";
		if (nameOrId != null) {
			idAttribute = (element == DOM_ELEMENT.LABEL) ? " for" : " id";
			idAttribute += "=\"" + nameOrId + "\"";
		}
		return "<" + getHtmlString(element) + idAttribute + " class=\"" + getCssString(cssclass) + "\">" + content + "</" + getHtmlString(element) + ">";
	}

	/**
	 * Fixed leading columns of a language-resource CSV. An optional language column and then
	 * ORIGIN follow them.
	 */
	private final static String[] CSV_LRS_HEADER_BEGIN = new String[]{"TEXTID", "SCREEN", "SCREENIDX", "QUESTION", "QUESTIONIDX", "NATIVE"};
	private final static String CSV_LRS_HEADER_ORIGIN = "ORIGIN";

	/**
	 * Copies the fixed columns into a LinkedList because the list from Arrays.asList is fixed-size
	 * and would reject add. A null language gives 7 columns ending in ORIGIN. With a language, its
	 * upper-cased name becomes column 7 and ORIGIN moves to column 8.
	 */
	private static String[] getCsvLrsHeaderArr(LANGUAGE language) {
		List<String> lrsHeader = new LinkedList<>(Arrays.asList(CSV_LRS_HEADER_BEGIN));
		if (language != null) lrsHeader.add(language.name().toUpperCase());
		lrsHeader.add(CSV_LRS_HEADER_ORIGIN);
		return lrsHeader.toArray(new String[0]);
	}

	/**
	 * Header without a language column: the six fixed columns followed by ORIGIN.
	 */
	public static String getCsvLrsHeader() {
		return getCsvLrsHeader(null);
	}

	public static String getCsvLrsHeader(LANGUAGE language) {
		return StringTools.toCSV(getCsvLrsHeaderArr(language));
	}

	/**
	 * Accepts the line only if it splits into exactly the expected number of cells and every cell
	 * equals the expected name, in order and case-sensitively. A null result from fromCSV counts
	 * as no match, so the line is rejected. Passing a null language expects the 7-column form.
	 */
	public static boolean matchesCsvLrsHeader(String line, LANGUAGE language) {
		String[] cells = StringTools.fromCSV(line);
		String[] lrsHeader = getCsvLrsHeaderArr(language);
		if ((cells == null) || (cells.length != lrsHeader.length)) return false;
		for (int i = 0; i < cells.length; i++) if (!cells[i].equals(lrsHeader[i])) return false;
		return true;
	}



	/**
	 * Loads the resource file from the res folder of the given system language into texts. It
	 * returns false, after writing a server log entry, when the file is missing or reading throws
	 * IOException. The existence check comes first, so a missing file is reported by its absolute
	 * path without opening a stream.
	 */
	public static boolean initFromConfigFiles(String fileName, IResourceAccess access, String currentSystemlanguage) {
		File lrFile = FileAccess.getFileObject(currentSystemlanguage, Resources.FOLDER_RES, fileName);
		if (!lrFile.exists()) {
			access.addServerLog(LOGLEVEL.ERROR, "Ressource not found: " + lrFile.getAbsolutePath());
			return false;
		}

		// BOMInputStream with default settings drops a leading UTF-8 byte order mark, so the first
		// key is not prefixed with U+FEFF. Both try-with-resources blocks close the reader and the
		// stream on success and on failure.
		try (InputStream lrInputStream = new BOMInputStream(Files.newInputStream(lrFile.toPath()))) {
			try (BufferedReader lrReader = FileTools.getUTF8BufferedReader(lrInputStream)) {
				// The map is created only on the first call and receives the access object from
				// that call. Later calls load into the same map and do not replace it.
				if (texts == null) texts = new RessourceMap(access);
				texts.load(lrReader);
			}
		} catch (IOException e) {
			// The stack trace goes to standard error and a separate log entry names the file.
			// Texts that load had already put into the map stay there.
			e.printStackTrace();
			access.addServerLog(LOGLEVEL.ERROR, "Couldn't read ressource: " + lrFile.getAbsolutePath());
			return false;
		}
		return true;
	}

}
