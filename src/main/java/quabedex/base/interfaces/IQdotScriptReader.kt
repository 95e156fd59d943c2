/*
 * Supplies tokens, reports whether more remain, and supports pushing back.
 */
package quabedex.base.interfaces

import quabedex.tokenizer.tokens.conductors.ITokenConductor

interface IQdotScriptReader {
    val tokens: ITokenConductor
    fun hasMore(): Boolean
    fun pushback()
}
