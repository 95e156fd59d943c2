/*
 * Each list helper builds its request and passes it to getResponse, which runs it synchronously.
 * The caller then sees null on failure, an empty StringList when it succeeds without content, and
 * the received list otherwise. The license helper targets the URL from AndroidDefaults and returns
 * the performed request itself, or null.
 */
package de.jalvivan.q.android.misc;

import java.io.IOException;

import quabedex.base.StringList;
import quabedex.base.datatransfer.requests.ClientRequest;
import quabedex.base.datatransfer.requests.admin.CapiLicenseRequest;
import quabedex.base.datatransfer.requests.admin.GtcTablesRequest;
import quabedex.base.datatransfer.requests.admin.ProjectStatsRequest;
import quabedex.base.datatransfer.requests.admin.QuotaListRequest;
import quabedex.base.datatransfer.requests.admin.SurveyListRequest;

/**
 * Static helpers that send one admin request each, using the given server URL, company, user name and password.
 */
public class ServerRequest {

    public static StringList getSurveyList(String serverUrl, String company, String username, String password) {
        ClientRequest request = new SurveyListRequest(serverUrl, company, username, password);
        return getResponse(request);
    }

    public static StringList getStatsList(String serverUrl, String company, String username, String password, String survey) {
        ClientRequest request = new ProjectStatsRequest(serverUrl, company, username, password, survey);
        return getResponse(request);
    }

    public static StringList getQuotaList(String serverUrl, String company, String username, String password, String survey) {
        ClientRequest request = new QuotaListRequest(serverUrl, company, username, password, survey);
        return getResponse(request);
    }

    public static StringList getGtcTables(String serverUrl, String company, String username, String password, String survey) {
        ClientRequest request = new GtcTablesRequest(serverUrl, company, username, password, survey);
        return getResponse(request);
    }

    /**
     * Only IOException is caught here, whereas getResponse also turns IllegalArgumentException
     * into null.
     */
    public static CapiLicenseRequest getLicenseRequest(String value, String name, String email, String address1, String address2, String city, String country, String hotline, String mailbox) {
        CapiLicenseRequest request = new CapiLicenseRequest(AndroidDefaults.getLicenseServerUrl(), value, name, email, address1, address2, city, country, hotline, mailbox);
        try {
            request.perform();
            return request;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A false result from perform also yields null, so callers cannot tell it apart from an
     * exception.
     */
    private static StringList getResponse(ClientRequest request) {
        StringList list = null;
        boolean performed = false;
        try {
            performed = request.perform();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        if (performed) {
           list = request.getContent();
           // An empty list here marks success without content, keeping it distinct from the null
           // of a failure.
           if(list == null)
            list = new StringList();
        }
        return list;
    }

}
