/*
 * Handles multipart uploads on the filetransfer route. Requests whose Accept header asks for JSON
 * are dispatched by a transfer-type part to a data-file, media-file, survey-zip or CAPI-case
 * handler; all other requests go to the admin multipart handler. Each handler reads its upload
 * from request parts, writes through server.fileAccess and returns a DefaultResponse, which
 * process serializes as JSON. init must run before process because it sets the lateinit server and
 * builds the admin handler; until then JSON requests come back as error responses and other
 * requests return false.
 */
package quabedex.html.server.commands.publicRoutes

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Date

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.Part

import quabedex.base.Resources
import quabedex.base.datatransfer.requests.FileTransferType
import quabedex.base.enums.LOGLEVEL
import quabedex.base.filesystem.FileAccess
import quabedex.base.json.model.DefaultResponse
import quabedex.base.misc.FileTools
import quabedex.base.misc.StringTools
import quabedex.html.RequestUtils
import quabedex.html.server.AdminMultiPartRequestHandler
import quabedex.html.server.SurveyServer
import quabedex.html.server.commands.base.Route
import quabedex.html.server.login.LoginID

@Route("filetransfer")
class FileTransfer {

    lateinit var server: SurveyServer
    /**
     * Built by init; while it is null, non-JSON requests make process return false.
     */
    var adminMultiPartRequestHandler:AdminMultiPartRequestHandler?=null
    fun process(request: HttpServletRequest, response: HttpServletResponse):Boolean {
        // Parts are keyed by name; if two parts share a name, associateBy keeps the last one.
        val parts = request.parts.associateBy { it.name }
        // A missing Accept header counts as not JSON, so such requests take the admin path.
        val isJsonRequest = request.getHeader("Accept")?.contains("application/json")?: false
        return if (isJsonRequest) {
                val result = try {
                    multiPartController(parts, request)
                } catch (ex: Exception) {
                    // Backstop for anything that escapes the controller; its message is only the
                    // current timestamp.
                    DefaultResponse.Error(Resources.DF_YYYYMMDDHHMMSS.format(Date()))
                }
                // Only UNKNOWN_ROUTE and MISSING_PARAMS errors are withheld, so nothing is written
                // and process returns false; every other error is still sent as JSON and process
                // returns true.
                val requestIsValid = requestIsValid(result)
                if (requestIsValid){
                    response.contentType = "application/json"
                    response.writer.write(StringTools.toJson(result.toDTO()))
                }
                requestIsValid
        } else adminMultiPartRequestHandler?.adminMultipart(request, response) ?:false
    }

    /**
     * A response counts as sendable unless it is an Error whose code is 1 (unknown type) or 2
     * (missing params).
     */
    private fun requestIsValid(result: DefaultResponse): Boolean {
        return when (result) {
            is DefaultResponse.Error -> when (result.code) {
                    FileTransferReturnCode.UNKNOWN_ROUTE.code -> false
                    FileTransferReturnCode.MISSING_PARAMS.code -> false
                    else -> true
            }
            is DefaultResponse.Success -> true
        }

    }

    /**
     * Requires the transfer-type part, a file part and a non-empty surveyname, otherwise it
     * answers MISSING_PARAMS. The type string then picks the handler, and an unmapped value
     * answers UNKNOWN_ROUTE.
     */
    private fun multiPartController(parts: Map<String, Part>, req:HttpServletRequest):DefaultResponse{
        return try {
            val messageType = getPartString(parts, FileTransferType.getParamName())
            val datafile = parts["file"]
            val survey = getPartString(parts,"surveyname")
            if (messageType != null && datafile != null && !survey.isNullOrEmpty())
                when(FileTransferType.getByValue(messageType)){
                    FileTransferType.DATAFILE -> receiveDataFile(datafile, survey)
                    // Login is checked only for this type, and it reads the company, clientname
                    // and clientpass request parameters rather than parts; the resulting LoginID
                    // decides whether the uploader is added to the survey's access list.
                    FileTransferType.SURVEYZIP -> receiveSurveyZip(parts, getPartString(parts,"filename"), datafile, survey,
                            server.fileAccess.checkLogin(req.getParameter("company"),
                            req.getParameter("clientname"),
                            req.getParameter("clientpass")))
                    FileTransferType.MEDIAFILE -> receiveMediaFile(datafile, survey)
                    FileTransferType.CAPI_DATAFILE -> receiveCapiData(datafile, parts, survey)
                    else -> DefaultResponse.Error(FileTransferReturnCode.UNKNOWN_ROUTE.msg, FileTransferReturnCode.UNKNOWN_ROUTE.code)
                }
            else DefaultResponse.Error(FileTransferReturnCode.MISSING_PARAMS.msg, FileTransferReturnCode.MISSING_PARAMS.code)
        } catch (ex: Throwable){
            // Any throwable, including an unset server, becomes an error prefixed with the
            // timestamp.
            DefaultResponse.Error(Resources.DF_YYYYMMDDHHMMSS.format(Date()) + ": server could not process the request")
        }
    }

