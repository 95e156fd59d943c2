/*
 * Supplies the text for a variable placeholder in interview text. init flags the special name
 * _encryptedcaseid or parses the name as a compute expression. getText then returns the encrypted
 * case id, the expression's text, or an empty string.
 */
package quabedex.interview.textentities;

import quabedex.interview.InterviewDocument;
import quabedex.base.misc.StringTools;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.base.misc.Utils;
import quabedex.tokenizer.tokens.Token;

public class VarTextInsert extends TextInsert
	{
	private String varname;
	private Variable var;
	private InterviewDocument vs;
	boolean isEncryptedCaseId;

	public VarTextInsert(String varname)
		{
		this.varname = varname;
		}

	@Override
	public void init(InterviewDocument vs)
		{
		this.vs = vs;

		if (StringTools.nullOrEmpty(varname))
			return;

		if (varname.equalsIgnoreCase("_encryptedcaseid"))
			{
			isEncryptedCaseId = true;
			return;
			}
		// Exceptions from parsing or init are swallowed; if parsing fails, var stays null and
		// getText yields "".
		try
			{
			var = ComputeParser.parse(Token.split(varname), vs);
			var.init();
			}
		catch (Exception e)
			{
			}
		}

	@Override
	public String getText()
		{
		if (isEncryptedCaseId)
			return Utils.encryptLfd(vs.getLfd(), vs.getSurveyName());

		return var == null ? "" : var.getText();
		}
	}
