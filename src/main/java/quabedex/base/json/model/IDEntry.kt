/*
 * Holds one respondent ID with its state, password, mode and interviewer, and turns CSV uploads
 * into lists of such entries. An entry can be built from the space-separated form that fileString
 * writes, and merge copies selected fields from another entry. getPreloadContents reads a header
 * row and works out which optional columns exist and where the preload columns start. It then
 * checks each data row and builds an entry whose preloads map holds that row's preload cells. Rows
 * that fail go into the ignore lists of the returned result instead of the ID lists.
 */
package quabedex.base.json.model

import java.io.InputStream
import java.io.Serializable
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale

import quabedex.base.Resources
import quabedex.base.enums.IDSTATE
import quabedex.base.enums.MIXEDMODE
import quabedex.base.interfaces.IResourceAccess
import quabedex.base.misc.EncryptUtils
import quabedex.base.misc.FileTools
import quabedex.base.misc.StringTools
import quabedex.base.misc.Utils

class IDEntry : Serializable {
    /**
     * Set from the CSV type column: true when that column is M in any case.
     */
    var isMulti = false
    /**
     * Null until setPreload runs; it then maps each preload header to this entry's cell, in column
     * order.
     */
    var preloads: MutableMap<String, String>? = null
    var stateByData: IDSTATE? = null
    var respid = ""
    var interviewer = ""
    var mode = MIXEDMODE.undef
    var password: String? = ""
    var state = IDSTATE.fresh

    constructor() {}
    /**
     * Reads the fileString layout: respid, state, password, mode and interviewer, in that order
     * and one space apart, and missing trailing fields keep their defaults. A string with more
     * than five parts leaves every field at its default. For example, the fileString "r1 fresh h
     * " is trimmed to "r1 fresh h", which gives state fresh, password "h" and mode undef.
     */
    constructor(s: String) {
        var parts = s.trim().split(" ")

        parts = parts.map { obj: String -> obj.trim() }
        if (parts.size == 0 || parts.size > 5) return
        respid = parts[0]
        // A single part means no state was written, so the entry counts as fresh; an unknown state
        // name becomes undef.
        state = if (parts.size == 1) IDSTATE.fresh else getStateFromString(parts[1])
        if (parts.size > 2) password = parts[2]
        if (parts.size > 3) mode = getModeFromString(parts[3])
        if (parts.size > 4) interviewer = parts[4]
    }

    /**
     * Copy IDEntry by (some) values of the new IDEntry
     *
     * @param other The given IDEntry with the new data
     * @param overridePasswords Whether a new password should be set or not
     * @param overrideModes Whether a new mode should be set or not
     */
    fun merge(other: IDEntry, overridePasswords: Boolean, overrideModes: Boolean): Boolean {
        // The interviewer is always taken over but never counts as a change, so the result is true
        // only when a flag-enabled password or mode actually differed.
        var changed = false
        interviewer = other.interviewer
        if (overridePasswords && this.password != other.password) {
            changed = true
            this.password = other.password
        }
        if (overrideModes && this.mode != other.mode) {
            changed = true
            this.mode = other.mode
        }
        return changed
    }

    /**
     * Writes the form that the string constructor reads back, and an undef mode is written as an
     * empty field. For example, password "h", mode undef and no interviewer give "r1 fresh h  "
     * with two trailing spaces.
     */
    val fileString: String
        get() {
            val m = if (mode === MIXEDMODE.undef) "" else mode.name
            val sb = StringBuilder(respid)
            sb.append(' ').append(state.name)
            // The interviewer is written only together with the password and mode fields, and all
            // three are dropped when they are all empty.
            if (!m.isEmpty() || !password.isNullOrEmpty() || interviewer.isNotEmpty()) sb.append(' ').append(password ?: "").append(' ').append(m).append(' ').append(interviewer)
            return sb.toString()
        }

    fun getModeFromString(s: String): MIXEDMODE {
        // valueOf is case-sensitive and throws for unknown names, which map to undef.
        return try {
            MIXEDMODE.valueOf(s)
        } catch (e: Exception) {
            MIXEDMODE.undef
        }
    }

