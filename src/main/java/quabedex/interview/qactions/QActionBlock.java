/*
 * Holds a list of interview actions parsed from tokens, with an optional name, a block type and a
 * count of references to it. parseActionBlock reads a "type = body" definition whose body is
 * either an inline braces block, which creates a new instance, or the name of a block the
 * interview already holds, which reuses that instance. init initializes the actions and, for
 * change-language blocks, rejects text-resource reads; perform runs the list.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.enums.ABTYPE;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

public class QActionBlock
{
	private QActionList actionList;
	private String name;
	private ABTYPE type;
	/**
	 * Incremented once for each parsed definition that refers to this block.
	 */
	private int referenceCounter = 0;

	public QActionBlock(String name, Token[] tArr, InterviewDocument interview)
	{
		actionList = new QActionList(tArr, interview);
		this.name = name;
	}

	public QActionBlock(Token[] tArr, InterviewDocument interview)
	{
		this(null, tArr, interview);
	}

	public static QActionBlock parseActionBlock(Token[] tArr, InterviewDocument interview)
	{
		QActionBlock ab = null;
		ApplicationContext applicationContext = interview.getApplicationContext();

		// Expects exactly three tokens: a type name, an assignment, then a block name or a braces
		// body; anything else leaves ab null.
		if ((tArr.length == 3) && tArr[1].isAssign())
		{
			if (tArr[2].isText())
			{
				String name = tArr[2].getText();
				ab = interview.getActionBlock(name);
				if (ab == null)
				{
					applicationContext.syntaxErrorOnDebug(String.format("Actionblock %s not found - Check if defined before use", name));
				}
			}
			else if (tArr[2].isCurlyBrackets())
			{
				ab = new QActionBlock(tArr[2].toArray(), interview);
			}
			if (ab != null)
			{
				ab.incReferenceCounter();  // will be 1 for new ActionBlock; incremented for each reuse of a defined block
				// A reused block is one shared instance, so the type from the latest definition
				// replaces any earlier one.
				ab.setType(ABTYPE.getInstance(tArr[0].getText()));
			}
		}

		if (ab == null)
		{
			applicationContext.syntaxErrorOnDebug("Invalid actionblock definition");
		}
		return ab;
	}

	public void incReferenceCounter()
	{
		referenceCounter++;
	}

	public int getReferenceCounter()
	{
		return referenceCounter;
	}

	public void init(InterviewDocument interview)
	{
		actionList.init(interview);
		if (type == ABTYPE.CHANGELANGUAGE)
		{
			if (containsReadTextRessource(actionList))
			{
				interview.getApplicationContext().syntaxErrorOnDebug("ChangeLanguageActionBlock must not contain ReadTextRessource();");
			}
		}
	}

	/**
	 * Walks into nested SubAction lists and disables every TextRessourceAction it finds instead of
	 * stopping at the first; it returns true if any was found.
	 */
	private boolean containsReadTextRessource(QActionList actionList2)
	{
		boolean result = false;
		if (actionList2 == null) return false;
		for (IQAction qAction: actionList2.getActions())
		{
			if (qAction instanceof TextRessourceAction)
			{
				((TextRessourceAction) qAction).setDisabled(true);
				result = true;
			}
			if (qAction instanceof SubAction)
			{
				if (containsReadTextRessource(((SubAction) qAction).actionList)) result = true;
			}
		}
		return result;
	}

	public void perform()
	{
		actionList.perform();
	}

	public String getName()
	{
		return name;
	}

	public ABTYPE getType()
	{
		return type;
	}

	public void setType(ABTYPE type)
	{
		this.type = type;
	}

	/**
	 * Null-tolerant helpers let callers init or run optional blocks without checking for null.
	 */
	public static void init(QActionBlock actionBlock, InterviewDocument interview)
	{
		if (actionBlock != null)
		{
			actionBlock.init(interview);
		}
	}

	public static void run(QActionBlock actionBlock)
	{
		if (actionBlock != null)
		{
			actionBlock.perform();
		}
	}

}
