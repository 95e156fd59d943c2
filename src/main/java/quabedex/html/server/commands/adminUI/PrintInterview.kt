/*
 * Implements an admin route that opens an interview URL in headless Chromium through Playwright,
 * clicks through it and saves a full-page screenshot of each page. The screenshots and the robot
 * log are zipped and streamed back to the caller. If that does not succeed, the route falls back
 * to streaming the robot log alone, and then to the server's download error file. Screenshots must
 * be written into the temporary folder before zipCapture runs, because zipCapture deletes that
 * folder.
 */
package quabedex.html.server.commands.adminUI

import com.microsoft.playwright.Browser
import com.microsoft.playwright.Page
import com.microsoft.playwright.Playwright

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Paths
import java.util.Date
import java.util.zip.ZipOutputStream

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import quabedex.base.ParserTools
import quabedex.base.enums.USERRIGHT
import quabedex.base.misc.FileTools
import quabedex.base.misc.StringTools
import quabedex.html.RequestUtils
import quabedex.html.server.commands.base.Route
import quabedex.html.server.commands.base.ServletCommand
import quabedex.html.server.login.LoginID

@Route("printinterview")
class PrintInterview : ServletCommand() {
	override fun checkPermission(login: LoginID?): Boolean {
		// A null login is denied.
		return login?.hasRight(USERRIGHT.editsurvey) ?: false
	}

	override fun process(request: HttpServletRequest, response: HttpServletResponse) {
		val url = request.getParameter("url")
		val survey = request.getParameter("survey")

		if (StringTools.anyNullOrEmpty(url, survey)) {
			response.writer.write("Invalid request: Missing url or survey parameter.")
			return
		}

		if (!isHttpUrl(url!!)) {
			response.writer.write("Invalid request: url must use http or https.")
			return
		}

		val delay = ParserTools.parseInt(request.getParameter("delay"))
		val width = ParserTools.parseInt(request.getParameter("width"))

		val fileAccess = server.fileAccess
		// The temporary folder name comes from the survey, so survey abc gives _cap-abc.
		val targetfolder = fileAccess.getDownloadTmpFile(String.format("_cap-%s", survey))
		val robotlogFile = File(server.binRoot + "/robot.log")
		val screenshotSuccess = makeScreenShot(url!!, survey!!, targetfolder)

		// The zip is built whether or not the screenshots succeeded, so the temporary folder is
		// removed in both cases.
		val zipFile = zipCapture(targetfolder, robotlogFile)
		if (screenshotSuccess && zipFile != null && zipFile.exists()) {
			try {
				// The finally block deletes the zip even if streaming it throws.
				RequestUtils.streamFileTo(response, zipFile, zipFile.name)
			} finally {
				zipFile.delete()
			}
			return
		}
		zipFile.delete()

		if (robotlogFile.exists()) {
			RequestUtils.streamFileTo(response, robotlogFile, robotlogFile.name)
			return
		}

		server.sendDownloadErrorFile(response, server.documentRoot)
	}

	private fun isHttpUrl(url: String): Boolean {
		val scheme = try {
			URI(url).scheme
		} catch (e: URISyntaxException) {
			null
		}
		// The comparison ignores case, so HTTPS passes, and a null scheme from an unparseable URL
		// fails both tests.
		return scheme.equals("http", true) || scheme.equals("https", true)
	}

	private fun makeScreenShot(url: String, survey: String, targetfolder: File): Boolean {

		/* makes a screenshot, dont breaks the servlet, if it does not work */
		try {
			// The use blocks close the browser and Playwright even when navigation or a click
			// throws.
			Playwright.create().use { playwright ->
				playwright.chromium()
					.launch().use { browser ->
						val page: Page =
							browser.newContext(
								Browser.NewContextOptions().setViewportSize(1920, 1080)
							).newPage()
						page.navigate(url)

						// check holds the previous page's qname. The loop stops when qname is
						// empty or when it repeats after a click, e.g. q1, q2, q2 stops on the
						// third pass.
						var check = ""
						while (true) {
							page.waitForLoadState()
							/* get current qname */
							val qname = page.querySelector("input[name=qname]").getAttribute("value")

							if (qname.isNotEmpty()) {
								// Each file is named survey_qname_millis.png, so a repeated qname
								// still gets its own file.
								page.screenshot(
									Page.ScreenshotOptions().setFullPage(true).setPath(
										Paths.get(
											targetfolder.absolutePath
													+ "/" + (survey
													+ "_" + qname
													+ "_" + Date().time + ".png")

										)
									)
								)
							}
							page.click("#continuebutton")
							if (qname.isEmpty() || qname == check) {
								break
							}
							check = qname
						}


					}
			}
			return true
		} catch (e: Exception) {
			return false
		}
	}

	@Throws(FileNotFoundException::class)
	fun zipCapture(targetfolder: File, robotLog: File): File {
		/* zip the capture for downloading */
		val zipFile = File(targetfolder.absolutePath + ".zip")
		ZipOutputStream(FileOutputStream(zipFile)).use { fileOutputStream ->

			if (targetfolder.exists()) {
				FileTools.addFolderToZip("", targetfolder.absolutePath, fileOutputStream, null)
			}
			if (robotLog.exists()) {
				FileTools.addFileToZip("", robotLog.absolutePath, fileOutputStream, false, null)
			}
		}

		// The folder is deleted only after the zip stream has been closed by use.
		if (targetfolder.exists()) {
			FileTools.deleteRecursively(targetfolder)
		}
		return zipFile
	}
}
