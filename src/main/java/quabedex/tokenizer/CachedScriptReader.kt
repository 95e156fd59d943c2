/*
 * Holds a compiled script as a replayable list of token conductors, together with the survey's
 * folder snapshot and an optional HTML template. The constructor drains another reader into the
 * list, and this reader then serves conductors by index through tokens, hasMore and pushback.
 * getCopy hands out further readers over the same list, each with its own position. latestAccess
 * is refreshed on creation and on each copy, and expired uses it.
 */
package quabedex.tokenizer

import java.util.ArrayList
import java.util.Date
import quabedex.base.StringPool
import quabedex.base.filesystem.IDManager
import quabedex.base.interfaces.IQdotScriptReader
import quabedex.base.interfaces.IResourceAccess
import quabedex.base.misc.FolderSnapshot
import quabedex.html.qview.HTMLTemplate
import quabedex.tokenizer.tokens.conductors.ITokenConductor

/**
 * caching a compiled script to the tokenconductors. note - we are referencing optional html template stuff to here :(
 * also holding the snapshot of the survey
 */
class CachedScriptReader(
    private val resourceAccess: IResourceAccess,
    qScriptReader: IQdotScriptReader?,
    val survey: String,
    vararg pDefines: String?
) : IQdotScriptReader {

    /**
     * Shared between a reader and every copy made by getCopy; only position belongs to each
     * reader.
     */
    private var list: MutableList<ITokenConductor>
    private var position = 0

    val defines: List<String> = pDefines.filterNotNull()
    var latestAccess: Date = Date()
        private set

    var snapshot: FolderSnapshot
    var htmlTemplate: HTMLTemplate? = null

    init {
        list = ArrayList()
        setLatestAccess()
        snapshot = resourceAccess.getSkriptSnapshot(survey)
        if (qScriptReader != null) {
            while (qScriptReader.hasMore()) {
                // Reading tokens advances the source reader, so the source ends exhausted; null
                // conductors are skipped.
                val tokenConductor = qScriptReader.tokens
                if (tokenConductor != null) {
                    list.add(tokenConductor)
                }
            }
            // reuse the template of a cached reader, otherwise load it from the survey resources
            htmlTemplate = if (qScriptReader is CachedScriptReader) qScriptReader.htmlTemplate else null
            if (htmlTemplate == null) {
                val stringList = resourceAccess.getTextResource(survey, "template.html")
                htmlTemplate = if (stringList != null) HTMLTemplate(stringList) else null
            }
        }
    }

    fun getCopy(): CachedScriptReader {
        // The constructor reads this reader from its current position to the end, leaving position
        // at list.size; the copy starts at 0.
        val copy = CachedScriptReader(resourceAccess, this, survey, *defines.toTypedArray())
        setLatestAccess()
        // Replaces the copy's freshly filled list with this one, so both index the same
        // conductors.
        copy.list = list
        return copy
    }

    /**
     * read next token chunk
     */
    override val tokens: ITokenConductor
        get() = list[position++]

    /**
     * read, if more "chunks" of data are present
     */
    override fun hasMore(): Boolean {
        return position < list.size
    }

    override fun pushback() {
        // Steps back one conductor so the next tokens read returns it again; position is not
        // bounded here.
        position--
    }

    private fun setLatestAccess() {
        latestAccess = Date()
    }

    fun expired(): Boolean {
        // True once more than 3,600,000 ms have passed since creation or the last getCopy.
        return Date().time - latestAccess.time > hour
    }

    override fun toString(): String {
        return "$survey-$defines"
    }

    fun identity(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append(survey)
        for (string in defines) {
            // Defines are appended without separators, so survey "s1" with defines a and b gives
            // "s1ab".
            stringBuilder.append(string)
        }
        return stringBuilder.toString()
    }

    fun close() {
        StringPool.clear()
        IDManager.getInstance(null, null).removeFromLfdMap(survey)
        resourceAccess.clearSettingsCache(survey)
    }

    companion object {
        private const val hour = 60 * 60 * 1000
    }
}