    fun getStateFromString(s: String): IDSTATE {
        // Same lookup as getModeFromString: any name that is not an exact IDSTATE constant gives
        // undef.
        return try {
            IDSTATE.valueOf(s)
        } catch (e: Exception) {
            IDSTATE.undef
        }
    }

    /**
     * Pairs header[i] with content[i] for every i from startIndex on, so content must be at least
     * as long as header; a fresh map replaces any earlier preloads.
     */
    fun setPreload(header: Array<String>, content: Array<String>, startIndex: Int) {
        val map: MutableMap<String, String> = LinkedHashMap()
        for (i in startIndex until header.size) map[header[i]] = content[i]
        preloads = map
    }

    /**
     * Lists every field except preloads, space-separated; a null password prints as null.
     */
    override fun toString(): String {
        return "$respid $state $password $mode $interviewer $isMulti"
    }

    companion object {
        private const val serialVersionUID = -4166714627226147471L
        /**
         * The header must start with ID and T. PW, MODE and INT are recognised only at indices 2,
         * 3 and 4, and each one found adds one to qstart, the first preload column. For example,
         * ID,T,PW,MODE,INT,q1,q2 gives qstart 5 and preload columns q1 and q2. contents keeps the
         * last accepted row per ID, or null when the latest row for that ID was rejected.
         */
        @JvmStatic
        fun getPreloadContents(inputStream: InputStream?, survey: String, ra: IResourceAccess): PreloadContent {
            val sIds: MutableList<IDEntry> = ArrayList()
            val mIds: MutableList<IDEntry> = ArrayList()
            val ret = IDUploadResult()
            var head: Array<String> = emptyArray()
            val contents: MutableMap<String, Array<String>?> = HashMap()
            // Stays 2 when the header is invalid, meaning the first column after ID and T.
            var qstart = 2
            try {
                // Any exception is printed and added to the error log, and whatever was collected
                // up to that point is still returned.
                Utils.getDefaultCSVRReader(FileTools.getUTF8BufferedReader(inputStream)).use { cr ->
                    val csvIter = cr.iterator()
                    head = csvIter.next()
                    var ok = isValidHeader(head)
                    var pw = false
                    var mode = false
                    var it = false
                    if (ok) {
                        pw = headerHasColumn(head, "PW", 2)
                        if (pw) qstart = 3
                        mode = headerHasColumn(head, "MODE", 3)
                        if (mode) qstart++
                        it = headerHasColumn(head, "INT", 4)
                        if (it) qstart++
                        if (head.size > qstart) ok = isValidPreloadHeader(head, survey, qstart, ra)
                    } else {
                        qstart = 2
                    }

                    if (ok) {
                        val interviewers = HashSet<String>()
                        // With an INT column, only interviewers listed in the survey's access
                        // settings are accepted; without settings the set stays empty, so any row
                        // naming an interviewer is rejected.
                        if (it) {
                            val settings = ra.getSurveySettings(survey)
                            if (settings != null) interviewers.addAll(settings.access)
                        }
                        while (csvIter.hasNext()) {
                            val entry = csvIter.next()
                            // A row is kept only if its ID is non-empty, its column count equals
                            // the header's, its type is s or m in any case and its ID passes
                            // syntaxValid.
                            ok = true
                            ok = if (entry[0].length > 0) ok else false
                            // rows with a single column have no type and are ignored below
                            val type = if (entry.size > 1) entry[1].lowercase(Locale.getDefault()) else ""
                            ok = if (entry.size != head.size) false else ok
                            ok = if (ok) validateType(type) else ok
                            ok = if (ok) syntaxValid(entry[0]) else ok
                            if (!ok) {
                                ret.idsIgnored.add(entry[0])
                                ret.preloadsIgnored.add(entry[0])
                                // A null value marks this ID as rejected in contents.
                                contents[entry[0]] = null
                                continue
                            }
                            // A repeated ID is flagged in preloadsIgnored, but its row still
                            // replaces the earlier one and a second entry is added below.
                            if (contents.containsKey(entry[0])) ret.preloadsIgnored.add(entry[0])
                            contents[entry[0]] = entry
                            // Gives null when the MODE cell is not an exact MIXEDMODE name, an
                            // empty cell included.
                            val id = fromCSVImport(entry, pw, mode, it)
                            if (id == null) {
                                ret.idsIgnored.add(entry[0])
                                ret.preloadsIgnored.add(entry[0])
                                contents[entry[0]] = null
                                continue
                            }
                            // The earlier column-count check keeps entry as long as head, which
                            // setPreload needs.
                            id.setPreload(head, entry, qstart)
                            if (it && StringTools.notNullOrEmpty(id.interviewer) && !interviewers.contains(id.interviewer)) {
                                ret.idsIgnored.add(entry[0])
                                ret.preloadsIgnored.add(entry[0])
                                contents[entry[0]] = null
                                continue
                            }
                            if (!id.isMulti) sIds.add(id) else mIds.add(id)
                        }
                    } else {
                        ret.errLog.add(Resources.getResourceString("ERR_INVALID_CSV_HEADER"))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ret.errLog.add(e.toString())
            }
            return PreloadContent(sIds, mIds, contents, ret, head, qstart)
        }

        @JvmStatic
        fun syntaxValid(respid: String): Boolean {
            // Whole-string match of one or more ASCII letters in any case, digits, hyphens or
            // underscores, so an empty ID fails.
            return respid.matches("(?i)[-_a-z0-9]+".toRegex())
        }

        /**
         * Expects an already lowercased type, as getPreloadContents passes it.
         */
        fun validateType(type: String): Boolean {
            return type == "s" || type == "m"
        }

        /**
         * Reads PW, MODE and INT from indices 2, 3 and 4, the same fixed positions headerHasColumn
         * checks.
         */
        private fun fromCSVImport(csv: Array<String>, pw: Boolean, mode: Boolean, it: Boolean): IDEntry? {
            if (csv.size < 2) return null
            val respid = csv[0]
            if (!syntaxValid(respid)) return null
            val id = IDEntry()
            id.respid = respid
            id.isMulti = csv[1].equals("M", ignoreCase = true)
            // Multi entries get state undef; single entries keep the default fresh.
            id.state = if (id.isMulti) IDSTATE.undef else id.state
            // Only a hash of a non-empty password is stored; an empty cell stays an empty string.
            if (pw) id.password = if (csv[2].isNullOrEmpty()) "" else EncryptUtils.getPwHash(csv[2])
            if (mode) {
                try {
                    id.mode = MIXEDMODE.valueOf(csv[3])
                } catch (e: Exception) {
                    return null
                }
            }
            if (it) id.interviewer = csv[4]
            return id
        }

        private fun headerHasColumn(header: Array<String>, column: String, index: Int): Boolean {
            // Gives false rather than failing when the header is too short to reach the index.
            return if (header.size < index + 1) {
                false
            } else header[index].equals(column, ignoreCase = true)
        }

        private fun isValidHeader(head: Array<String>?): Boolean {
            // Both names match case-insensitively, and a header shorter than two cells is invalid.
            return !(head == null || head.size < 2 || !head[0].equals("ID", true) || !head[1].equals("T", true))
        }

        /**
         * Compares the upload's preload columns with the survey's stored header, offset by qstart
         * - 1. For example, with 7 header cells and qstart 5 the stored header must have 3
         * entries, head[5] is compared to h[1] and head[6] to h[2], and h[0] is not compared. With
         * no stored header, or an empty one, any preload columns pass.
         */
        private fun isValidPreloadHeader(head: Array<String>, survey: String, qstart: Int, ra: IResourceAccess): Boolean {
            val h = ra.getPreloadHeader(survey)
            if (h != null && h.isNotEmpty()) {
                if (h.size != head.size - (qstart - 1)) return false
                for (i in qstart until head.size) if (head[i] != h[i - (qstart - 1)]) return false
            }
            return true
        }
    }
}
