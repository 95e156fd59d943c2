/*
 * Shows the settings screen built from R.xml.preferences, displays each stored value as its
 * preference's summary, corrects the server URL whenever it is edited, and can fill the server
 * URL, company and name from a scanned QR code. onCreate looks up the preference objects once.
 * onStart and onResume copy the stored strings into the summaries. The change listener is
 * registered in onResume and removed in onPause, so edits are only handled while the screen is in
 * the foreground. A menu item starts the scanner, and onActivityResult expects a result of the
 * form "url;company;name".
 */
package de.jalvivan.q.android.admin

import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult

import de.jalvivan.q.android.R

import java.util.Locale

import quabedex.base.misc.StringTools

class Preferences : PreferenceActivity(), OnSharedPreferenceChangeListener {
    private var pServerUrl: EditTextPreference? = null
    private var pCompany: EditTextPreference? = null
    private var pName: EditTextPreference? = null
    private var pRevision: EditTextPreference? = null
    private var pExpiringTimestamp: EditTextPreference? = null
    private var pLfd: EditTextPreference? = null
    private var pAndroidId: EditTextPreference? = null
    private var pUUID: EditTextPreference? = null
    private lateinit var sp: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preferences must be added before the findPreference calls below; each cast throws if
        // a key is missing from the XML or is not an EditTextPreference.
        addPreferencesFromResource(R.xml.preferences)
        sp = PreferenceManager.getDefaultSharedPreferences(this)
        pServerUrl = preferenceScreen.findPreference(KEY_SERVER_URL) as EditTextPreference
        pCompany = preferenceScreen.findPreference(KEY_COMPANY) as EditTextPreference
        pName = preferenceScreen.findPreference(KEY_NAME) as EditTextPreference
        pRevision = preferenceScreen.findPreference(KEY_REVISION) as EditTextPreference
        pExpiringTimestamp = preferenceScreen.findPreference(KEY_EXPIRING_TIMESTAMP) as EditTextPreference
        pLfd = preferenceScreen.findPreference(KEY_LFD) as EditTextPreference
        pAndroidId = preferenceScreen.findPreference(KEY_ANDROIDID) as EditTextPreference
        pUUID = preferenceScreen.findPreference(KEY_UUID) as EditTextPreference
    }

    override fun onStart() {
        super.onStart()
        loadPrefs()
    }

    override fun onResume() {
        super.onResume()
        loadPrefs()
        // Summaries are refreshed before registering, so changes made while paused still show up.
        sp.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Keys that are missing from storage get an empty summary. Revision, expiry, lfd, Android id
     * and UUID are refreshed only here, because the listener does not handle those keys.
     */
    private fun loadPrefs() {
        pServerUrl?.setSummary(sp.getString(KEY_SERVER_URL, ""))
        pCompany?.setSummary(sp.getString(KEY_COMPANY, ""))
        pName?.setSummary(sp.getString(KEY_NAME, ""))
        pExpiringTimestamp?.setSummary(sp.getString(KEY_EXPIRING_TIMESTAMP, ""))
        pRevision?.setSummary(sp.getString(KEY_REVISION, ""))
        pLfd?.setSummary(sp.getString(KEY_LFD, ""))
        pAndroidId?.setSummary(sp.getString(KEY_ANDROIDID, ""))
        pUUID?.setSummary(sp.getString(KEY_UUID, ""))
    }


    override fun onPause() {
        super.onPause()
        sp.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            KEY_SERVER_URL -> {
                var url = sharedPreferences.getString(KEY_SERVER_URL, "") ?:""
                if (!isServerUrlInputCorrect(url)) {
                    url = enhanceServerUrlInput(url)
                    sharedPreferences.edit().putString(KEY_SERVER_URL, url).apply()
                }
                pServerUrl?.summary = url
            }
            // Name and company only update their summaries. Keys not listed in this when block are
            // ignored.
            KEY_NAME -> pName?.summary = sharedPreferences.getString(key, "")
            KEY_COMPANY -> pCompany?.summary = sharedPreferences.getString(key, "")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item has no id, so onOptionsItemSelected recognises it by comparing its title text.
        menu.add(getString(R.string.qrcode))
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.title.toString() == getString(R.string.qrcode)) {
            val integrator = IntentIntegrator(this)
            // The scan result comes back through onActivityResult.
            integrator.initiateScan()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that the integrator cannot parse yield null and end in the error toast below.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        result?.let {
            val qr = it.contents
            if (!StringTools.nullOrEmpty(qr)) {
                val s = qr.split(";").toTypedArray()
                if (s.size == 3 && s[0].lowercase(Locale.getDefault()).startsWith("http") && s[0].endsWith("SurveyServlet")) {
                    // Setting text stores the values, so the change listener then corrects the URL
                    // and updates the summaries.
                    pServerUrl?.text = s[0]
                    pCompany?.text = s[1]
                    pName?.text = s[2]
                    // Return without error
                    return
                }
            }
        }
        // Show error message
        Toast.makeText(this, R.string.qrcode_error, Toast.LENGTH_LONG).show()
    }

    /**
     * Keys and names shared with other code; only some of them are used in this class.
     */
    companion object {
        const val survey = "survey"
        const val videopath = "videopath"
        const val respid = "respid"
        const val password = "password"
        const val resumeCancelled = "resume"
        const val username = "username"
        const val testmode = "testmode"
        const val company = "company"
        const val KEY_MIGRATED = "pref_key_migrated"
        const val KEY_SERVER_URL = "pref_key_server_url"
        const val KEY_COMPANY = "pref_key_company"
        const val KEY_NAME = "pref_key_name"
        const val KEY_REVISION = "pref_key_revision"
        const val KEY_EXPIRING_TIMESTAMP = "pref_key_license_expiring_timestamp"
        const val KEY_LICENSE_CODE = "pref_key_license_code"
        const val KEY_LICENSEE = "pref_key_licensee"
        const val KEY_LFD = "pref_key_lfd"
        const val KEY_EXECUTION_TIME = "pref_key_execution_time"
        const val KEY_ANDROIDID = "pref_key_android_id"
        const val KEY_UUID = "pref_key_uuid"
        fun isServerUrlInputCorrect(urlInput: String) =
                (urlInput.startsWith("https://") || urlInput.startsWith("http://")) &&
                        urlInput.lowercase().endsWith("/surveyservlet") &&
                        !urlInput.contains("www.")

        /**
         * Each step fixes only its own part, so a URL that is already partly correct keeps its
         * existing scheme or suffix.
         */
        fun enhanceServerUrlInput(urlInput: String): String {
            var url = urlInput
            // Enhance with https
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "https://$url"
            }
            // Add SurveyServlet
            if (!urlInput.lowercase().endsWith("/surveyservlet")) {
                url = if (urlInput.endsWith("/")) "${url}SurveyServlet" else "$url/SurveyServlet"
            }
            // Remove "www." if any
            url = url.replace("www.", "")

            return url
        }
    }
}
