/*
 * Holds one respondent id's status for the reply: a state for a single-use id, or a multi flag
 * plus counts of break-off and complete datasets for a multi-use id. Every constructor chains to
 * the three-argument one, and both counts stay null until their setters are called.
 */
package de.jalvivan.q.maildispatcher;

import java.io.Serializable;

import quabedex.base.enums.IDSTATE;

public class IdStateResponse implements Serializable {
    private static final long serialVersionUID = -8181508311555832503L;
    private String respid;
    private IDSTATE state;
    private Boolean multi;
    // number of break offs and complete datasets
    private Integer numBrk;
    private Integer numCmpl;

    // constructor for single use
    public IdStateResponse(String respid) {
        // Without a given state, a single-use id starts as IDSTATE.undef rather than null.
        this(respid, false, IDSTATE.undef);
    }

    // constructor for multiple use
    public IdStateResponse(String respid, boolean multi) {
        // State stays null here, because multi-use ids report dataset counts instead of a state.
        this(respid, multi, null);
    }

    // constructor for single use with a given state
    public IdStateResponse(String respid, IDSTATE state) {
        this(respid, false, state);
    }

    public IdStateResponse(String respid, boolean multi, IDSTATE state) {
        this.respid = respid;
        this.multi = multi;
        this.state = state;
    }

    public Boolean isMulti() {
        return multi;
    }

    public void setMulti(Boolean multi) {
        this.multi = multi;
    }

    public IDSTATE getState() {
        return state;
    }

    public void setState(IDSTATE state) {
        this.state = state;
    }

    public String getRespid() {
        return respid;
    }

    public void setRespid(String respid) {
        this.respid = respid;
    }

    public Integer getNumBrk() {
        return numBrk;
    }

    public void setNumBrk(Integer numbrk) {
        this.numBrk = numbrk;
    }

    public Integer getNumCmpl() {
        return numCmpl;
    }

    public void setNumCmpl(Integer numcmpl) {
        this.numCmpl = numcmpl;
    }
}
