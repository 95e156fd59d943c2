package quabedex.base

import quabedex.base.json.model.ReportingConfig

/**
 * Named counter that either counts every inc() call or, through count(c), only codes in its code
 * set. serialize writes name, description and count separated by spaces.
 */
class StatsCounter {
    val name: String
    val desc: String
    var count = 0
        private set
    var codes = HashSet<Int>()

    constructor(name: String, desc: String) {
        this.name = name
        this.desc = desc
    }

    /**
     * The code set comes from ReportingConfig.toHashSet. With the two-argument constructor the set
     * is empty, so count(c) never increments.
     */
    constructor(n: String, d: String, c: String) : this(n, d) {
        codes = ReportingConfig.toHashSet(c)
    }

    fun inc() {
        ++count
    }

    fun count(c: Int) {
        if (codes.contains(c)) {
            ++count
        }
    }

    fun serialize(): String {
        return "$name $desc $count"
    }
}
