/*
 * Parses a tokenized condition definition once, in init, into a content node and hands evaluation
 * to it. Parsing strips an optional flt prefix with its filter text, noexport flag and changepbar
 * action, and unwraps single bracket groups. It then tries, in order, function forms, single-token
 * names, and/or/xor splits, not, and comparison keywords; the first match becomes content. Call
 * init with the document before fltValue, hasValue or hasValueBetween, which return false until
 * then or when nothing matched. Set the restrict flag before init, because a bare variable name is
 * reported as invalid unless it is set.
 */
package quabedex.base.conditions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.qactions.PBarAction;
import quabedex.base.quotas.QuotaGroup;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.QSkriptTokenizer;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

// generic node
// token types: 2 = keyword/name, 3 = string, 4 = bracketed token group
public class ConditionNode {
	/**
	 * Tolerance for equals(double, double); two values closer than this count as equal.
	 */
	public static final double EPSILON = .001;

	/**
	 * Definition tokens; for flt definitions init replaces them with the stripped list, so
	 * getDefString gives different text before and after init.
	 */
	private Token[] defTokens;
	private CNValueNode content;
	private boolean initialised;
	private String fltText;
	private boolean isRestrictNode;
	private boolean noFltExport;
	/**
	 * Action that fltValue runs when the condition is false; it is only built from a changepbar
	 * clause.
	 */
	private PBarAction pbar;

	public ConditionNode(Token[] tokens) {
		defTokens = tokens;
	}

	public ConditionNode(String str) {
		this(Token.split(str));
	}

