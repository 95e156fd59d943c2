/*
 * Ordered list of variables parsed from token arrays: token input is split into one group per
 * expression, each group goes through ComputeParser and is initialised at once, and groups that
 * parse to null are left out.
 */
package quabedex.interview.variables;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.lang3.ArrayUtils;

import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

public class VariableList extends ArrayList<Variable> {
	/**
	 * Returned for null or empty input, so each such call gets this same instance.
	 */
	private static final VariableList empty = new VariableList(0);
	
	public VariableList(int i) {
		super(i);
	}
	
	/**
	 * parse a list of tokens representing a comma separated list of variables
	 * into a VariableList<br>
	 * 
	 * possible formats:<br>
	 * a single expression	-> [a]<br>
	 * a tuple				-> [a,b,c]<br>
	 * 
	 * @param tok List of tokens
	 * @see VariableList#parseVarList(List < Token[]>, InterviewDocument)
	 * @param interview current InterviewDocument
	 * @return A VariableList (maybe empty)
	 */
	public static VariableList parseVarList(Token[] tok,InterviewDocument interview) {
		if ((tok == null) || (tok.length == 0)) {
			return empty;
		}
		List<Token[]> varSet = new ArrayList<>();
		// Only a lone square-bracket token is treated as a tuple; its contents are split at
		// commas, so [a,b,c] yields three groups, and anything else is one expression.
		if ((tok.length == 1) && tok[0].isSquareBrackets()) {
			List<Token> varTok = new ArrayList<>();
			for (Token t : tok[0].toArray()) {
				if (t.isComma()) {
					varSet.add(varTok.toArray(new Token[0]));
					varTok.clear();
				} else {
					varTok.add(t);
				}
			}
			// Adds the group after the last comma; an empty group, as from [a,,b], later parses to
			// null and is skipped.
			varSet.add(varTok.toArray(new Token[0]));
		} else {
			varSet.add(tok);
		}
		return parseVarList(varSet,interview);
	}
	
	public static VariableList parseVarList(List<Token[]> varTokList, InterviewDocument interview) {
		if ((varTokList == null) || varTokList.isEmpty()) {
			return empty;
		}
		VariableList varList = new VariableList(varTokList.size());
		for (Token[] varTok:varTokList) {
			Variable var = _parseVarList(varTok,interview);
			if (var != null) {
				varList.add(var);
			}
		}
		return varList;
	}
	private static Variable _parseVarList(Token[] tok,InterviewDocument interview) {
		if (ArrayUtils.isEmpty(tok)) {
			return null;
		}
		Variable var = ComputeParser.parse(tok,interview);
		if (var != null) {
			try {
				// Initialising here lets callers use the variables at once; a failing init is
				// printed and the variable is still returned.
				var.init();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return var;
	}
	
	
	public String describe() {
		StringJoiner sj = new StringJoiner(" ", "[","]");
		for (Variable v:this) {
			sj.add(v.describe());
		}
		return sj.toString();
	}
}
