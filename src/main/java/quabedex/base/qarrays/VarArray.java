/*
 * Turns a list of token texts into variable names and, on the first init call, looks each one up
 * in the interview. Later init calls do nothing. Until init runs, every slot returned by
 * getVariable or getVariables is null.
 */
package quabedex.base.qarrays;

import quabedex.base.InterviewDocument;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

public class VarArray
{
	private NamedVariable[] array;
	private String varnames[];
	private String name;
	private InterviewDocument interview;
	private boolean initialized = false;

	public VarArray(String name, Token tokens[], InterviewDocument interview)
	{
		this.name = name;
		this.interview = interview;
		array = new NamedVariable[tokens.length];
		varnames = new String[tokens.length];
		for (int i = 0; i < tokens.length; ++i)
			varnames[i] = tokens[i].getText();
	}

	public void init()
	{
		if (initialized)
			return;
		for (int i = 0; i < array.length; ++i)
		{
			// actually this could also be an array!
			array[i] = interview.getVariable(varnames[i]);
			// An unknown name leaves its slot null and only reports a syntax error; init still
			// finishes and marks itself done.
			if (array[i] == null)
				interview.getApplicationContext().syntaxErrorOnDebug(String.format("VarArray %s: Unknown variable '%s'", name, varnames[i]));
		}
		initialized = true;
	}

	public String getName()
	{
		return name;
	}

	public NamedVariable getVariable(int index)
	{
		// The index is one-based, so 1 maps to array[0]. Zero or a negative index returns null,
		// while an index above length throws.
		return index <= 0 ? null : array[index - 1];
	}

	public int length()
	{
		return array.length;
	}

	public NamedVariable[] getVariables()
	{
		// not copied
		return array;
	}

}
