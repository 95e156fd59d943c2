/*
 * Enumerates user roles with display descriptions and answers right checks against a set of
 * USERRIGHT values. The set comes from USERRIGHT.getInstance on the first check and is kept on the
 * constant.
 */
package quabedex.base.enums;

import java.util.Set;

public enum USERROLE {
	full("Admin"),
    reduced("Regular User"),
    rep("Reporting"), 
    rep_export("Reporting + Export"),
    rep_data("Reporting + Data-Edit"),
    rep_quota("Reporting + Quota-Edit"),
    rep_export_data("Rep + Exp + Data"),
    rep_export_quota("Rep + Exp + Quota"),
    rep_data_quota("Rep + Data + Quota"),
    rep_export_data_quota("Rep + Exp + Data + Quota"),
    interviewer("Interviewer"),
	translator("Translator");

	private final String description;
    /**
     * Stays null until the first hasRight or hasARight call fills it, and both methods then share
     * the cached set.
     */
    private Set<USERRIGHT> rights=null;

    USERROLE(String description) {
		this.description=description;
	}
	
	public String getDescription() {
		return description;
	}
    public boolean hasRight(USERRIGHT right){
        if(rights==null) rights=USERRIGHT.getInstance(this);
        return rights.contains(right);
    }
    /**
     * Returns true as soon as any given right is in the set, so with no arguments it returns
     * false.
     */
    public boolean hasARight(USERRIGHT... rights){
        if(this.rights==null) this.rights=USERRIGHT.getInstance(this);
        for (USERRIGHT right : rights) {
            if(this.rights.contains(right)) return true;
        }
        return false;
    }

}
