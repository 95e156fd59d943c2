/*
 * Parses a tokenized if / else if / else statement into an ordered list of condition and
 * action-list pairs, and runs the first branch whose condition holds. build walks the tokens, init
 * forwards the interview document to every condition and list, and perform tests the conditions in
 * order. An else branch gets the constant condition "true", so it runs only when every earlier
 * condition failed.
 */
package quabedex.interview.qactions

import kotlin.Pair
import kotlin.jvm.JvmStatic

import quabedex.base.interfaces.IQAction
import quabedex.interview.InterviewDocument
import quabedex.interview.conditions.ActionConditionNode
import quabedex.tokenizer.tokens.Tok
import quabedex.tokenizer.tokens.Token
import quabedex.tokenizer.tokens.conductors.ITokenConductor

/**
 * Responsible for parsing and performing if statements
 */
internal class IfAction : IQAction {

    /**
     * The if branch is first, else-if branches follow in source order, and an else, if present, is
     * last.
     */
    val conditions = ArrayList<Pair<ActionConditionNode, QActionList>>(1)

    override fun init(vs: InterviewDocument) {
        for (pair in conditions) {
            pair.first.init(vs)
            pair.second.init(vs)
        }
    }

    override fun perform() {
        for (pair in conditions) {
            if (pair.first.fltValue()) {
                pair.second.perform()
                // Stops after the first match; with no true condition and no else, nothing runs.
                break
            }
        }
    }

    companion object {
        private val skipElse = 2
        private val skipIf = 3
        private val skipIfElse = 4


        @Throws(SyntaxError::class)
        @JvmStatic
        fun build(tokens: Array<Token>, vs: InterviewDocument): IfAction {
            val action = IfAction()
            var srcIndex = 0

            if (!isIf(tokens)) {
                throw SyntaxError("Invalid if Statement: if not found")
            }
            action.conditions.add(
                Pair(
                    ActionConditionNode(getTokenToArray(tokens[1])),
                    createActionList(getTokenToArray(tokens[2]), vs)
                )
            )

            // Example: "if (a) {x} else if (b) {y} else {z}" is nine tokens; the if takes 0-2, the
            // else-if takes 3-6 and moves srcIndex to 7, and the else takes 7-8, where 7 + 2
            // equals the size.
            srcIndex = skipIf

            while (srcIndex < tokens.size) {
                // else is tested first; for "else if" it fails because the token after else is
                // text, not curly brackets.
                if (isElse(srcIndex, tokens)) {
                        action.conditions.add(
                            Pair(
                                ActionConditionNode("true"),
                                createActionList(getTokenToArray(tokens[srcIndex + 1]), vs)
                            )
                        )
                    // An else must close the statement; any token after its body is rejected.
                    if (srcIndex + 2 != tokens.size) {
                        throw SyntaxError("Invalid closing after else")
                    }
                    break
                } else if (isElseIf(srcIndex, tokens)) {
                        action.conditions.add(Pair(
                            ActionConditionNode(getTokenToArray(tokens[srcIndex + 2])),
                            createActionList(getTokenToArray(tokens[srcIndex + 3]), vs)
                        ))
                        srcIndex += skipIfElse
                } else {
                    throw SyntaxError("Invalid if Statement: else if or else expected")
                }

            }

            return action
        }

        private fun canFit(tokens: Array<Token>, index: Int): Boolean {
            // True when index is a valid position; on an empty array lastIndex is -1, so nothing
            // fits.
            return index <= tokens.lastIndex
        }

        private fun getTokenToArray(token: Token): Array<Token> {
            // The as-cast throws ClassCastException for any token that is not an ITokenConductor.
            return (token as ITokenConductor).tokenArray
        }

        private fun isIf(tokens: Array<Token>): Boolean {
            return canFit(tokens, 2) && tokens[0].isText && tokens[1].isParentheses && tokens[2].isCurlyBrackets
        }

        private fun isElseIf(startIndex: Int, tokens: Array<Token>): Boolean {
            return canFit(tokens, startIndex + 3) && tokens[startIndex].isText && tokens[startIndex + 1].isText &&
                    tokens[startIndex + 2].isParentheses && tokens[startIndex + 3].isCurlyBrackets
        }

        private fun isElse(startIndex: Int, tokens: Array<Token>): Boolean {
            return canFit(tokens, startIndex + 1) && tokens[startIndex].isText && tokens[startIndex + 1].isCurlyBrackets
        }

        @Throws(SyntaxError::class)
        private fun createActionList(tokens: Array<Token>, vs: InterviewDocument): QActionList {
            // Every body token must be a LIST; the contents of all of them are parsed into this
            // one list, and an empty body gives an empty list.
            val list = QActionList()
            for (token in tokens) {
                if (!token.`is`(Tok.LIST)) {
                    throw SyntaxError("Invalid if Statement body")
                }
                list.parseTokens(getTokenToArray(token), vs)
            }
            return list
        }

    }

}
