/*
 * Holds an HTTP request outcome as a success flag, an optional payload and an optional total, and
 * renders itself as an HTML page that embeds its JSON form.
 */
package quabedex.base.json.model.http

import java.io.Serializable

import quabedex.base.misc.StringTools

class ResponseFrame : Serializable {
    val success: Boolean
    var data: Any? = null
    var total: Int? = null

    constructor(success: Boolean) {
        this.success = success
    }


    /**
     * A String argument selects the errorMsg constructor instead, so only non-String payloads
     * arrive here as successes.
     */
    constructor(data: Any?) {
        success = true
        this.data = data
    }

    /** A failed request; the message goes out as data. */
    constructor(errorMsg: String) {
        success = false
        this.data = errorMsg
    }

    fun toHtml(): String {
        return """<!DOCTYPE html>
        <html>
          <body>
            <script type='text/javascript'>
              webcatiresponse = ${StringTools.toJson(this)};
            </script>
          </body>
        </html>"""
    }

    companion object {
        private const val serialVersionUID = -5604544539988284298L
    }
}