    private fun receiveMediaFile(datafile: Part, survey: String): DefaultResponse {
        // The read happens outside the try, so a read failure is handled by multiPartController's
        // catch instead of the one below.
        val content = readInputStreamContent(datafile.inputStream)
        val fileName = RequestUtils.getFileName(datafile)
        return try {
            server.fileAccess.writeMediaFile(survey, fileName, content)
            DefaultResponse.Success()
        } catch (ex: Throwable) {
            DefaultResponse.Error(ex.message)
        }
    }

    private fun receiveDataFile(datafile: Part, survey: String): DefaultResponse {
        val content = readInputStreamContent(datafile.inputStream)
        val fileName = RequestUtils.getFileName(datafile)
        return try {
            server.fileAccess.writeTextFile(survey,fileName,content)
            DefaultResponse.Success()
        }catch(ex:Throwable){
            DefaultResponse.Error(ex.message)
        }
    }


    /**
     * Stores the zip under surveyRoot with a free name, unpacks it into the survey, and grants a
     * non-admin uploader access.
     */
    private fun receiveSurveyZip(parts: Map<String, Part>, filename:String?, datafile: Part, survey:String, loginId: LoginID): DefaultResponse {
        if (server.fileAccess==null) return DefaultResponse.Error("Missing file access, could not write data")
        val mergeZipString = getPartString(parts, "backup")
        var result = true
        // Only the exact string "backup" in the backup part turns on merging; an absent part gives
        // null and therefore false.
        val mergeZip = mergeZipString =="backup"
        var zipFile = FileAccess.getFileObject(server.surveyRoot,filename)
        // prefix underscores until the name is free
        var zipName = "$filename"
        // For example, if a.zip and _a.zip already exist, the upload is stored as __a.zip.
        while (zipFile.exists()) {
            zipName = "_$zipName"
            zipFile = FileAccess.getFileObject(server.surveyRoot,zipName)
        }
        // The check runs on the final name after renaming, so a filename whose .. segments
        // normalize outside surveyRoot is rejected before anything is written.
        if (!isInsideBase(Paths.get(server.surveyRoot), zipFile)) return DefaultResponse.Error("Invalid file name")
        val success = FileTools.writeToFile(zipFile, datafile.inputStream)
        if (!success) {
            // A partial file is removed after a failed write, and a failed removal is only logged;
            // the result is false either way.
            if (!zipFile.delete())
                server.fileAccess.addServerLog(LOGLEVEL.WARNING, "Couldn't delete ${zipFile.absolutePath}")
            result = false
        }
        if (result)
            // Unzipping runs only after a successful write, and its first argument is passed as
            // null.
            result = server.fileAccess.unzipSurvey(null, zipFile, survey, mergeZip)

        // A non-admin uploader is appended to the access list once. If the settings are missing,
        // this step is skipped and success still stands.
        if (result && !loginId.isAdmin){
            val settings = server.fileAccess.getSurveySettings(survey)
            if (settings != null) {
                if (!settings.access.contains(loginId.id)) {
                    settings.access = settings.access + loginId.id
                    server.fileAccess.setSurveySettings(survey, settings)
                }
            }
        }

        return if (result) DefaultResponse.Success() else DefaultResponse.Error("Unexpected error while receiving data")
    }

