/*
 * Holds the state of the page for editing native-language texts: the list of texts, the chosen
 * language, an info message, download flags and label strings looked up from Resources each time
 * an object is built. Both constructors leave the text list non-null, and setNativeTexts only ever
 * swaps in a non-empty list, so that field is never null. Download state is set separately through
 * setTriggerDownload and setDownloadTmpFile.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.Resources;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.MSG_TYPE;
import quabedex.base.enums.UI_PAGE;

public class EditNativeLangPage extends Base{

	private static final long serialVersionUID = -1272886599950353095L;
	
	/**
	 * Null until setCurrentLanguage is called, since no constructor sets it.
	 */
	private LANGUAGE currentLanguage;
	private final String mainHeader=Resources.getResourceString("TITLE_EDIT_NATIVE_LANG");
	private final String filename="nativelang.lrs";
	
	private final String startingDownloadMsg=Resources.getResourceString("TXT_DOWNLOAD_IS_STARTING");
	private final Map<LANGUAGE, String> allLanguages=LANGUAGE.createMap();
	
	
	private final String buttonRebuild=Resources.getResourceString("BUTTON_REBUILD");
	private final String buttonDownload=Resources.getResourceString("BUTTON_DOWNLOAD");
	private final String nativeLangMissing=Resources.getResourceString("LABEL_NATIVE_LANG_MISSING");
	private final String txtChooseLang=Resources.getResourceString("TXT_CHOOSE_LANG");
	
	/**
	 * Starts as this page's resource text but is not final, unlike the labels, so a caller can put
	 * a result or error text in its place.
	 */
	private String infoMessage=Resources.getResourceString("INFO_EDIT_NATIVE_LANG");
	
	private List<NativeText> nativeTexts;
	private boolean triggerDownload;
	private String downloadTmpFile;

	/**
	 * A null argument gives a new empty LinkedList; a non-null list is kept as the same reference,
	 * so later changes made by the caller show up here.
	 */
	public EditNativeLangPage(List<NativeText> nativeLang){
		super(UI_PAGE.editnativelang);
		if(nativeLang==null)this.nativeTexts=new LinkedList<>();
		else this.nativeTexts=nativeLang;
	}
	
	public EditNativeLangPage() {
		this(null);
	}
	
	/**
	 * Null or empty input is ignored and the current list stays, so this setter cannot clear the
	 * texts.
	 */
	public void setNativeTexts(List<NativeText> nativeTexts){
		if(nativeTexts==null || nativeTexts.isEmpty())return;
		this.nativeTexts=nativeTexts;
	}
	
	public String getInfoMessage() {
		return infoMessage;
	}

	public void setInfoMessage(String infoMessage) {
		this.infoMessage = infoMessage;
	}
	
	public void setInfoMsgType(MSG_TYPE msg){
		switch(msg){
			case ERROR: 
				Resources.getCssString(CSS_CLASS.ERROR_MSG);
				break;
			case WARNING: 
				Resources.getCssString(CSS_CLASS.WARNING_MSG);
				break;
			default: 
				Resources.getCssString(CSS_CLASS.TITLE_INFO);
				break;
		}
	}

	public LANGUAGE getCurrentLanguage() {
		return currentLanguage;
	}
	
	public void setCurrentLanguage(LANGUAGE lang){
		currentLanguage=lang;
	}
	
	public void setTriggerDownload(boolean triggerDownload){
		this.triggerDownload=triggerDownload;
	}
	
	public void setDownloadTmpFile(String downloadTmpFile){
		this.downloadTmpFile=downloadTmpFile;
	}
}
