/*
 * Caches script readers per survey and define set, hands out copies, and evicts entries whose
 * script changed or that expired. A background thread started at construction sweeps out expired
 * readers every ten minutes while the server is deployed. One lock guards the lookups, insertions
 * and sweeps made through these methods.
 */
package quabedex.html.server

import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import quabedex.base.enums.LOGLEVEL
import quabedex.base.interfaces.IResourceAccess
import quabedex.tokenizer.CachedScriptReader

class CachedScriptReaders(private val server: SurveyServer) :
    HashMap<String, CachedScriptReader>() {
    val thread: Thread
    private val ts = Date().time
    private val cleanUpInterval: Long = 600000
    private val lock = ReentrantLock()

    init {
        thread = Thread(Runnable {
            val fileAccess: IResourceAccess = server.fileAccess
            fileAccess.addServerLog(LOGLEVEL.INFO, "Starting skript reader manager. $ts")
            // Deployment is rechecked only after each sleep, so the thread can run up to one
            // interval past undeployment; an interrupt is logged and the loop keeps going.
            while (server.isDeployed) {
                try {
                    Thread.sleep(cleanUpInterval)
                    checkForExpired()
                } catch (e: InterruptedException) {
                    fileAccess.addServerLog(LOGLEVEL.INFO, "skript reader manager failed.")
                }
            }
            fileAccess.addServerLog(LOGLEVEL.INFO, "Stopping skript reader manager. $ts")
        })
        thread.start()
    }

    /**
     * Returns a copy of the cached reader, or null when none exists or its script changed. A
     * changed reader is evicted and closed, so a fresh reader has to come in through add.
     * Exceptions are printed along with the cache contents and also give null.
     */
    fun getReader(survey: String, vararg defines: String): CachedScriptReader? {
        try {
            val identity = getIdentity(survey, listOf(*defines))
            lock.withLock {
                val reader = get(identity)
                if (reader != null) {
                    return if (server.fileAccess.skriptChanged(reader.snapshot)) {
                        removeReader(identity, reader)
                        null
                    } else {
                        reader.getCopy()
                    }
                }
            }
        } catch (e: Exception) {
            println("Unexpected Exception in CachedSkriptReader.getList().")
            println("Requested: $survey | $defines")
            println("Current lists in memory:")
            for (reader in values) {
                println("  ${reader.survey} | ${reader.defines}")
            }
            e.printStackTrace()
        }

        return null
    }

    /**
     * Appends the defines to the survey without a separator, so survey s with defines A and B
     * gives sAB, and define order matters.
     */
    private fun getIdentity(survey: String, defines: List<String>): String {
        val strDefs = defines.filterNotNull().joinToString("")
        return survey + strDefs
    }

    private fun checkForExpired() {
        lock.withLock {
            // Filtering first copies the matches, so entries are removed after iteration rather
            // than during it.
            this.filter {
                it.value.expired()
            }.forEach { it ->
                removeReader(it.key, it.value)
            }
        }
    }

    /**
     * Callers hold the lock, and the reader is closed once it leaves the map.
     */
    private fun removeReader(key: String, reader: CachedScriptReader) {
        remove(key)
        reader.close()
    }

    /**
     * Returns true when an entry with the same identity was already present and got replaced.
     */
    fun add(cachedScriptReader: CachedScriptReader): Boolean {
        lock.withLock {
            return put(cachedScriptReader.identity(), cachedScriptReader) != null
        }
    }

    companion object {
        private val serialVersionUID = -194734719800886059L
    }
}
