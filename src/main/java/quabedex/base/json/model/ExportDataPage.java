/*
 * Holds the state of the data export page for one survey: colmap lines and their timestamp, case
 * counts, VarIncSettings, database tables, log files, export tags, an error log, download flags
 * and many labels. setRights then turns off offers the logged-in user may not use. The var.inc
 * setters write into the settings object, so setVarIncSettings must be called before
 * setVarIncExists or setVarIncLastModified.
 */
package quabedex.base.json.model;

import de.jalvivan.q.gesstabs.VarIncSettings;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.enums.USERRIGHT;
import quabedex.html.server.login.LoginID;

public class ExportDataPage extends Base {
	
	private static final long serialVersionUID = -8275388472992694214L;
	
	private String downloadTmpFile;

	//colmap data
	private List<String>colmap;
	/**
	 * Formatted text, or "-" when no date was given.
	 */
	private String colmapLastModified;
	/**
	 * These counters stay 0 until their setters are called.
	 */
	private int numCancelled;
	private int numCompleted;
	private int numDeleted;
	private int numIgnored;

	/**
	 * Null until setVarIncSettings is called; setVarIncExists and setVarIncLastModified throw
	 * NullPointerException if they run first.
	 */
	private VarIncSettings varIncSettings;
	/**
	 * Null until setDbTables receives a non-empty map.
	 */
	private Map<Integer, List<String>> dbTables;
	private List<String> errLog;
	
	private List<String> logfiles;
	private List<String> exportTags;
	
	private boolean offerSPSS;
	private boolean triggerDownload;
	
	private String survey;
	
	private String mainHeader=Resources.getResourceString("TITLE_DATA_EXPORT");
	private String headerColmap=Resources.getResourceString("HEADER_COLMAP");
	private String headerVarInc=Resources.getResourceString("HEADER_VARINC");
	private String headerNativeData=Resources.getResourceString("HEADER_NATIVE_DATA");
	private String colmapMissing=Resources.getResourceString("LABEL_COLMAP_MISSING");
	private String titleOpnDownload=Resources.getResourceString("TITLE_OPN_MEDIA_EXPORT");
	private String txtAddVariables=Resources.getResourceString("TXT_ADD_VARIABLES");
	private String txtDelimiter=Resources.getResourceString("TXT_DELIMITER_OPN");
	private String txtExcludeCases=Resources.getResourceString("TXT_EXCLUDE_CASES");
	private String txtFeatureNA=Resources.getResourceString("TXT_FEATURE_NA_BRK");
	private String txtInsertDescription=Resources.getResourceString("TXT_INSERT_DESCRIPTION");
	private String txtDBContent=Resources.getResourceString("TXT_DB_CONTENT");
	private String deleteTableMsg=Resources.getResourceString("DELETE_TABLE_MSG");
	private String txtLogfiles=Resources.getResourceString("LOGFILES");
	private String txtOpnOnly=Resources.getResourceString("OPN_ONLY");
	private String txtReloadDBs=Resources.getResourceString("TXT_RELOAD_DBS");
	private String txtRememberCases=Resources.getResourceString("TXT_REMEMBER_CASES");
	private String txtType=Resources.getResourceString("TXT_TYPE");
	private String txtUseRespid=Resources.getResourceString("USE_RESPID");
	
	private String enc_utf8="UTF-8";
	

	/**
	 * All four offers start true and setRights can only switch them off.
	 */
	private boolean offerColmap=true;
	private boolean offerDownloadTable=true;
	private boolean offerNativeData=true;
	private boolean offerVarinc=true;
	
	private String ascii=Resources.getResourceString("TXT_ASCII");
	private String audio=Resources.getResourceString("TXT_AUDIO");
	private String cancelled=Resources.getResourceString("TXT_CANCELLED");
	private String completed=Resources.getResourceString("TXT_COMPLETED");
	private String csv=Resources.getResourceString("TXT_CSV");
	private String textcsv=Resources.getResourceString("TXT_AS_CSV");
	private String ignored=Resources.getResourceString("TXT_NODATA");
	private String misc=Resources.getResourceString("TXT_MISC");
	private String num=Resources.getResourceString("TXT_NO_DATASETS");
	private String opn=Resources.getResourceString("TXT_OPN");
	private String textopn=Resources.getResourceString("TXT_AS_OPN");
	private String photo=Resources.getResourceString("TXT_PHOTO");
	private String rescue=Resources.getResourceString("TXT_RESCUEDATA");
	private String spss=Resources.getResourceString("TXT_SPSS");
	private String video=Resources.getResourceString("TXT_VIDEO");
	private String refresh=Resources.getResourceString("DATAEXPORT_REFRESH");
	private String rebuild=Resources.getResourceString("DATAEXPORT_REBUILD");

