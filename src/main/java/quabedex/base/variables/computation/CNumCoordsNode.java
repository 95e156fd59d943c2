/*
 * Counts the coordinate entries stored as JSON text in an OpenQ answer. The constructor expects
 * exactly one token and resolves the question from the text before the first dot. It reports bad
 * syntax or an unknown question only in debug mode. getValue parses the answer on every call and
 * returns 0.0 when the question is unresolved, the JSON fails to parse, or parsing yields null.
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

class CNumCoordsNode extends CSingleVarFunctionNode
	{
	private OpenQ q;

	CNumCoordsNode(Token[] argument, InterviewDocument iv)
		{
		super(argument, iv);

		ApplicationContext ac = iv.getApplicationContext();
		boolean debug = ac.debug();

		if (argument.length != 1 || argument[0].getType() != 2)
			{
			if (debug)
				ac.syntaxError("numCoords(OPENQ) bad syntax");
			return;
			}

		String name = argument[0].getText().split("\\.")[0];
		Question thisq = iv.getQuestion(name);

		if (thisq != null && thisq.getType() == QTYPE.openq)
			q = (OpenQ) thisq;

		if (q == null && debug)
			ac.syntaxError("numCoords() unknown OpenQ: " + name);
		}


	/**
	 * Left empty, so the superclass init is not run; q is already resolved by the constructor.
	 */
	@Override
	public void init()
		{
		}

	@SuppressWarnings("unchecked")
	@Override
	public ValueHolder getValue()
		{
		if (q == null)
			return new ValueHolder(0.0);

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
			return new ValueHolder(0.0);
			}
		return new ValueHolder(coordsList != null ? coordsList.size() : 0.0);
		}

	}
