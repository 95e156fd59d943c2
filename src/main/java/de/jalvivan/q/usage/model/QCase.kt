/*
 * Records one case's completion, date and duration. Equality uses only the case number, which
 * addCase's indexOf relies on.
 */
package de.jalvivan.q.usage.model

import java.io.Serializable
import java.util.Date

class QCase(
        private val casenumber: Long,
        var isCompleted: Boolean = false,
        var date: Date,
        var duration: Long = -1) : Serializable {
    override fun hashCode(): Int {
        // Equal case numbers give equal hashes; for example, 2147483648 maps to 1.
        return (casenumber % Int.MAX_VALUE).toInt()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is QCase) return false
        return casenumber == other.casenumber
    }

}
