/*
 * Identifies one case of a survey for upload by survey name and lfd, and is stamped at
 * construction with the current time in milliseconds. Equality and the hash use only survey and
 * lfd, so entries for the same case made at different times count as equal.
 */
package de.jalvivan.q.capi.model;

import java.io.Serializable;
import java.util.Date;

public class UploadEntry implements Serializable {

    private static final long serialVersionUID = -7031056037809295147L;
    private String lfd;
    private Long tsPrepared;
    private String survey;

    public UploadEntry(String survey, String lfd) {
        this.survey = survey;
        this.lfd = lfd;
        this.tsPrepared = new Date().getTime();
    }

    public String getSurvey() {
        return survey;
    }

    public void setSurvey(String survey) {
        this.survey = survey;
    }

    public String getLfd() {
        return lfd;
    }

    public void setLfd(String lfd) {
        this.lfd = lfd;
    }

    public Long getTsPrepared() {
        return tsPrepared;
    }

    public void setTsPrepared(Long tsPrepared) {
        this.tsPrepared = tsPrepared;
    }

    /**
     * two entries are identical when survey and lfd are the same
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UploadEntry)) {
            return false;
        }
        UploadEntry ue = (UploadEntry) obj;
        return survey.equals(ue.survey) && lfd.equals(ue.lfd);
    }

    @Override
    public int hashCode() {
        int result = survey == null ? 0 : survey.hashCode();
        // Combines the two hashes as 31 * survey hash + lfd hash, with 0 for null, using the same
        // fields that equals compares.
        return 31 * result + (lfd == null ? 0 : lfd.hashCode());
    }

    @Override
    public String toString() {
        // For example, survey "s1" and lfd "7" give "[s1-7]".
        return String.format("[%s-%s]", survey, lfd);
    }
}
