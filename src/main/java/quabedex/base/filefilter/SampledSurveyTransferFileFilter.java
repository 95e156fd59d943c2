/*
 * Narrows the dataset group of the survey transfer filter to data files whose respondent ID is
 * assigned to the interviewer and whose case is not yet at the client. Each accepted case ID is
 * recorded. init loads both lookup sets through the resource access object; the constructor runs
 * it once, and calling it again refreshes them.
 */
package quabedex.base.filefilter;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.IDEntry;

public class SampledSurveyTransferFileFilter extends SurveyTransferFileFilter {
	private IResourceAccess idAccess;
	private String interviewer;
	private Set<String> assignedIds; // list of IDs assigned to interviewer (CAPI mode)
	private Set<String> caseidsAdded; // caseids for datasets transfered to client (CAPI)
	private Set<String> dataAtClient; // caseids with data at client
	
	public SampledSurveyTransferFileFilter(IResourceAccess idAccess, String survey, String interviewer) {
		// Turns on text folder, datasets, quota, ids, config and counter; only the gtc folder is
		// off.
		super(survey, true, false, true, true, true, true, true);
		this.idAccess = idAccess;
		this.interviewer = interviewer;
		assignedIds = new HashSet<String>(); 
		caseidsAdded = new HashSet<String>(); 
		dataAtClient = new HashSet<String>();
		init();
	}
	
	public void init() {
		dataAtClient = idAccess.getCapiDataAtClient(survey, interviewer);
		assignedIds.clear();
		for (IDEntry e : idAccess.getFullIdList(survey, false)) {
			// An entry qualifies when it has no interviewer or this one, is in CAPI mode and has
			// state cancelled.
			if (((e.interviewer == null) || (e.interviewer.equals(interviewer))) && 
					(e.mode == MIXEDMODE.CAPI) && (e.state == IDSTATE.cancelled)){
				assignedIds.add(e.respid);
			}
		}
	}

	public String getInterviewer() {
		return interviewer;
	}
	
	public Set<String> getCaseidsAdded() {
		return caseidsAdded;
	}
	
	@Override
	protected boolean acceptDatasets(File path, String name) {
		if (super.acceptDatasets(path, name)) {
			String[] tokens = name.split("#");
			if (tokens.length == 5) {
				String caseid = tokens[2];
				// Index 1 is the respondent ID and index 2 the case ID; s#r1#c9#x#cmpl.dat passes
				// if r1 is assigned and c9 is not at the client.
				if (!dataAtClient.contains(caseid) && assignedIds.contains(tokens[1])) {
					// data files not already transfered that are related to sampled ID 
					caseidsAdded.add(caseid);
					return true;
				}
			}
		}
		return false;
	}
	
}
