/*
 * Runs as a background thread while the survey server stays deployed. It wakes once an hour and,
 * if the day of year has changed since the last wake, asks the Company to send its usage data. A
 * failure inside one cycle is logged, printed and mailed, and the loop goes on; a failure outside
 * the cycle is reported the same way and ends the thread.
 */
package de.jalvivan.q.usage.controller

import de.jalvivan.q.usage.model.Company

import java.util.Calendar
import java.util.Date

import javax.mail.MessagingException

import quabedex.base.enums.LOGLEVEL
import quabedex.base.interfaces.IResourceAccess
import quabedex.base.misc.MailUtils
import quabedex.html.server.SurveyServer

/*
  Used to send data about customers usage of an oem system to the vendor
 */
class Sender (
        private val server: SurveyServer,
        private val company: Company,
        private val ra: IResourceAccess) : Thread()
{
    override fun run() {
        try {
            ra.addServerLog(LOGLEVEL.INFO, "Starting usage sender. " + Date().time)
            // Starts with today's day, so no send happens at start-up; the first send comes after
            // the first wake on a later day.
            var lastDay = Calendar.getInstance()[Calendar.DAY_OF_YEAR]
            while (server.isDeployed) {
                var currentDay = lastDay
                var unexpectedException: Exception? = null
                try {
                    // If the sleep is interrupted, currentDay keeps lastDay's value, so that pass
                    // sends nothing and the loop sleeps again.
                    sleep(INTERVAL.toLong())
                    currentDay = Calendar.getInstance()[Calendar.DAY_OF_YEAR]
                    when {
                        currentDay != lastDay -> company.sendUsageAndConfig(usageServerUrl, ra)
                    }
                } catch (ex: InterruptedException) {
                    // do nothing
                } catch (e: Exception) {
                    unexpectedException = e
                }
                if (unexpectedException != null) {
                    ra.addServerLog(LOGLEVEL.ERROR, "Exception while processing in UsageSender")
                    unexpectedException.printStackTrace()
                    try {
                        MailUtils.postMail("software@vendor.example", "Problem auf Q. Server",
                                "Kunde: " + server.license.licensee
                                        + "<br>"
                                        + "Unerwartete Exception beim Versenden von Nutzungsdaten.<br>Siehe Stracktrace.")
                    } catch (ex: MessagingException) {
                        ex.printStackTrace()
                    }
                }
                // This runs even when the send threw, because currentDay was read before the call.
                // A failed day is therefore not retried on the next hourly wake.
                lastDay = currentDay
            }
            ra.addServerLog(LOGLEVEL.INFO, "Stopping usage sender. " + Date().time)
        } catch (unexpectedException: Exception) {
            ra.addServerLog(LOGLEVEL.ERROR, "Exception has stopped UsageSender")
            unexpectedException.printStackTrace()
            try {
                MailUtils.postMail("software@vendor.example", "Dringendes Problem auf Q. Server",
                        "Kunde: " + server.license.licensee
                                + "<br>"
                                + "Unerwartete Exception beendet Service zum Versenden von Nutzungsdaten.<br>Siehe Stracktrace.")
            } catch (ex: MessagingException) {
                ex.printStackTrace()
            }

        }
    }

    companion object {
        private const val INTERVAL = 3600 * 1000
        private const val usageServerUrl = "https://services.example/usage/UsageStats"
    }
}
