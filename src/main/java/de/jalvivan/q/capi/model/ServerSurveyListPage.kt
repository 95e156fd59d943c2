/*
 * Holds the state of the page that lists surveys on the server for download. It keeps localized
 * texts read from Resources when the instance is built, a success flag, a message that starts as
 * the selection prompt, optional CAPI settings, and survey names.
 */
package de.jalvivan.q.capi.model

import java.util.LinkedList

import quabedex.base.Resources
import quabedex.base.enums.UI_PAGE
import quabedex.base.json.model.Base

/**
 * View the surveys on the server and download them
 */
class ServerSurveyListPage
(): Base(UI_PAGE.capiserversurveylist) {
    @JvmField
    var settings: CapiSettings? = null
    private val txt_download_info = Resources.getResourceString("MSG_SURVEY_DOWNLOAD")
    private val txt_ok = Resources.getResourceString("TXT_OK")
    private val txt_cancel = Resources.getResourceString("TXT_CANCEL")
    private val txt_title = Resources.getResourceString("TXT_SURVEY_DOWNLOAD")
    var success = true
    @JvmField
    var msg: String = Resources.getResourceString("MSG_SELECT_SURVEYDOWNLOAD")
    // addSurvey appends names in call order and does not filter out duplicates.
    var surveys: MutableList<String> = LinkedList()

    fun addSurvey(s: String) {surveys.add(s)}

    companion object {
        private const val serialVersionUID = -7462667219973971023L
    }
}
