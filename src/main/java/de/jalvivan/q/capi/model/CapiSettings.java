package de.jalvivan.q.capi.model;

import java.io.Serializable;

/**
 * Settings of a CAPI device, kept in &lt;config&gt;/capi/config.json: the server the surveys come
 * from and go to (url), the login there (company, name, password) and the interviewer who uses
 * the device.
 */
public class CapiSettings implements Serializable {

    private static final long serialVersionUID = 6195245146802719640L;

    private String url;
    private String company;
    private String name;
    private String password;
    private String interviewer;

    public CapiSettings() {
    }

    public CapiSettings(String url, String company, String name) {
        this.url = url;
        this.company = company;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInterviewer() {
        return interviewer;
    }

    public void setInterviewer(String interviewer) {
        this.interviewer = interviewer;
    }
}
