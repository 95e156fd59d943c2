/*
 * Groups one server's surveys by name. getSurvey finds a survey by linear search, and
 * numberOfCases adds up the case list sizes, which Company totals before sending. Equality and
 * hash use only the name.
 */
package de.jalvivan.q.usage.model

import java.io.Serializable
import java.util.ArrayList

class QServer(val name: String) : Serializable {
    var surveys: MutableList<Survey> = ArrayList()

    fun getSurvey(name: String): Survey? {
        for (current in surveys) {
            if (current.name == name) return current
        }
        return null
    }

    val numberOfCases: Int get() {
        var result = 0
        for (current in surveys) result += current.cases.size
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (other !is QServer) return false
        return name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }
}
