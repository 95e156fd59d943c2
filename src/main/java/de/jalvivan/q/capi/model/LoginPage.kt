/*
 * Holds the text and state for the interviewer login page, built as a Base page of type
 * UI_PAGE.capilogin. Localized strings are resolved from Resources once, when the page is
 * constructed. License fields, the interviewer, per-survey sync logs and per-server reachability
 * are filled in by callers. msg_sync_info is recomputed each time updatable, uploadable or a
 * server's connectability is set, so those setters keep the message current.
 */
package de.jalvivan.q.capi.model

import quabedex.base.Resources
import quabedex.base.configurations.ConfigStuff
import quabedex.base.enums.UI_PAGE
import quabedex.base.json.model.Base

class LoginPage : Base(UI_PAGE.capilogin) {

    private var interviewer: String? = null

    /**
     * Resource strings are looked up only at construction, so an existing page keeps the texts it
     * was built with.
     */
    private val txt_ident_info: String = Resources.getResourceString("CAPI_IDENT_INFO")
    private val txt_int_my_id: String = Resources.getResourceString("CAPI_INT_ID")
    private val txt_interviewer_login: String = Resources.getResourceString("CAPI_INT_LOGIN")
    private val txt_login_as: String = Resources.getResourceString("CAPI_LOGIN")
    private val txt_no: String = Resources.getResourceString("TXT_NO")
    private val txt_no_ident: String = Resources.getResourceString("CAPI_IDENT_NO")
    private val msg_ident_err: String = Resources.getResourceString("CAPI_IDENT_ERR")
    private var msg_server_status: String = Resources.getResourceString("TXT_SERVER_UNREACHABLE")
    private var autosyncables: Boolean = false
    private val txt_sync_now: String = Resources.getResourceString("CAPI_SYNC_NOW")
    private val txt_sync_report: String = Resources.getResourceString("CAPI_SYNC_REPORT")
    private var msg_sync_info: String = Resources.getResourceString("TXT_SURVEYS_UPTODATE")
    private val txt_sync_info_question: String = Resources.getResourceString("CAPI_SYNC_INFO_QUESTION")
    private val txt_webserver_login: String = Resources.getResourceString("CAPI_WEB_LOGIN")
    private val txt_who: String = Resources.getResourceString("WHO_ARE_YOU")
    private val txt_yes: String = Resources.getResourceString("TXT_YES")
    private val txt_license_dialog_title: String = Resources.getResourceString("TXT_LICENSING_TITLE")
    private val txt_license_dialog_text: String = Resources.getResourceString("TXT_LICENSING")
    private val revision: String = ConfigStuff.releaseVersion
    private val releaseDate: String = ConfigStuff.releaseDate
    /**
     * Created on the first addSyncLogs call; null means no logs have been added yet.
     */
    private var syncLogs: MutableMap<String, List<String>>? = null
    /**
     * Keyed by server string; each value pairs reachability with a ready or unreachable status
     * text.
     */
    private val serverConnectionStates = HashMap<String, ServerState>()

    @JvmField
    var lfd: Long = 0
    @JvmField
    var licensee: String? = null
    @JvmField
    var licenseEnd: String? = null
    var isLicensed: Boolean = false
    @JvmField
    var licenseState: String = Resources.getResourceString("TXT_VERSION_DEMO")
    private val txtId: String = Resources.getResourceString("TXT_ID")
    /**
     * The Java getter is named skipIntCheck() instead of getSkipIntCheck().
     */
    @get:JvmName("skipIntCheck")
    var skipIntCheck: Boolean = false
    var syncError: Boolean = false
    var updatable: Boolean = false
        set(updatable) {
        field = updatable
        this.setSyncInfo()
    }
    var uploadable: Boolean = false
        set(uploadable) {
            field = uploadable
            this.setSyncInfo()
        }

    fun hasSyncError(): Boolean {
        return this.syncError
    }

    fun getInterviewer(): String? {
        return this.interviewer
    }

    fun setInterviewer(interviewer: String?) {
        this.interviewer = interviewer
    }

    /**
     * LinkedHashMap keeps surveys in insertion order. Adding the same survey again replaces its
     * log but keeps its original position.
     */
    fun addSyncLogs(survey: String, log: List<String>) {
        if (this.syncLogs == null) {
            this.syncLogs = LinkedHashMap()
        }

        this.syncLogs!![survey] = log
    }

    fun hasAutoSyncables(): Boolean {
        return this.autosyncables
    }

    fun setAutoSyncables(autoSyncables: Boolean) {
        this.autosyncables = autoSyncables
    }

    /**
     * A server never passed to setConnectable counts as not connectable.
     */
    fun isConnectable(server: String): Boolean {
        return this.serverConnectionStates[server]?.reachable ?: false
    }

    /**
     * Replaces any earlier state for this server.
     */
    fun setConnectable(server: String, connectable: Boolean) {
        this.serverConnectionStates[server] = ServerState(
                connectable,
                if (connectable)
                    Resources.getResourceString("TXT_SERVER_READY")
                else
                    Resources.getResourceString("TXT_SERVER_UNREACHABLE")
        )
        this.setSyncInfo()
    }

    /**
     * Example: with one reachable server, updatable false and uploadable true, the message is the
     * CAPI_SYNC_UPDATED text, then "<br>", then the uploads text.
     */
    private fun setSyncInfo() {

        var updateNotChecked = true

        // With no servers recorded, or none reachable, the message is "not checked" whatever
        // updatable says.
        if (!this.serverConnectionStates.isEmpty()) {

            for (entry in this.serverConnectionStates.entries) {

                if (entry.value.reachable) {

                    updateNotChecked = false

                    // One reachable server is enough to treat updates as checked.
                    break
                }
            }
        }

        this.msg_sync_info = if (updateNotChecked)
            Resources.getResourceString("CAPI_SYNC_UPDATE_NOT_CHECKED")
        else
            Resources.getResourceString(
                    if (this.updatable)
                        "CAPI_SYNC_UPDATES_AVAILABLE"
                    else
                        "CAPI_SYNC_UPDATED"
            )

        if (this.uploadable) {

            this.msg_sync_info += "<br>" + Resources.getResourceString("CAPI_SYNC_UPLOADS_AVAILABLE")
        }
    }

    companion object {

        /**
         * Pins the Java serialization version number for this class.
         */
        private const val serialVersionUID = 6171276617577344339L
    }

    /**
     * Reachability of one server together with the status text chosen for it.
     */
    data class ServerState(val reachable: Boolean, val serverStatusMsg: String)
}
