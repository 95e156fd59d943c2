/*
 * Caches the entries of one data list file for a survey and searches them by label, text or any
 * attribute, case-insensitively, by prefix or by substring. The list remembers the file, the
 * file's modification time at load and the time of the last access. expired() uses these so the
 * owning cache can drop the list when the file changed or vanished, or when the list sat unused.
 */
package quabedex.html.server;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.model.ListData;
import quabedex.base.misc.StringTools;

public class Datalist extends LinkedList<ListData> {
	
	private static final long serialVersionUID = 3271525235359403414L;
	
	private boolean matchFromLineStart;
	private String survey;
	private String name;
	private Date latestAccess;
	private final File origin;
	private final long originLastModified;

	public Datalist(String survey, String name, File datalistFile) {
		this.survey = survey;
		this.name = name;
		this.latestAccess = new Date();
		origin = datalistFile;
		originLastModified = datalistFile.lastModified();
	}
		
	public List<ListData> find(String key, String value) {
		LinkedList<ListData> result = new LinkedList<>();
		
		// If StringTools.anyNullOrEmpty rejects key or value, an empty result comes back without
		// any search.
		if (StringTools.anyNullOrEmpty(key, value)) return result;
				
		key = key.toLowerCase();
		value = value.toLowerCase();
		
		// Both key and value are lowercased and every candidate is lowercased before matching, so
		// keys such as "LABEL" also pick the label search.
		if (key.equals("label")) {
			findByLabel(result, value);
		} else if (key.equals("text")) {
			findByText(result, value);
		} else {
			findByAttribute(result, key, value);
		}
		
		return result;
	}

	private void findByAttribute(List<ListData> result, String key, String value) {
		for (ListData dlEntry : this) {
			String dataValue = dlEntry.get(key);
			if (dataValue != null) {
				if (match(value, dataValue.toLowerCase())) {
					result.add(dlEntry);
				}
			} else {
				// Falls back to multi-valued attributes only when no single value exists for the
				// key; the break adds an entry at most once even if several set values match.
				List<String> setValues = dlEntry.getSet(key);
				if (setValues != null) {
					for (String val : setValues) {
						if (match(value, val.toLowerCase())) {
							result.add(dlEntry);
							break;
						}
					}
				}
			}
		}
	}
	
	private void findByText(List<ListData> result, String value) {
		for (ListData dlEntry : this) {
			if (match(value, dlEntry.getText().toLowerCase())) {
				result.add(dlEntry);
			}
		}
	}

	private void findByLabel(List<ListData> result, String value) {
		for (ListData dlEntry : this) {
			// Concatenation turns the label into text, so in substring mode a search for "1" also
			// matches label 12.
			if (match(value, ("" + dlEntry.getLabel()).toLowerCase())) {
				result.add(dlEntry);
			}
		}
	}
	
	private boolean match(String search, String value) {
		// matchFromLineStart defaults to false, so until setMatchFromLineStart(true) is called any
		// substring matches.
		return matchFromLineStart && value.startsWith(search) 
				|| !matchFromLineStart && value.contains(search);
	}
	
	public List<ListData> find(Integer label) {
		List<ListData> result = new LinkedList<>();
		if (label == null) return result;
		for (ListData dlEntry : this) {
			if (label.equals(dlEntry.getLabel())) {
				result.add(dlEntry);
			}
		}
		
		return result;
	}
		
	public String getSurvey() {
		return survey;
	}
	
	public void setSurvey(String survey) {
		this.survey = survey;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Date getLatestAccess() {
		return latestAccess;
	}
	
	public void setLatestAccess() {
		this.latestAccess = new Date();
	}

	public void setMatchFromLineStart(boolean matchFromLineStart) {
		this.matchFromLineStart = matchFromLineStart;
	}
	
	public boolean expired() {
		
		// Expires when the file is gone, when its modification time differs from the one at load,
		// or when the last access lies more than one hour (3,600,000 ms) back.
		return !origin.exists() || 
				origin.lastModified() != originLastModified  || 
				(new Date().getTime()) - latestAccess.getTime() > 1000 * 60 * 60;
		
	}
}
