/*
 * Holds the data for the license result page: message, success flag, ID, end date, licensee and
 * licensing right. The info and title texts are read once from resources.
 */
package quabedex.base.json.model

import quabedex.base.Resources
import quabedex.base.enums.UI_PAGE

class LicenseResultPage : Base(UI_PAGE.licenseresult) {
    var msg: String? = null
    var isSuccess = false
    var id: Long? = null
    var enddate: String? = null
    var licensee: String? = null
    var isHasRightToLicense = false

    companion object {
        private const val serialVersionUID = -3912323304995331435L
        val info: String = Resources.getResourceString("TXT_LICENSING")
        val title: String = Resources.getResourceString("TXT_LICENSING_TITLE")
    }
}
