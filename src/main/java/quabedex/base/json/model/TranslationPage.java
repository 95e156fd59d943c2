/*
 * Holds the texts for translating one survey into one target language. addText files each native
 * text under its key and stores, under the same key, its translation for the target language fixed
 * in the constructor, so nativeTexts and targetTexts share keys while only addText fills them.
 * Labels are loaded from Resources for each instance, and UI_PAGE.translation goes to Base.
 * success starts true and msg starts null.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.Text;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;

public class TranslationPage extends Base
{
	private static final  long serialVersionUID = 4722769355746021152L;
	private String msg;
	private final String mainHeader = Resources.getResourceString("TITLE_TRANSLATION");
	private final String txtErrLangInput = Resources.getResourceString("ERR_LANG_INPUT");
	private final String txtErrLangInsert = Resources.getResourceString("ERR_LANG_INSERT");
	private final String txtErrLangHtml = Resources.getResourceString("ERR_LANG_HTML_TAG");
	private final String txtErrLangOpenFeatureText = Resources.getResourceString("ERR_LANG_OPENFEATURETEXT");
	private final String txtErrLangOutdated = Resources.getResourceString("ERR_LANG_OUTDATED");
	private final String txtErrLangSliderRest = Resources.getResourceString("ERR_LANG_SLIDER_REST");
	private final String txtErrLangSliderSum = Resources.getResourceString("ERR_LANG_SLIDER_SUM");
	private final String txtErrLangTarget = Resources.getResourceString("ERR_LANG_TARGET");
	private final String txtSearch = Resources.getResourceString("TXT_SEARCH");
	private final String txtEarlierTranslations = Resources.getResourceString("TXT_EARLIER_TRANSLATIONS");
	private final String txtLangCommit = Resources.getResourceString("MSG_LANGUAGE_COMMIT");

	private String survey;
	private Map<String, NativeText> nativeTexts;
	private Map<String, Text> targetTexts;
	private boolean success;
	private LANGUAGE targetLanguage;

	public TranslationPage(final String survey, final LANGUAGE target)
	{
		super(UI_PAGE.translation);
		this.survey = survey;
		nativeTexts = new HashMap<>();
		targetTexts = new HashMap<>();
		this.success = true;
		this.targetLanguage = target;
	}


	/**
	 * The text and its getText() result must be non-null; adding a key twice replaces both
	 * entries, and whatever getTranslation returns for the target language is stored as is.
	 */
	public void addText(final NativeText text)
	{
		nativeTexts.put(text.getKey(), text);
		targetTexts.put(text.getKey(), text.getText().getTranslation(targetLanguage));
	}


	public Map<String, NativeText> getNativeTexts()
	{
		return nativeTexts;
	}


	/**
	 * Replacing either map through its setter drops the shared keys that addText keeps between the
	 * two maps.
	 */
	public void setNativeTexts(final Map<String, NativeText> nativeTexts)
	{
		this.nativeTexts = nativeTexts;
	}


	public Map<String, Text> getTargetTexts()
	{
		return targetTexts;
	}


	public void setTargetTexts(final Map<String, Text> targetTexts)
	{
		this.targetTexts = targetTexts;
	}


	public String getMsg()
	{
		return msg;
	}


	public void setMsg(final String msg)
	{
		this.msg = msg;
	}


	public boolean isSuccess()
	{
		return success;
	}


	public void setSuccess(final boolean success)
	{
		this.success = success;
	}

}
