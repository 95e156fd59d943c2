package quabedex.base.json.model

import quabedex.base.enums.CAPI_INTERVIEW_MODE
import quabedex.base.enums.CAPI_SYNC_MODE
import quabedex.base.enums.ID_SOURCE
import quabedex.base.misc.StringTools
import java.io.Serializable
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Objects

/**
 * Ansteuerbare Einstellungen für ein Survey.
 *
 */
@Suppress("unused")
class SurveySettings : Serializable {

    /** Name des Surveys  */
    @JvmField
    var name: String? = null

    /** Kunde  */
    var customer: String? = null

    /** Zugriff auf das Surveys (Login)  */
    var access: List<String> = LinkedList()

    /** Allgemeiner Dateizeitstempel des Surveys  */
    var filingDate: Date? = null

    /** Dateizeitstempel des Surveys im Archiv  */
    var tsArchive: Date? = null

    /** Versions-Anzeige des Surveys  */
    var version: Long = 1

    /** AKTIV Flag  */
    var active = true

    /** Infotexte in verschiedenen Sprachen  */
    var languages: MutableMap<String, String> = LinkedHashMap()

    /** Interview-Modus CAPi  */
    var capiMode = CAPI_INTERVIEW_MODE.anonymous

    /** Sync-Modus CAPi  */
    var capiSyncMode = CAPI_SYNC_MODE.manual

    @Suppress("MemberVisibilityCanBePrivate")
    var capiSyncApiKey: String = ""

    /** ID-Source  */
    private var idSource = ID_SOURCE.filesystem

    /** Akzeptiert unbekannte IDs  */
    var acceptUnknownIDs = false

    /** Server; ein leerer Wert wird als null gespeichert  */
    var server: String? = null
        set( s ) {
            field = if( s == null || s.isEmpty() ) null else s
        }

    /** Cati-Server-Einstellungen  */
    var catiSettings: CatiSettings? = null

    /** Interview-Tags  */
    @JvmField
    var tags: MutableSet<String> = HashSet()

    var debug = false

    /**
     * Gibt an, ob im Testmodus oder im Produktivmodus gearbeitet wird.
     */
    var testmode = true

    /**
     * URL-Parameter für die Interview-ID.
     * Default = `respid`
     */
    private var urlParameter = "respid"

    @JvmField
    var title = ""

    /**
     * Framework Cookies
     */
    var usesCookies = false

    fun getIdSource(): ID_SOURCE {
        return idSource
    }

    /**
     * Setzt die ID-Source, null wird ignoriert
     * @param value ID-Source
     */
    fun setIdSource(value: ID_SOURCE?) {
        if (value != null) idSource = value
    }

    fun getUrlParameter(): String {
        return urlParameter
    }

    /**
     * Setzt den URL-Parameter, null oder leer wird ignoriert
     * @param value Parametername
     */
    fun setUrlParameter(value: String?) {
        if (StringTools.notNullOrEmpty(value)) {
            urlParameter = value!!
        }
    }

    /**
     * Setzt den Namen, null oder leer wird ignoriert
     * @param name Name des Surveys
     */
    fun setName(name: String?) {
        if (StringTools.notNullOrEmpty(name)) this.name = name
    }

    fun getTitle(): String {
        return title
    }

    /**
     * Setzt den Titel, null wird ignoriert
     * @param title Titel
     */
    fun setTitle(title: String?) {
        // Unlike setName, an empty title is accepted.
        if (title != null) this.title = title
    }

    /**
     * Gleichbedeutend mit [testmode]
     * @return boolean
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun hasTestmode(): Boolean {
        return testmode
    }

    /**
     * Zugriff setzen, null-Einträge werden verworfen
     * @param access Logins
     */
    fun setAccess(vararg access: String?) {
        // Builds a new list, so the passed array is not shared.
        this.access = access.filterNotNull().toMutableList()
    }

    /**
     * Ersetzt die Interview-Tags, null wird ignoriert
     * @param tags Tags
     */
    fun setTags(tags: MutableSet<String>?) {
        // The given set itself is stored, so later changes by the caller show here.
        if (tags != null) this.tags = tags
    }

    /**
     * Trennt die Interview-Tags an Leerzeichen
     * @param tags Tags als String
     */
    fun setTags(tags: String?) {
        if (tags != null) {
            // A non-null string replaces all tags. Tokens are lowercased, and the empty tokens
            // left by runs of whitespace are skipped, e.g. " A  b a " gives {"a", "b"}. A blank
            // string leaves no tags.
            this.tags.clear()
            for (token in tags.lowercase(Locale.getDefault())
                .trim { it <= ' ' }.split("\\s".toRegex())
                .dropLastWhile { it.isEmpty() }.toMutableSet()) if (token.isNotEmpty()) this.tags.add(
                token
            )
        }
    }

    /**
     * Setzt den CAPi-Modus, ungültige Werte werden ignoriert
     * @param capiMode Name des Modus
     */
    fun setCapiMode(capiMode: String?) {
        try {
            // A null name throws at !! and an unknown or wrongly cased name makes valueOf throw;
            // both are caught.
            this.capiMode = CAPI_INTERVIEW_MODE.valueOf(capiMode!!)
        } catch (ex: Exception) {
            // ungültiger Wert: bisheriger Modus bleibt
        }
    }

    /**
     * Setzt den CAPi-Sync-Modus, ungültige Werte werden ignoriert
     * @param capiSyncMode Name des Modus
     */
    fun setCapiSyncMode(capiSyncMode: String?) {
        try {
            this.capiSyncMode = CAPI_SYNC_MODE.valueOf(capiSyncMode!!)
        } catch (ex: Exception) {
            // ungültiger Wert: bisheriger Modus bleibt
        }
    }

    /**
     * Equality and hashCode use only name, so two instances with the same name, or both without
     * one, are equal whatever their other fields. Changing name alters the hash, and a hash-based
     * collection already holding the instance no longer finds it.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is SurveySettings) return false
        return name == other.name
    }

    override fun hashCode(): Int {
        return Objects.hash(name)
    }

    companion object {
        /**
         * Changing this value prevents reading instances serialized with the current one.
         */
        private const val serialVersionUID = 540742110015576706L
    }
}
