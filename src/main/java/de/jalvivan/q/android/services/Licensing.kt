/*
 * Manages this installation's license state. A random UUID is written once to an installation file
 * and identifies the installation. The license code, licensee, serial number and expiry time are
 * kept in SharedPreferences. init must run before any method that reads sharedPreferences, because
 * that property is lateinit and throws until it is set. A server answer goes through
 * evaluateLicensing, which stores a valid license. isLicensed then checks the stored expiry and
 * guards against the system clock being set back. getRevokeLicenseRequest clears the stored values
 * once a revoke succeeds.
 */
package de.jalvivan.q.android.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import de.jalvivan.q.android.FileStructure
import de.jalvivan.q.android.R
import de.jalvivan.q.android.misc.Result
import de.jalvivan.q.android.misc.RevokeCapiLicenseRequest
import de.jalvivan.q.android.misc.ServerRequest

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Date
import java.util.UUID

import kotlin.text.Charsets

import quabedex.base.configurations.ConfigStuff
import quabedex.base.datatransfer.requests.admin.CapiLicenseRequest

object Licensing {

    /**
     * Cache for the installation UUID, filled by the id getter on first access and kept for the
     * life of the process.
     */
    private var installationId: String? = null
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the tolerance handleTimestamp allows before
     * treating a backward clock as tampering.
     */
    private const val dayInMs = 86400000

    var isInitialized = false
        private set

    val os: String = "Android " + Build.VERSION.RELEASE
    val device = Build.MANUFACTURER + " " + Build.MODEL
    var androidId: String = ""
    var uuid: String = ""
    var wifiMac: String = ""
    var btMac: String = ""

    /**
     * Reading id here creates or loads the installation file before anything else runs, and any
     * failure there surfaces as a RuntimeException from the getter.
     */
    @Synchronized
    fun init(sharedPreferences: SharedPreferences, androidId: String?) {
        if (this.id == null) {
            Log.e("LICENSING", "Installation is not set")
            throw RuntimeException("Installation is not set")
        }
        this.sharedPreferences = sharedPreferences
        // A null Android ID is stored as an empty string so later requests never receive null for
        // it.
        this.androidId = androidId ?: ""

        isInitialized = true
    }

    /**
     * wifiMac, btMac and uuid are sent as whatever callers assigned, or empty strings if nobody
     * set them.
     */
    fun getLicenseRequest(licenseCode: String): CapiLicenseRequest? {
        return ServerRequest.getLicenseRequest(licenseCode, androidId, installationId, wifiMac, btMac, uuid, device, os, ConfigStuff.releaseVersion)
    }

    /**
     * With no stored license code this returns an error without sending any request; otherwise the
     * revoke request's own result is passed back to the caller.
     */
    fun getRevokeLicenseRequest(context: Context): Result<RevokeCapiLicenseRequest> {
        val licenseCode = sharedPreferences.getString("pref_key_license_code", "") ?: ""
        val result: Result<RevokeCapiLicenseRequest>

        if (!licenseCode.isEmpty()) {
            val request = RevokeCapiLicenseRequest(licenseCode, installationId ?: "")
            result = request.perform()
        } else {
            result =
                    Result.error(
                            context.getString(R.string.revoke_license_no_license)
                    )
        }

        // The stored license is cleared only after a successful revoke, so a failed revoke leaves
        // the app licensed.
        if (!result.isError) {
            removeSavedLicenseInformation()
        }

        return result
    }

    private fun removeSavedLicenseInformation() {
        sharedPreferences.edit()
                .remove("pref_key_license_code")
                .remove("pref_key_licensee")
                .remove("pref_key_license_expiring_timestamp")
                .remove("pref_key_execution_time")
                .apply()
    }

