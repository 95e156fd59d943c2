/*
 * Offers static helpers for the script parser: they read "name = value" token lines as strings,
 * ints, booleans or label groups, parse numbers with fallback values, test whether text is an
 * integer or a decimal, and strip or normalise HTML. getStringParam, getIntParam and getYesNoParam
 * each expect exactly three tokens with an assignment in the middle. Otherwise they report the
 * first token through syntaxErrorOnDebug and return a default instead of failing.
 */
package quabedex.base;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;

import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.questions.GridQ;
import quabedex.interview.questions.LabeledQ;
import quabedex.tokenizer.tokens.Token;

public class ParserTools {

	public static LabelGroup parseItems(Token[] tokens, String itemGroupName, InterviewDocument iview) {
		return parseLabelGroup(tokens, itemGroupName, itemGroupName, iview, true);
	}

	public static LabelGroup parseLabels(Token[] tokens, String questionname, InterviewDocument iview) {
		return parseLabelGroup(tokens, questionname, questionname, iview, false);
	}

	public static LabelGroup parseLabels(Token[] tokens, String somename, String labelGroupName, InterviewDocument iview) {
		return parseLabelGroup(tokens, somename, labelGroupName, iview, false);
	}

	private static LabelGroup parseLabelGroup(Token[] tokens, String somename, String labelGroupName,
			InterviewDocument iview, boolean items) {
		LabelGroup result = null;
		ApplicationContext appContext = iview.getApplicationContext();
		if (tokens[1].isAssign()) {
			Token[] linTokens = Token.copyRight(tokens, 1);
			result = new LabelGroup(labelGroupName, linTokens, somename, iview, null, items);
		} else if (tokens[1].equalsIgnoreCase("copy")) {
			if (tokens.length != 3) {
				appContext.syntaxErrorOnDebug("invalid syntax: " + Token.getString(tokens));
				return null;
			}
			String labelClause = tokens[2].getText();
			// The copy source is "q" or "q.n", split on a literal dot. "q.2" sets ngroup 2 and
			// looks up "q", while "q.x" gives -1 and is rejected. A clause with three or more dot
			// parts is looked up whole.
			String var[] = labelClause.split("\\.");
			int ngroup = 0;
			if (var.length == 2) {
				if ((ngroup = ParserTools.getIntValue(var[1])) < 0) {
					appContext.syntaxErrorOnDebug("bad copy syntax: " + labelClause);
					return null;
				}
				labelClause = var[0];
			}
			LabeledQ labeledQ = (LabeledQ) iview.questionList().get(labelClause);
			if (labeledQ == null) {
				appContext.syntaxErrorOnDebug("question " + labelClause + " not found");
				return null;
			}
			// ngroup 0 (no suffix, or ".0") copies labels(). Otherwise the 1-based n picks from
			// gridQ.labelGroups, so "q.2" takes get(1). An out-of-range n or a non-grid question
			// is reported and the method returns null.
			if (ngroup == 0) {
				result = new LabelGroup(labelGroupName, labeledQ.labels(), somename, null, iview, items);
			} else {
				if (labeledQ instanceof GridQ) {
					GridQ gridQ = (GridQ) labeledQ;
					if (ngroup <= gridQ.labelGroups.size()) {
						result = new LabelGroup(labelGroupName, gridQ.labelGroups.get(ngroup - 1), somename, null, iview,
								items);
					} else {
						appContext
								.syntaxErrorOnDebug(String.format("labelgroup %d not found at %s", ngroup, labelClause));
					}
				} else {
					appContext.syntaxErrorOnDebug(String.format("expecting %s to be a GridQ", labelClause));
				}
			}
		} else {
			appContext.syntaxErrorOnDebug(tokens[0].getText());
			return null;
		}
		return result;
	}

	public static String getStringParam(Token[] tokens, ApplicationContext appContext) {
		String result = null;
		if (tokens.length == 3 && tokens[1].isAssign()) {
			result = tokens[2].getText();
		} else
			appContext.syntaxErrorOnDebug(tokens[0].getText());
		return result;
	}

	public static int getIntParam(Token[] tokens, ApplicationContext appContext) {
		int result = 0;
		if (tokens.length == 3 && tokens[1].isAssign() && tokens[2].isInt()) {
			result = tokens[2].toInt();
		} else
			appContext.syntaxErrorOnDebug(tokens[0].getText());
		return result;
	}

	public static boolean getYesNoParam(Token[] tokens, ApplicationContext appContext) {
		// Falls back to true when the line is malformed.
		boolean result = true;
		if (tokens.length == 3 && tokens[1].isAssign() && tokens[2].isBoolean()) {
			result = tokens[2].toBoolean();
		} else
			appContext.syntaxErrorOnDebug(tokens[0].getText());
		return result;
	}