	private String txtNoGTC=Resources.getResourceString("INFO_NO_GTC");
	
	/**
	 * The log lists and the tag list start empty, while colmap, dbTables and varIncSettings start
	 * null.
	 */
	public ExportDataPage(String survey){
		super(UI_PAGE.exportdata);
		logfiles=new LinkedList<>();
		errLog=new LinkedList<>();
		this.survey=survey;
		this.exportTags=new LinkedList<>();
	}

	public List<String> getColmap() {
		return colmap;
	}

	/**
	 * Null clears colmap; otherwise the strings are copied in order into a new LinkedList, so
	 * later changes to it do not touch the StringList.
	 */
	public void setColmap(StringList colmapList) {
		if(colmapList==null){
			colmap=null;
		}
		else{
			colmap=new LinkedList<>();
			colmap.addAll(Arrays.asList(colmapList.getStrings()));
		}
	}

	/**
	 * The pattern gives two-digit day and month, a four-digit year and 24-hour time, with dots and
	 * colons as separators; a new formatter is made on each call.
	 */
	public void setColmapLastModified(Date dt) {
		this.colmapLastModified = 
			dt==null ? "-":new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(dt);
	}

	public void setLogfiles(List<String> logfiles) {
		this.logfiles = logfiles;
	}

	/**
	 * An empty map is ignored and the previous value stays; a null map throws. The copy is
	 * shallow: the new HashMap shares the same List values.
	 */
	public void setDbTables(Map<Integer, List<String>> dbTables) {
		if(dbTables.isEmpty())return;
		this.dbTables=new HashMap<>(dbTables);
	}

	public void setExportTags(List<String >exportTags){
		this.exportTags=exportTags;
	}
	
	public void setOfferSPSS(boolean offerSPSS) {
		this.offerSPSS = offerSPSS;
	}
	
	public void setVarIncExists(boolean varIncExists){
		varIncSettings.setVarIncExists(varIncExists);
	}
	
	public void setVarIncLastModified(Date date){
		varIncSettings.setVarIncLastModified(date);
	}
	
	public void setVarIncSettings(VarIncSettings dto){
		this.varIncSettings=dto;
	}
	
	public void setNumCompleted(int numCompleted){
		this.numCompleted=numCompleted;
	}
	
	public void setNumCancelled(int numCancelled){
		this.numCancelled=numCancelled;
	}
	
	public void setNumDeleted(int numDeleted){
		this.numDeleted=numDeleted;
	}
	
	public void setNumIgnored(int numIgnored){
		this.numIgnored=numIgnored;
	}
	
	/**
	 * doesn't really set rights, only deactivates download of elements
	 * @param loginID
	 */
	public void setRights(LoginID loginID){
		// Each right is checked on its own; for example, a user with exportdata but without
		// editsurvey or editdatasets keeps only offerDownloadTable true.
		if(!loginID.hasRight(USERRIGHT.editsurvey)){
			offerColmap=false;
			offerVarinc=false;
		}
		if(!loginID.hasRight(USERRIGHT.exportdata)){
			offerDownloadTable=false;
		}
		if(!loginID.hasRight(USERRIGHT.editdatasets)){
			offerNativeData=false;
		}
		
	}

	public void setTriggerDownload(boolean triggerDownload) {
		this.triggerDownload = triggerDownload;
	}

	public void setDownloadTmpFile(String downloadTmpFile) {
		this.downloadTmpFile = downloadTmpFile;
	}

	/**
	 * Stored as given, so passing null replaces the empty list set by the constructor.
	 */
	public void setErrLog(List<String> errLog) {
		this.errLog = errLog;
	}
	
}
