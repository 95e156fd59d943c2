/*
 * Records where a text entity appears, by screen and question name plus index, and formats it as
 * an LRS line. An index of 0 prints as empty, so the one-argument constructor yields blank
 * position columns.
 */
package quabedex.base

import quabedex.base.misc.StringTools
import quabedex.interview.textentities.TextEntity

class TextEntityPosition(
    val textEntity: TextEntity,
    val screen: String,
    private val screenIndex: Int,
    val question: String,
    private val questionIndex: Int
) {
    constructor(textEntity: TextEntity) : this(textEntity, "", 0, "", 0)

    fun screenIndex2String() = if (screenIndex == 0) "" else screenIndex.toString()

    fun questionIndex2String() = if (questionIndex == 0) "" else questionIndex.toString()

    /**
     * Returns "" unless the entity is flagged toLrs and has a name and a non-empty defString.
     * Otherwise it returns either "name lrsTxt" or a CSV row of name, screen, screen index,
     * question, question index and lrsTxt. For example, a screen index of 3 prints "3", while 0
     * prints "".
     */
    fun getLrsEntry(csv: Boolean): String {
        val textEntityText = textEntity.defString
        if (textEntity.toLrs() && !textEntity.name.isNullOrEmpty() && !textEntityText.isNullOrEmpty()) {
            val lrsTxt = textEntity.lrsTxt
            return if (!csv)
                "${textEntity.name} $lrsTxt"
            else
                StringTools.toCSV(
                    arrayOf(
                        textEntity.name,
                        screen,
                        screenIndex2String(),
                        question,
                        questionIndex2String(),
                        lrsTxt
                    )
                )
        }

        return ""
    }
}
