/*
 * Exports a quota variable together with its quota target, which is read once as a double when the
 * object is constructed.
 */
package quabedex.base.json.export;

import quabedex.interview.quotas.QuotaVar;

public class JsonQuotaVar extends JsonQElement {
    private double target;

    public JsonQuotaVar(QuotaVar var, boolean ignoreFilter) {
        super(var, ignoreFilter);
        target = var.getQuotaTarget().getValue();
    }

    public double getTarget() {
        return target;
    }

    public void setTarget(double target) {
        this.target = target;
    }
}
