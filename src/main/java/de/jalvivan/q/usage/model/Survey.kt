/*
 * Holds one survey's cases and creation date. created starts at construction time, and
 * Company.addCase moves it earlier for older cases. Equality uses only the name.
 */
package de.jalvivan.q.usage.model

import java.io.Serializable
import java.util.ArrayList
import java.util.Date

class Survey(val name : String) : Serializable {
    var created: Date = Date()
    var cases: MutableList<QCase> = ArrayList()

    override fun equals(other: Any?): Boolean {
        if (other !is Survey) return false
        return name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }
}
