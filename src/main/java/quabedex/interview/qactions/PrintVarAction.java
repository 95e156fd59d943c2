/*
 * Logs either every member of a named variable array or the value of one computed expression. init
 * first treats a lone text token as an array name and otherwise parses the tokens as an
 * expression; getText renders whichever one init set.
 */
package quabedex.interview.qactions;

import quabedex.base.interfaces.IResourceAccess;
import quabedex.interview.InterviewDocument;
import quabedex.interview.qarrays.VarArray;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.CVarArrayAccessNode;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class PrintVarAction extends PrintAction
{
	private final InterviewDocument interview;
	private Token[] tArr;
	private Variable v;
	private VarArray varArr;

	PrintVarAction(Token[] tArr, InterviewDocument interview, IResourceAccess ressourceAccess)
	{
		super(interview, ressourceAccess);

		this.tArr = tArr;
		this.interview = interview;
	}

	@Override
	public void init(InterviewDocument interview)
	{
		// tArr is cleared after a successful parse, so null means init has already succeeded.
		if (tArr == null)
		{
			return;  // precompiled
		}
		else if ((tArr.length == 1) && tArr[0].isText())
		{
			varArr = interview.getVarArray(tArr[0].getText());
			if (varArr != null)
			{
				return;
			}
		}
		v = ComputeParser.parse(tArr, interview);
		if (v == null)
		{
			// On failure tArr is kept, so getText can show the unparsed tokens.
			interview.getApplicationContext().syntaxErrorOnDebug(getCommand() + ": bad param '" + Token.getString(tArr) + "'");
		}
		else
		{
			tArr = null;  // free storage
		}
	}

	@Override
	public String getText()
	{
		if (varArr != null)
		{
			StringBuilder sb = new StringBuilder("PrintAction: VarArray ");
			sb.append(varArr.getName()).append(":");
			for (NamedVariable v: varArr.getVariables())
			{
				// Each member goes on its own CRLF line, indented two spaces, for example
				// "PrintAction: VarArray a:\r\n  x: 1".
				sb.append("\r\n  ").append(v.getName()).append(": ").append(v.getText());
			}
			return sb.toString();
		}
		else if (v == null)
		{
			return "PrintAction: Variable not found " + Token.getString(tArr);
		}
		else
		{
			// An array-element access is replaced by the element variable and stored back, so
			// later calls skip this step; named results get a "name: " prefix.
			if (v instanceof CVarArrayAccessNode)
			{
				v = ((CVarArrayAccessNode) v).getVariable();
			}
			return "PrintAction: " + ((v instanceof NamedVariable) ? (((NamedVariable) v).getName() + ": ") : "") + v.getText();
		}
	}
}