    /**
     * A null request is reported as a connection error, a non-empty msg is passed on as the error,
     * and only a clean answer reaches the remain check.
     */
    fun evaluateLicensing(
            licenseCode: String,
            licenseRequest: CapiLicenseRequest?,
            context: Context
    ): Result<CapiLicenseRequest> {
        val result: Result<CapiLicenseRequest>

        if (licenseRequest == null) {
            result = Result.error(context.getString(R.string.connection_error))
        } else if (!licenseRequest.msg.isNullOrEmpty()) {
            result = Result.error(licenseRequest.msg)
        } else {
            // Request was successful --> check validity of license
            if (licenseRequest.remain > 0) {
                // remain is added to the current time in milliseconds, so remain = 86,400,000
                // stores an expiry one day from now. The GMT string is parsed back by
                // getLicenseExpiringTimestamp. lfd is stored in base 10.
                val editor = sharedPreferences.edit()
                        .putString("pref_key_lfd", licenseRequest.lfd.toString(10))
                        .putString(
                                "pref_key_license_expiring_timestamp",
                                Date(Date().time + licenseRequest.remain).toGMTString()
                        )
                        .putString("pref_key_license_code", licenseCode)
                // Without a company in the answer, any previously stored licensee stays in place.
                if (null != licenseRequest.company) {
                    editor.putString("pref_key_licensee", licenseRequest.company)
                }
                editor.apply()
                result = Result.ok(licenseRequest)
            } else {
                // A remain of zero or less stores nothing and reports the license as expired.
                result = Result.error(context.getString(R.string.license_expired))
            }
        }
        return result
    }

    /**
     * Returns an empty string when no code is stored.
     */
    fun getLicenseCode(): String? {
        return sharedPreferences.getString("pref_key_license_code", "")
    }

    fun getLicensee(): String? {
        return sharedPreferences.getString("pref_key_licensee", "")
    }

    /**
     * This also records the current time as the last execution, so every call writes to the
     * preferences.
     */
    fun isLicensed(): Boolean {
        return handleTimestamp()
    }

    /**
     * Returns null if the value is absent or empty, or if the expiry is not strictly in the
     * future, so an expiry equal to now counts as expired.
     */
    fun getLicenseExpiringTimestamp(): Date? {
        val ts = sharedPreferences.getString("pref_key_license_expiring_timestamp", null)
        return if (ts.isNullOrEmpty()) null else
            Date(ts).let { if (it.time - Date().time > 0)
                it
            else
                null
            }
    }

    /**
     * On first access a missing installation file gets a fresh random UUID. The file is then read
     * back, so the cached value always matches the file's content.
     */
    val id: String?
        get() {
            if (installationId == null) {
                val installation = FileStructure.installFile()
                try {
                    if (!installation.exists()) {
                        writeInstallationFile(installation)
                    }
                    installationId = readInstallationFile(installation)
                } catch (e: Exception) {
                    Log.e("LICENSING", "UUID for the installation could not be retrieved")
                    throw RuntimeException(e)
                }
            }
            return installationId
        }

    @Throws(IOException::class)
    private fun readInstallationFile(installation: File): String {
        val f = RandomAccessFile(installation, "r")
        // The whole file is read at once, with its length narrowed to Int.
        val bytes = ByteArray(f.length().toInt())
        f.readFully(bytes)
        f.close()
        return String(bytes, Charsets.UTF_8)
    }

    @Throws(IOException::class)
    private fun writeInstallationFile(installation: File) {
        val out = FileOutputStream(installation)
        val id = UUID.randomUUID().toString()
        out.write(id.toByteArray(Charsets.UTF_8))
        out.close()
    }

    /**
     * Licensed means an unexpired stored timestamp and no sign that the clock was set back.
     */
    private fun handleTimestamp(): Boolean {
        // Check the timestamp for license validation
        val licenseExpiringTimestamp = getLicenseExpiringTimestamp()
        var isLicensed = licenseExpiringTimestamp != null
        val editor = sharedPreferences.edit()
        val currentDate = Date()

        // See if timestamp of last execution was set
        val tsLastExec =
                sharedPreferences.getString("pref_key_execution_time", null)
        if (!tsLastExec.isNullOrEmpty()) {
            // Check if the last execution was later than the current time more than 24 hrs
            val lastExec = Date(tsLastExec)
            // Example: the last run was recorded at time T and the clock now reads T minus two
            // days. Then now + 1 day < T, so the expiry is set to now and the result is false. A
            // clock set back by less than a day passes.
            if (currentDate.time + dayInMs < lastExec.time) {
                // System time lies before the last execution, so expire the license now
                editor.putString("pref_key_license_expiring_timestamp", currentDate.toGMTString())
                isLicensed = false
            }
        }
        // This run's time is stored even when the check fails, so the next call compares against
        // it.
        editor.putString("pref_key_execution_time", currentDate.toGMTString()).apply()
        return isLicensed
    }
}
