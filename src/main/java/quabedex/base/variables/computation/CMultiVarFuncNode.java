/*
 * Base for functions over several variables. The constructors only keep the argument tokens, split
 * from a string or taken as given. init resolves each token's text to a named variable.
 */
package quabedex.base.variables.computation;

import java.util.LinkedList;

import quabedex.base.InterviewDocument;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

abstract class CMultiVarFuncNode extends Variable
	{
	protected LinkedList<Variable> varList;
	protected Token[] varListTokens;

	CMultiVarFuncNode(String argument, InterviewDocument iv)
		{
		super(iv);

		varListTokens = Token.split(argument);
		}

	CMultiVarFuncNode(Token[] argument, InterviewDocument iv)
		{
		super(iv);

		varListTokens = argument;
		}


	@Override
	public void init()
		{
		varList = new LinkedList<>();

		for (Token t : varListTokens)
			{
			NamedVariable thisq = interview.getVariable(t.getText());

			// Tokens that resolve to no variable are skipped silently, so varList may be shorter
			// than varListTokens.
			if (thisq != null)
				varList.add(thisq);
			}
		}

	}
