package de.jalvivan.q.capi.model;

import quabedex.base.json.model.Base;

/**
 * Answer to capidownloadsurvey: whether the survey was downloaded from the server and unpacked.
 * It changes no page.
 */
public class DownloadSurveyPage extends Base {

    private static final long serialVersionUID = -3264715064226734981L;

    private final boolean success;

    public DownloadSurveyPage(boolean success) {
        super(null);
        this.success = success;
    }
}
