/*
 * Login screen that prefills company and user name from default shared preferences and asks for a
 * server address when none is stored. On the login button, the entered values are compared with
 * string resources. A full match opens AppPreferences, and anything else opens AdminSurveyList.
 * Both targets receive the trimmed company, username and password as extras. The options menu
 * opens Preferences or closes the screen.
 */
package de.jalvivan.q.android.admin

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import de.jalvivan.q.android.R
import de.jalvivan.q.android.misc.AndroidDefaults

class LoginAdmin : Activity() {
    /** Called when the activity is first created.  */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_admin)
    }

    public override fun onStart() {
        super.onStart()

        // Filled in onStart, so the fields are reloaded from preferences each time the screen
        // becomes visible, overwriting anything typed before.
        val txtCompany = findViewById<View>(R.id.txt_company) as EditText
        val txtUsername = findViewById<View>(R.id.txt_username) as EditText

        val preferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
        txtCompany.setText(preferences.getString(Preferences.KEY_COMPANY, ""))
        txtUsername.setText(preferences.getString(Preferences.KEY_NAME, ""))

        //show server dialog if server address is empty
        val serverUrl = preferences.getString(Preferences.KEY_SERVER_URL, "")
        if (serverUrl.isNullOrBlank()) showServerDialog()
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.back)?.setIcon(R.drawable.ic_menu_exit)
        menu.add(R.string.options)?.setIcon(android.R.drawable.ic_menu_preferences)

        return super.onCreateOptionsMenu(menu)
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items are added without ids, so the choice is made by comparing the title with the
        // localized strings; any other title does nothing but still returns true.
        val label = item.title.toString()
        if (label == getString(R.string.options)) {
            startActivity(Intent(this, Preferences::class.java))
        } else if (label == getString(R.string.back)) {
            finish()
        }

        return true
    }

    fun callIntent(view: View) {
        // Only the login button is handled; other views are ignored.
        if (view.id == R.id.btn_login) {
            val txtCompany = findViewById<View>(R.id.txt_company) as EditText
            // Trimming with it <= ' ' strips spaces and control characters at both ends, so
            // surrounding spaces in a password are not compared.
            val company = txtCompany.text.toString().trim { it <= ' ' }

            val txtUsername = findViewById<View>(R.id.txt_username) as EditText
            val username = txtUsername.text.toString().trim { it <= ' ' }

            val txtPassword = findViewById<View>(R.id.txt_password) as EditText
            val password = txtPassword.text.toString().trim { it <= ' ' }

            val intent: Intent?

            val adminCompany = getText(R.string.admin_company)
            val adminUsername = getText(R.string.admin_username)
            val adminPassword = getText(R.string.admin_password)

            // contentEquals compares characters only, so styled text returned by getText still
            // matches plain input; all three values must match.
            if (company.contentEquals(adminCompany) && username.contentEquals(adminUsername) && password.contentEquals(adminPassword)) {
                intent = Intent(this, AppPreferences::class.java)
            } else {
                intent = Intent(this, AdminSurveyList::class.java)
            }

            intent.putExtra("company", company)
            intent.putExtra("username", username)
            intent.putExtra("password", password)

            startActivity(intent)
        }
    }

    private fun showServerDialog() {
        val alertDialog = AndroidDefaults.getDefaultAlertDialog(this, getString(R.string.enter_server))
        //edit text for server address
        val input = EditText(this)
        input.hint = "example.com/q1/SurveyServlet"
        alertDialog.setView(input)
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)) { _, _ ->
            val server = input.text.toString().trim { it <= ' ' }
            // Used when the field is left blank; non-blank input is kept as typed if
            // isServerUrlInputCorrect accepts it, otherwise the result of enhanceServerUrlInput is
            // stored.
            var validUrl = "https://survey-server.example/q1/SurveyServlet"
            if (server.isNotBlank()) {
                if (!Preferences.isServerUrlInputCorrect(server)) {
                    validUrl = Preferences.enhanceServerUrlInput(server)
                } else {
                    validUrl = server
                }
            }

            val preferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
            // Only this button writes the value; while the stored URL stays blank, onStart shows
            // the dialog again.
            preferences.edit().putString(Preferences.KEY_SERVER_URL, validUrl).apply()
        }

        alertDialog.show()
    }
}
