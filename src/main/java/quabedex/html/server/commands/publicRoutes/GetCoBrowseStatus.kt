/*
 * Reports as JSON whether an interview frame exists for the uuid parameter and, if so, which
 * screen it currently shares for co-browsing. Nothing is written when the response is null. When
 * no frame is found, the status has false and an empty screen id, and its last flag is false in
 * both cases.
 */
package quabedex.html.server.commands.publicRoutes

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import quabedex.base.json.model.CoBrowseStatus
import quabedex.base.misc.StringTools
import quabedex.html.server.commands.base.Route
import quabedex.html.server.commands.base.ServletCommand

@Route("getcobrowsestatus")
class GetCoBrowseStatus :ServletCommand() {
    override fun process(req: HttpServletRequest?, resp: HttpServletResponse?) {
        val writer = resp?.writer?:return
        val uuid = req?.getParameter("uuid")
        val frame = server.findByUuid(uuid)
        val status = if (frame == null) CoBrowseStatus(false, "", false) else CoBrowseStatus(true, frame.interviewDocument.currentCoBrowseScreen, false)
        writer.write(StringTools.toJson(status))
    }
}
