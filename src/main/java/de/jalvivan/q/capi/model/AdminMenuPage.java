/*
 * Data object for the server-settings login page, tagged with the capiserverlogin page type. Its
 * label texts are looked up from the resource strings when an instance is built. The page also
 * carries CapiSettings, a message and a success flag, which start as a new default settings
 * object, null and true.
 */
package de.jalvivan.q.capi.model;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

/**
 * login page for the server settings
 */
public class AdminMenuPage extends Base {
    private static final long serialVersionUID = -2050931412929975186L;
    /**
     * Like the other text fields, resolved once per instance at construction; no method in this
     * class reads them.
     */
    private final String txt_enter_login = Resources.getResourceString("TITLE_LOGIN");
    private final String txt_demo_hint = Resources.getResourceString("MSG_DEMO_LOGIN");
    private final String txt_server = Resources.getResourceString("TXT_SERVER");
    private final String txt_company = Resources.getResourceString("TXT_COMPANY");
    private final String txt_name = Resources.getResourceString("TXT_NAME");
    private final String txt_password = Resources.getResourceString("TXT_PASSWORD");
    private final String txt_login = Resources.getResourceString("BUTTON_LOGIN");
    private final String txt_save = Resources.getResourceString("TXT_SAVE");
    private final String txt_cancel = Resources.getResourceString("TXT_CANCEL");
    private final String txt_default_settings = Resources.getResourceString("TXT_SERVER_SETTINGS");
    private CapiSettings settings;
    private String msg;
    private boolean success;

    public AdminMenuPage() {
        super(UI_PAGE.capiserverlogin);
        // Success starts true, so the page only reports a failure once a caller sets it to false.
        this.success = true;
        this.settings = new CapiSettings();
    }

    public CapiSettings getSettings() {
        return settings;
    }

    public void setSettings(CapiSettings settings) {
        this.settings = settings;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
