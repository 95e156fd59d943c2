/*
 * Assigns to a variable. init splits the definition at type-8 tokens into a target and a right
 * side. A right side that is a single type-5 token is parsed as a list of values and ranges, but
 * only for an array target; any other right side is parsed as one expression. perform copies the
 * expression value, or fills the array from position 1 upward. In debug mode init reports unknown
 * targets and assignments that cannot be made.
 */
package quabedex.base.qactions;

import de.jalvivan.q.webcati.APIAccess;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.Resources;
import quabedex.base.ValueHolder;
import quabedex.base.interfaces.IQAction;
import quabedex.base.qarrays.QArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.CVarArrayAccessNode;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class SetAction implements IQAction {

	private final Token[] defTokens;
	private final InterviewDocument interview;
	private Variable var;
	private Variable val;
	private List<Variable[]> values;

	SetAction(Token[] defTokens, InterviewDocument vs) {
		this.defTokens = defTokens;
		this.interview = vs;
	}

	public void perform() {
		if(var==null)
			return;
		if(val!=null){
			var.setValue(val.getValue());
			if(var instanceof NamedVariable){
				NamedVariable nv = (NamedVariable)var;
				// For CATI address variables the value is also sent to the address field named by
				// the variable name without its first 13 characters.
				if(nv.isCatiAddressVar()){
					String field=nv.getName().substring(13);
					String value=val.getValue().toString();
					APIAccess.setAddressField(interview, field, value);
				}
			}
		}else if(values!=null){
			Variable target = var;
			// An element access node is unwrapped to its underlying array, so the list fills the
			// array itself.
			if(target instanceof CVarArrayAccessNode){
				target = ((CVarArrayAccessNode)target).getVariable();
			}
			if (target.isArray()){
				QArray Aval=(QArray)target;
				int pos=1;
				for(Variable[] lst:values){
					// A one-item entry sets one position, and a two-item entry is an inclusive
					// range written value by value; e.g. entries 7 and 2..4 fill positions 1 to 4
					// with 7, 2, 3, 4, and a range whose from exceeds to writes nothing.
					if(lst.length==1){
						Aval.setValue(lst[0].getValue(), pos);
						pos++;
					}
					else if(lst.length==2){
						// Range bounds are truncated to int by the cast.
						int from=(int)lst[0].getValue().val;
						int to=(int)lst[1].getValue().val;
						while(from<=to){
							Aval.setValue(new ValueHolder(from), pos);
							from++;
							pos++;
						}
					}
				}
			}
		}
	}

	public void init(InterviewDocument vs) {
		ApplicationContext ctx = vs.getApplicationContext();
		List<Token[]> list=Token.split(defTokens, 8,2);
		// With no assignment split, var stays null and perform does nothing.
		if(list.size()<2){
			vs.getApplicationContext().syntaxErrorOnDebug("set: " + Resources.texts.get("ERR_SC_MISS_ASSIGN"));
			return;
		}
		var=ComputeParser.parse(list.get(0), vs);
		Token[] toks=list.get(1);
		if(toks.length==1 && toks[0].getType()==5){
			if(Variable.isArray(var))
				values=ParserTools.parseVarList(toks, vs);
		}else{
			val=ComputeParser.parse(toks, vs);
			if(val!=null){
				val.init();
			}
		}
		// These checks run only in debug mode, and an element access target skips the
		// assignability checks.
		if(ctx.debug()){
			if(var==null)
				ctx.syntaxError("SetAction: Unknown variable ("+Token.getString(defTokens)+")");
			else if(!(var instanceof CVarArrayAccessNode))
				if(!Variable.isArray(var) && (val==null || !Variable.isAssignableVar(var)))
					ctx.syntaxError("SetAction: cannot assign ("+Token.getString(defTokens)+")");
				else
				if(Variable.isArray(var) && (values==null || values.isEmpty()))
					ctx.syntaxError("SetAction: cannot assign ("+Token.getString(defTokens)+") to an array");
		}
	}

}
