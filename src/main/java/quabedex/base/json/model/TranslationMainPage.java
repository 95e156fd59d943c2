/*
 * Assembles the translation overview page. After construction the caller feeds it languages with
 * file timestamps, the target languages of each database project, translators and modification
 * times, and the page keeps them in maps for output. Times arrive as Date objects and become text
 * in the pattern dd.MM.yyyy HH:mm:ss as they are added. The languages, translators and both
 * last-modified maps are created empty in the constructor, while htmlSwitch and dbContents are
 * created on their first add and stay null until then.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.ORIGIN;
import de.jalvivan.q.translation.model.Project;
import de.jalvivan.q.translation.model.TargetLanguage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;
import quabedex.html.server.login.LoginID;

public class TranslationMainPage extends Base
{
	private static final  long serialVersionUID = 4722769355746021152L;
	/**
	 * Maps a project name to the distinct target languages found for it; filled by addDbLanguages.
	 */
	private Map<String, List<LANGUAGE>> dbContents;
	private List<Language> htmlSwitch;
	private boolean isTranslator;
	private String nativeLangLastModified;
	private LANGUAGE nativeLanguage;
	private boolean success;

	private final String mainHeader = Resources.getResourceString("TITLE_TRANSLATION");
	private final String txtAddLanguage = Resources.getResourceString("TXT_ADD_LANGUAGE");
	private final String txtActiveLanguages = Resources.getResourceString("TXT_ACTIVE_LANGUAGES");
	private final String txtAssignedUsers = Resources.getResourceString("TXT_ASSIGNED_TRANSLATORS");
	private final String txtAvailableStudies = Resources.getResourceString("TXT_AVAILABLE_STUDIES");
	private final String txtAvailableTranslations = Resources.getResourceString("TXT_AVAILABLE_TRANSLATIONS");
	private final String txtCancel = Resources.getResourceString("TXT_CANCEL");
	private final String txtChooseLang = Resources.getResourceString("TXT_CHOOSE_LANG");
	private final String txtConfirm = Resources.getResourceString("CONFIRM_DELETION");
	private final String txtDelete = Resources.getResourceString("TXT_DELETE");
	private final String txtExport = Resources.getResourceString("TXT_EXPORT");
	private final String txtFillForm = Resources.getResourceString("TXT_FILL_FORM");
	private final String txtFromFile = Resources.getResourceString("TXT_FROM_FILE");
	private final String txtFromDb = Resources.getResourceString("TXT_FROM_DB");
	private final String txtImport = Resources.getResourceString("TXT_IMPORT");
	private final String txtImportStrategy = Resources.getResourceString("TXT_IMPORT_STRATEGY");
	private final String txtLanguage = Resources.getResourceString("TXT_LANGUAGE");
	private final String txtLanguageSwitch = Resources.getResourceString("TXT_LANGUAGE_SWITCH");
	private final String txtLanguageSwitchInfo = Resources.getResourceString("TXT_LANGUAGE_SWITCH_INFO");
	private final String txtModified = Resources.getResourceString("TXT_MODIFIED");
	private final String txtLrsFile = Resources.getResourceString("TXT_LRS_FILE");
	private final String txtLrsImport = Resources.getResourceString("TXT_LRS_IMPORT");
	private final String txtNativeLanguage = Resources.getResourceString("TXT_NATIVE_LANGUAGE");
	private final String txtOverwriteAssigned = Resources.getResourceString("TXT_OVERWRITE_TRANSLATIONS");
	private final String txtSave = Resources.getResourceString("TXT_SAVE");
	private final String txtSaveLrs = Resources.getResourceString("TXT_SAVE_LRS");
	private final String txtSelectTranslators = Resources.getResourceString("TXT_SELECT_TRANSLATORS");
	private final String txtUTF8hint = Resources.getResourceString("TXT_LANGUAGE_UTF8_HINT");
	private final String txtYesSure = Resources.getResourceString("TXT_YES_SURE");
	private final String deleteLangMsg = Resources.getResourceString("MSG_LANGUAGE_DELETE");
	private final String fileUploadMsg = Resources.getResourceString("MSG_LRS2TRANSLATION");
	private final String selectFileMsg = Resources.getResourceString("MSG_SELECT_FILE");
	private final String txt_select_file = Resources.getResourceString("TXT_SELECT_FILE");
	private String uploadingFile = Resources.getResourceString("MSG_UPLOADING_FILE");

	private final Map<LANGUAGE,String> allLanguages = LANGUAGE.createMap();
	/**
	 * Import strategies in the order IMPORT_FULLMATCH, IMPORT_KEYMATCH, IMPORT_TEXTMATCH; the
	 * array is built per instance and has no accessor here.
	 */
	private final ORIGIN[] importStrategy = {ORIGIN.IMPORT_FULLMATCH,ORIGIN.IMPORT_KEYMATCH,ORIGIN.IMPORT_TEXTMATCH};
	private String survey;
	private String msg;
	private boolean showMenu;

	/**
	 * Maps each language to the distinct file timestamps recorded for it; an empty list means the
	 * language was added without a timestamp.
	 */
	private Map<LANGUAGE, List<String>> languages;
	private Map<String, String> translators;
	private Map<LANGUAGE,String> languageLastModified;
	private Map<LANGUAGE,String> lrsLastModified;

	public TranslationMainPage(final String survey)
	{
		super(UI_PAGE.translationmain);
		this.survey = survey;
		this.msg = "";
		this.showMenu = true;
		this.languages = new HashMap<>();
		this.translators = new HashMap<>();
		this.languageLastModified = new HashMap<>();
		this.lrsLastModified = new HashMap<>();
	}


	/**
	 * Ignores null, creates the list on first use and skips a language already present by
	 * Language's equals, so adding the same language twice leaves one entry.
	 */
	public void addHtmlSwitch(final Language language)
	{
		if (language==null)
			return; // nothing to do
		if (htmlSwitch==null)
			this.htmlSwitch = new LinkedList<>();
		if (!htmlSwitch.contains(language))
			htmlSwitch.add(language);
	}


	public List<Language> getHtmlSwitch()
	{
		return htmlSwitch;
	}


	public void setHtmlSwitch(final List<Language> htmlSwitch)
	{
		this.htmlSwitch = htmlSwitch;
	}


	/**
	 * Puts an empty list only when the key is absent, so timestamps already recorded for the
	 * language are kept.
	 */
	public void addLanguage(final LANGUAGE language)
	{
		if (!this.languages.containsKey(language))
			this.languages.put(language, new ArrayList<>());
	}


	/**
	 * The one-argument overload runs first, so the list exists before it is read. For example,
	 * addLanguage(L, "t1") twice and then addLanguage(L, "t2") leaves L mapped to [t1, t2].
	 */
	public void addLanguage(final LANGUAGE language, final String fileTimestamp)
	{
		addLanguage(language);
		if (!this.languages.get(language).contains(fileTimestamp))
		{
			this.languages.get(language).add(fileTimestamp);
		}
	}


	public Map<LANGUAGE, List<String>> getLanguages()
	{
		return languages;
	}


	public void setLanguages(final Map<LANGUAGE, List<String>> languages)
	{
		this.languages = languages;
	}


	public String getMsg()
	{
		return msg;
	}


	public void setMsg(final String msg)
	{
		this.msg = msg;
	}


	/**
	 * A null project is ignored. Otherwise each target language is appended under the project
	 * name, which is the same on every pass, and languages already listed are skipped. A project
	 * with no target languages adds no entry, and dbContents stays null if it was not created
	 * before.
	 */
	public void addDbLanguages(final Project project)
	{
		if (project==null)
		return;
		final List<TargetLanguage> tl = project.getTargetLanguages();
		for (final TargetLanguage language: tl)
		{
			final String name = project.getName();
			final LANGUAGE lang = language.getLanguage();
			if (dbContents==null)
				dbContents = new HashMap<>();
			if (!dbContents.containsKey(name))
				dbContents.put(name, new LinkedList<>());
			List<LANGUAGE> langs = dbContents.get(name);
			if (!langs.contains(lang))
				langs.add(lang);
		}
	}


	/**
	 * A null time resets the text to null; otherwise a new SimpleDateFormat is made on each call,
	 * using the default time zone and locale.
	 */
	public void setNativeLangLastModified(final Date time)
	{
		if (time==null)
		{
			this.nativeLangLastModified = null;
			return;
		}
		final SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		nativeLangLastModified = f.format(time);
	}


	public boolean isTranslator()
	{
		return isTranslator;
	}


	public void setTranslator(final boolean isTranslator)
	{
		this.isTranslator = isTranslator;
	}


	/**
	 * Stores one entry per login id, valued company + "/" + name, so a second add with the same id
	 * replaces the earlier text; null ids are ignored.
	 */
	public void addTranslator(final LoginID id)
	{
		if (id==null)
			return;
		this.translators.put(id.getId(),id.getCompany() + "/" + id.getName());
	}


	public Map<String, String> getTranslators()
	{
		return translators;
	}


	public void setTranslators(final Map<String, String> translators)
	{
		this.translators = translators;
	}


	/**
	 * The call is skipped unless both arguments are non-null, whereas addLrsLastModified records
	 * an empty string for a missing time.
	 */
	public void addLanguageLastModified(final LANGUAGE language, final Date time)
	{
		if (language!=null && time!=null)
		{
			final SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			this.languageLastModified.put(language, f.format(time));
		}
	}


	/**
	 * A null time still creates an entry holding an empty string, so the language appears in the
	 * map; otherwise the formatted time is stored, replacing any earlier value for that language.
	 */
	public void addLrsLastModified(final LANGUAGE language, final Date time)
	{
		if (language==null)
			return;
		if (time==null)
		{
			this.lrsLastModified.put(language, "");
			return;
		}
		final SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		this.lrsLastModified.put(language, f.format(time));
	}


	public boolean isSuccess()
	{
		return success;
	}


	public void setSuccess(final boolean success)
	{
		this.success = success;
	}


	public LANGUAGE getNativeLanguage()
	{
		return nativeLanguage;
	}


	public void setNativeLanguage(final LANGUAGE nativeLanguage)
	{
		this.nativeLanguage = nativeLanguage;
	}


	public boolean isShowMenu()
	{
		return showMenu;
	}


	public void setShowMenu(final boolean showMenu)
	{
		this.showMenu = showMenu;
	}
}
