/*
 * Holds one set of properties loaded by init, which must run before any getter because the
 * lateinit field is unset until then; every getter trims spaces and control characters from the
 * value.
 */
package quabedex.base.filesystem

import quabedex.base.ParserTools
import java.io.FileInputStream
import java.io.IOException
import java.util.Properties

object ConfigFile {
    private lateinit var properties: Properties

    var isInitialized = false

    @Throws(IOException::class)
    fun init(fileName: String): ConfigFile {
        FileInputStream(fileName).use { input ->
            properties = Properties()
            properties.load(input)
        }
        // Set only after a successful load, so a failed init leaves it false.
        isInitialized = true
        return this
    }

    fun getValue(key: String?): String? = properties.getProperty(key)?.trim { it <= ' ' }

    fun getValue(key: String, defaultValue: String): String = properties.getProperty(key, defaultValue).trim { it <= ' ' }

    /**
     * The default is turned into a string first, so it goes through the same parsing as a stored
     * value.
     */
    fun getInt(key: String, defaultValue: Int): Int = ParserTools.parseInt(getValue(key, defaultValue.toString()))

    fun getInt(key: String): Int? = getValue(key)?.let { ParserTools.parseInt(it) }

    fun hasValue(key: String?): Boolean = getValue(key) != null
}
