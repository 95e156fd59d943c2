/*
 * Applies a regex replacement. The definition tokens are split into destination, source, pattern
 * and substitution, and the last two must each be a single token of type 3. perform writes the
 * source's text, with every match replaced, into the destination. A variable whose parameter is a
 * single token is parsed in init; otherwise it is parsed on the first perform.
 */
package quabedex.base.qactions;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

/**
Parameters: destination variable, source variable, "regex", "substitution"
 */
class ReplaceAllAction implements IQAction {

	private final InterviewDocument interview;
	private final Token[] t;
	private String text,replacement;
	private Variable src,dst;

	private final List<Token[]> tList;
	private Token[] tDst,tSrc;

	ReplaceAllAction(TokenConductor tokenConductor, InterviewDocument vs) {
		this.interview = vs;
		this.t = tokenConductor.getTokenArray();
		// Split at type-7 tokens; the parts are only checked in init.
		this.tList=Token.split(t,7);
	}

	public void init(InterviewDocument vs) {
		ApplicationContext ctx = vs.getApplicationContext();
		// Exactly four parts are required. On failure no field is set, so perform finds src and
		// dst null and prints an error instead of writing.
		if(tList==null || tList.size()!=4 || not1TokenAndType(tList.get(2),3) || not1TokenAndType(tList.get(3),3))
			ctx.syntaxErrorOnDebug("ReplaceAll bad parameter syntax: "+Token.getString(t));
		else{
			tDst=tList.get(0);
			tSrc=tList.get(1);
			text=tList.get(2)[0].getText();
			replacement=tList.get(3)[0].getText();
			if(tSrc!=null && tSrc.length==1)
				src=ComputeParser.parse(tSrc, vs);
			if(tDst!=null && tDst.length==1)
				dst=ComputeParser.parse(tDst, vs);
		}
	}
	
	private boolean not1TokenAndType(Token[] tokens,int type){
		if(tokens==null || tokens.length!=1)
			return true;
		return tokens[0].getType()!=type;
	}

	public void perform() {
		
		// Covers parameters longer than one token, which init leaves unparsed; once parsed, the
		// variable is reused on later runs.
		if(src==null && tSrc!=null)
			src= ComputeParser.parse(tSrc, interview);
		if(dst==null && tDst!=null)
			dst= ComputeParser.parse(tDst, interview);
		
		if(dst==null || src==null){
			System.out.println("Error ReplaceAll: "+Token.getString(t));
		}else{
			String org = src.getText();
			// String.replaceAll treats text as a Java regex and lets replacement use $n groups;
			// e.g. source "a1b2", pattern "[0-9]" and substitution "" give "ab".
			String replace = org.replaceAll(text, replacement);
			dst.setStringValue(replace);
		}

	}

}