	/**
	 * A null or empty value returns true without a report. Only the exact lowercase "no" gives
	 * false; any other value besides "yes" also returns true, but is reported under debug.
	 */
	public static boolean getBoolFromYesNo(String valueName, ApplicationContext appContext) {
		boolean result = true;
		if (!StringTools.nullOrEmpty(valueName))
			switch (valueName) {
			case "no":
				result = false;
				break;
			case "yes":
				break;
			default:
				appContext.syntaxErrorOnDebug(valueName);
				break;
			}
		return result;
	}

	/**
	 * Returns -1 for null, empty or unparsable text, which the copy syntax above treats as
	 * invalid.
	 */
	public static int getIntValue(String zstring) {
		return parseInt(zstring, -1);
	}

	public static int parseInt(String s) {
		return parseInt(s, 0);
	}

	/**
	 * Every exception is caught, so an overflow such as "3000000000" returns defaultValue as well.
	 */
	public static Integer parseInt(String s, Integer defaultValue) {
		Integer result = defaultValue;
		if (!StringTools.nullOrEmpty(s))
			try {
				result = Integer.parseInt(s);
			} catch (Exception ignored) {
			}
		return result;
	}

  /**
   * Collects characters from the start while each matches \s; setting i to the length ends the
   * loop at the first other character. For example, "  <b>x" gives "  " and an empty string gives
   * "".
   */
  public static String getLeadingWhitespaces(String zstring) {
    String cs = "";
    String zs;
    int i;

    for (i = 0; i < zstring.length(); i++) {
      zs = zstring.substring(i, i + 1);
      if (zs.matches("\\s"))
        cs = cs.concat(zs);
      else
        i = zstring.length();
    }
    return (cs);

  }

	/**
	 * Ersetzt Zeilenumbrueche durch Leerzeichen sowie Anfuehrungszeichen, &quot; und
	 * geschuetzte Leerzeichen durch Hochkommas.
	 */
	public static String removeInvalidChars(String html) {
		// Line breaks become spaces first; then each double quote, non-breaking space and literal
		// &quot; becomes a single quote.
		return(html.replaceAll("[\\r\\n]", " ").replaceAll("\"|\u00A0|&quot;", "\'"));
  }

	/**
	 * Entferne HTML-Tags; fuehrende Leerzeichen bleiben erhalten.
	 */
	public static String removeHtml(String html) {
		if (html == null)
			return null;
		// Jsoup's text() trims whitespace, so the original leading whitespace is added back in
		// front.
		return (getLeadingWhitespaces(html) + Jsoup.parse(html).text());
	}

	/**
	 * Prüfe, ob ein String eine Ganzzahl darstellt.
	 * 
	 * @return <code>true</code> falls der String eine Ganzzahl darstellt;
	 *         <code>false</code> sonst
	 */
	public static boolean isValidInt(String s) {
		return isParsable(s, 0);
	}

	/**
	 * Prüfe, ob ein String eine Gleitkommazahl darstellt.
	 * 
	 * @return <code>true</code> falls der String eine Gleitkommazahl darstellt;
	 *         <code>false</code> sonst
	 */
	public static boolean isValidFloat(String s) {
		return isParsable(s, 1);
	}

	/**
	 * Prüfe, ob ein String eine Zahl mit maximal <code>maxDecSep</code> Dezimalseparatoren
	 * darstellt.
	 */
	public static boolean isParsable(String s, int maxDecSep) {
		if (StringUtils.isEmpty(s)) {
			return false;
		}
		// Only a trailing dot is rejected here; a leading one passes, so ".5" is a valid float.
		if (s.charAt(s.length() - 1) == '.') {
			return false;
		}
		// A lone "-" is rejected; otherwise scanning starts after the minus sign. "-1.5" with
		// maxDecSep 1 is accepted, while "1.2.3" fails at the second dot. A plus sign fails as a
		// non-digit.
		return s.charAt(0) == '-'
				? (s.length() == 1 ? false : withDecimalsParsing(s, 1, maxDecSep))
				: withDecimalsParsing(s, 0, maxDecSep);
	}

	private static boolean withDecimalsParsing(final String s, final int i, final int maxDecSep) {
		int decSep = 0;
		for (int j = i; j < s.length(); j++) {
			boolean isDecSep = s.charAt(j) == '.';
			if (isDecSep) {
				decSep++;
			}
			// With maxDecSep 0, as in isValidInt, the first dot already makes the count exceed the
			// limit.
			if (decSep > maxDecSep) {
				return false;
			}
			if (!isDecSep && !Character.isDigit(s.charAt(j))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the SHA-1 digest as 40 lowercase hex characters.
	 */
	public static String convertSHA1(String password) {
		return DigestUtils.sha1Hex(password);
	}

	public static String getStringParam(Token[] tokens, ApplicationContext appContext, String omit) {
		String valueName = ParserTools.getStringParam(tokens, appContext);
		// Maps a value equal to omit, ignoring case, to null, e.g. omit "none" with value "None".
		return valueName == null || valueName.equalsIgnoreCase(omit) ? null : valueName;
	}

}
