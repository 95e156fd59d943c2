/*
 * Selects which files of a survey directory tree to transfer, based on seven group flags. accept
 * first checks datasets, quota lists, ID files, config files and the counter list by name. It then
 * checks files below the survey's text and gtc folders by walking up the path, and the first group
 * that matches wins. Subclasses override acceptDatasets or acceptIds to narrow those groups.
 */
package quabedex.base.filefilter;

import java.io.File;
import java.io.FilenameFilter;

public class SurveyTransferFileFilter implements FilenameFilter {
	protected String survey;
	protected boolean textfolder;
	protected boolean gtcfolder;
	protected boolean datasets;
	protected boolean quota;
	protected boolean ids;
	protected boolean config;
	protected boolean counter;
	
	public SurveyTransferFileFilter(String survey, boolean textfolder, boolean gtcfolder, boolean datasets,
									boolean quota, boolean ids, boolean config, boolean counter) {
		this.survey = survey;
		this.textfolder = textfolder;
		this.gtcfolder = gtcfolder;
		this.datasets = datasets;
		this.quota = quota;
		this.ids = ids;
		this.config = config;
		this.counter = counter;
	}

	/**
	 * True when every group is switched off, so accept can match nothing.
	 */
	public boolean acceptsNone() {
		return !(textfolder || gtcfolder || datasets || quota || ids || config || counter);
	}

	@Override
	public boolean accept(File path, String name) {
		if (acceptDatasets(path, name)) {
			return true;
		}
		if (quota) {
			if (name.equalsIgnoreCase("quotavars.lst")) {
				return true;
			}
			if (name.equalsIgnoreCase("qdesc.lst")) {
				return true;
			}
		}
		if (acceptIds(name)) {
			return true;
		}
		if (config) {
			if (name.equalsIgnoreCase("reporting.json")) {
				return true;
			}
			if (name.equalsIgnoreCase("config.json")) {
				return true;
			}
			if (name.equalsIgnoreCase("access.lst")) {
				return true;
			}
			if (name.equalsIgnoreCase("active.cfg")) {
				return true;
			}
			if (name.equalsIgnoreCase("idproperties.cfg")) {
				return true;
			}
			if (name.equalsIgnoreCase("title.txt")) {
				return true;
			}
			if (name.equalsIgnoreCase("languages.lst")) {
				return true;
			}
			if (name.equalsIgnoreCase("quotafilter.json")) {
				return true;
			}
		}
		if (counter) {
			if (name.equalsIgnoreCase("countvars.lst")) {
				return true;
			}
		}
		if (textfolder) {
			boolean inTextFolder = false;
			// Walks up from path, checking at each level for a directory named like the survey
			// holding a child named text. Path s1/text/sub with name f.txt matches once the walk
			// reaches s1, and the text folder itself matches too.
			if (path != null) {
				File p = path;
				String n = name;
				while (true) {
					String pn = p.getName();
					// An empty name, as at a filesystem root, skips the check but the walk goes
					// on.
					if (pn.length() > 0) {
						inTextFolder = (pn.equalsIgnoreCase(survey) && n.equalsIgnoreCase("text"));
					}
					p = p.getParentFile();
					if (inTextFolder || (p == null)) {
						break;
					}
					n = pn;
				}
			}
			if (inTextFolder) {
				// Everything below the text folder passes except colmap.lst.
				return !name.equalsIgnoreCase("colmap.lst");
			}
		}
		if (gtcfolder) {
			boolean inGtcFolder = false;
			if (path != null) {
				String n = name;
				while (true) {
					String pn = path.getName();
					if (pn.length() > 0) {
						inGtcFolder = (pn.equalsIgnoreCase(survey) && n.equalsIgnoreCase("gtc"));
					}
					path = path.getParentFile();
					if (inGtcFolder || (path == null)) {
						break;
					}
					n = pn;
				}
			}
			if (inGtcFolder) {
				// Below the gtc folder, names ending in csv, dat, opn, sav or ser are refused, as
				// are var.inc and colmap.lst.
				if (!name.toLowerCase().matches(".*\\.(csv|dat|opn|sav|ser)$") && 
						!name.equalsIgnoreCase("var.inc")){	
					return !name.equalsIgnoreCase("colmap.lst");
				}
			}
		}
		return false;
	}
	
	protected boolean acceptDatasets(File path, String name) {
		if (datasets) {
			// Matches names ending in .dat followed by any number of underscores, such as a.dat or
			// a.dat__, case-sensitively.
			if (name.matches(".*\\.dat\\_*$")) {
				return true;
			}
		} 
		return false;
	}
	
	protected boolean acceptIds(String name) {
		if (ids) {
			if (name.equalsIgnoreCase("preloads.csv")) {
				return true;
			}
			if (name.equalsIgnoreCase("respm.lst")) {
				return true;
			}
			if (name.equalsIgnoreCase("respo.lst")) {
				return true;
			}
		}
		return false;
	}
}
