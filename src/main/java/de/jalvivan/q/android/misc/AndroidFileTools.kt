/*
 * Deletes a file or directory tree depth-first, removing children before their parent so each
 * directory is already empty when deleted.
 */
package de.jalvivan.q.android.misc

import java.io.File

/**
 * Android-related file management.
 */
object AndroidFileTools {

    @JvmStatic
    fun deleteRecursively(directoryToBeDeleted: File): Boolean {
        // listFiles returns null for a plain file or on an I/O error, so the recursion stops
        // there.
        directoryToBeDeleted.listFiles()?.forEach {
            deleteRecursively(it)
        }
        // Child results are ignored, but any child left behind keeps this directory non-empty, so
        // the delete returns false.
        return directoryToBeDeleted.delete()
    }
}
