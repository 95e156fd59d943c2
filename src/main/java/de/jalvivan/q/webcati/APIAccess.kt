/*
 * Wraps the WebCATI API client for interview code. Each public method reads the interview's CATI
 * header, builds one request object and hands a lambda to sendRequest, which borrows a pooled
 * ApiClient, retries and then gives it back. Pooled clients sit in a shared map from client to
 * in-use flag. getClient and the releases in sendRequest lock the same object monitor, so a client
 * is lent to one caller at a time. A new client opens a session through connect and has its
 * session timeout changed before it joins the pool. Most public methods skip PAPI interviews, and
 * the throwing ones raise CatiRequestFailedException on missing values or a failed response.
 */
package de.jalvivan.q.webcati

import de.jalvivan.q.webcati.exceptions.CatiRequestFailedException
import de.jalvivan.q.webcati.model.CatiSysVariables
import de.jalvivan.q.webcati.model.NavigationEvent
import de.jalvivan.q.webcati.model.RemoteFilter
import java.util.concurrent.ConcurrentHashMap
import pumruntime.ApiException
import quabedex.base.misc.StringTools.anyNullOrEmpty
import quabedex.base.misc.StringTools.notNullOrEmpty
import quabedex.base.misc.StringTools.nullOrEmpty
import quabedex.base.misc.StringTools.toJson
import quabedex.html.server.SurveyServer.getCatiCust
import quabedex.html.server.SurveyServer.getCatiPass
import quabedex.html.server.SurveyServer.getCatiUser
import quabedex.interview.InterviewDocument
import webcatiapi.ApiClient
import webcatiapi.model.CATIAPIAddressFieldRole
import webcatiapi.model.CATIAPIAddressFieldRoleResultList
import webcatiapi.model.CATIAPIAddressFullInfoResult
import webcatiapi.model.CATIAPIAddressLabel
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordData
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataParameterList
import webcatiapi.model.CATIAPIGeneralResult
import webcatiapi.model.CATIAPIIntegerResult
import webcatiapi.model.CATIAPILogNotice
import webcatiapi.model.CATIAPILogNoticeParameterList
import webcatiapi.model.CATIAPIPRAddressLabelListStore
import webcatiapi.model.CATIAPIPRAddressQueueMembershipRecordDataList
import webcatiapi.model.CATIAPIPagedRequestStudyOrientedList
import webcatiapi.model.CATIAPIParameterAddressFullInfo
import webcatiapi.model.CATIAPIParameterDialerSoundOff
import webcatiapi.model.CATIAPIParameterDialerSoundOn
import webcatiapi.model.CATIAPISessionCreationInfo
import webcatiapi.model.CATIAPIStudyPreQuotaCell
import webcatiapi.model.CATIAPITimeEventParameter
import webcatiapi.model.ICATIAPIResultStatus

/**
 * Singleton holder of the client pool. All state is the clients map, so every caller in the
 * process shares the same sessions.
 */
object APIAccess {
    /**
     * Total number of attempts in sendRequest, counting the first, so 3 allows at most two
     * retries.
     */
    private const val MAX_RETRY = 3
    // client -> currently in use
    private val clients: MutableMap<ApiClient, Boolean> = ConcurrentHashMap()
    /**
     * Error codes that sendRequest treats as a lost session, so it reconnects the same client
     * before the next attempt.
     */
    private val ERR_SESSION_LOST = listOf(14L, 15L, 215L, 239L)


    /**
     * Lends an idle pooled client or creates and connects a new one. It returns null when the
     * header check fails, the URL is empty, the session cannot be created or the timeout change
     * throws. The lock on the object is also taken by the release blocks in sendRequest.
     */
    @Synchronized
    private fun getClient(interview: InterviewDocument): ApiClient? {
        val header = interview.catiHeader

        // Fails quietly here; sendRequest writes the error log line when it gets null.
        if (!CatiSysVariables.check(header, false, false))
            return null

        val url = header.getqFixedCatiSettings().url

        if (nullOrEmpty(url))
            return null

        // Only flags are compared, so the first idle client found is reused as it is and marked
        // busy before the lock is left.
        for (client in clients.keys)
            if (!clients[client]!!) {
                clients[client] = true
                return client
            }

        // A client is created only when every pooled one is busy, so the pool grows to the highest
        // number of concurrent requests.
        val client = ApiClient()
        client.BaseURL = url

        // The value 0L is what is passed to ChangeSessionTimeout for every new session.
        val result = CATIAPIIntegerResult()
        result.value = 0L

        // A non-null client is passed, so connect does not call back into getClient.
        val connected = connect(interview = interview, client = client)
        if (connected != null) {
            try {
                connected.ChangeSessionTimeout(result)
            } catch (e: ApiException) {
                interview.writeErrorLog("CATI ApiException: " + e.message)
                return null
            }
        }
        if (connected != null)
            clients[connected] = true

        return connected
    }

