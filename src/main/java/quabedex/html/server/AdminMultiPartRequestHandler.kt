/*
 * Handles multipart admin uploads by collecting the request parts by name, reading the transfer
 * mode and the file part, and dispatching to a receiver for CAPI case data, survey zips, data
 * files or media files. Each receiver writes through the optional resource access and returns
 * false when it is absent. The zip and CAPI receivers answer the client with plain text valid or
 * invalid and keep their target files under surveyRoot through canonical path checks.
 */
package quabedex.html.server

import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Date
import java.util.TreeMap

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.Part

import quabedex.base.Resources
import quabedex.base.datatransfer.requests.FileTransferType
import quabedex.base.enums.LOGLEVEL
import quabedex.base.filesystem.FileAccess
import quabedex.base.interfaces.IResourceAccess
import quabedex.base.misc.FileTools
import quabedex.html.RequestUtils
import quabedex.html.server.login.LoginID

class AdminMultiPartRequestHandler(
    private val resourceAccess: IResourceAccess?,
    private val surveyRoot: String
) {

    /**
     * Returns false when action is filetransfer, when the mode or file part is missing, for an
     * unmatched transfer type, or after an IOException. A missing surveyname throws
     * IllegalArgumentException, which is not caught here and reaches the caller.
     */
    fun adminMultipart(request: HttpServletRequest, response: HttpServletResponse): Boolean {
        if ( request.getParameter("action") == "filetransfer") {
            return false
        }

        // Keyed by part name, so a repeated name keeps only its last part.
        val parts = TreeMap<String, Part>()
        try {
            for (part in request.parts) {
                parts[part.name] = part
            }
        } catch (e: Exception) {
            println(Resources.DF_YYYYMMDDHHMMSS.format(Date()))
            e.printStackTrace()
        }

        try {
            val mode = getPartString(parts, FileTransferType.getParamName())
            val file = parts["file"]

            if (mode != null && file != null) {
                val survey = getPartString(parts, "surveyname")
                    ?: throw IllegalArgumentException("survey not specified")
                val fileTransferType = FileTransferType.getByValue(mode)
                val filename = getPartString(parts, "filename") // upload survey and file is zip
                var result = false
                when (fileTransferType) {
                    FileTransferType.CAPI_DATAFILE -> result =
                        receiveCapiData(file, parts, survey, response)
                    FileTransferType.SURVEYZIP -> result =
                        receiveSurveyZip(parts, filename, file, survey, request, response)
                    FileTransferType.DATAFILE -> result = receiveDataFile(file, survey)
                    FileTransferType.MEDIAFILE -> result = receiveMediaFile(file, survey)
                    else -> result = false
                }

                return result
            }
        } catch (e: IOException) {
            println(Resources.DF_YYYYMMDDHHMMSS.format(Date()))
            e.printStackTrace()
        }

        return false
    }

    private fun receiveMediaFile(filePart: Part, survey: String): Boolean {
        return if (resourceAccess != null) {
            val media = readInputStreamContent(filePart.inputStream)
            val fileName: String = RequestUtils.getFileName(filePart)
            resourceAccess.writeMediaFile(survey, fileName, media)
            true
        } else false
    }

    private fun receiveDataFile(filePart: Part, survey: String): Boolean {
        return if (resourceAccess != null) {
            val data = readInputStreamContent(filePart.inputStream)
            val fileName: String = RequestUtils.getFileName(filePart)
            resourceAccess.writeTextFile(survey, fileName, data)
            true
        } else false
    }

    private fun receiveSurveyZip(
        parts: Map<String, Part>, filename: String?, filePart: Part,
        survey: String, request: HttpServletRequest, response: HttpServletResponse
    ): Boolean {
        if (resourceAccess == null) return false

        val backupStr = getPartString(parts, "backup")
        val isBackup = backupStr != null && backupStr == "backup"
        var validUpload = false
        // prefix with underscores until the name is free
        var freeName = filename
        var file: File = FileAccess.getFileObject(surveyRoot, freeName)
        // Prefixing repeats until the name is free; for example, with survey.zip and _survey.zip
        // present, the upload lands as __survey.zip.
        while (file.exists()) {
            freeName = "_$freeName"
            file = FileAccess.getFileObject(surveyRoot, freeName)
        }
        // Checked after the free name is chosen, so a name that resolves outside surveyRoot is
        // refused. The refusal still counts as handled and returns true.
        if (!isWithin(File(surveyRoot), file)) {
            resourceAccess.addServerLog(LOGLEVEL.WARNING, "Rejected upload file name: $filename")
            response.writer.write("invalid")
            return true
        }
        // A failed write removes the partial file and leaves validUpload false, so unzipping is
        // skipped.
        if (!FileTools.writeToFile(file, filePart.inputStream)) {
            if (!file.delete()) resourceAccess.addServerLog(
                LOGLEVEL.WARNING,
                "Couldn't delete " + file.absolutePath
            )
        } else {
            validUpload = true
        }
        if (validUpload) {
            validUpload = resourceAccess.unzipSurvey(null, file, survey, isBackup)
        }

        val comp = request.getParameter("company")
        val user = request.getParameter("clientname")
        val pass = request.getParameter("clientpass")
        val id: LoginID = resourceAccess.checkLogin(comp, user, pass)
        // After a successful upload, a non-admin uploader is added once to the survey's access
        // list; admins and failed uploads leave the settings untouched.
        if (validUpload && !id.isAdmin) {
            val settings = resourceAccess.getSurveySettings(survey)
            if (settings != null) {
                val access = settings.access
                if (!access.contains(id.id)) {
                    settings.access = access + id.id
                    resourceAccess.setSurveySettings(survey, settings)
                }
            }
        }

        response.writer.write(if (validUpload) "valid" else "invalid")
        return true
    }

    /**
     * Stores one uploaded case as a zip under surveyRoot/survey and lets resource access unpack
     * it; for survey s1 and lfd 7 the file is s1/s1_7_upload.zip, and a missing lfd part yields
     * s1_null_upload.zip.
     */
    private fun receiveCapiData(
        dataPart: Part,
        parts: Map<String, Part>,
        survey: String,
        response: HttpServletResponse
    ): Boolean {

        if (resourceAccess == null) return false

        // The whole part is read into memory before anything is written.
        val data = readInputStreamContent(dataPart.inputStream)
        val lfd = getPartString(parts, "lfd")
        val respid = getPartString(parts, "respid")

        resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, "Receiving case from CAPI: $lfd")
        val zip = Paths.get(
            surveyRoot,
            survey,
            "${survey}_${lfd}_upload.zip"
        ).toFile()

        val surveyDir = Paths.get(surveyRoot, survey).toFile()
        // Both the survey directory and the zip must stay inside their parents, so a survey or lfd
        // value that escapes them, for instance through .., is refused with invalid.
        if (!isWithin(File(surveyRoot), surveyDir) || !isWithin(surveyDir, zip)) {
            resourceAccess.addSurveyLog(LOGLEVEL.WARNING, survey, "Rejected CAPI upload path for case: $lfd")
            response.writer.write("invalid")
            return true
        }

        // An existing zip with the same name is removed first; if removal fails, this is only
        // logged and the stream below overwrites the file.
        if (zip.exists()) {
            resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, "Zip already existing: ${zip.absolutePath}")
            if (zip.delete()) {
                resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, "Zip removed: ${zip.absolutePath}")
            } else {
                resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, "Couldn't remove zip: ${zip.absolutePath}")
            }
        }
        // Fetched before the try so the catch can still answer invalid.
        val writer = response.writer

        try {
            FileOutputStream(zip).use { outputStream ->
                outputStream.write(data)
            }
            val res = if (resourceAccess.unzipCapiData(survey, respid, lfd, zip).isSuccess()) "valid" else "invalid"
            writer.write(res)
        } catch (e: Exception) {
            writer.write("invalid")
            e.printStackTrace()
        }

        if (Files.deleteIfExists(zip.toPath())) {
            resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, "Cleanup failed: ${zip.absolutePath}")
        }

        return true
    }

    /**
     * Canonical forms resolve .. and symbolic links, and Path.startsWith compares whole name
     * elements, so /data/surveys2/x is not within /data/surveys.
     */
    @Throws(IOException::class)
    private fun isWithin(base: File, target: File): Boolean {
        return target.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
    }

    /**
     * Reads the stream to its end and closes it, holding the whole content in memory.
     */
    @Throws(IOException::class)
    private fun readInputStreamContent(`is`: InputStream): ByteArray {
        `is`.use { inputStream ->
            return inputStream.readBytes()
        }
    }

    @Throws(IOException::class)
    fun getPartString(parts: Map<String, Part>, key: String): String? {
        val part = parts[key]
        return part?.partToString()
    }

    @Throws(IOException::class)
    private fun Part.partToString(): String {
        val stream = inputStream
        stream.use { `is` ->
            val buf = `is`.readBytes()
            return String(buf, Charsets.UTF_8)
        }
    }
}
