/*
 * Uploads one local file to a survey server as a multipart form post over OkHttp, with an optional
 * Progress object passed to the upload listener. The constructor keeps only the file's path and
 * name, so the file is read from disk when a request is sent. lfd, respId and doBackup must be set
 * before sending to be included. execute turns a JSON or plain "valid" answer into a
 * DefaultResponse, while perform returns a Boolean and throws on HTTP failure.
 */
package quabedex.base.datatransfer.requests

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.Proxy
import java.net.URLConnection
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import quabedex.base.datatransfer.requests.okhttp.CountingRequestBody
import quabedex.base.datatransfer.requests.okhttp.RequestProgressListener
import quabedex.base.json.model.DefaultResponse
import quabedex.base.json.model.DefaultResponseDTO
import quabedex.base.json.model.Progress
import quabedex.base.misc.StringTools

class FileTransferRequest(
    private val type: FileTransferType,
    val url: String,
    val company: String,
    private val userName: String,
    val password: String,
    var surveyName: String,
    fileToBeUploaded: File
) : ClientRequest(url, company, userName, password) {

    private var filePath = ""

    var fileName = ""

    var respId: String? = null

    var lfd: String? = null

    var doBackup = false

    var outputStream: OutputStream? = null

    var connection: URLConnection? = null

    private var progress: Progress? = null

    /**
     * Set this before sending, because each request builds its listener from the value held at
     * that moment.
     */
    fun setProgress(p: Progress?) {
        progress = p
    }

    init {
        filePath = fileToBeUploaded.absolutePath
        fileName = fileToBeUploaded.name
    }

    @Deprecated(message = "Not needed since 3.0.3, but spared because of downward compatibility")
    override fun perform(
        proxy: Proxy?
    ): Boolean {

        // A read timeout of zero disables it in OkHttp, so the call waits as long as the server
        // takes to answer after the upload.
        val client = OkHttpClient.Builder().proxy(proxy).readTimeout(0L, TimeUnit.SECONDS).build()
        val file = File(filePath)
        // The name is URL-encoded before the lookup; for example "my data.xyz" becomes
        // "my+data.xyz", no type is found, and the part falls back to application/octet-stream.
        val guessedContentType = URLConnection.guessContentTypeFromName(URLEncoder.encode(fileName, "UTF-8"))
        val mediaType =
            (guessedContentType ?: "application/octet-stream").toMediaType()
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("company", cComp)
            .addFormDataPart("clientname", cName)
            .addFormDataPart("clientpass", cPass)
            .addFormDataPart("surveyname", surveyName)
            .addFormDataPart(FileTransferType.getParamName(), type.paramValue)
            .addFormDataPart("filename", fileName)
        // Optional parts are sent only when set, and always before the file part.
        if (lfd != null) {
            body.addFormDataPart("lfd", lfd!!)
        }
        if (respId != null) {
            body.addFormDataPart("respid", respId!!)
        }
        if (doBackup) {
            body.addFormDataPart("backup", "backup")
        }
        body.addFormDataPart("file", fileName, file.asRequestBody(mediaType))
        val requestBody = body.build()

        val request =
            Request.Builder()
                .url(serverUrl)
                .post(
                    CountingRequestBody(
                        requestBody,
                        RequestProgressListener(progress)
                    )
                )
                .build()
        // A status outside 2xx throws IOException; a 2xx answer is true only if the body is
        // exactly "valid", and a missing body counts as empty text.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")

            val answerText = response.body?.string() ?: ""
            return (answerText == "valid")
        }
    }

    fun execute(proxy: Proxy? = null): DefaultResponse {
        // With the default null proxy, OkHttp falls back to its normal proxy selection.
        val client = OkHttpClient.Builder().proxy(proxy).readTimeout(0L, TimeUnit.SECONDS).build()
        val file = File(filePath)
        val guessedContentType = URLConnection.guessContentTypeFromName(URLEncoder.encode(fileName, "UTF-8"))
        val mediaType =
            (guessedContentType ?: "application/octet-stream").toMediaType()
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("company", company)
            .addFormDataPart("clientname", userName)
            .addFormDataPart("clientpass", password)
            .addFormDataPart("surveyname", surveyName)
            .addFormDataPart(FileTransferType.getParamName(), type.paramValue)
            .addFormDataPart("filename", fileName)
        lfd?.let { body.addFormDataPart("lfd", it) }
        respId?.let { body.addFormDataPart("respid", it) }
        if (doBackup) {
            body.addFormDataPart("backup", "backup")
        }
        body.addFormDataPart("file", fileName, file.asRequestBody(mediaType))
        val requestBody = body.build()

        // Accept allows HTML or JSON, and the branch below picks the parser from the content-type
        // header.
        val request =
            Request.Builder()
                .addHeader("Accept", "text/html, application/json")
                .url(url)
                .post(
                    CountingRequestBody(
                        requestBody,
                        RequestProgressListener(progress)
                    )
                )
                .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A failing status becomes an Error with that status code instead of an exception.
                return DefaultResponse.Error("Unexpected code $response", response.code)
            }

            // A null body returns an Error built with default arguments.
            val answerText = response.body?.string() ?: return DefaultResponse.Error()
            // contains is used, so "application/json; charset=utf-8" still takes the JSON branch,
            // while a missing header takes the plain-text branch.
            return if (response.header("content-type")?.contains("application/json") == true) {
                val responseDto = StringTools.fromJson(answerText, DefaultResponseDTO::class.java)
                DefaultResponse.fromDTO(responseDto)
            } else {
                // Plain text succeeds only when it is exactly "valid"; any other text, even with
                // status 200, becomes an Error carrying that code.
                if (answerText == "valid") {
                    DefaultResponse.Success()
                } else {
                    DefaultResponse.Error("Unexpected code $response", response.code)

                }
            }
        }
    }

}
