/*
 * Captures one HTTP request as a log line: a shared counter gives each record a sequential id, a
 * shared formatter stamps its creation time, and the URL is rebuilt from the request with secret
 * parameters masked. The caller later sets execTime and isDone, and toString yields the
 * tab-separated line that RequestLogger writes.
 */
package quabedex.html.server.log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.StringJoiner

import javax.servlet.http.HttpServletRequest

class RequestLog(req: HttpServletRequest) {

    companion object {
        private var globalCounter: Long = 0
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")

        /**
         * Example: {a=[1,2]} gives "?a=1&a=2"; a null or empty map gives an empty string.
         */
        private fun map2String(map: Map<String, Array<String>>?): String {
            if(map.isNullOrEmpty()) return ""
            val joiner = StringJoiner("&","?","")

            for((key, values) in map ) {
                if(values.isNotEmpty()) {
                    for(value in values) {
                        joiner.add("$key=$value")
                    }
                }
            }

            return joiner.toString()
        }

        private fun createUrl(req: HttpServletRequest): String {
            var url = req.requestURL.toString() + map2String(req.parameterMap)
            //mask pass, lpass, upass, clientpass, password, upassword, apiAccessKey and uapikey parameters
            url = Regex("(?i)(&|\\?)((client|l|u)?pass(word)?|apiAccessKey|uapikey)=[^&]*").replace(url, "$1$2=*****")
            return url
        }
    }

    var date = synchronized(format) { format.format(Date()) }
    val id = synchronized(Companion) { globalCounter++ }
    private val sid = req.session.id.toString()
    private val protocol = req.protocol
    private val method = req.method
    var execTime: Long = 0
    private val url = createUrl(req)
    var isDone = false


    override fun toString(): String {
        return "$id\t$date\t$execTime\t$protocol\t$method\t$sid\t$url"
    }

}
