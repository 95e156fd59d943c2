/*
 * Declares the platform-dependent operations the program needs, such as Base64 coding, script
 * checks and runs, machine fingerprints, opening files or apps, and image handling. It keeps one
 * process-wide implementation behind static accessors, and setInstance must register that
 * implementation before any getInstance call.
 */
package quabedex.base.misc

import java.io.File
import java.io.IOException
import java.io.OutputStream

import quabedex.base.ApplicationContext
import quabedex.interview.InterviewDocument
import quabedex.interview.qactions.QNodeJS
import quabedex.interview.textentities.TextEntity

interface PlatformSpecTools {

    fun b64decode(data: String): ByteArray

    fun b64decode(data: ByteArray): ByteArray

    fun b64encode(encVal: ByteArray): ByteArray

    fun checkJSScript(qtl: TextEntity, appContext: ApplicationContext, qNodeJs: QNodeJS)

    fun getComputername(): String

    fun getImageDimension(img: File): IntArray

    fun getNetworkMAC(): String

    fun getOsHiFingerprint(): String

    fun openApp(packageName: String, params: Map<String, String>): Boolean

    @Throws(IOException::class)
    fun openByDesktop(f: File)

    fun runJsScript(vs: InterviewDocument, qtl: TextEntity, qNodeJs: QNodeJS)

    fun streamImage(f: File, os: OutputStream?): Boolean

    companion object {

        /**
         * Set once.
         */
        private var instance: PlatformSpecTools? = null

        /**
         * Throws NullPointerException through the non-null assertion when no implementation has
         * been registered yet.
         */
        @JvmStatic
        fun getInstance(): PlatformSpecTools {
            return instance!!
        }

        @JvmStatic
        fun setInstance(implementation: PlatformSpecTools) {
            // Only the first registration takes effect, and later calls are silently ignored.
            if (instance == null) {
                instance = implementation
            }
        }
    }
}
