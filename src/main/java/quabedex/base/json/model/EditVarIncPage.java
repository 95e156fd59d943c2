/*
 * Holds the state of the var.inc editing page: the file's lines, a VarIncSettings object, an info
 * message with its CSS class, download flags and labels. The constructor fills the lines first and
 * then creates default settings. setInfoMsgType keeps infoCss matched to the kind of message set
 * through setInfoMessage.
 */
package quabedex.base.json.model;

import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.Arrays;
import java.util.LinkedList;

import quabedex.base.Resources;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.MSG_TYPE;
import quabedex.base.enums.UI_PAGE;

public class EditVarIncPage extends Base{

	private static final long serialVersionUID = -1272886599950353095L;
	
	private final String mainHeader=Resources.getResourceString("TITLE_EDIT_VARINC");
	private String infoMessage=Resources.getResourceString("INFO_EDIT_VARINC");
	private final String filename="var.inc";
	
	private boolean triggerDownload;
	private String downloadTmpFile;
	
	/**
	 * Starts with the TITLE_INFO class and changes only through setInfoMsgType.
	 */
	private String infoCss=Resources.getCssString(CSS_CLASS.TITLE_INFO);
	private final String startingDownloadMsg=Resources.getResourceString("TXT_DOWNLOAD_IS_STARTING");
	private final String buttonRebuild=Resources.getResourceString("BUTTON_REBUILD");
	private final String buttonDownload=Resources.getResourceString("BUTTON_DOWNLOAD");
	private final String buttonUpload=Resources.getResourceString("BUTTON_UPLOAD");
	private final String varincMissing=Resources.getResourceString("LABEL_VARINC_MISSING");
	private final String fileUploadMsg=Resources.getResourceString("MSG_FILE_UPLOAD");
	private final String selectFileMsg=Resources.getResourceString("MSG_SELECT_FILE");
	private final String uploadingFile=Resources.getResourceString("MSG_UPLOADING_FILE");
	
	/**
	 * Final and never replaced; setVarInc clears and refills this same list.
	 */
	private final LinkedList<String> varinc;
	private VarIncSettings varIncSettings;
	
	/**
	 * With null the list stays empty; default settings are created after the lines and can be
	 * replaced later with setVarIncSettings.
	 */
	public EditVarIncPage(String[] vars){
		super(UI_PAGE.editvarinc);
		this.varinc=new LinkedList<>();
		setVarInc(vars);
		varIncSettings=new VarIncSettings();
	}
	
	public EditVarIncPage() {
		this(null);
	}
	
	/**
	 * Null or empty input keeps the existing lines; otherwise the old lines are removed and the
	 * new ones are appended in array order, e.g. {"a","b"} gives [a, b].
	 */
	public void setVarInc(String[] vars){
		if(vars==null || vars.length==0)return;
		varinc.clear();
		varinc.addAll(Arrays.asList(vars));
	}
	
	public String getInfoMessage() {
		return infoMessage;
	}

	public void setInfoMessage(String infoMessage) {
		this.infoMessage = infoMessage;
	}
	
	/**
	 * ERROR and WARNING get their own classes and any other type falls back to TITLE_INFO. A null
	 * argument throws NullPointerException from the switch.
	 */
	public void setInfoMsgType(MSG_TYPE msg){
		switch(msg){
			case ERROR: 
				infoCss=Resources.getCssString(CSS_CLASS.ERROR_MSG);
				break;
			case WARNING: 
				infoCss=Resources.getCssString(CSS_CLASS.WARNING_MSG);
				break;
			default: 
				infoCss=Resources.getCssString(CSS_CLASS.TITLE_INFO);
				break;
		}
	}

	public void setTriggerDownload(boolean triggerDownload) {
		this.triggerDownload = triggerDownload;
	}

	public void setDownloadTmpFile(String downloadTmpFile) {
		this.downloadTmpFile = downloadTmpFile;
	}

	public void setVarIncSettings(VarIncSettings varIncSettings){
		this.varIncSettings=varIncSettings;
	}
	
	public VarIncSettings getVarIncSettings(){
		return varIncSettings;
	}
}
