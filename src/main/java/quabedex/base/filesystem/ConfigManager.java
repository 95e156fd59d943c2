/*
 * Reads and writes the server's configuration files under the cfg directory: CAPI settings in
 * capi/config.json, the CAPI upload list in capi/uploads.json, server URLs in server.lst, and
 * server.log. Read failures are logged through the LogManager or printed, and the method then
 * returns a default value. All methods are synchronized, so the upload methods that call
 * getCapiUploads re-enter the same monitor instead of blocking.
 */
package quabedex.base.filesystem;

import com.google.gson.reflect.TypeToken;

import de.jalvivan.q.capi.model.CapiSettings;
import de.jalvivan.q.capi.model.UploadEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.filesystem.logging.LogManager;
import quabedex.base.log.LogEntry;
import quabedex.base.log.ServerLogEntry;
import quabedex.base.misc.FileTools;

public class ConfigManager  {
	/**
	 * Public pattern of three space-separated fields ending in CRLF.
	 */
	public static final MessageFormat logFormat=new MessageFormat("{0} {1} {2}\r\n");
	private final LogManager logManager;
	private final String cfg;

	public ConfigManager(String cfg, LogManager logManager) {
		this.logManager=logManager;
		this.cfg=cfg;
	}
	
	/**
	 * Falls back to a newly constructed CapiSettings when the file is missing or the read fails
	 * and is logged.
	 */
	public synchronized CapiSettings getCapiSettings() {
		CapiSettings capiServer=new CapiSettings();
		File f=FileAccess.getFileObject(cfg, "capi", "config.json");
		if(!f.exists()) return capiServer;
		try {
			capiServer=FileTools.readFromJsonFile(f, CapiSettings.class, "UTF-8");
		} catch (IOException e) {
			logManager.addServerLog(new LogEntry(LOGLEVEL.ERROR, String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"),f.getAbsolutePath())));
		}
		return capiServer;
	}
	
	public synchronized boolean setCapiServerSettings(CapiSettings capiServer) {
		if(capiServer==null) return false;
		File f=FileAccess.getFileObject(this.cfg,"capi","config.json");
		// Creates the capi folder on the first save.
		if(!f.getParentFile().exists()) f.getParentFile().mkdirs();
		try {
			FileTools.writeJsonToFile(f, capiServer, "UTF-8");
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	public synchronized void addCapiUpload(UploadEntry entry) {
		File uploads=FileAccess.getFileObject(cfg, "capi", "uploads.json");
		List<UploadEntry> list=getCapiUploads();
		while(list.remove(entry));
		list.add(entry);
		try {
			FileTools.writeJsonToFile(uploads, list, "UTF-8");
		} catch (IOException e) {
			logManager.addServerLog(new LogEntry(LOGLEVEL.ERROR, "Couldn't add CAPI upload entry "+entry));
		}
	}
	
	@SuppressWarnings("unchecked")
	public synchronized List<UploadEntry> getCapiUploads(){
		File uploads=FileAccess.getFileObject(cfg, "capi", "uploads.json");
		List<UploadEntry> list=new LinkedList<>();
		if(uploads.exists()) try {
			list=(List<UploadEntry>) FileTools.readFromJsonFile(uploads, new TypeToken<List<UploadEntry>>(){}.getType(), "UTF-8");
		} catch (IOException e) {
			logManager.addServerLog(new LogEntry(LOGLEVEL.ERROR, "Couldn't read "+uploads.getAbsolutePath()));
		}
		return list;
	}
	
	public synchronized void removeCapiUpload(UploadEntry entry) {
		File uploads=FileAccess.getFileObject(cfg, "capi", "uploads.json");
		List<UploadEntry> list=getCapiUploads();
		// Returns without writing when the entry is absent, so the file is rewritten only when
		// something is removed.
		if(!list.contains(entry)) return;
		boolean modified=false;
		while(list.contains(entry)) {
			if(list.remove(entry)) modified=true;
		}
		if(!modified) return;
		try {
			FileTools.writeJsonToFile(uploads, list, "UTF-8");
		} catch (IOException e) {
			logManager.addServerLog(new LogEntry(LOGLEVEL.ERROR, "Couldn't remove CAPI upload entry "+entry));
		}
	}
	
	public synchronized List<UploadEntry> getCapiUploads(String survey){
		List<UploadEntry> list=new LinkedList<>();
		List<UploadEntry> envelopes = getCapiUploads();
		// Keeps entries whose survey name equals the argument exactly.
		for(UploadEntry e:envelopes) if(e.getSurvey().equals(survey)) list.add(e);
		return list;
	}

	/**
	 * Compares against URL.toString, so the text must match the stored form exactly. For example,
	 * a difference of one trailing slash is a miss.
	 */
	public synchronized boolean hasServer(String url){
		List<URL> servers = getServerList();
		for(URL u:servers) {
			if(u.toString().equals(url)) return true;
		}
		return false;
	}

	public synchronized LinkedList<URL> getServerList()  {
		LinkedList<URL> servers= new LinkedList<>();
		try {
			File f=FileAccess.getFileObject(cfg, "server.lst");
			if(f.exists()){
				StringList data=new StringList();
					// server.lst holds one URL per line. Blank lines are skipped, and malformed
					// ones are printed and dropped.
					data.loadFromFile(f.getAbsolutePath(), null);
				data.reset();
				while(data.hasNext()){
					String url=data.next();
					if(!url.trim().isEmpty()){
						try {
							servers.add(new URL(url));
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return servers;
		
	}
	
	/**
	 * Returns a snapshot separate from the live log. If server.log is missing, an empty one is
	 * created first.
	 */
	public synchronized File copyServerLog(){
		File src=FileAccess.getFileObject(cfg, "server.log");
		if(!src.exists()){
			if(!FileTools.createEmptyUTF8file(src)){
				logManager.addServerLog(new LogEntry(LOGLEVEL.ERROR, "Couldn't create empty file: server.log"));
				return null;
			}
		}
		File dst=null;
		// Repeats until the millisecond-prefixed name is free, for example after two calls in the
		// same millisecond.
		do {
			dst=FileAccess.getFileObject(cfg, new Date().getTime()+"server.log");
		} while(dst==null || dst.exists());
		try {
			FileTools.copyFile(src, dst);
			return dst;
		} catch (IOException e) {
			logManager.addServerLog(new LogEntry(LOGLEVEL.ERROR, "Couldn't create copy of server.log"));
			return null;
		}
	}

	/**
	 * Lines for which ServerLogEntry.getInstance returns null are skipped. A read error stops
	 * parsing and returns the entries collected so far.
	 */
	public synchronized List<ServerLogEntry> getServerLogs(){
		List<ServerLogEntry> list=new LinkedList<>();
		ServerLogEntry e;
		File logFile=FileAccess.getFileObject(cfg, "server.log");
		try (BufferedReader b = FileTools.getUTF8BufferedReader(logFile);){
			for (String line = b.readLine(); line != null; line = b.readLine()) {
				e=ServerLogEntry.getInstance(line);
				if(e!=null) list.add(e);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return list;
	}
}
