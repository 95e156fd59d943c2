/*
 * Serializable filter of property, value and operator. Both toJson overloads hand
 * StringTools.toJson a list, so vararg and list callers produce the same serialization.
 */
package de.jalvivan.q.webcati.model

import java.io.Serializable

import quabedex.base.misc.StringTools

data class RemoteFilter(val property: String, val value: Any, val operator: String) : Serializable {
    companion object {
        @JvmStatic
        fun toJson(vararg filters: RemoteFilter): String {
            return StringTools.toJson(filters.asList())
        }

        @JvmStatic
        fun toJson(filters: List<RemoteFilter>): String {
            return StringTools.toJson(filters)
        }
    }
}
