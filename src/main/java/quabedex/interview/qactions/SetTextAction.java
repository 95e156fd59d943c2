package quabedex.interview.qactions;

import de.jalvivan.q.webcati.APIAccess;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quabedex.base.ApplicationContext;
import quabedex.base.Resources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

class SetTextAction implements IQAction {

	/**
	 * der Text der Übergeben wird (ggf. verändert durch pattern
	 */
	private TextEntity val;
	/**
	 * falls definiert: Pattern des Texts das untersucht werden soll. Die
	 * Position ist in Klammern anzugeben
	 */
	private TextEntity pattern;

	/**
	 * Variable die gesetzt werden soll
	 */
	private Variable var;
	private InterviewDocument interview;
	private Token[] defTokens;

	SetTextAction(Token[] defTokens) {
		this.defTokens = defTokens;
	}

	/**
	 * A null defTokens means init already ran; it is cleared at the end, so a second call does
	 * nothing.
	 */
	@Override
	public void init(InterviewDocument interview) {
		if (defTokens == null)
			return;
		this.interview = interview;
		ApplicationContext appContext = interview.getApplicationContext();
		// Split into at most three parts: target variable, text, and an optional pattern.
		List<Token[]> lst = Token.split(defTokens, Tok.COMMA, 3);
		if (lst.size() < 2) {
			appContext.syntaxErrorOnDebug("setText: " + Resources.getResourceString("ERR_SC_MISS_PARAM"));
			return;
		}
		Token[] t1 = lst.get(0);
		Token[] t2 = lst.get(1);

		// The text must be a single token; otherwise val stays null and only a debug run reports
		// it.
		if (t2.length == 1) {
			val = QTextList.create("", t2[0].getText(), interview);
			val.initVar(interview);
		}

		if (lst.size() == 3) {
			// Only the first token of the third part is used as the pattern.
			pattern = QTextList.create("", lst.get(2)[0].getText(), interview);
			pattern.initVar(interview);
		}

		var = ComputeParser.parse(t1, interview);
		if (interview.getApplicationContext().debug() && (var == null || val == null || (lst.size() == 3 && pattern == null)))
				interview.getApplicationContext().syntaxErrorOnDebug("invalid setText command " + Token.getString(defTokens));
		defTokens = null;
	}

	@Override
	public void perform() {
		if (var == null || val == null)
			return;
		String s = val.toString();
		if (pattern != null) {
			String p = pattern.toString();
			try {
				Pattern compiledPattern = Pattern.compile(p);
				Matcher matcher = compiledPattern.matcher(s);
				// find() searches anywhere in the text; a failed match, a bad pattern or a missing
				// group all end in the warning, and s keeps the unchanged text.
				if (!matcher.find()) {
					throw new Exception(); // will be associated with the catch below if the pattern cannot be matched
				}
				// The pattern needs at least one capturing group, e.g. "id=(\d+)" on "id=42" gives
				// "42".
				s = matcher.group(1); // hold value of matching group 
			} catch (Exception e) { 
				interview.writeLog(LOGLEVEL.WARNING, String.format("setText(): Couldn't match %s in %s", p, s));
			}
		}
		var.setText(s);
		// CATI address variables are also written to the CATI API
		if (var instanceof NamedVariable) {
			NamedVariable nv = (NamedVariable)var;
			if (nv.isCatiAddressVar()) {
				
				// address field name follows the variable name's prefix
				APIAccess.setAddressField(interview, nv.getName().substring(NamedVariable.catiAddressVarnamePrefix.length()), s);
				
			}
		}
	}
}