	public void init(InterviewDocument doc) {
		// The flag is set before parsing, so later calls do nothing even when parsing found no
		// content.
		if (!initialised) {
			initialised = true;
			ApplicationContext ctx = doc.getApplicationContext();
			if (ctx.debug()) {
				ctx.println("Init condition: " + getDefString());
			}
			content = null;
			Token[] defTokens = this.defTokens;
			if (defTokens.length > 0) {
				pbar = null;
				fltText = null;
				noFltExport = false;
				// A flt definition needs at least three tokens; the first two are dropped and
				// scanning starts at index 2.
				if (defTokens.length >= 3 && defTokens[0].getType() == 2 &&
						defTokens[0].equalsIgnoreCase("flt")) {
					List<Token> tokelist = new LinkedList<>();
					for (int i = 2; i < defTokens.length; i++) {
						// A flagged token is left out of the rebuilt definition; all other tokens
						// keep their order.
						boolean keepToken = false;
						switch (defTokens[i].getType()) {
						// Outside debug mode a repeated string silently replaces the earlier
						// filter text.
						case 3:
							if (fltText != null && ctx.debug()) {
								ctx.syntaxError("filter text defined several times");
							} else {
								fltText = defTokens[i].getText();
								keepToken = true;
							}
							break;

						case 2:
							if (defTokens[i].equalsIgnoreCase("noexport")) {
								keepToken = true;
								if (noFltExport && ctx.debug()) {
									ctx.syntaxError("noexport defined several times");
								} else {
									noFltExport = true;
								}
							} else if (defTokens[i].equalsIgnoreCase("changepbar")) {
								keepToken = true;
								if (pbar != null && ctx.debug()) {
									ctx.syntaxError("changepbar defined several times");
								} else {
									boolean ok = false;
									try {
										// Consumes the next token, which must be a bracket group
										// holding one integer such as (5); that group is also left
										// out, and a missing or malformed group ends in the catch.
										i++;
										if (defTokens[i].getType() == 4) {
											Token[] subTokens = ((TokenConductor) defTokens[i])
													.getTokenArray();
											if (Token.trimNumerical(subTokens).length == 1) {
												String incrText = Token.getString(subTokens).replaceAll(" ", "");
												int incr = Integer.parseInt(incrText);
												// The progress bar action gets an always-true
												// condition tokenized from the text true.
												QSkriptTokenizer tokenizer = new QSkriptTokenizer("true", null);
												pbar = new PBarAction(tokenizer.getTokenArray(),
														incr, doc.pBarProperties());
												pbar.init(doc);
												ok = true;
											}
										}
									} catch (Exception e) {
									}
									if (!ok) {
										ctx.syntaxErrorOnDebug("invalid changepbar statement");
									}
								}
							}
							break;
						}
						if (!keepToken) {
							tokelist.add(defTokens[i]);
						}
					}
					// Example: flt q "Text" noexport a eq 1 is reduced to a eq 1.
					defTokens = tokelist.toArray(new Token[0]);
					this.defTokens = defTokens;
				}
				// Strips redundant outer brackets, so ((a eq 1)) becomes a eq 1.
				while (defTokens.length == 1 && defTokens[0].getType() == 4) {
					defTokens = ((TokenConductor) defTokens[0]).getTokenArray();
				}
				// Function form is a keyword plus one bracket group, as in exists(v); an unknown
				// keyword leaves content null for the later steps.
				if (defTokens.length == 2 && defTokens[1].getType() == 4) {
					switch (defTokens[0].toLowerCase()) {
					case "haslabel":
						content = new CNHasLabelNode(this, ((TokenConductor) defTokens[1])
								.getTokenArray(), doc);
						break;
					case "containstext":
						content = new CNContainsTextNode(this, ((TokenConductor) defTokens[1])
								.getTokenArray(), doc);
						break;
					case "exists":
						content = new CNVarExistsNode(this, ((TokenConductor) defTokens[1]).getTokenArray(),
								doc);
						break;
					case "nodeexists":
						content = new CNNodeExistsNode(this, ((TokenConductor) defTokens[1]).getTokenArray(), doc);
					}
				}
				// A single token is tried as true, false, validquotavars, a quota group name and
				// then a variable name, in that order.
				if (defTokens.length == 1) {
					switch (defTokens[0].toLowerCase()) {
					case "true":
						content = new CN_TRUE(this);
						break;
					case "false":
						content = new CN_FALSE(this);
						break;
					case "validquotavars":
						content = new CNQuotaValidationNode(this);
						content.init(doc);
						break;
					default:
						String name = defTokens[0].getText();
						QuotaGroup quotaGr = doc.getQuotaGroup(name);
						if (quotaGr != null) {
							content = quotaGr;
						} else {
							NamedVariable var = doc.getVariableWithoutCheck(name);
							if (var != null) {
								content = new CN_VAR_NODE(this, var);
								// A bare variable is only valid in restrict nodes; elsewhere it is
								// reported but still kept as content.
								if (!isRestrictNode()) {
									ctx.syntaxErrorOnDebug("Invalid condition #1: " + getDefString());
								}
							}
						}
					}
				}
				if (content == null) {
					while (defTokens.length == 1 && defTokens[0].getType() == 4) {
						defTokens = ((TokenConductor) defTokens[0]).getTokenArray();
					}
					// Bracket groups are single tokens, so only operators outside brackets are
					// seen. Splitting at the first and, before or is tried, makes and bind
					// loosest: a or b and c gives (a or b) and (c).
					for (int i = 0; i < defTokens.length; i++) {
						if (defTokens[i].getType() == 2 &&
								defTokens[i].toLowerCase().equals("and")) {
							Token[] left = Token.copyLeft(defTokens, i);
							Token[] right = Token.copyRight(defTokens, i);
							content = new CN_AND_Node(this, left, right, doc);
							break;
						}
					}
				}
				if (content == null) {
					for (int i = 0; i < defTokens.length; i++) {
						if (defTokens[i].getType() == 2 &&
								defTokens[i].toLowerCase().equals("or")) {
							Token[] left = Token.copyLeft(defTokens, i);
							Token[] right = Token.copyRight(defTokens, i);
							content = new CN_OR_Node(this, left, right, doc);
							break;
						}
					}
				}
				// xor is only tried when no and or or stands at this level.
				if (content == null) {
					for (int i = 0; i < defTokens.length; i++) {
						if (defTokens[i].getType() == 2 &&
								defTokens[i].toLowerCase().equals("xor")) {
							Token[] left = Token.copyLeft(defTokens, i);
							Token[] right = Token.copyRight(defTokens, i);
							content = new CN_XOR_Node(this, left, right, doc);
							break;
						}
					}
				}
				if (content == null) {
					// not only applies to a single bracket group, as in not (a eq 1).
					if (defTokens.length == 2
							&& defTokens[0].equalsIgnoreCase("not")
							&& defTokens[1].getType() == 4) {
						content = new CN_NOT_Node(this, ((TokenConductor) defTokens[1])
								.getTokenArray(), doc);
					}
					if (content == null) {
						// The first comparison keyword found decides the node, and the tokens on
						// each side become its operands; age ge 18 gives left age and right 18.
						for (int i = 0; i < defTokens.length; i++) {
							if (defTokens[i].getType() == 2) {
								String mathNode = defTokens[i].toLowerCase();
								switch (mathNode) {
								case "eq":
									Token[] left = Token.copyLeft(defTokens, i);
									Token[] right = Token.copyRight(defTokens, i);
									content = new CN_EQ_Node(this, left, right, doc);
									break;
								case "ne":
									left = Token.copyLeft(defTokens, i);
									right = Token.copyRight(defTokens, i);
									content = new CN_NE_Node(this, left, right, doc);
									break;
								case "lt":
									left = Token.copyLeft(defTokens, i);
									right = Token.copyRight(defTokens, i);
									content = new CN_LT_Node(this, left, right, doc);
									break;
								case "gt":
									left = Token.copyLeft(defTokens, i);
									right = Token.copyRight(defTokens, i);
									content = new CN_GT_Node(this, left, right, doc);
									break;
								case "le":
									left = Token.copyLeft(defTokens, i);
									right = Token.copyRight(defTokens, i);
									content = new CN_LE_Node(this, left, right, doc);
									break;
								case "ge":
									left = Token.copyLeft(defTokens, i);
									right = Token.copyRight(defTokens, i);
									content = new CN_GE_Node(this, left, right, doc);
									break;
								case "in":
									left = Token.copyLeft(defTokens, i);
									right = Token.copyRight(defTokens, i);
									content = new CN_IN_Node(this, left, right, doc);
									break;
								case "inlistfile":
									// inlistfile needs exactly one token on each side and passes
									// their texts; with any other count the scan goes on to later
									// tokens.
									if (defTokens.length == 3) {
										String leftText = defTokens[0].getText();
										String rightText = defTokens[2].getText();
										content = new CN_LISTFILE_Node(this, leftText,
												rightText, doc);
									}
									break;
								}
								if (content != null) {
									break;
								}
							}
						}
					}
				}
			}
			// Failures are reported only in debug mode; otherwise content stays null and every
			// evaluation yields false.
			if (content == null && ctx.debug()) {
				ctx.syntaxErrorOnDebug("Invalid condition #2: " + getDefString());
			}
		}
	}