    /**
     * Writes a CAPI case to <survey>_<lfd>_upload.zip in the survey directory, unpacks it with
     * unzipCapiData, then removes it. For example, survey s1 with lfd 7 gives s1_7_upload.zip, and
     * an absent lfd part gives s1_null_upload.zip.
     */
    private fun receiveCapiData(datafile: Part, parts: Map<String, Part>, survey:String): DefaultResponse {
        if (server.fileAccess==null) return DefaultResponse.Error("Missing file access, could not write data")
        val content = readInputStreamContent(datafile.inputStream)
        val lfd = getPartString(parts, "lfd")
        val respid = getPartString(parts, "respid")
        server.fileAccess.addSurveyLog(LOGLEVEL.INFO,survey,"Receiving case from CAPI: $lfd")
        val surveyDir = Paths.get(server.surveyRoot, survey)
        val zipFile = Paths.get(server.surveyRoot, survey, "${survey}_${lfd}_upload.zip").toFile()
        // Both checks are needed: the first rejects a survey name that escapes surveyRoot, and the
        // second rejects an lfd carrying separators and .. segments that escape the survey
        // directory.
        if (!isInsideBase(Paths.get(server.surveyRoot), surveyDir.toFile()) || !isInsideBase(surveyDir, zipFile))
            return DefaultResponse.Error("Invalid survey or case identifier")
        // An earlier upload of the same case is replaced; if deletion fails, that is logged and
        // FileOutputStream then overwrites the file.
        if (zipFile.exists()) {
            server.fileAccess.addSurveyLog(LOGLEVEL.INFO,survey,"Zip already existing: ${zipFile.absolutePath}")
            if (!zipFile.delete())
                server.fileAccess.addSurveyLog(LOGLEVEL.INFO,survey,"Couldn't remove zip: ${zipFile.absolutePath}")
        }
        // The result is whatever unzipCapiData returns; an exception from writing or unzipping
        // becomes an error naming respid and lfd.
        val result = try {
            FileOutputStream(zipFile).use { out ->
                out.write(content) }
            server.fileAccess.unzipCapiData(survey, respid, lfd, zipFile)
        }catch (ex:Exception){
            val response = DefaultResponse.Error("Could not write data to filesystem for received case $respid-$lfd")
            ex.printStackTrace()
            response
        }
        // The zip is removed whether or not the unzip succeeded.
        if (Files.deleteIfExists(zipFile.toPath()))
            server.fileAccess.addSurveyLog(LOGLEVEL.INFO,survey,"Cleanup failed: ${zipFile.absolutePath}")
        return result
    }

    /**
     * Both paths are made absolute and stripped of . and .. before a component-wise prefix test,
     * so /data/s2 is not inside /data/s but /data/s/../s/x is. Symbolic links are not resolved.
     */
    private fun isInsideBase(base: Path, file: File): Boolean {
        val basePath = base.toAbsolutePath().normalize()
        return file.toPath().toAbsolutePath().normalize().startsWith(basePath)
    }

    /**
     * Reads the whole upload into memory and closes the stream.
     */
    private fun readInputStreamContent(data: InputStream): ByteArray = data.use { inputStream ->
        inputStream.readBytes()
    }

    /**
     * Returns null when the part is absent, otherwise its body decoded as UTF-8; an empty part
     * gives an empty string.
     */
    fun getPartString(parts: Map<String, Part>, key:String): String? {
        val part = parts[key] ?: return null
        return partToString(part)
    }

    private fun partToString(part: Part): String = part.inputStream.use { inputStream ->
        inputStream.readBytes().toString(Charsets.UTF_8)
    }

    /**
     * The admin handler receives the file access and survey root that the server holds at this
     * moment.
     */
    fun init(server: SurveyServer) {
        this.server = server
        adminMultiPartRequestHandler = AdminMultiPartRequestHandler(server.fileAccess, server.surveyRoot)
    }

}
