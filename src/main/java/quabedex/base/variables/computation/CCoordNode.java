/*
 * Reads the X or Y value of one coordinate entry stored as JSON text in an OpenQ answer.
 * Subclasses choose the axis and the function name used in error messages. The constructor checks
 * the three-token form and resolves the question from the first token's text before any dot. It
 * then turns the 1-based index into a 0-based one. getValue parses the answer on every call and
 * returns -1.0 whenever the question, index, JSON or list entry is missing.
 */
package quabedex.base.variables.computation;

import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.enums.QTYPE;
import quabedex.base.json.model.Coordinates;
import quabedex.base.misc.StringTools;
import quabedex.base.questions.OpenQ;
import quabedex.base.questions.Question;
import quabedex.tokenizer.tokens.Token;

abstract class CCoordNode extends CSingleVarFunctionNode
	{
	private OpenQ q;
	private Integer index;

	CCoordNode(Token[] argument, InterviewDocument iv)
		{
		super(argument, iv);

		ApplicationContext ac = iv.getApplicationContext();

		boolean debug = ac.debug();

		// expects: OPENQ, separator, INDEX
		if (argument.length != 3 || argument[0].getType() != 2 || argument[1].getType() != 7 || argument[2]
				.getType() != 2)
			{
			if (debug)
				ac.syntaxError(getFuncName() + "(OPENQ, INDEX) bad syntax");

			return;
			}

		// Only the text before the first dot names the question, so "q5.text" looks up "q5".
		String name = argument[0].getText().split("\\.")[0];
		Question thisq = iv.getQuestion(name);

		if (thisq != null && thisq.getType() == QTYPE.openq)
			q = (OpenQ) thisq;

		if (q == null)
			{
			if (debug)
				ac.syntaxError(getFuncName() + "() unknown OpenQ: " + name);
			return;
			}

		try
			{
			index = Integer.parseInt(argument[2].getText());
			}
		catch (NumberFormatException ignore)
			{
			index = null;
			}

		// the index is given 1-based
		if (index != null)
			index = index > 0 ? index - 1 : null;

		// Index 1 becomes 0, while zero, a negative number or non-numeric text all end as null.
		if (debug && index == null)
			ac.syntaxError(getFuncName() + "() invalid index: " + argument[2].getText());
		}

	/**
	 * Left empty, so the superclass init is not run; q and index are already fixed by the
	 * constructor.
	 */
	@Override
	public void init()
		{
		}

	@SuppressWarnings("unchecked")
	@Override
	public ValueHolder getValue()
		{
		if (q == null || index == null)
			return new ValueHolder(-1.0);

		String coords = this.q.getText();
		List<Coordinates> coordsList = new LinkedList<>();
		try
			{
			coordsList = (List<Coordinates>) StringTools.fromJson(coords, new TypeToken<List<Coordinates>>()
			{
			}.getType());
			}
		catch (Exception e)
			{
			return new ValueHolder(-1.0);
			}
		// An index past the end, for example 3 with two stored entries, yields -1.0 instead of an
		// exception.
		if (coordsList == null || index >= coordsList.size())
			return new ValueHolder(-1.0);

		if (isX())
			return new ValueHolder(coordsList.get(index).getX().intValue());

		return new ValueHolder(coordsList.get(index).getY().intValue());
		}

	abstract boolean isX();

	abstract String getFuncName();
	}