	public boolean exportFlt() {
		return !noFltExport;
	}

	/**
	 * A false result, including the one given when there is no content, triggers the changepbar
	 * action.
	 */
	public boolean fltValue() {
		boolean rv = false;
		if (content != null) {
			rv = content.fltValue();
		}
		if (pbar != null && !rv) {
			pbar.perform();
		}
		return rv;
	}

	public boolean hasValue(ValueHolder v) {
		return (content != null) ? content.hasValue(v) : false;
	}

	public boolean hasValueBetween(ValueHolder lower, ValueHolder upper) {
		return (content != null) ? content.hasValueBetween(lower, upper) : false;
	}

	public String getDefString() {
		return (defTokens == null) ? null : Token.getString(defTokens);
	}

	public String getFltText() {
		return fltText;
	}

	public boolean isRestrictNode() {
		return isRestrictNode;
	}

	public void setRestrictNode(boolean isRestrictNode) {
		this.isRestrictNode = isRestrictNode;
	}

	/**
	 * Cuts from changepbar on, together with the character before it, then rewrites indexed names:
	 * q5[3] or q5 [ 3 ] becomes "q5 $3" in quotes.
	 */
	public String getGTCScriptString() {
		String str = getDefString();
		int pos = str.indexOf("changepbar");
		if (pos > 0) {
			str = str.substring(0, pos - 1);
		}
		return str.replaceAll("([^\\s\\(\\)]+)\\s*\\[\\s*(\\d+)\\s*\\]", "\"$1 \\$$2\"");
	}

	/**
	 * Same changepbar cut as getGTCScriptString without the index rewriting; a match at position 0
	 * is not cut.
	 */
	public String getJsonExportString() {
		String str = getDefString();
		int pos = str.indexOf("changepbar");
		if (pos > 0) {
			str = str.substring(0, pos - 1);
		}
		return str;
	}

	public PBarAction getPbar() {
		return pbar;
	}

	/**
	 * Compares by absolute difference: 1.0005 and 1.0 are equal, 1.002 and 1.0 are not.
	 */
	public static boolean equals(double d1, double d2) {
		double diff = Math.abs(d1 - d2);
		return diff < EPSILON;
	}
}
