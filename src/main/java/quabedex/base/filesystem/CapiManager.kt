/*
 * Keeps, for each survey and interviewer, a JSON set of the case ids cached on that interviewer's
 * client in the survey's capi folder, plus a one-line file holding the survey's origin url. The
 * three cache methods are synchronized on the instance. Add and remove reload the set through
 * getCapiDataAtClient and write all of it back, so each change rewrites the whole file. Read and
 * write failures are logged to the server log, not thrown.
 */
package quabedex.base.filesystem

import com.google.gson.reflect.TypeToken
import quabedex.base.enums.LOGLEVEL
import quabedex.base.filesystem.logging.LogManager
import quabedex.base.misc.FileTools
import quabedex.html.server.SurveyServer
import quabedex.html.server.login.LoginID
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files

class CapiManager(server: SurveyServer, val logManager: LogManager) {
    private val surveyRoot: String = server.surveyRoot

    /**
     * helper function. Returns the case ids cached at the client of the given interviewer
     */
    @Synchronized
    fun getCapiDataAtClient(survey: String?, interviewer: String): MutableSet<String> {
        val jsonFile = FileAccess.getFileObject(surveyRoot, survey, "capi", "$interviewer.json")
        // A missing or unreadable file yields this empty set, so callers can add to the result
        // without a null check.
        var caseids: MutableSet<String> = HashSet()
        if (jsonFile.exists()) {
            try {
                caseids = FileTools.readFromJsonFile(jsonFile, object : TypeToken<Set<String?>?>() {}.type, "UTF-8") as MutableSet<String>
            } catch (e: IOException) {
                logManager.addServerLog(LOGLEVEL.ERROR, "Couldn't read ${jsonFile.absolutePath}")
            }
        }
        return caseids
    }

    /**
     * store cases at client
     */
    @Synchronized
    fun addToCapiDataAtClient(survey: String?, interviewer: String, vararg caseids: String) {
        val jsonFile: File = FileAccess.getFileObject(surveyRoot, survey, "capi", "$interviewer.json")
        val cases = getCapiDataAtClient(survey, interviewer)
        // The set drops duplicates, so adding an id that is already cached leaves the stored
        // content the same.
        cases.addAll(listOf(*caseids))
        try {
            FileTools.writeJsonToFile(jsonFile, cases, "UTF-8")
        } catch (e: IOException) {
            logManager.addServerLog(LOGLEVEL.ERROR, "Couldn't write ${jsonFile.absolutePath}")
        }
    }

    /**
     * Remove one or more cases as already saved. If no cases are left, the json-file is deleted
     */
    @Synchronized
    fun removeFromCapiDataAtClient(loginId: LoginID?, survey: String?, interviewer: String, vararg caseids: String) {
        val jsonFile = FileAccess.getFileObject(surveyRoot, survey, "capi", "$interviewer.json")
        // Without a cache file there is nothing to remove, and no file is created.
        if (!jsonFile.exists()) return
        val cases = getCapiDataAtClient(survey, interviewer)
        for (id in caseids) {
            if (cases.contains(id)) {
                cases.remove(id)
                // A removal is logged to the survey log only when a login id is given; ids not in
                // the set are skipped silently.
                if (loginId != null) {
                    logManager.addSurveyLog(
                            LOGLEVEL.INFO,
                            survey,
                            String.format("%s removed %s from clients cache %s", loginId.id, id, interviewer)
                    )
                }
            }
        }

        try {
            if (cases.isEmpty()) {
                // An empty set deletes the file instead of writing an empty set. A failed delete
                // is turned into an IOException so it reaches the same error log as a failed
                // write.
                if (!jsonFile.delete()) throw IOException()
            } else {
                FileTools.writeJsonToFile(jsonFile, cases, "UTF-8")
            }
        } catch (e: IOException) {
            logManager.addServerLog(LOGLEVEL.ERROR, "Couldn't write or delete ${jsonFile.absolutePath}")
        }
    }

    /**
     * Reads the stored origin url of the survey, or null if none was stored
     */
    fun getSurveyOriginUrl(survey: String): String? {
        val sourceUrlFile: File = FileAccess.getFileObject(surveyRoot, survey, "capi", "surveyurl.lst")
        // Only the first line is returned; saveSurveyOriginUrl writes the url without a line
        // break, so it is read back whole.
        return if (sourceUrlFile.exists()) Files.readAllLines(sourceUrlFile.toPath()).first() else null
    }

    /**
     * Stores the origin url of the survey
     */
    fun saveSurveyOriginUrl(survey: String, originUrl: String) {
        val sourceUrlFile: File = FileAccess.getFileObject(surveyRoot, survey, "capi", "surveyurl.lst")
        // Creates the capi folder if needed; Files.write then replaces any earlier url.
        sourceUrlFile.parentFile.mkdirs()
        Files.write(sourceUrlFile.toPath(), originUrl.toByteArray(StandardCharsets.UTF_8))
    }

}