    /**
     * Creates a server session with the configured customer, user and password and stores its id
     * on the client. With a null client it first borrows one through getClient. It returns null on
     * a failed result or any exception, after logging or printing it.
     */
    private fun connect(interview: InterviewDocument, client: ApiClient?): ApiClient? {
        val cli = client ?: getClient(interview = interview) ?: return null

        val request = CATIAPISessionCreationInfo()
        request.customerName = getCatiCust()
        request.login = getCatiUser()
        request.password = getCatiPass()
        request.application = ApiClient.CATIENUMAPPLICATION_QDOT

        try {
            val result = cli.CreateSession(request)

            if (result.success) {
                // Takes the first returned session. Overwriting RequestSessionID on the same
                // object is what lets sendRequest reconnect a pooled client in place.
                cli.RequestSessionID = result.sessions[0]._id
                return cli
            }

            interview.writeErrorLog("CreateSession: " + result.error.errorText)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }


    /**
     * Membership test against ERR_SESSION_LOST, for example code 15 gives true and code 16 gives
     * false.
     */
    private fun isSessionTimeout(code: Long): Boolean {
        return ERR_SESSION_LOST.contains(code)
    }


    /**
     * PAPI interviews have no dialer, so this returns without a request or an error. Without a CATI
     * header (no WebCATI start) the request fails with its CatiRequestFailedException.
     */
    @JvmStatic
    fun dialerPlaybackOn(interview: InterviewDocument, filename: String?) {
        if (interview.catiHeader?.isPapi == true)
            return

        dialerPlayback(interview, filename, true)
    }


    /**
     * Same PAPI rule as dialerPlaybackOn. Otherwise it stops playback and needs no filename.
     */
    @JvmStatic
    fun dialerPlaybackOff(interview: InterviewDocument) {
        if (interview.catiHeader?.isPapi == true)
            return

        dialerPlayback(interview, null, false)
    }


    /**
     * Shared body for playback on and off. It validates the input, copies four ids from the header
     * into the matching parameter class and throws unless the response reports success.
     */
    private fun dialerPlayback(interview: InterviewDocument, filename: String?, on: Boolean) {
        val onOff = if (on) "On" else "Off"

        // A filename is needed only for On, so Off accepts null.
        if (on && nullOrEmpty(filename))
            throw CatiRequestFailedException(interview, "DialerPlayback$onOff request failed because the missing parameter 'filename'.")

        val header = interview.catiHeader

        if (!CatiSysVariables.check(header, true, true))
            throw CatiRequestFailedException(interview, "DialerPlayback$onOff request failed due to missing CATI sysvariables.")

        val customerId = header.customerId
        val studyId = header.studyId
        val domainId = header.aqmId
        val sessionId = header.sessionId

        // All four ids must be present, for example a missing sessionId stops the request before
        // any client is borrowed.
        if (anyNullOrEmpty(studyId, customerId, domainId, sessionId))
            throw CatiRequestFailedException(interview, "DialerPlayback$onOff request failed due to missing values from CATI header.")

        val response: CATIAPIGeneralResult?

        if (on) {
            val params = CATIAPIParameterDialerSoundOn()
            params.aqmID = domainId
            params.customerID = customerId
            params.filename = filename
            params.sessionID = sessionId
            params.studyID = studyId

            response = sendRequest(interview, "DialerPlaybackOn") { client -> client?.DialerPlaybackOn(params) }
        } else {
            val params = CATIAPIParameterDialerSoundOff()
            params.aqmID = domainId
            params.customerID = customerId
            params.sessionID = sessionId
            params.studyID = studyId

            response = sendRequest(interview, "DialerPlaybackOff") { client -> client?.DialerPlaybackOff(params) }
        }

        // A null response (no client, or a failed reconnect) and an unsuccessful one end in the
        // same exception.
        if (response != null && response.success)
            return

        throw CatiRequestFailedException(interview, "DialerPlayback$onOff request failed.")
    }

    /**
     * Starts dialer recording into filename. For PAPI interviews it returns without a request.
     */
    @JvmStatic
    fun dialerRecordOn(interview: InterviewDocument, filename: String?) {
        if (interview.catiHeader?.isPapi == true)
            return

        dialerRecord(interview, filename, true)
    }

    @JvmStatic
    fun dialerRecordOff(interview: InterviewDocument) {
        if (interview.catiHeader?.isPapi == true)
            return

        dialerRecord(interview, null, false)
    }

    /**
     * Same flow as dialerPlayback, using the same parameter classes but the Record endpoints.
     */
    private fun dialerRecord(interview: InterviewDocument, filename: String?, on: Boolean) {
        val onOff = if (on) "On" else "Off"

        if (on && nullOrEmpty(filename))
            throw CatiRequestFailedException(interview, "DialerRecord$onOff request failed because the missing parameter 'filename'.")

        val header = interview.catiHeader

        if (!CatiSysVariables.check(header, true, true))
            throw CatiRequestFailedException(interview, "DialerRecord$onOff request failed due to missing CATI sysvariables.")

        val customerId = header.customerId
        val studyId = header.studyId
        val domainId = header.aqmId
        val sessionId = header.sessionId

        if (anyNullOrEmpty(studyId, customerId, domainId, sessionId))
            throw CatiRequestFailedException(interview, "DialerRecord$onOff request failed due to missing values in CATI sysvariables.")

        val response: CATIAPIGeneralResult?

        if (on) {
            val params = CATIAPIParameterDialerSoundOn()
            params.aqmID = domainId
            params.customerID = customerId
            params.filename = filename
            params.sessionID = sessionId
            params.studyID = studyId

            response = sendRequest(interview, "DialerRecordOn") { client -> client?.DialerRecordOn(params) }
        } else {
            val params = CATIAPIParameterDialerSoundOff()
            params.aqmID = domainId
            params.customerID = customerId
            params.sessionID = sessionId
            params.studyID = studyId

            response = sendRequest(interview, "DialerRecordOff") { client -> client?.DialerRecordOff(params) }
        }

        if (response != null && response.success)
            return

        throw CatiRequestFailedException(interview, "DialerRecord$onOff request failed.")
    }

    /**
     * Reads prequota cells for the header's study, narrowed by optional filters. It returns null
     * for PAPI interviews and throws on missing ids or a failed request.
     */
    @JvmStatic
    fun getPreQuota(interview: InterviewDocument, name: String?, value: String?): Array<CATIAPIStudyPreQuotaCell>? {
        if (interview.catiHeader.isPapi)
            return null

        val header = interview.catiHeader

        if (!CatiSysVariables.check(header, false, false))
            throw CatiRequestFailedException(interview, "GetPreQuota request failed due to missing CATI sysvariables.")

        val customerId = header.customerId
        val studyId = header.studyId

        if (anyNullOrEmpty(studyId, customerId))
            throw CatiRequestFailedException(interview, "GetPreQuota request failed due to missing values in CATI sysvariables.")

        val params = CATIAPIPagedRequestStudyOrientedList()
        params.customerID = customerId
        params.studyID = studyId
        // Paging fields sent with the list request: limit -1 from start 0.
        params.limit = -1
        params.start = 0

        val filter = mutableListOf<RemoteFilter>()
        // Each non-null argument adds one equality filter. getPreQuota(iv, "age", null) sends only
        // prequotaName = age, and two nulls send an empty filter list.
        if (name != null)
            filter.add(RemoteFilter("prequotaName", name, "="))
        if (value != null)
            filter.add(RemoteFilter("name", value, "="))

        params.filter = RemoteFilter.toJson(filter)

        val response = sendRequest(interview, "StudyPrequotaCellListRead") { client -> client?.StudyPrequotaFlatListRead(params) }

        if (response != null && response.success)
            return response.prequotaCells

        throw CatiRequestFailedException(interview, "GetPreQuota request failed.")
    }

    /**
     * Updates one address column by reading the whole record list, changing the matching entry and
     * writing the full list back through the private overload.
     */
    @JvmStatic
    fun setAddressField(interview: InterviewDocument, field: String, value: String?) {
        if (interview.catiHeader.isPapi)
            return

        // An empty string is accepted as value, only null is rejected.
        if (nullOrEmpty(field) || value == null)
            throw CatiRequestFailedException(interview, "SetAddressField request impossible due to missing parameters (field / value).")

        val membershipRecordDatas = getAddress(interview) ?: throw CatiRequestFailedException(interview, "SetAddressField request failed because the address couldn't be retrieved.")

        var found = false
        // Only the first entry whose columnName equals field exactly is changed. For field
        // "phone", only that entry's recordValue is replaced and the rest are sent back unchanged.
        for (data in membershipRecordDatas)
            if (data.columnName == field) {
                found = true
                data.recordValue = value
                break
            }

        if (!found)
            throw CatiRequestFailedException(interview, "SetAddressField unknown column [$field].")

        if (!setAddressField(interview, membershipRecordDatas))
            throw CatiRequestFailedException(interview, "SetAddressField request failed.")
    }

    /**
     * Reads the address queue membership record for the current queue and aqm ids. It returns null
     * for PAPI interviews, which the public setAddressField never reaches because of its own
     * check.
     */
    @JvmStatic
    fun getAddress(interview: InterviewDocument): Array<CATIAPIAddressQueueMembershipRecordData>? {
        if (interview.catiHeader.isPapi)
            return null

        val header = interview.catiHeader

        if (!CatiSysVariables.check(header, true, false))
            throw CatiRequestFailedException(interview, "AddressSingleRecordRead request failed due to missing CATI sysvariables.")

        val customerId = header.customerId
        val studyId = header.studyId
        val queueId = header.queueId
        val aqmId = header.aqmId

        if (anyNullOrEmpty(customerId, studyId, queueId, aqmId))
            throw CatiRequestFailedException(interview, "AddressSingleRecordRead request failed due to missing values in CATI sysvariables.")

        val parameters = CATIAPIPRAddressQueueMembershipRecordDataList()
        parameters.customerID = customerId
        parameters.studyID = studyId
        parameters.queueID = queueId
        parameters.aqmID = aqmId
        parameters.limit = -1L
        parameters.start = 0L

        val response = sendRequest(interview, "AddressSingleRecordRead") { client -> client?.AddressSingleRecordRead(parameters) }

        if (response != null && response.success)
            return response.recordDatas

        throw CatiRequestFailedException(interview, "AddressSingleRecordRead request failed.")
    }

    /**
     * Fetches the full address info. The gops come from the header and the fixed settings, and the
     * address id comes from the interview's respID.
     */
    @JvmStatic
    fun getAddressFullInfo(interview: InterviewDocument): CATIAPIAddressFullInfoResult? {
        if (interview.catiHeader.isPapi)
            return null

        val header = interview.catiHeader

        if (!CatiSysVariables.check(header, false, false))
            throw CatiRequestFailedException(interview, "GetAddressFullInfo request failed due to missing CATI sysvariables.")

        val addressGop = header.addressGop
        val studyGop = header.getqFixedCatiSettings().studyGop
        val customerGop = header.getqFixedCatiSettings().customerGop

        if (studyGop == null || customerGop == null)
            throw CatiRequestFailedException(interview, "GetAddressFullInfo request failed due to missing values in CATI sysvariables.")

        val request = CATIAPIParameterAddressFullInfo()
        // addressGop is optional; without it the field keeps whatever default the request object
        // has.
        if (addressGop != null)
            request.addressGop = addressGop
        request.addressID = interview.mainframe.respID
        request.customerGop = customerGop
        request.studyGop = studyGop

        val response = sendRequest(interview, "GetAddressFullInfo") { client -> client?.AddressFullInfo(request) }

        if (response != null && response.success)
            return response

        throw CatiRequestFailedException(interview, "GetAddressFullInfo request failed.")
    }

    @JvmStatic
    fun getLabeledAddressfields(interview: InterviewDocument): CATIAPIAddressFieldRoleResultList? {
        return getLabeledAddressfield(interview, null)
    }

    /**
     * Lists address field roles that have labels, optionally limited to one attribute name. There
     * is no PAPI check here, and the ids come from the fixed settings, not from the header ids
     * used elsewhere.
     */
    fun getLabeledAddressfield(interview: InterviewDocument, varname: String?): CATIAPIAddressFieldRoleResultList? {
        val header = interview.catiHeader

        if (!CatiSysVariables.check(header, false, false))
            throw CatiRequestFailedException(interview, "AddressRolesListRead request failed due to missing CATI sysvariables.")

        val customerId = header.getqFixedCatiSettings().customerId
        val studyId = header.getqFixedCatiSettings().studyId

        if (anyNullOrEmpty(customerId, studyId))
            throw CatiRequestFailedException(interview, "AddressRolesListRead request failed due to missing values in CATI sysvariables.")

        val parms = CATIAPIPagedRequestStudyOrientedList()
        parms.customerID = customerId
        parms.studyID = studyId
        parms.limit = -1L
        parms.page = 1L
        parms.start = 0L

        val filter = mutableListOf<RemoteFilter>()
        // The hasAddressLabels filter is always sent; varname only adds a second filter.
        filter.add(RemoteFilter("hasAddressLabels", true, "="))
        if (varname != null)
            filter.add(RemoteFilter("attributeName", varname, "="))

        parms.filter = RemoteFilter.toJson(filter)

        val response = sendRequest(interview, "AddressRolesListRead") { client -> client?.AddressRolesListRead(parms) }

        if (response != null && response.success)
            return response

        throw CatiRequestFailedException(interview, "AddressRolesListRead request failed.")
    }

    /**
     * Same request as getLabeledAddressfield but without a filter, so roles are listed whether
     * they have labels or not.
     */
    @JvmStatic
    fun getAddressfields(interview: InterviewDocument): CATIAPIAddressFieldRoleResultList? {
        val header = interview.catiHeader

        if (!CatiSysVariables.check(header, false, false))
            throw CatiRequestFailedException(interview, "AddressRolesListRead request failed due to missing CATI sysvariables.")

        val customerId = header.getqFixedCatiSettings().customerId
        val studyId = header.getqFixedCatiSettings().studyId

        if (anyNullOrEmpty(customerId, studyId))
            throw CatiRequestFailedException(interview, "AddressRolesListRead request failed due to missing values in CATI sysvariables.")

        val parms = CATIAPIPagedRequestStudyOrientedList()
        parms.customerID = customerId
        parms.studyID = studyId
        parms.limit = -1L
        parms.page = 1L
        parms.start = 0L

        val response = sendRequest(interview, "AddressRolesListRead") { client -> client?.AddressRolesListRead(parms) }

        if (response != null && response.success)
            return response

        throw CatiRequestFailedException(interview, "AddressRolesListRead request failed.")
    }

    /**
     * Lists the labels of one address field role. The customer and study ids are only checked; the
     * request itself carries the role's gop and paging values.
     */
    @JvmStatic
    fun getAddressfieldLabels(interview: InterviewDocument, afr: CATIAPIAddressFieldRole?): Array<CATIAPIAddressLabel> {
        val header = interview.catiHeader

        if (afr == null)
            throw CatiRequestFailedException(interview, "AddressLabelListRead request failed due to missing AddressFieldRole.")

        if (!CatiSysVariables.check(header, false, false))
            throw CatiRequestFailedException(interview, "AddressLabelListRead request failed due to missing CATI sysvariables.")

        if (anyNullOrEmpty(header.getqFixedCatiSettings().customerId, header.getqFixedCatiSettings().studyId))
            throw CatiRequestFailedException(interview, "AddressLabelListRead request failed due to missing values in CATI sysvariables.")

        val params = CATIAPIPRAddressLabelListStore()
        params.fieldRoleGop = afr.gop
        params.limit = -1L
        params.page = 1L
        params.start = 0L

        val response = sendRequest(interview, "AddressLabelListRead") { client -> client?.AddressLabelListRead(params) }

        if (response != null && response.success)
            return response.addressLabels

        throw CatiRequestFailedException(interview, "AddressLabelListRead request failed.")
    }

    /**
     * Writes a full record list back to the server. It returns false and logs instead of throwing,
     * so the public setAddressField turns false into its own exception.
     */
    private fun setAddressField(interview: InterviewDocument, newData: Array<CATIAPIAddressQueueMembershipRecordData>?): Boolean {
        val header = interview.catiHeader

        if (!CatiSysVariables.check(header, true, true) || newData == null || newData.isEmpty()) {
            interview.writeErrorLog("AddressSingleRecordUpdate: Missing CATI sysvariables or new dataset.")
            return false
        }

        val sessionGop = header.sessionGop

        val parameters = CATIAPIAddressQueueMembershipRecordDataParameterList()
        parameters.recordDatas = newData

        if (sessionGop != null)
            parameters.sessionGop = sessionGop

        val response = sendRequest(interview, "SetAddressField") { client -> client?.AddressSingleRecordUpdate(parameters) }

        return response != null && response.success
    }

    /**
     * Reports entering or leaving a question as a time event whose answer is the JSON of a
     * NavigationEvent. It returns false instead of throwing, including when either gop is missing,
     * which sends nothing.
     */
    @JvmStatic
    fun sendNavigationEvent(interview: InterviewDocument, customScreen: String?, enter: Boolean): Boolean {
        if (interview.catiHeader.isPapi)
            return false

        val header = interview.catiHeader

        if (!CatiSysVariables.check(header, true, true))
            return false

        val interviewEvent = if (enter) "evEnterQuestion" else "evExitQuestion"

        val event = NavigationEvent(interview)

        // customScreen replaces the event's qname only when it is non-empty.
        if (notNullOrEmpty(customScreen))
            event.qname = customScreen

        val userData = toJson(event)

        val addressGop = header.addressGop
        val sessionGop = header.sessionGop

        var result = false

        if (addressGop != null && sessionGop != null) {
            val param = CATIAPITimeEventParameter()
            param.mainEvent = interviewEvent
            param.answer = userData
            param.sessionGop = sessionGop
            param.domainGop = addressGop
            // The workingTimeType is always sent as an empty string.
            param.workingTimeType = ""

            val eventResult = sendRequest(interview, interviewEvent) { client -> client?.SendSingleEvent(param) }

            if (eventResult != null && eventResult.success)
                result = true
        }

        return result
    }


    /**
     * Records a failed request's message as an info log notice on the interview's address. It
     * returns false when the exception, its interview, the header check or the address gop is
     * missing, or when sending fails.
     */
    @JvmStatic
    fun logNoticeListCreate(crfe: CatiRequestFailedException?): Boolean {
        if (crfe == null)
            return false

        if (crfe.interview == null)
            return false

        val inv = crfe.interview

        val header = inv.catiHeader
        if (!CatiSysVariables.check(header, true, false))
            return false

        val addrGop = header.addressGop ?: return false

        val user = header.user

        val level = "info"

        val logEntry = CATIAPILogNotice()
        logEntry._rev = 1L
        logEntry.domainGop = addrGop
        logEntry.domObjectType = "addressQueueMembership"
        logEntry.noticeType = level
        logEntry.userLogin = user
        // The message gets the ":Q.: " prefix before it is sent.
        logEntry.text = ":Q.: " + crfe.message

        val pl = CATIAPILogNoticeParameterList()
        pl.logNotices = arrayOf(logEntry)

        val response = sendRequest(inv, "LogNoticeListCreate") { client -> client?.LogNoticeListCreate(pl) }

        return response != null && response.success
    }

    /**
     * Sends one request with up to MAX_RETRY attempts. It returns the last response even when
     * unsuccessful, or null when no client could be borrowed, so callers must check success.
     */
    private fun <T : ICATIAPIResultStatus> sendRequest(interview: InterviewDocument, loggingName: String, req: (ApiClient?) -> T?): T? {
        var client = getClient(interview)

        if (client == null) {
            interview.writeErrorLog("Error: Cannot acquire cati session check credentials")
            return null
        }

        // The borrowed client is kept in pooled so the same map entry is released, whatever
        // happens to client later.
        val pooled: ApiClient = client
        var response: T? = null

        for (i in 0 until MAX_RETRY) {
            if (i > 0)
                interview.writeErrorLog("$loggingName RETRY")

            response = try {
                req(client)
            } catch (e: Throwable) {
                // A thrown error releases the client before it is rethrown, so the pool does not
                // keep a busy flag for it.
                synchronized(this) { clients[pooled] = false }
                throw e
            }

            if (response!!.success)
                break

            interview.writeErrorLog("$loggingName: " + response.error.errorText)

            // Only the codes in ERR_SESSION_LOST reconnect. For example code 14 opens a new
            // session on the same client object, while other error codes just wait and retry with
            // the old session.
            if (isSessionTimeout(response.error.code)) {
                client = connect(interview = interview, client = client)
                // If reconnecting fails, the loop stops and the last unsuccessful response is
                // returned.
                if (client == null)
                    break
            }

            try {
                // A 100 ms pause before the next attempt, which also runs after the last failed
                // attempt.
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        // The release runs on every normal exit, including a failed reconnect, so that client goes
        // back to the pool with whatever session id it holds.
        synchronized(this) { clients[pooled] = false }

        return response
    }
}
