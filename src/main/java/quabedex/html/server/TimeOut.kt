/*
 * Runs a background thread that, while the server is deployed, sleeps for a configured interval
 * and then asks SurveysManager to time out idle interviews, logs each one and has DBAccess check
 * its pools. Both the idle limit and the check interval are read once from ConfigFile in the
 * companion object and clipped to fixed bounds.
 */
package quabedex.html.server

import java.util.Date
import kotlin.math.max
import kotlin.math.min

import quabedex.base.Resources
import quabedex.base.database.DBAccess
import quabedex.base.enums.LOGLEVEL
import quabedex.base.filesystem.ConfigFile

class TimeOut(private val server: SurveyServer) : Thread() {
	private val ts: Long = Date().time

	override fun run() {
		server.fileAccess.addServerLog(LOGLEVEL.INFO, "Starting timeout interval. $ts")

		// The InterruptedException is swallowed, so an interrupt only cuts the current sleep
		// short, and the loop then re-tests isDeployed.
		while (server.isDeployed) {
			try {
				sleep(TimeOut.Companion.timeOutCheckInterval)
				checkTimeout(TimeOut.Companion.maxIdleSeconds)
				DBAccess.checkTimeoutOnPools()
			} catch (e: InterruptedException) {
				// nix zu tun
			}
		}

		server.fileAccess.addServerLog(LOGLEVEL.INFO, "Stopping timeout interval. $ts")
	}

	/**
	 * Logs every interview that the SurveysManager reports as idle for longer
	 * than maxIdleSeconds.
	 */
	fun checkTimeout(maxIdleSeconds: Int) {
		// A null or empty result means no interview timed out, so nothing is logged.
		val timed = SurveysManager.timeoutInterviews(maxIdleSeconds) ?: return
		if (timed.isEmpty()) return

		val fa = server.fileAccess
		val ts = Resources.DF_YYYYMMDDHHMMSS.format(Date())
		println(ts)

		timed.forEach { m ->
			fa.addSurveyLog(
				LOGLEVEL.ERROR, m.surveyName,
				String.format("Timeout failed [%s]", m.lfd)
			)
			fa.addServerLog(
				LOGLEVEL.ERROR,
				String.format("Timeout failed [%s|%s]", m.surveyName, m.lfd)
			)

			m.timeoutException?.printStackTrace()
		}

		Runtime.getRuntime().gc()
	}

	companion object {
		private const val maxIdleSecondsDefault =
			10 * 60 // max. Zeit aus den letzten x sec, in der keine Interaktion war

		private const val timeOutCheckIntervalDefault = 60 // secs -- prüft in diesem Abstand auf Timeouts

		/**
		 * The value is bounded to 300 through 28800 seconds: a configured 100 becomes 300, the
		 * default 600 stays 600, and 40000 becomes 28800.
		 */
		val maxIdleSeconds =
			clip(300, 8 * 60 * 60, ConfigFile.getInt("maxIdleSeconds", maxIdleSecondsDefault))
		/**
		 * The value is clipped to 1 through maxIdleSeconds seconds and then converted to
		 * milliseconds, so the default 60 sleeps 60000 ms.
		 */
		private val timeOutCheckInterval =
			clip(1, maxIdleSeconds, ConfigFile.getInt("timeOutCheckInterval", timeOutCheckIntervalDefault)) * 1000L

		private fun clip(minValue: Int, maxValue: Int, value: Int): Int {
			return max(minValue, min(maxValue, value))
		}
	}
}
