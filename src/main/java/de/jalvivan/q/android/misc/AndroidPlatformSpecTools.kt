/*
 * Android implementation of PlatformSpecTools. Base64 encoding, image sizes and app launching map
 * onto Android APIs and the QUABEDEX entry point. JavaScript checking and running go to a single
 * CawiPlatformSpecTools instance. Queries for computer name, MAC address and fingerprint return
 * empty strings, and desktop opening and image streaming do nothing.
 */
package de.jalvivan.q.android.misc

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64

import de.jalvivan.q.android.QUABEDEX

import java.io.File
import java.io.OutputStream

import quabedex.base.ApplicationContext
import quabedex.base.misc.CawiPlatformSpecTools
import quabedex.base.misc.PlatformSpecTools
import quabedex.interview.InterviewDocument
import quabedex.interview.qactions.QNodeJS
import quabedex.interview.textentities.TextEntity

class AndroidPlatformSpecTools : PlatformSpecTools {

    /**
     * One delegate is shared by checkJSScript and runJsScript.
     */
    private val cawiPlatformSpecTools = CawiPlatformSpecTools()

    override fun b64decode(data: ByteArray): ByteArray { // not an actual b64 decode, returns the data unchanged
        return data
    }

    override fun b64decode(data: String): ByteArray {
        return data.toByteArray()
    }

    override fun b64encode(encVal: ByteArray): ByteArray {
        // Base64.DEFAULT pads the output and wraps it with line breaks.
        return Base64.encode(encVal, Base64.DEFAULT)
    }

    override fun checkJSScript(qtl: TextEntity, appContext: ApplicationContext, qNodeJs: QNodeJS) {
        cawiPlatformSpecTools.checkJSScript(qtl,appContext,qNodeJs)
    }

    override fun getComputername() = ""

    override fun getImageDimension(img: File): IntArray {
        // decodeFile loads the whole bitmap and returns null when the file cannot be decoded,
        // which gives [0, 0].
        val bitmap = BitmapFactory.decodeFile(img.absolutePath)
        return bitmap?.let { intArrayOf(bitmap.width, bitmap.height) } ?: intArrayOf(0, 0)
    }

    override fun getNetworkMAC(): String {
        return ""
    }

    override fun getOsHiFingerprint(): String {
        return ""
    }

    override fun openApp(packageName: String, params: Map<String, String>): Boolean {
        // Empty params send a null bundle instead of an empty one; otherwise each entry becomes a
        // string extra.
        val bundle = if (params.isEmpty()) null else Bundle().apply { params.entries.forEach { this.putString(it.key, it.value) } }
        return QUABEDEX.openApp(packageName, bundle)
    }

    override fun openByDesktop(f: File) = Unit

    override fun runJsScript(vs: InterviewDocument, qtl: TextEntity, qNodeJs: QNodeJS) {
        return cawiPlatformSpecTools.runJsScript(vs,qtl,qNodeJs)
    }

    override fun streamImage(f: File, os: OutputStream?) = false
}
