package quabedex.base.json.model

import quabedex.base.Resources
import java.io.Serializable
import java.util.regex.Matcher
import java.util.regex.Pattern

class ReportingConfig:Serializable {

    /** Zugriffs-Filter Login / Anzahl der im Reporting abrufbaren Interviews  */
    var access: Map<String, ReportingUserFilter> = HashMap()

    var current: String = Resources.getResourceString("TXT_ACTIVE")

    var cancelled: String = Resources.getResourceString("TXT_PAUSED")

    var finished: MutableMap<String, String> = LinkedHashMap()

    var total: String = Resources.getResourceString("TXT_TOTAL")

    var ignoreids: MutableList<String> = ArrayList(mutableListOf("test"))

    init {
        // LinkedHashMap keeps these four labels in insertion order.
        finished[Resources.getResourceString("TXT_FINISHED_SUCCESS")] = "1"
        finished[Resources.getResourceString("TXT_FINISHED_SCREENOUT")] = "2"
        finished[Resources.getResourceString("TXT_FINISHED_QUOTAOUT")] = "3"
        finished[Resources.getResourceString("TXT_FINISHED_SPEEDER")] = "4"
    }

    companion object {
        private const val serialVersionUID = -5563277660185313531L

        /**
         * Accepts a whole string of numbers and from:to ranges, optionally negative, separated by
         * whitespace; an empty or blank string also matches.
         */
        private val PATTERN = Pattern.compile("^(\\-?\\d+\\s*:\\s*\\-?\\d+|\\-?\\d+|\\s*)*$")

        /**
         * Finds one number or range at a time within a string already accepted by PATTERN.
         */
        private val PATTERN2 = Pattern.compile("\\-?\\d+\\s*:\\s*\\-?\\d+|\\-?\\d+")

        /**
         * Überprüft, ob der Übergebene String C-Like die Syntax von FINISHED-Werten erfüllt und
         * für [toHashSet] verwendet werden kann.
         *
         * @param values String
         * @return boolean
         */
        @JvmStatic
        fun checkFinishedValuesSyntax(values: String? ): Boolean{
            return PATTERN.matcher( values ).matches()
        }

        /**
         * Überträgt die C-Like Finished-/Maxint-Werte in einen HashSet.
         * Syntax: Zahl | Zahl:Zahl
         * Z.B. 1 2:4 5:5 6 7 1:2 2:-1
         * Voher auf gültige Syntax überprüfen mittels [checkFinishedValuesSyntax]
         *
         * @return HashSet [Integer]
         * @param values String
         */
        @JvmStatic
        fun toHashSet(values: String? ): HashSet<Int> {
            val vals = HashSet<Int>()

            // Invalid syntax yields an empty set instead of an exception.
            if( !checkFinishedValuesSyntax(values) ){
                return vals
            }

            val matcher: Matcher = PATTERN2.matcher(values)

            while( matcher.find() ){
                // Whitespace is stripped before splitting, so "2 : -1" becomes ["2", "-1"].
                val m = matcher.group().replace(Regex("\\s*"),"").split(Regex(":")).dropLastWhile { it.isEmpty() }
                var from = Integer.parseInt(m[0])
                var to = if( m.size == 1 )
                    from
                else
                    Integer.parseInt(m[1])
                // Reversed ranges are swapped, so "2:-1" adds -1, 0, 1 and 2.
                if( to < from ){
                    val temp = from
                    from = to
                    to = temp
                }
                if( from <= to ) {
                    // Abbruch über Gleichheit, damit to == Int.MAX_VALUE nicht überläuft
                    while (true) {
                        vals.add(from)
                        if (from == to) break
                        from++
                    }
                }
            }

            return vals
        }
    }
}
