/*
 * Checks whether a variable named by a text entity exists at evaluation time. The entity is built
 * from one text or quoted token and initialised in the constructor. fltValue resolves it to a name
 * and is true when getVariableWithoutCheck returns a non-null variable.
 */
package quabedex.interview.conditions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

public class CNVarExistsNode extends CNValueNode
{
   private TextEntity te = null;
   private InterviewDocument interview;

   public CNVarExistsNode(ConditionNode conditionNode, Token[] tokens, InterviewDocument interview)
   {
      this.interview = interview;
      if ( tokens.length == 1 && tokens[0].isTextOrQuote() )
      {
         te = QTextList.create("", tokens[0].getText(), interview);
         te.initVar(interview);
      }
      else
         interview.syntaxErrorOnDebug("invalid exists() statement");
   }

   @Override
   public boolean fltValue()
   {
      return this.interview.getVariableWithoutCheck(te.toString()) != null;
   }

   @Override
   public String describe()
   {
      // Prints the entity's definition string rather than the name it currently resolves to.
      return "exists(" + te.getDefString() + ")";
   }

}
