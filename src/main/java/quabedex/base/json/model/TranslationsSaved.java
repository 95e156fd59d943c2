/*
 * Holds the data for the confirmation page shown after translations are saved: a survey name, a
 * target language and a list of TranslationSaved entries that callers append one at a time through
 * addSavedTranslations. The constructor passes UI_PAGE.translationssaved to Base and starts with
 * an empty list. The message stays null and the timestamp-only and autotranslation flags stay
 * false until their setters run. The resource texts are looked up through Resources each time an
 * instance is constructed.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;

/**
 * confirmation of saved translations
 */
public class TranslationsSaved extends Base
{
	private static final long serialVersionUID = 4722769355746021152L;

	private final String txtErrLangInput = Resources.getResourceString("ERR_LANG_INPUT");
	private final String txtErrLangInsert = Resources.getResourceString("ERR_LANG_INSERT");
	private final String txtErrLangHtml = Resources.getResourceString("ERR_LANG_HTML_TAG");
	private final String txtErrLangOutdated = Resources.getResourceString("ERR_LANG_OUTDATED");
	private final String txtErrLangSliderRest = Resources.getResourceString("ERR_LANG_SLIDER_REST");
	private final String txtErrLangSliderSum = Resources.getResourceString("ERR_LANG_SLIDER_SUM");
	private final String txtEarlierTranslations = Resources.getResourceString("TXT_EARLIER_TRANSLATIONS");
	private final String txtLangCommit = Resources.getResourceString("MSG_LANGUAGE_COMMIT");
	private final String txtAutoTranslationOfDuplicates = Resources.getResourceString("MSG_AUTOTRANSLATE_DUPLICATES");
	private final String txtAutoTranslation1 = Resources.getResourceString("MSG_AUTOTRANSLATE_1");
	private final String txtAutoTranslation2 = Resources.getResourceString("MSG_AUTOTRANSLATE_2");
	private final String txtAutoTranslation3 = Resources.getResourceString("MSG_AUTOTRANSLATE_3");
	
	/**
	 * Package-private and replaceable through setTranslations. addSavedTranslations appends to
	 * whichever list is held at the time, so after setTranslations(null) it throws a
	 * NullPointerException.
	 */
	List<TranslationSaved> translations;
	private String msg;
	private String survey;
	private LANGUAGE targetLanguage;
	/**
	 * Both flags are false until their setters are called.
	 */
	private boolean timestampOnly;
	private boolean autotranslation;
	
	public TranslationsSaved(String survey, LANGUAGE targetLanguage)
	{
		super(UI_PAGE.translationssaved);
		this.survey = survey;
		this.targetLanguage = targetLanguage;
		
		translations = new LinkedList<TranslationSaved>();
	}

	public List<TranslationSaved> getTranslations()
	{
		return translations;
	}

	public void setTranslations(List<TranslationSaved> translations)
	{
		// Stores the caller's list itself rather than a copy, so later changes made through either
		// reference are seen by both.
		this.translations = translations;
	}
	
	public void addSavedTranslations(TranslationSaved saved)
	{
		translations.add(saved);
	}

	public String getMsg()
	{
		return msg;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}

	public LANGUAGE getTargetLanguage()
	{
		return targetLanguage;
	}

	public void setTargetLanguage(LANGUAGE targetLanguage)
	{
		this.targetLanguage = targetLanguage;
	}

	public boolean isAutotranslation()
	{
		return autotranslation;
	}

	public void setAutotranslation(boolean autotranslation)
	{
		this.autotranslation = autotranslation;
	}

	public boolean isTimestampOnly()
	{
		return timestampOnly;
	}

	public void setTimestampOnly(boolean timestampOnly)
	{
		this.timestampOnly = timestampOnly;
	}
	
}
