/*
 * Text variable that lists the label texts of the codes currently selected in a labeled question.
 * Each text is wrapped in pre and post, and the items are joined with between. The question, its
 * variable and the three strings are resolved from seven tokens at construction.
 */
package quabedex.interview.variables.named;

import quabedex.base.StringList;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.questions.LabeledQ;
import quabedex.interview.questions.Question;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

public class MultiQTextInsert extends NamedVariable
{
	private Question question;
	private Variable var;
	String pre;
	String post;
	String between;
	
	public MultiQTextInsert(String name, Token[] param, InterviewDocument doc)
	{
		super(name, doc);
		type=VARTYPE.TEXT;
		boolean success=true;
		// Expects question name, comma, quoted pre, comma, quoted post, comma, quoted between. On
		// any mismatch the fields stay null and a syntax error is reported only in debug mode.
		if (param.length!=7 || !Token.checkTypes(param, Tok.TEXT, Tok.COMMA, Tok.QUOTE, Tok.COMMA, Tok.QUOTE, Tok.COMMA, Tok.QUOTE))
			success=false;
		else
		{
			question=doc.getQuestion(param[0].getText());
			if (question==null)
				success=false;
			else
			{
				// Reuses the question's own name to find the variable that stores its answers.
				var=doc.getVariable(question.getName());
				if (var==null)
					success=false;
				else
				{
					pre=param[2].getText();
					post=param[4].getText();
					between=param[6].getText();
				}
			}
			
		}
		if (!success && doc.getApplicationContext().debug())
			doc.getApplicationContext().syntaxError("invalid multiQTextInsert: "+name);
		
	}
	
	@Override
	public String getText()
	{
		StringBuilder sb=new StringBuilder();
		StringList lst=new StringList();
		// Casting requires the question to be a LabeledQ. Labels are visited in label-list order,
		// so the output follows label order rather than answer order.
		for (ValueLabel vl:((LabeledQ)question).labels().getValueLabelList())
		{
			if (var.valueEqualTo(new ValueHolder(vl.code())))
				lst.add(vl.text());
		}
		String[] l=lst.getStrings();
		if (l.length>0)
		{
			for (int i=0; i<l.length; i++)
			{
				sb.append(pre).append(l[i]).append(post);
				// The separator goes only between items. With pre "[", post "]", between ", " and
				// labels A and B selected, the output is "[A], [B]". With nothing selected it is
				// an empty string.
				if (i<l.length-1)
					sb.append(between);
			}
		}
		return sb.toString();
	}
}
