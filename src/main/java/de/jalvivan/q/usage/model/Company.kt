/*
 * Collects usage data as a tree of servers, surveys and cases and ships it to a usage service.
 * addCase merges incoming cases into the tree, matching servers and surveys by name and cases by
 * case number. sendUsage posts the whole object as JSON and empties the tree when the reply
 * accepts it. sendUsageAndConfig wraps sendUsage and falls back to the config store. All three
 * methods lock this instance, so a case that arrives during a send waits until the tree has been
 * cleared or kept.
 */
package de.jalvivan.q.usage.model

import java.io.IOException
import java.io.Serializable
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import quabedex.base.enums.LOGLEVEL
import quabedex.base.interfaces.IResourceAccess
import quabedex.base.misc.StringTools

/*
  Used to send data about customers usage of an oem system to the vendor
 */
class Company(private val name : String) : Serializable {

    /**
     * Root of the tree. It is cleared after a successful send or after a successful write to
     * config.
     */
    private val server = ArrayList<QServer>(1)

    @Synchronized
    fun addCase(_server: QServer, _survey : Survey, _case: QCase?) {
        var server : QServer
        var survey : Survey
        val surveyname = _survey.name
        val servername = _server.name
        if (_case == null || servername.isEmpty() || surveyname.isEmpty()) {
            return
        }
        when(val serv = getServer(servername)) {
            null -> {
                // The caller's instance is stored as it is, including any surveys it already
                // holds; later servers with the same name merge into it.
                server = _server
                this.server.add(server)
            }
            else -> server = serv
        }
        when(val surv = server.getSurvey(surveyname)) {
            null -> {
                survey = _survey
                server.surveys.add(survey)
            }
            else -> survey = surv
        }
        when (val storedCase = survey.cases.indexOf(_case)) {
            -1 -> {
                survey.cases.add(_case)
                // Keeps created at the earliest case date seen. For example, if a survey was
                // created at 10:00 and a case is dated 09:30, created moves to 09:30.
                if (survey.created.after(_case.date)) survey.created = _case.date
            }
            else -> {
                // indexOf matches on case number only (QCase.equals), so a repeated case updates
                // the stored one instead of adding a second.
                val qCase = survey.cases[storedCase]
                qCase.isCompleted = _case.isCompleted
                qCase.date = _case.date
                qCase.duration = _case.duration
            }
        }
    }

    @Synchronized
    fun sendUsageAndConfig(usageServerURL: String, ra: IResourceAccess) : Boolean {
        val result = sendUsage(usageServerURL)
        // sendUsage returns -1 on failure and otherwise 0 or the number of cases sent, so only -1
        // takes the fallback path.
        return when (result) {
            -1 ->
                /* error - write usage to config */
                when {
                    ra.writeUsageToConfig(this) -> {
                        // Once the config store holds the usage, the tree is emptied so the data
                        // is not sent twice. If the write fails, the tree is kept for the next
                        // attempt.
                        server.clear()
                        false
                    }
                    else -> {
                        ra.addServerLog(LOGLEVEL.ERROR, "USG2FILE failed")
                        false
                    }
                }
            else -> {
                /* no error - send usage from config */
                ra.sendUsageFromConfig(usageServerURL)
                true
            }
        }
    }

    @Synchronized
    fun sendUsage(usageServerURL: String) : Int {
        var result = 0
        // For example, two servers holding 3 and 4 cases give 7, which is returned after an
        // accepted reply.
        when (val numberSend = numberOfCases) {
            0 -> {
                /* no cases - no error */
            }
            else -> {
                val json = StringTools.toJson(this)
                val request = Request.Builder()
                        .url("$usageServerURL?action=sendusage&format=json")
                        .post(json.toRequestBody(JSON))
                        .build()
                try {
                    client.newCall(request).execute().use { response ->
                        when {
                            // Only a body that reads true, ignoring case, counts as success. A
                            // missing body or any other text gives -1.
                            response.body?.string().toBoolean() -> {
                                /* success */
                                server.clear()
                                result = numberSend
                            }
                            else -> {
                                /* error */
                                result = -1
                            }
                        }
                    }
                } catch (e: IOException) {
                    /* error */
                    result = -1
                }
            }
        }
        return result
    }

    private fun getServer(name: String) : QServer? {
        for (current in server) {
            if (current.name == name) return current
        }
        return null
    }

    private val numberOfCases : Int
        get() {
            var result = 0
            for (current in server) result += current.numberOfCases
            return result
        }

    override fun toString(): String {
        return name
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Company) return false
        return name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    companion object {
        val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
        /**
         * Write and read timeouts are three hours each.
         */
        private val client = OkHttpClient()
                .newBuilder()
                .writeTimeout(3 * 3600 * 1000.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(3 * 3600 * 1000.toLong(), TimeUnit.MILLISECONDS)
                .build()
    }
}
