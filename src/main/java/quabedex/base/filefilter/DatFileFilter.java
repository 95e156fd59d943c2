/*
 * Accepts file names made of five #-separated fields, survey#respid#caseid#x#postfix, where each
 * non-empty constructor criterion must match its field.
 */
package quabedex.base.filefilter;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.misc.StringTools;

public class DatFileFilter implements FilenameFilter {
	private String survey;
	private String respid;
	private String caseid;
	private String postfix;
	
	public DatFileFilter(String survey, String respid, String caseid, Boolean complete) {
		this.survey = survey;
		this.respid = respid;
		this.caseid = caseid;
		// complete true requires cmpl.dat, false requires brk.dat, and null accepts any ending.
		postfix = (complete != null) ? ((complete) ? "cmpl.dat" : "brk.dat") : null;
	}
	
	@Override
	public boolean accept(File path, String name) {
		// Adjacent # separators count as one here, so empty fields are dropped rather than
		// counted; field index 3 is never checked.
		String[] tokens = StringUtils.split(name, "#");
		if (tokens.length != 5) {
			return false;
		}
		if (!StringTools.nullOrEmpty(survey) && !tokens[0].equals(survey)) {
			return false;
		}
		if (!StringTools.nullOrEmpty(respid) && !tokens[1].equals(respid)) {
			return false;
		}
		if (!StringTools.nullOrEmpty(caseid) && !tokens[2].equals(caseid)) {
			return false;
		}
		if (!StringTools.nullOrEmpty(postfix) && !tokens[4].equals(postfix)) {
			return false;
		}
		return true;
	}
}
