/*
 * Holds the page model for choosing a survey. It keeps a title and an empty-list text read from
 * Resources at construction, plus SurveyItem entries in the order addSurvey appends them.
 */
package de.jalvivan.q.capi.model

import java.io.Serializable
import java.util.ArrayList

import quabedex.base.Resources
import quabedex.base.enums.UI_PAGE
import quabedex.base.json.model.Base

/**
 * Page model listing the surveys
 */
class SurveyListPage(): Base(UI_PAGE.capisurveylist) {
    private val txt_title = Resources.getResourceString("MSG_SELECT_SURVEY")
    private val txt_no_surveys = Resources.getResourceString("TXT_NO_SURVEYS")
    val surveys : MutableList<SurveyItem> = ArrayList<SurveyItem>()

    /**
     * If active is omitted, the survey is added as active. Duplicate names are not checked.
     */
    fun addSurvey(name: String, titleVersion: String, active: Boolean = true) {
        surveys.add(SurveyItem(name, titleVersion, active))
    }

    companion object {
        private const val serialVersionUID = 5712452279779214339L
    }

    data class SurveyItem (
            val name: String,
            val titleVersion: String,
            val active: Boolean) : Serializable
}
