/*
 * Exception raised by statement parsing, carrying a message about the rejected syntax.
 */
package quabedex.interview.qactions

class SyntaxError : Exception {
    constructor(msg: String) : super(msg) {}
}
