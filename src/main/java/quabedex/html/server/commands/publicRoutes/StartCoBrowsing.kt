/*
 * Renders the screen that a host interview currently shares, for a viewer whose frame is looked up
 * by the id parameter. Checks run in a fixed order: post-edit mode, then co-browsing disabled,
 * then no shared screen yet. Each check answers with a message page and stops. Only after all
 * three pass is the screen rendered with the cobrowse render reason, and a render failure is
 * logged with a timestamp and turned into an error page.
 */
package quabedex.html.server.commands.publicRoutes

import java.util.Date

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import quabedex.base.Resources
import quabedex.base.enums.SCREENRENDERREASON
import quabedex.base.misc.StringTools
import quabedex.html.server.commands.base.Route
import quabedex.html.server.commands.base.ServletCommand

@Route("cobrowsing")
class StartCoBrowsing :ServletCommand() {
    override fun process(req: HttpServletRequest?, resp: HttpServletResponse?) {
        // The lookup reads the id parameter, whereas getcobrowsestatus reads uuid.
        val uuid = req?.getParameter("id")
        val hostFrame = server.findByUuid(uuid)
        // A null response ends the request before anything is written, although the lookup has
        // already run.
        val writer = resp?.writer ?: return
        if (hostFrame != null) {
            val hostInterview = hostFrame.interviewDocument
            if (hostInterview.isInPostEditMode) {
                server.appContext.toErrResponse(writer, hostInterview, "Sie k\u00f6nnen das Fenster nun schlie\u00dfen.")
                return
            }
            if (!hostInterview.enableCoBrowsing) {
                server.appContext.toErrResponse(writer, hostInterview, "Tut uns leid cobrwosing ist nicht aktiviert.")
                return
            }
            val questionId = hostInterview.currentCoBrowseScreen
            // A null or empty screen id means the host has not shared a screen yet, so a waiting
            // page is sent and getScreen is never called.
            if (StringTools.nullOrEmpty(questionId)) {
                hostInterview.sendCoBrowsingPage(writer, "Warte auf Host")
                return
            }
            try {
                // Only the writer and the render reason are passed; the other arguments are null.
                hostInterview.getScreen(questionId).showQ(writer, null, SCREENRENDERREASON.cobrowse, null)
            } catch (ex: Exception) {
                val msg = Resources.DF_YYYYMMDDHHMMSS.format(Date())
                println(msg)
                ex.printStackTrace()
                server.appContext.toErrResponse(writer, hostInterview, "Die Seite konnte nicht angezeigt werden.")
            }
        } else writer.write("TODO host interview not found")
    }
}
