/*
 * Decides once, during construction, whether a question's label set contains a numeric label, and
 * fltValue only returns that stored answer. The call form is hasLabel(QNAME, LABEL). For grid
 * questions a dotted suffix on QNAME selects which grid label group is checked; other labeled
 * questions use their own labels. Unknown questions, unlabeled questions, bad grid names and
 * missing label groups are reported through syntaxErrorOnDebug and leave the result false.
 */
package quabedex.interview.conditions;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.questions.GridQ;
import quabedex.interview.questions.LabeledQ;
import quabedex.interview.questions.Question;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

public class CNHasLabelNode extends CNValueNode
{
   /**
    * Fixed at construction; stays false unless a label group was found and contains the label.
    */
   private boolean result = false;

   public CNHasLabelNode(Token[] tokens, InterviewDocument interview)
   {
      ApplicationContext ctx = interview.getApplicationContext();
      if ( tokens.length == 3 && Token.checkTypes(tokens, Tok.TEXT, Tok.COMMA, Tok.TEXT) )
      {
         String qName = tokens [0].getText();

         // The numeric check runs only in debug mode, and parsing continues afterwards either way.
         if (ctx.debug() && !ParserTools.isParsable(tokens [2].getText(), 0))
            ctx.syntaxErrorOnDebug("hasLabel(QNAME, LABEL): LABEL needs to be a number");

         int label = ParserTools.parseInt(tokens[2].getText());

         // Splits at the first dot only, e.g. "q5.2.1" gives "q5" and "2.1"; a name without a dot
         // yields a single part.
         String[] parts = StringUtils.split(qName, ".", 2);

         String name = parts[0];
         Question q = interview.getQuestion(name);

         if (q == null)
            ctx.syntaxErrorOnDebug("hasLabel() unknown question: " + name);

         else if ( !(q instanceof LabeledQ) )
            ctx.syntaxErrorOnDebug("hasLabel() question has no labels: " + name);
         else
         {
            LabelGroup grp = null;
            int idx = 0;
            boolean error = false;
            // Grid questions need an integer suffix, e.g. "grid.3" reads grid label group 3; with
            // "q5.2.1" the suffix "2.1" fails to parse and the constructor returns early.
            if ( q instanceof GridQ )  // name.n method
            {
               if ( parts.length == 2 )
               {
                  try
                  {
                     idx = Integer.parseInt(parts [1]);
                  }
                  catch (NumberFormatException e)
                  {
                     error = true;
                  }
               }
               else
                  error = true;

               if ( error )
               {
                  ctx.syntaxErrorOnDebug("hasLabel() invalid question name: " + qName);
                  return;
               }
               else
                  grp = ((GridQ) q).getGridLabels(idx);
            }
            else
               grp = ((LabeledQ) q).labels();

            if ( grp == null  )
               ctx.syntaxErrorOnDebug("hasLabel() no labels found at: "+ qName);
            else
               result = grp.hasValueLabel(label);
         }

      }
      else
         ctx.syntaxErrorOnDebug("hasLabel(QNAME, LABEL) bad syntax");
   }

   @Override
   public boolean fltValue()
   {
      return result;
   }

   @Override
   public String describe()
   {
      // Shows the precomputed result, not the question or label.
      return "haslabel#(" + this.result + ")";
   }
}
