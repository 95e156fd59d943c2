/*
 * Pairs an optional name and explanatory text with a FilterConditionNode built from tokens. The
 * static getCondition joins the conditions of several filters and an optional background condition
 * into a single "flt=" expression.
 */
package quabedex.interview.helpers;

import java.util.List;

import quabedex.base.StringPool;
import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.conditions.FilterConditionNode;
import quabedex.tokenizer.tokens.Token;

/**
 * Set filter with an optional text for explanations.
 */
public class SetFilter {
	private String name, text;
	private ConditionNode condition;

	public SetFilter(Token[] parsableExpr, InterviewDocument doc) {
		this(null, null, parsableExpr, doc);
	}

	public SetFilter(String name, String text, Token[] parsableExpr, InterviewDocument doc) {
		// Constructor values go through StringPool; setName and setText store their argument as
		// given.
		this.name = StringPool.getCanonicalVersion(name);
		this.text = StringPool.getCanonicalVersion(text);
		condition = new FilterConditionNode(parsableExpr);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Two nulls match, and a single null never matches. Otherwise the names are compared ignoring
	 * case, so "Age" matches "age".
	 */
	public boolean hasName(String name) {
		boolean ret = true;
		//name && this.name identisch? nein -> false
		if ((this.name == null) ^ (name == null)) ret = false;
		//Namen ungleich, ret == false
		else ret = this.name == null || this.name.equalsIgnoreCase(name);
		return ret;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ConditionNode getCondition() {
		return this.condition;
	}

	public void setCondition(ConditionNode condition) {
		this.condition = condition;
	}

	/**
	 * For filters A and B plus background C, this yields "flt=(A)and(B)and(C)", followed by "
	 * changepbar(k)" when C has a progress bar. A null or empty list with a null background yields
	 * "true". An empty list with C present yields "flt=(C)".
	 */
	public static FilterConditionNode getCondition(List<SetFilter> list, ConditionNode bgCond) {
		String ret = "flt=";
		if (list == null || list.isEmpty() ) {  //ensure that a valid filter is returned.
			if (bgCond == null)
				return new FilterConditionNode("true");
		}
		StringBuilder sb = new StringBuilder(ret);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) sb.append("and");
				sb.append('(');
				// List conditions are inserted exactly as getTokenArrayAsString returns them; only
				// the background condition has "flt=" stripped.
				sb.append(list.get(i).getCondition().getTokenArrayAsString());
				sb.append(')');
			}
		}
		if (bgCond != null) {
			// "and" is added only when something already follows the "flt=" prefix.
			if (sb.length() > ret.length()) sb.append("and");
			sb.append('(');
			sb.append(bgCond.getTokenArrayAsString().replace("flt=", ""));
			sb.append(')');
			if (bgCond.getPBar() != null) {
				sb.append(" changepbar(");
				sb.append(bgCond.getPBar().getK());
				sb.append(")");
			}
		}
		return new FilterConditionNode(sb.toString());
	}
}
