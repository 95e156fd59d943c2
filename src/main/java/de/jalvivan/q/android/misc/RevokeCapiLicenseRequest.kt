/*
 * Asks the license server to revoke a license for a device uuid by posting a JSON body, and maps
 * the reply to a Result. perform makes a synchronous OkHttp call with a 60-second read timeout, so
 * it blocks the calling thread. Network errors from execute are thrown rather than wrapped.
 */
package de.jalvivan.q.android.misc

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class RevokeCapiLicenseRequest(val license: String, val uuid: String, private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()) {

    /**
     * Read once, when the request object is built.
     */
    private val serverRoot: String = AndroidDefaults.getLicenseServerUrl()

    fun perform(): Result<RevokeCapiLicenseRequest> = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
        .newCall(
            Request.Builder()
                .url("$serverRoot?action=revokelicense")
                .post(
                    RequestBody.create(
                        JSON,
                        Gson().toJson(
                            RevokeLicenseBody(
                                key = license,
                                uuid = uuid
                            )
                        )
                    )
                ).build()
        )
        .execute()
        .use { response ->
            when (response.isSuccessful) {
                // A 2xx reply with a body is parsed as DefaultResponse; a missing body gives the
                // unexpected-response error.
                true -> response.body?.string()?.let { body ->
                    Gson().fromJson(body, DefaultResponse::class.java).let {
                        // Only success == false counts as failure; true, or a null parse result,
                        // returns this request as ok.
                        when (it?.success) {
                            // Uses the server's error text when present, otherwise a generic
                            // message.
                            false -> it.error?.let { error ->
                                error.errorText?.let { text -> Result.error(text) } ?: Result.error("Revoking License failed with unknown error!")
                            } ?: Result.error("Revoking License failed with unknown error!")
                            else -> Result.ok(this)
                        }
                    }
                } ?: Result.error("Unexpected response from server")
                // The Response's toString puts the status code and URL into the message.
                false -> Result.error("Unexpected code $response")
            }
        }
}
