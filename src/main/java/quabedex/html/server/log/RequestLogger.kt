/*
 * Tracks requests in memory and dumps them to request.log under configRoot: pending records sit in
 * a map keyed by id until a put with isDone moves them into a queue holding the latest 25000
 * finished ones. A daemon thread started at construction rewrites the file every two minutes while
 * the server is deployed, and download rewrites it on demand and streams the bytes. put, print and
 * download's snapshot all lock this instance, so a dump never sees a half-applied put.
 */
package quabedex.html.server.log

import java.io.File
import java.io.IOException
import java.util.Date
import java.util.HashMap

import javax.servlet.http.HttpServletResponse

import kotlin.concurrent.thread

import org.apache.commons.collections4.queue.CircularFifoQueue

import quabedex.base.Resources
import quabedex.base.enums.LOGLEVEL
import quabedex.base.filesystem.FileAccess
import quabedex.base.misc.FileTools
import quabedex.html.RequestUtils
import quabedex.html.server.SurveyServer

class RequestLogger(private val server: SurveyServer) {
    companion object {
        /**
         * Milliseconds between dumps: 1000 * 60 * 2 = 120000, two minutes.
         */
        const val interval = 1000 * 60 * 2
    }

    private val pending = HashMap<Long, RequestLog>()
    /**
     * When full, each add drops the oldest finished record.
     */
    private val done = CircularFifoQueue<RequestLog>(25000)

    private val startTime: Long = Date().time

    val thread = thread(start = true, isDaemon = true, name = "RequestLogger") {
            val fileAccess = server.fileAccess
            fileAccess.addServerLog(LOGLEVEL.INFO, "Starting RequestLogger. $startTime")
            while (server.isDeployed && !Thread.currentThread().isInterrupted) {
                try {
                    Thread.sleep(interval.toLong())
                    print()
                } catch (e: InterruptedException) {
                    fileAccess.addServerLog(LOGLEVEL.ERROR, "RequestLogger.\r\n${e.message}")
                }

            }
            fileAccess.addServerLog(LOGLEVEL.INFO, "Stopping RequestLogger. $startTime")
        }


    /**
     * Writes and reads back the file under the monitor of put and print, so it is one consistent
     * snapshot of both collections that no later print rewrites mid-download; the streaming to
     * the client runs outside the monitor, so a slow client does not hold up put.
     */
    fun download(response: HttpServletResponse) {
        val log = synchronized(this) { print()?.readBytes() }
        if (log == null) {
            server.jsonHandler.errorpage(response, Resources.getResourceString("REQUEST_LOG_FILE_ERROR"))
            return
        }
        try {
            RequestUtils.streamFileTo(response, log.inputStream(), "request.log")
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    @Synchronized
    fun put(rl: RequestLog?) {
        if (rl == null) {
            return
        }
        val id = rl.id

        // The same id links both puts, so the finished record replaces its pending entry; without
        // an earlier pending put the remove does nothing.
        if (rl.isDone) {
            pending.remove(id)
            done.add(rl)
        } else {
            pending[id] = rl
        }
    }

    @Synchronized
    fun print(): File? {
        val fileObject = FileAccess.getFileObject(server.configRoot, "request.log")

        if (!fileObject.exists()) {
            FileTools.createEmptyUTF8file(fileObject)
        }

        try {
            // Opened with append false, so each dump replaces the whole file.
            FileTools.getUTF8FileOutputStreamWriter(fileObject, false).use { w ->
                w.write("PENDING:\r\n")
                for (log in pending.values) {
                    val s = String.format("%s\r\n", log)
                    w.write(s)
                }

                w.write("\r\n")
                w.write("DONE:\r\n")
                for (r in done) {
                    val s = String.format("%s\r\n", r)
                    w.write(s)
                }
            }
            return fileObject
        } catch (e: IOException) {
            e.printStackTrace()
            server.fileAccess.addServerLog(LOGLEVEL.ERROR, "Error writing request.log.\r\n${e.message}")
        }

        // Null makes download show its error page instead of streaming.
        return null
    }
}
