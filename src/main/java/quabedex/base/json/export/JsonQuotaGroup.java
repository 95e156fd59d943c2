/*
 * Wraps a QuotaGroup for export, using the group's name as the element name. Each of the group's
 * vars is converted, in getVars order, into a JsonQuotaVar in quota, and JsonQuestionnaire reads
 * that list to skip those vars later.
 */
package quabedex.base.json.export;

import java.util.LinkedList;
import java.util.List;

import quabedex.interview.quotas.QuotaGroup;
import quabedex.interview.quotas.QuotaVar;

public class JsonQuotaGroup extends JsonQElement {
    private List<JsonQElement> quota = new LinkedList<>();

    public JsonQuotaGroup(QuotaGroup group, boolean ignoreFilter) {
        super(group.getName(), ignoreFilter);
        for (QuotaVar var : group.getVars()) {
            quota.add(new JsonQuotaVar(var, ignoreFilter));
        }
    }

    public List<JsonQElement> getQuota() {
        return quota;
    }

    public void setQuota(List<JsonQElement> quota) {
        this.quota = quota;
    }
}
