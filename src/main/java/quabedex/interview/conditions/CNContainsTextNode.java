/*
 * Tests at evaluation time whether a text-array variable holds a given string. The constructor
 * resolves both operands once from the tokens (variable name, comma, text entity). fltValue reads
 * the array's current contents on each call.
 */
package quabedex.interview.conditions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.StrEntity;
import quabedex.interview.qarrays.QTextArray;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

public class CNContainsTextNode extends CNValueNode
{
   public static String nodeName ="containstext";
   private QTextArray array = null;
   private StrEntity text = null;

   public CNContainsTextNode(Token[] tokens, InterviewDocument interview)
   {
      boolean status = false;

      // Both fields stay null unless the tokens have this shape, and the failure is passed to
      // syntaxErrorOnDebug.
      if ( tokens.length == 3 && Token.checkTypes(tokens, Tok.TEXT, Tok.COMMA) )
      {
         Variable v = interview.getVariable(tokens[0].getText());
         if ( v.isTextArray() )
            array = (QTextArray) v;

         text = StrEntity.getStrEntity(interview, tokens[2]);

         status = ((array != null) && (text != null));
      }

      if ( ! status )
         interview.getApplicationContext().syntaxErrorOnDebug("invalid containsText statement");
   }

   @Override
   public boolean fltValue()
   {
      // The text entity is turned into a string on each call, so its current value is the one
      // searched for.
      return array.contains(text.toString());
   }

   @Override
   public String describe()
   {
      return array.describe() + " contains " + text.describe();
   }
}
