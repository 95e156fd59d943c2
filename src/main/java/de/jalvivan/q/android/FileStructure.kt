/*
 * Resolves the app's storage locations from a Context captured once by init, then builds File
 * paths on demand. Most folders sit under a root inside external files storage, and internal files
 * storage stands in when external storage is unavailable. Path accessors must not run before init,
 * or the lateinit fields throw.
 */
package de.jalvivan.q.android

import android.content.Context
import java.io.File

object FileStructure {

    private const val INSTALLATION = "INSTALLATION"
    private const val FOLDER_ROOT = "quabedex"
    private const val FOLDER_CONFIG = "config"
    private const val FOLDER_ZIP = "zip"
    private const val FOLDER_SURVEYS = "surveys"
    private const val FOLDER_PRESET_DATA = "preset_data"
    private const val FOLDER_MEDIA_ROOT = "root"
    private const val FOLDER_MEDIA = "media"
    private const val FILE_NO_MEDIA = ".nomedia"
    const val CONTEXT_ZIP = "context.zip"

    /**
     * Set only by init, so callers can check it before using the path accessors.
     */
    var isInitialized: Boolean = false

    private lateinit var filesDir: String
    private lateinit var externalFilesDir: String
    private lateinit var cacheDir: String

    fun init(context: Context): FileStructure {
        filesDir = context.filesDir.absolutePath
        // getExternalFilesDir may return null, and external paths then resolve under the internal
        // files directory.
        externalFilesDir = context.getExternalFilesDir(null)?.absolutePath ?: filesDir
        cacheDir = context.cacheDir.absolutePath

        isInitialized = true

        return this
    }

    fun installFile() = File(filesDir, INSTALLATION)
    /**
     * Paths are rebuilt on every call and nothing is created on disk, e.g. root() is
     * externalFilesDir plus /quabedex.
     */
    fun root() = File("${externalFilesDir}/$FOLDER_ROOT")
    fun config() = File("${root()}/$FOLDER_CONFIG")
    fun zip() = File("${root()}/$FOLDER_ZIP")
    fun surveys() = File("${root()}/$FOLDER_SURVEYS")
    fun presetData() = File("${root()}/$FOLDER_PRESET_DATA")

    fun cache() = File(cacheDir)

    fun mediaRoot() = File("${root()}/$FOLDER_MEDIA_ROOT")
    fun media() = File("${mediaRoot()}/$FOLDER_MEDIA")
    fun noMedia() = File("${root()}/$FILE_NO_MEDIA")

    fun contextZip() = File("${zip()}/$CONTEXT_ZIP")
}
