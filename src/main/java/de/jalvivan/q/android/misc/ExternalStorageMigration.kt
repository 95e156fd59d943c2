/*
 * Moves legacy survey projects and their media from the old external directories into the current
 * FileStructure locations, then reloads the survey list. isThereDataToMigrate is the entry point.
 * With read permission and a non-empty legacy survey directory, it calls migrate. migrate needs
 * write permission and uses an atomic flag so only one migration runs at a time. After copying,
 * the whole legacy root is deleted if it is writable.
 */
package de.jalvivan.q.android.misc

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.content.ContextCompat

import de.jalvivan.q.android.FileStructure
import de.jalvivan.q.android.SurveyList

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import quabedex.base.misc.FileTools

/**
 * Object to handle any migration from data on external storage to internal
 */
object ExternalStorageMigration {

    /**
     * compareAndSet on this flag makes a concurrent second call skip instead of migrating twice.
     */
    private val migrating = AtomicBoolean()

    private fun migrate(context: SurveyList) {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context) && migrating.compareAndSet(false, true)) {
            try {
                moveProjects()
                context.fetchSurveys()
                context.updateSurveyList()
            } finally {
                migrating.set(false)
            }
        }
    }

    private fun moveProjects() {
        // Save legacy projects and media files to current directories
        AndroidDefaults.getSurveyDir().listFiles()?.forEach { legacyProject ->
            val projectRoot = File("${FileStructure.surveys()}/${legacyProject.name}")
            // A project whose target already exists is skipped, never overwritten; the legacy root
            // removal below still runs.
            if (!projectRoot.exists()) {
                FileTools.copyDir(legacyProject, projectRoot)
                FileTools.copyDir(File("${AndroidDefaults.getMediaRootDir()}/media/${legacyProject.name}"), File("${FileStructure.media()}/${legacyProject.name}"))
            } else {
                Log.i("", "Legacy project has not been migrated ")
            }
        }
        // Remove any legacy files
        AndroidDefaults.getRoot()?.let { root -> if (root.canWrite()) FileTools.deleteRecursively(root) }
    }

    fun isThereDataToMigrate(context: SurveyList) {
        if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, context)) {
            // Elvis binds tighter than the comparison. A missing or non-directory survey dir, or a
            // failed listing, counts as 0, so migration needs at least one entry.
            if (AndroidDefaults.getSurveyDir().let { if (it.isDirectory) it.list()?.size else 0 } ?: 0 > 0) migrate(context)
        }
    }

    private fun hasPermission(perm: String, context: SurveyList) = ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
}
