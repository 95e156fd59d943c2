package quabedex.base.filesystem.filefilter;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.IDEntry;

/**
 * This class filters submittable data for one interviewer. It inherits all
 * functionality from its parent, but needs to be used in two phases. 1st it
 * needs to be initialized by calling init(). Then the CASEIDs added while
 * filtering can be read via getCaseidsAdded().
 */
public class SampledSurveyTransferFileFilter extends SurveyTransferFileFilter {

  private final IResourceAccess idAccess;
  private final String interviewer;
  private final Set<String> assignedIds;
  private final Set<String> caseidsAdded;
  private Set<String> dataAtClient;

  public SampledSurveyTransferFileFilter(IResourceAccess idAccess,
      String survey, String interviewer) {
    // Enables the text folder, datasets, quota, ids, config and counter, but not the gtc folder.
    super(survey, true, false, true, true, true, true, true);
    this.idAccess = idAccess;
    this.interviewer = interviewer;
    this.assignedIds = new HashSet<>();
    this.caseidsAdded = new HashSet<>();
    this.dataAtClient = new HashSet<>();
    init(); // init by default
  }

  /** Will init: <br>
    * 1.the caseids of data already at the client.<br>
    * 2.the respids of this interviewer in mode CAPI with status "cancelled".<br>
    */
  public void init() {
    // Replaces the client set. assignedIds is refilled below, but caseidsAdded keeps entries from
    // earlier filtering.
    dataAtClient = idAccess.getCapiDataAtClient(survey, interviewer);
    assignedIds.clear();
    for (IDEntry id : idAccess.getIdList(survey, false)) {
      if (!id.getInterviewer().equals(interviewer))
        continue;
      if (id.getMode() != MIXEDMODE.CAPI)
        continue; // ignore here
      // Only CAPI entries of this interviewer in state cancelled count as assigned respids.
      if (id.getState() == IDSTATE.cancelled) {
        assignedIds.add(id.getRespid());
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
  protected boolean acceptDatasets(File dir, String name) {
    if (super.acceptDatasets(dir, name)) {
      // String.split keeps empty middle fields, so field positions stay fixed, unlike in
      // DatFileFilter.
      String[] items = name.split("#");
      if (items.length == 5) {
        // string looks ok
        String caseid = items[2];
        // A dataset passes only if its caseid is not at the client and its respid (field 1) is
        // assigned.
        if (!dataAtClient.contains(caseid)) {
          if (assignedIds.contains(items[1])) {
            // Side effect of filtering: the set collects each accepted caseid once.
            caseidsAdded.add(caseid);
            return true; // case not yet at the client for an assigned respid
          }
        }
      }
    }
    return false;
  }
}
