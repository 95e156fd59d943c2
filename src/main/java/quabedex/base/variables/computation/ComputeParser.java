/*
 * Turns a token sequence into an evaluable Variable tree. A single token becomes a numeric
 * constant or a named variable. A name followed by a type 5 group becomes an array access, and a
 * name followed by a type 4 group becomes a function node chosen by name and argument token count.
 * Longer sequences are split at an operator into calculation nodes built from the tokens to its
 * left and right. Input that matches nothing yields null after a debug syntax error.
 */
package quabedex.base.variables.computation;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.enums.COMPUTE_ACTION;
import quabedex.base.qarrays.QAbstractArray;
import quabedex.base.qarrays.VarArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.TextToken;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

public class ComputeParser {

    public static Variable parse(String s, InterviewDocument interview) {
	// Wraps plain text in a single TextToken so that it takes the same path as token input.
	return parse(new Token[]{new TextToken(s)},interview);
    }

    public static Variable parse(Token[] arg, InterviewDocument interview) {
	ApplicationContext ac=interview.getApplicationContext();
	Token[] t=arg;
	// A lone type 4 conductor is unwrapped to the tokens it holds before any other check.
	if (t.length==1 && t[0].getType()==4) {
	    TokenConductor tc=(TokenConductor)t[0];
	    t=tc.getTokenArray();
	}

	if (t.length==2) t=Token.trimNumerical(t);

	Variable r = null;
	if (t.length==1) {
	    String s = t[0].getText();
	    if (ParserTools.isValidFloat(s)) {
		r = new CValueNode(s,interview);
	    }
	    else
		r = interview.getVariable(s);
	} else if (t.length==2) { 
	    if (t[1].getType()==5) {
		// A named variable that is an array takes precedence, and a VarArray of that name is tried
		// only when no named variable exists.
		NamedVariable v = interview.getVariableWithoutCheck(t[0].getText());
		Token[] tn=((TokenConductor)t[1]).getTokenArray();
		if (v!=null) {
		    if (v.isArray())
			r = new CArrayAccessNode((QAbstractArray)v,tn,interview);
		    else
			if (ac.debug())
			    ac.syntaxError("Invalid array access, variable is not an array:" + v.getName());
		} else {
		    VarArray va=interview.getVarArray(t[0].getText());
		    if (va!=null) {
			r=new CVarArrayAccessNode(va,tn,interview);
		    } else {
			if (ac.debug())
			    ac.syntaxError("Invalid definition: " + Token.getString(t));
		    }
		}
	    } else if (t[1].getType()==4) {
		COMPUTE_ACTION action=COMPUTE_ACTION.unknown;
		// The lowercased name is matched against the enum. valueOf throws for unknown names, which
		// leaves action at unknown, and unknown matches no case below.
		String actionS=t[0].toLowerCase();
		try {
		    action=COMPUTE_ACTION.valueOf(actionS);
		    }  catch (Exception e) {};
		Token[] t1=((TokenConductor)t[1]).getTokenArray();
		// These three functions accept any argument length; all other functions are chosen by the
		// argument token count below.
		switch (action) {
		    case regexp: r=new CRegExpNode(t1,interview); break;
		    case strcmp: r=new CStrcmpNode(t1,interview); break;
		    case tomillis: r=new CToMillis(t1,interview);break;
		}
		if (r==null) {
		    // One or two tokens suit the one-argument functions, while three tokens fit two
		    // arguments with a separator between them, as in pow(a,b).
		    if (t1.length==1 || t1.length==2) {
			switch (action) {
			    case checkpassword: r=new CCheckPasswordNode(t1,interview);break;
			    case fits: r=new CFitsNode(t1, interview); break;
			    case hasduplicatevalues: r=new CDuplicateValuesNode(t1,interview); break;
			    case hasmediaupload: r=new CMediaUploadNode(t1,interview); break;
			    case max: r=new CMaxNode(t1, interview); break;
			    case num: r=new CNumNode(t1, interview); break;
			    case numcoords: r=new CNumCoordsNode(t1,interview);break;
			    case round: r=new CRoundNode(t1,interview); break;
			    case size: r=new CSizeNode(t1, interview);break;
			    case strlen: r=new CStrlenNode(t1, interview);break;
			    case target: r=new CTargetNode(t1, interview);break;
			    case timessent: r=new CSentNode(t1,interview);break;
			}
		    } else if (t1.length==3) {
			switch (action) {
			    case count: r=new CArrayCountNode(t1,interview);break;
			    case pow: r=new CPowNode(t1,interview);break;
			    case xcoord: r=new CXCoordNode(t1,interview);break;
			    case ycoord: r=new CYCoordNode(t1, interview);break;
			}
		    }		    
		}
	    }
	} else {
	    // rightmost + or - binds weakest, then *, / and %
	    CCalcNode cn=null;
	    // Scanning from the right makes operators of equal precedence left-associative: a - b - c
	    // splits at the second minus into (a - b) and c.
	    int anz=t.length-1;
	    scan:
	    for (int a=anz;a>-1;a--)
		if (t[a].equals("+") || t[a].equals("-")) {
		    if (t[a].equals("+")) cn=new CPlusNode(Token.copyLeft(t, a), Token.copyRight(t, a),interview);
		    else
		    if (t[a].equals("-")) cn=new CMinusNode(Token.copyLeft(t, a),Token.copyRight(t, a),interview);
		    break scan;
		}
	    // *, / and % are tried only when no + or - exists, so a * b + c becomes (a * b) + c.
	    if (cn==null) {
		scan:
		for (int a=anz; a>-1; a--) {
		    if (t[a].equals("*") || t[a].equals("/") || t[a].equals("%")) {
			if (t[a].equals("*")) cn=new CMultNode(Token.copyLeft(t, a),Token.copyRight(t, a),interview);
			if (t[a].equals("/")) cn=new CDivNode(Token.copyLeft(t, a),Token.copyRight(t, a),interview);
			if (t[a].equals("%")) cn=new CModuloNode(Token.copyLeft(t, a),Token.copyRight(t, a),interview);
			break scan;
		    }
		}
	    }
	    r=cn;
	}
	// Every unmatched case leaves r null and returns it, so callers must check for null.
	if (r==null) {
	    ac.syntaxErrorOnDebug("invalid compute defintion: " + Token.getString(arg));
	}
	return r;
    }
}
