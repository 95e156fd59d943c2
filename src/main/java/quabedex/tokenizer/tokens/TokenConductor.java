package quabedex.tokenizer.tokens;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.Resources;
import quabedex.tokenizer.IQReader;
import quabedex.tokenizer.LineCounter;
import quabedex.tokenizer.QCharacterStream;
import quabedex.tokenizer.QReaderWrapper;
import quabedex.tokenizer.TokenizerException;

/**
 * Haelt und initialisiert Tokenlisten.
 * 
 */
public class TokenConductor
		extends Token {

	/**
	 * Child tokens in source order. Nested lists appear here as TokenConductor elements.
	 */
	protected List<Token> list;
	/**
	 * 1 is a statement ended by ';', 4 a '(' list, 5 a '[' list and 6 a '{' block.
	 */
	private int type;
	/**
	 * Enclosing list, null at top level.
	 */
	protected TokenConductor owner;
	/**
	 * Raw source text of a '[' list. It is recorded only when type is 5 and stays null until the
	 * first character.
	 */
	protected StringBuilder defString;

	/**
	 * Konstruktor parst den Scriptauszug aus dem Reader und wandelt ihn in
	 * eine Tokenliste um.
	 * 
	 * @param reader
	 *            die Quelle des zu parsenden Scriptauszugs
	 * @throws Exception
	 */
	public TokenConductor(IQReader reader, LineCounter counter) throws Exception {
		QCharacterStream stream;

		stream = new QCharacterStream(reader, counter);

		type = 1;
		owner = null;
		perform(stream);
	}

	/**
	 * Konstruktor parst den Scriptauszug aus dem Zeichenstrom und wandelt ihn
	 * in eine Tokenliste des angegebenen Typs um.
	 * 
	 * @param stream
	 *            der zu parsende Zeichenstrom
	 * @throws Exception
	 */
	public TokenConductor(QCharacterStream stream, int type, TokenConductor owner) throws Exception {
		this.type = type;
		this.owner = owner;
		perform(stream);
	}

	/**
	 * Konstruktor parst den gewuenschten Scriptauszug und wandelt ihn in
	 * eine Tokenliste um.
	 * 
	 * @param cmd
	 *            der zu parsende Scriptauszug
	 * @throws Exception
	 */
	public TokenConductor(String cmd, LineCounter counter) throws Exception {
		// Type stays 0 and owner stays null here. Neither ';' nor ')' ends this list, so only the
		// end of the string does.
		QCharacterStream stream;

		stream = new QCharacterStream(new QReaderWrapper(new StringReader(cmd)), counter);
		perform(stream);
	}

	/**
	 * Liefert das aktuelle Tokenarray.
	 * 
	 * @return das aktuelle Tokenarray
	 */
	public Token[] getTokenArray() {
		return list.toArray(new Token[0]);
	}

	/**
	 * Liefert die aktuelle Tokenliste.
	 * 
	 * @return die aktuelle Tokenliste
	 */
	public List<Token> getTokens() {
		// Returns the live list, so changes to it affect this conductor.
		return list;
	}

	/**
	 * Fuegt das angegebene Zeichen dem Definitionsstring bei (auch bei allen
	 * uebergeordneten Listen).
	 * 
	 * @param c
	 *            das Zeichen
	 */
	public void add2DefString(char c) {
		// Owners are fed first, so an outer '[' list also records the text of every list nested in
		// it.
		if (owner != null) {
			owner.add2DefString(c);
		}
		if (type != 5) {
			return;
		}

		if (defString == null) {
			defString = new StringBuilder();
		}

		defString.append(c);
	}

	/**
	 * Loescht das letzte Zeichen aus dem Definitionsstring.
	 */
	public void removeLastFromDefString(boolean propagate) {
		// Mirrors add2DefString. With propagate false, only this list loses its last character.
		if (propagate && owner != null) {
			owner.removeLastFromDefString(propagate);
		}
		if (type != 5) {
			return;
		}

		if (defString == null) {
			defString = new StringBuilder();
		}

		if (defString.length() > 0) {
			defString.deleteCharAt(defString.length() - 1);
		}
	}

	/**
	 * Liefert den String der definiertheit.
	 */
	public String getDefString() {
		return defString != null ? defString.toString() : null;
	}

	/**
	 * Liefert eine hoffentlich dem Tokenlistenaufbau entsprechende
	 * Stringdarstellung der Liste.
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		StringBuilder erg = new StringBuilder("TokenList ( ");

		for (Token token : list) {
			erg.append(token.toString()).append(';');
		}

		return erg.append(" )").toString();
	}

	/**
	 * Liefert den Listentyp.
	 * 
	 * @return den Listentyp
	 */
	@Override
	public int getType() {
		return type;
	}

	/**
	 * Liefert die Anzahl der Tokens in der Liste.
	 * 
	 * @return die Anzahl der Tokens in der Liste
	 */
	public int num() {
		return list.size();
	}

	/**
	 * Parst den gewuenschten Scriptauszug und wandelt ihn in Tokenlisten um.
	 * 
	 * @param stream
	 *            der zu parsende Zeichenstrom
	 * @throws Exception
	 */
	protected void perform(QCharacterStream stream) throws Exception {
		char c;

		list = new ArrayList<Token>();

		while (true) {
			c = stream.next();

			if (c == '\uffff') {
				return;
			}

			// Schliessende Klammern sind nur im passenden Listentyp erlaubt
			if (c == ')' && (type == 1 || type == 5)) {
				throw new TokenizerException(Resources.texts.get("ERR_NOT_ALLOWED_BRACKET_C"));
			}

			if (c == ']' && type != 5) {
				throw new TokenizerException(Resources.texts.get("ERR_NOT_ALLOWED_SQ_BRACKET_C"));
			}

			// '}' beendet eine einfache Liste innerhalb eines Blocks
			if (c == '}') {
				if (type == 1 && owner != null && owner.getType() == 6) {
					// Pushed back so the enclosing block reads the '}' and ends as well.
					stream.pushback();
					break;
				}
				throw new TokenizerException(Resources.texts.get("ERR_NOT_ALLOWED_BR_BRACKET_C"));
			}

			// Semikolon ist illegal in nicht-linearen Tokenlisten
			if (c == ';' && (type == 4 || type == 5)) {
				throw new TokenizerException(Resources.texts.get("ERR_NOT_ALLOWED_SEMICOLON"));
			}

			// Recording comes after the checks, so rejected characters never enter the text. It
			// comes before the end and whitespace tests, so closing brackets and spaces are kept.
			// Example: "[ (,) ]" records " (,) ]", and the final ']' is dropped below.
			add2DefString(c);

			if (type == 4 && c == ')' || type == 5 && c == ']'
					|| type == 1 && c == ';') {
				break;
			}

			if (isWhitespaceChar(c)) {
				continue;
			}

			switch (c) {

			case '(': // oeffnende Klammer
				// The child reads the stream up to its closing bracket before returning, so this
				// loop resumes after it.
				list.add(new TokenConductor(stream, 4, this));
				continue;

			case '[': // oeffnende ObjektBezugsklammer
				list.add(new TokenConductor(stream, 5, this));
				continue;

			case '{': // oeffnende BLOCK-Klammer
				list.add(new BraceTokenConductor(stream, this));
				continue;

			case '*': // Mult
				list.add(MultToken.getInstance());
				continue;

			case '+': // Add
				list.add(PlusToken.getInstance());
				continue;

			case ',': // Komma
				list.add(CommaToken.getInstance());
				continue;

			case '-': // Minus
				list.add(MinusToken.getInstance());
				continue;

			case '/': // Divide
				list.add(DivToken.getInstance());
				continue;

			case '%': // Prozent
				list.add(PrcToken.getInstance());
				continue;

			case ':': // Doppelpunkt
				list.add(ColonToken.getInstance());
				continue;

			case '"': // Quote
				list.add(new QuoteToken(stream, this));
				continue;

			case '=': // Gleich
				list.add(AssignToken.getInstance());
				continue;

			default: // andere Zeichen...
				// The character is pushed back for the TextToken to read again, so its record is
				// undone here and in every owner.
				stream.pushback();
				removeLastFromDefString(true);
				list.add(new TextToken(stream, this));
			}
		}

		// Drops the closing ']' from this list only. Owners keep it as part of their own text.
		removeLastFromDefString(false);
	}

	/**
	 * Druckt die komplette Tokenliste.
	 * 
	 * @param cnt
	 *            Einrueckung
	 */
	@Override
	public void print(int cnt) {
		// Each level indents its children five more spaces. Type 0 prints no frame.
		String base = StringUtils.repeat(" ", cnt);

		switch (type) {
		case 4:
			System.out.println(base + "(");
			break;
		case 5:
			System.out.println(base + "[");
			break;
		case 6:
			System.out.println(base + "{");
			break;
		case 1:
			System.out.println(base + "<list>");
			break;
		}

		for (Token token : list) {
			token.print(cnt + 5);
		}

		switch (type) {
		case 4:
			System.out.println(base + ")");
			break;
		case 5:
			System.out.println(base + "]");
			break;
		case 6:
			System.out.println(base + "}");
			break;
		case 1:
			System.out.println(base + "</list>");
			break;
		}
	}

	@Override
	public String getText() {
		StringBuilder erg = new StringBuilder();

		switch (type) {
		case 4:
			erg.append('(');
			break;
		case 5:
			erg.append('[');
			break;
		case 6:
			erg.append('{');
			break;
		}
		// A '[' list with recorded text returns that text as written. Other lists rebuild their
		// text from their tokens.
		if (defString != null && defString.length() > 0) {
			erg.append(defString);
		} else {
			for (Iterator<Token> iter = list.iterator(); iter.hasNext();) {
				Token tok = iter.next();
				String str = tok.getText();

				// Quote-Tokens wieder in Anfuehrungszeichen setzen
				if (tok.getType() == 3) {
					str = "\"" + str + "\"";
				}

				erg.append(str);

				// No space follows "num", so num and a bracket list join as "num[...]".
				if (iter.hasNext() && !str.equalsIgnoreCase("num")) {
					erg.append(' ');
				}
			}
		}
		switch (type) {
		case 4:
			erg.append(')');
			break;
		case 5:
			erg.append(']');
			break;
		case 6:
			erg.append('}');
			break;
		}

		return erg.toString();
	}
}
