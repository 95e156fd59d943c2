/*
 * Compares two strings for strcmp(left, right) and returns the result of String.compareTo as a
 * number. init splits the arguments at the comma and resolves single-token sides once. Longer
 * sides are resolved again on every evaluation, so they reflect current values.
 */
package quabedex.interview.variables.computation;

import java.util.List;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.StrEntity;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

class CStrcmpNode extends Function
{

	private final Token[] t;
	private Token[] tLeft, tRight;
	private StrEntity left, right; 

	CStrcmpNode(Token[] tokenArray,InterviewDocument interview)
	{
		super(interview);
		t=tokenArray;
	}
	
	/**
	 * assign the Left and Right-Side if not delayed
	 */
	@Override
	public void init()
	{
		List<Token[]> ll=Token.split(t, Tok.COMMA);
		// Any count other than two parts leaves both sides null, so evaluation returns -1.
		if (ll.size() == 2)
		{
			tLeft = ll.get(0);
			tRight=ll.get(1);
			if (tLeft!=null && tLeft.length==1)
				left = StrEntity.getStrEntity(interview, tLeft);
			if (tRight!=null && tRight.length==1)
				right = StrEntity.getStrEntity(interview, tRight);
		}
		else
		{
			interview.getApplicationContext().syntaxErrorOnDebug(Token.getString(t));
		}
		
	}

	/**
	 * Evaluate the StrEntities 
	 */
	@Override
	public ValueHolder getValueHolder()
	{
		if (tLeft != null && tLeft.length > 1)
			left = StrEntity.getStrEntity(interview, tLeft); //comes probably from Interview-Cache!
		if (tRight != null && tRight.length > 1)
			right = StrEntity.getStrEntity(interview, tRight); //comes probably from Interview-Cache!
		if (left != null && right != null)
		{
			// compareTo returns the difference of the first differing characters, or else of the
			// lengths. For example, "abc" against "abd" gives -1, "ab" against "abc" gives -1, and
			// equal strings give 0.
			double d = left.toString().compareTo(right.toString());
			return new ValueHolder(d);
		}
		System.out.println("ERR StrCmp: " + Token.getString(t));
		// The same -1 is returned when a side is unresolved.
		return new ValueHolder(-1D);
	}

	@Override
	public String getDeclaration()
	{
		// Evaluates first so that multi-token sides are resolved before they are described.
		getValueHolder();
		return "strcmp(" + (left==null?"NULL":left.describe()) + ',' + (right==null?"NULL":right.describe()) + ")";
	}
}
