/*
 * Collects the outcome of an ID upload in seven lists of strings: error messages, plus added,
 * ignored and merged items for both IDs and preloads. Results from several uploads are merged with
 * add into one object. The getters return the live lists, so callers can append to them directly.
 */
package quabedex.base;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class IDUploadResult implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final List<String> errLog;
	private final List<String> idsAdded;
	private final List<String> idsIgnored;
	private final List<String> idsMerged;
	private final List<String> preloadsAdded;
	private final List<String> preloadsIgnored;
	private final List<String> preloadsMerged;
	
	public IDUploadResult() {
		errLog = new LinkedList<>();
		idsAdded = new LinkedList<>();
		idsIgnored = new LinkedList<>();
		idsMerged = new LinkedList<>();
		preloadsAdded = new LinkedList<>();
		preloadsIgnored = new LinkedList<>();
		preloadsMerged = new LinkedList<>();
	}

	/**
	 * Appends the other result's entries to the matching lists, keeping their order; duplicates
	 * are kept.
	 */
	public void add(IDUploadResult idur) {
		errLog.addAll(idur.getErrLog());
		idsAdded.addAll(idur.getIdsAdded());
		idsIgnored.addAll(idur.getIdsIgnored());
		idsMerged.addAll(idur.getIdsMerged());
		preloadsAdded.addAll(idur.getPreloadsAdded());
		preloadsIgnored.addAll(idur.getPreloadsIgnored());
		preloadsMerged.addAll(idur.getPreloadsMerged());
	}
	
	public List<String> getErrLog() {
		return errLog;
	}
	
	public List<String> getIdsAdded() {
		return idsAdded;
	}
	
	public List<String> getIdsIgnored() {
		return idsIgnored;
	}
	
	public List<String> getIdsMerged() {
		return idsMerged;
	}
	
	public List<String> getPreloadsAdded() {
		return preloadsAdded;
	}
	
	public List<String> getPreloadsIgnored() {
		return preloadsIgnored;
	}
	
	public List<String> getPreloadsMerged() {
		return preloadsMerged;
	}
}
