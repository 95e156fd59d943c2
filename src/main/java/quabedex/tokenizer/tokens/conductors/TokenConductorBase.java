package quabedex.tokenizer.tokens.conductors;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.tokenizer.IQReader;
import quabedex.tokenizer.LineCounter;
import quabedex.tokenizer.QCharacterStream;
import quabedex.tokenizer.QStringReader;
import quabedex.tokenizer.tokens.ErrorToken;
import quabedex.tokenizer.tokens.QuoteToken;
import quabedex.tokenizer.tokens.TextToken;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.singletons.AssignToken;
import quabedex.tokenizer.tokens.singletons.ColonToken;
import quabedex.tokenizer.tokens.singletons.CommaToken;
import quabedex.tokenizer.tokens.singletons.DivToken;
import quabedex.tokenizer.tokens.singletons.MinusToken;
import quabedex.tokenizer.tokens.singletons.MultToken;
import quabedex.tokenizer.tokens.singletons.PlusToken;
import quabedex.tokenizer.tokens.singletons.PrcToken;

/**
 * <p>Saves the tokens read from a character stream as an array of tokens.</p>
 *
 * <p>Nested brackets are kept as child conductors. The closing bracket of the
 * parent is left in the stream for the parent to consume.</p>
 */

public abstract class TokenConductorBase extends Token implements ITokenConductor {

    /**
     * Returned by getTokenArray while tarr is null, so callers never get null. It is shared by all
     * instances.
     */
    public static final Token[] emptyTokenArray = new Token[0];

    private Tok tokenType;
    protected Token[] tarr;

    protected StringBuilder defString;

    protected ITokenConductor parent;


    /**
     * Top-level conductor with type LIST and no parent, so a semicolon after at least one token
     * ends reading.
     */
    public TokenConductorBase(final IQReader reader, final LineCounter lc) {
        final QCharacterStream qc = new QCharacterStream(reader, lc);
        this.tokenType = Tok.LIST;
        this.parent = null;
        this.perform(qc);
    }

    /**
     * Nested conductor. Reading stops before a closing bracket that the parent accepts, and that
     * bracket is left for the parent.
     */
    public TokenConductorBase(final QCharacterStream rd, final Tok tokenType, final ITokenConductor parent) {
        this.tokenType = tokenType;
        this.parent = parent;
        this.perform(rd);
    }

    /**
     * tokenType stays null here, so a semicolon does not end reading and no definition string is
     * collected.
     */
    public TokenConductorBase(final String source, final LineCounter lc) {
        final IQReader rd = new QStringReader(source);
        final QCharacterStream qc = new QCharacterStream(rd, lc);
        this.perform(qc);
    }

    /**
     * Reads tokens until the end of the stream, the closing bracket of the parent,
     * or a semicolon that ends a non-empty list. Opening brackets start nested
     * conductors, operators become singleton tokens, double quotes start a quoted
     * string and everything else is collected as text.
     *
     * @param rd The input stream.
     */
    protected void perform(final QCharacterStream rd) {
        final LinkedList<Token> staticTokens = new LinkedList<>();
        try {
            while (true) {
                final char c = rd.next();

                // end of stream
                if (c == Token.C_65535)
                    break;

                // check if closing a current bracket type object
                if (c == ')' ) {
                    // Only a bracket the parent reports as its own type stops reading. It is
                    // pushed back so the caller reads it again.
                    if (this.parent != null && this.parent.isParentheses()) {
                        // the closing parent is assigned to caller object
                        rd.pushback();
                        break;
                    }
                    else {
                        staticTokens.add(new ErrorToken(Resources.getResourceString("ERR_NOT_ALLOWED_BRACKET_C")));
                    }
                } else if (c == ']') {
                    if (this.parent != null && this.parent.isSquareBrackets()) {
                        rd.pushback();
                        break;
                    }
                    else {
                        staticTokens.add(new ErrorToken(Resources.getResourceString("ERR_NOT_ALLOWED_SQ_BRACKET_C")));
                    }
                } else if (c == '}') {
                    if (this.parent != null && this.parent.isCurlyBrackets()) {
                        rd.pushback();
                        break;
                    }
                    else {
                        staticTokens.add(new ErrorToken(Resources.getResourceString("ERR_NOT_ALLOWED_BR_BRACKET_C")));
                    }
                }
                // This runs before the branches below, so every character read, including brackets
                // and operators, reaches the definition strings of this conductor and its
                // ancestors.
                this.add2DefString(c);

                // check if current context is a list and drop out
                if (this.tokenType == Tok.LIST && c == ';') {
                    // A semicolon ends a list only after some token. A leading semicolon is
                    // reported and reading continues.
                    if (!staticTokens.isEmpty())
                        break;

                    staticTokens.add(new ErrorToken(Resources.getResourceString("ERR_NOT_ALLOWED_SEMICOLON")));
                } else if (isWhitespaceChar(c)) {
                    // c is a whitespace character. Ignore it.
                } else if (c == '{') {
                    // insert a curly bracket object.
                    staticTokens.add(new BraceTokenConductor(rd, this));
                } else if (c == '(') {
                    // insert a parenthesis object.
                    staticTokens.add(new ParenthesisTokenConductor(rd, this));
                } else if (c == '[') {
                    // insert a square brackets object.
                    staticTokens.add(new SquareBracketsTokenConductor(rd, this));
                } else if (c == ':') {
                    staticTokens.add(ColonToken.getInstance());
                } else if (c == ',') {
                    staticTokens.add(CommaToken.getInstance());
                } else if (c == '+') {
                    staticTokens.add(PlusToken.getInstance());
                } else if (c == '*') {
                    staticTokens.add(MultToken.getInstance());
                } else if (c == '/') {
                    staticTokens.add(DivToken.getInstance());
                } else if (c == '-') {
                    staticTokens.add(MinusToken.getInstance());
                } else if (c == '=') {
                    staticTokens.add(AssignToken.getInstance());
                } else if (c == '%') {
                    staticTokens.add(PrcToken.getInstance());
                } else if (c == '"') {
                    final QuoteToken qt = new QuoteToken(rd, this);
                    staticTokens.add(qt);
                    // The escape error is placed directly after the quote token it belongs to.
                    if (qt.escapeSequenceError) {
                        staticTokens.add(new ErrorToken(Resources.getResourceString("ERR_INSERT_ESCAPE_SEQUENCE")));
                    }
                } else if (c == ')' || c == ']' || c == '}' || c == ';') {
                    // unmatched closing bracket (its error token is added above) or semicolon outside a list
                    if (c == ';')
                        staticTokens.add(new ErrorToken("The " + c + " not allowed here"));
                    // The message is recorded on the stream as well as in the error token.
                    rd.addMessageTest("The " + c + " not allowed here");
                } else {
                    // pushback the character
                    rd.pushback();
                    // The character goes back to the stream, so its append is undone here and in
                    // every ancestor.
                    this.removeLastFromDefString(true);
                    // Collect text
                    staticTokens.add(TextToken.Dispatch(rd, this));
                }
            }
            // Runs only on a normal exit and trims only this conductor's own string. After a list
            // semicolon, the character removed is that semicolon.
            this.removeLastFromDefString(false);
        } finally {
            // Runs even if reading throws, so tarr is always set. Clearing parent stops later
            // definition string calls from reaching ancestors.
            this.tarr = staticTokens.toArray(new Token[] {});
            this.parent = null;
        }
    }

