/*
 * Writes a copy of one variable's text into another, with every regex match replaced. The
 * constructor splits the arguments at commas. init checks for four parts, with quoted pattern and
 * replacement, and resolves single-token source and destination arguments. perform resolves any
 * that are still missing and writes the result.
 */
package quabedex.interview.qactions;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;

/**
 * Syntax:
 *
 * replaceall(dst, src, "pattern", "replacement");
 *
 * - src and dst may be identical
 */
class ReplaceAllAction implements IQAction
{
    private Variable src;
    private Variable dst;
    private InterviewDocument interview;

    private Token t[];
    private Token tSrc[];
    private Token tDst[];

    private String text;
    private String replacement;
    private List<Token[]> tList;


    ReplaceAllAction(ITokenConductor syntax)
    {
        t=syntax.getTokenArray();
        // Splitting at construction lets init check the argument count without the document.
        tList=Token.split(t, Tok.COMMA);

    }


    @Override
    public void init(InterviewDocument interview)
    {
        // any problem here, will be recognized in this first run:
        this.interview=interview;
        ApplicationContext applicationContext=interview.getApplicationContext();

        // Exactly four groups, and the pattern and replacement must each be one quoted token.
        // Otherwise init returns with src and dst null, and perform only prints an error.
        if ((tList==null) || (tList.size()!=4)
                || (tList.get(2).length!=1)
                || (tList.get(3).length!=1)
                || !tList.get(2)[0].isQuote()
                || !tList.get(3)[0].isQuote())
        { applicationContext.syntaxErrorOnDebug("ReplaceAll bad parameter syntax: "+ Token.getString(t));
          return;
        }

        tDst = tList.get(0);
        tSrc = tList.get(1);

        text        = tList.get(2)[0].getText();
        replacement = tList.get(3)[0].getText();


        // Only single-token arguments are resolved in init. Longer ones stay as tokens and are
        // parsed in perform.
        if ((tSrc!=null) && (tSrc.length==1))
            src=ComputeParser.parse(tSrc, interview);
        if ((tDst!=null) && (tDst.length==1))
             dst=ComputeParser.parse(tDst, interview);

        // Token arrays are dropped after init, except source and destination tokens that are still
        // unresolved; the re-parse in perform works with those.
        t=null;
        tList=null;
        if (dst!=null)
            tDst=null;
        if (src!=null)
            tSrc=null;
    }


    @Override
    public void perform()
    {
       // Arguments left as tokens in init are parsed on every perform call until they resolve.
       if ((src==null) && (tSrc!=null))
           src=ComputeParser.parse(tSrc, interview);
       if ((dst==null) && (tDst!=null))
           dst=ComputeParser.parse(tDst, interview);

       if ((dst==null) || (src==null))
       { System.out.println("Error ReplaceAll: "+Token.getString(t));
         return;
       }

       // String.replaceAll treats the pattern as a regular expression and "$" in the replacement
       // as a group reference: "caat" with "a+" and "b" gives "cbt". The source is read before the
       // destination is written, so one variable may be both.
       dst.setStringValue(src.getText().replaceAll(text, replacement));

    }

}
