/*
 * Caches the pre-quota cells that APIAccess.getPreQuota returns for one interview and refetches
 * them at most once every 30 seconds. Both getPreQuotaCells overloads read through the private
 * preQuotaCells getter, so every lookup may trigger a refresh. A refresh only replaces the list
 * when the fetch returns a non-empty result.
 */
package de.jalvivan.q.webcati

import java.util.stream.Collectors

import quabedex.interview.InterviewDocument

import webcatiapi.model.CATIAPIStudyPreQuotaCell

class PreQuotaCache {
    private var cachedPreQuotaCells: List<CATIAPIStudyPreQuotaCell> = ArrayList()
    private var lastUpdate: Long = 0
    private val timeout = 1000 * 30 //30 seconds

    constructor(interview: InterviewDocument) {
        this.interview = interview
    }

    private val preQuotaCells: List<CATIAPIStudyPreQuotaCell>
        get() {
            val currentTime = System.currentTimeMillis()
            // lastUpdate starts at 0, so the first read always fetches.
            if (currentTime - lastUpdate >= timeout) {
                val tempPreQuotaCells = APIAccess.getPreQuota(interview, null, null)
                // A null or empty fetch keeps the old list and leaves lastUpdate unchanged, so the
                // next read tries again instead of waiting another 30 seconds.
                if (tempPreQuotaCells != null && tempPreQuotaCells.isNotEmpty()) {
                    cachedPreQuotaCells = tempPreQuotaCells.toList()
                    lastUpdate = currentTime
                }
            }
            return cachedPreQuotaCells
        }

    fun getPreQuotaCells(quotaName: String): List<CATIAPIStudyPreQuotaCell> {
        return preQuotaCells.stream().filter { e -> e.prequotaName == quotaName }.collect(Collectors.toList())
    }

    /**
     * Returns the first cell matching both name and value; first() throws NoSuchElementException
     * when nothing matches.
     */
    fun getPreQuotaCells(quotaName: String, cellValue: String): CATIAPIStudyPreQuotaCell {
        return preQuotaCells.stream()
            .filter { e -> e.prequotaName == quotaName && e.value == cellValue }
            .collect(Collectors.toList())
            .first()
    }

    private val interview: InterviewDocument
}