    /**
     * Forwards to the parent first. Only SQUARE_BRACKETS conductors keep the characters, in a
     * builder created on first use.
     */
    @Override
    public void add2DefString(char ch) {
        if (this.parent != null)
            this.parent.add2DefString(ch);

        if (this.tokenType != Tok.SQUARE_BRACKETS) {
            return;
        }

        if (this.defString == null) {
            this.defString = new StringBuilder();
        }
        this.defString.append(ch);
    }

    @Override
    public void removeLastFromDefString(boolean removeFurther) {
        // With removeFurther true the character is undone in all ancestors too. With false only
        // this conductor changes.
        if (removeFurther) {
            if (this.parent != null)
                this.parent.removeLastFromDefString(removeFurther);
        }

        if (this.tokenType != Tok.SQUARE_BRACKETS) {
            return;
        }

        // The builder is created even when removing, so getDefString then returns an empty string
        // instead of null.
        if (this.defString == null) {
            this.defString = new StringBuilder();
        }

        if (this.defString.length() > 0) {
            this.defString.deleteCharAt(this.defString.length() - 1);
        }
    }

    @Override
    public String getDefString() {
        // Null for a conductor that never stored or removed a character, which holds for every
        // type except SQUARE_BRACKETS.
        return (this.defString != null) ? this.defString.toString() : null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TokenList ( ");
        if (this.tarr != null) {
            // The flag is set after the first token, so ';' appears only between tokens, e.g.
            // "TokenList ( a;b )".
            boolean notFirst = false;
            for (final Token ct : this.tarr) {
                if (notFirst) {
                    sb.append(';');
                } else
                    notFirst = true;
                sb.append(ct.toString());
            }
        }
        sb.append(" )");
        return sb.toString();
    }

    /**
     * Get the token array from this TokenList object.
     * This can then be further evaluated by the next higher Q parser.
     *
     * @return The array is never null; it is empty if no tokens were read.
     */
    @Override
    public Token[] getTokenArray() {
        return (this.tarr == null) ? emptyTokenArray : this.tarr;
    }

    @Override
    public List<Token> getTokens() {
        // Fixed-size list backed by tarr.
        return Arrays.asList(this.tarr);
    }

    @Override
    public Tok getTypeTok() {
        return this.tokenType;
    }

    @Override
    public int length() {
        return this.tarr.length;
    }

    @Override
    public String getText() {
        StringBuilder res = new StringBuilder();
        // A stored definition string wins. Otherwise tokens are joined by single spaces, quotes
        // are restored, and no space follows "num" in any case. Tokens a, quote x, num, b give: a
        // "x" numb.
        if (this.defString != null && this.defString.length() > 0) {
            res.append(this.defString);
        } else {
            final Iterator<Token> it = this.getTokens().iterator();
            while (it.hasNext()) {
                final Token tk = it.next();
                String str = tk.getText();
                if (tk.isQuote()) {
                    str = "\"" + str + "\"";
                }
                res.append(str);
                if (it.hasNext() && !str.equalsIgnoreCase("num"))
                    res.append(' ');
            }
        }
        return res.toString();
    }

    public SCRIPT_COMMAND getCommand() {
        // Expects at least one token. On an empty conductor index 0 fails, so check IsEmpty first.
        final Token tk = this.tarr[0];
        if (tk.isText()) {
            return SCRIPT_COMMAND.find(tk.getText());
        }
        return SCRIPT_COMMAND.unknown;
    }

    public boolean IsEmpty() {
        // True both before tarr is set and when nothing was read.
        return this.tarr == null || this.tarr.length == 0;
    }
}
