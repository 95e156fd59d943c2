package quabedex.interview;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.interview.quotas.QuotaVar;

/**
 * Holds the quota variables of one interview, keyed by name in insertion order, plus the quotas
 * whose condition held.
 */
public class InterviewQuotaVars
{

    private final InterviewDocument interview;

    // quota variables
    private Map<String, QuotaVar> quotaVars;

    // current quotas - names of quotas whose condition held
    private final List<String> cQuota;


    public InterviewQuotaVars(InterviewDocument parent)
    {
        interview = parent;
        quotaVars = new LinkedHashMap<>();
        cQuota = new LinkedList<>();
    }

    public void put(QuotaVar quotaVar)
    {
        // A variable with an existing name replaces the earlier one but keeps its original
        // position in the iteration order.
        quotaVars.put(quotaVar.getName(), quotaVar);
    }

    /**
     * Resolve the value holder of every quota variable.
     */
    public void init()
    {
        for(QuotaVar qv : quotaVars.values())
            qv.getValueHolder();
    }
    
    /**
     * Increase quotas based on quotavar conditions.
     * Every increased quota is added to the currently active quotas.
     */
    public void incQuotas()
    {
        // The set covers only this call; cQuota is a list, so running this again adds the same
        // names twice.
        Set<String> set = new HashSet<>();

        for(QuotaVar qvar : quotaVars.values())
            if(qvar.condition())
            {
                incQuota(qvar.name);
                set.add(qvar.name);
            }

        // All met quotas go out in one call, which also happens when none held and the array is
        // empty.
        interview.getRessourceAccess().quotaInc(interview.getSurveyName(), set.toArray(new String[0]));
    }

    /**
     * Add the selected quota to the current quotas.
     */
    public void incQuota(String quota)
    {
        cQuota.add(quota);
    }

    /**
     * Add the current quotas stored in the given data object.
     */
    public void loadCQuotas(InterviewDataObject Dobj)
    {
        cQuota.addAll(Dobj.getCQuota());
    }
    
    public Map<String, QuotaVar> getQuotaVars()
    {
        return quotaVars;
    }

    public List<String> getCQuota()
    {
        return cQuota;
    }

    public void clearCQuota()
    {
        cQuota.clear();
    }

    public void decQuota(String quota)
    {
        // Removes only the first occurrence of the name.
        cQuota.remove(quota);
    }
}
