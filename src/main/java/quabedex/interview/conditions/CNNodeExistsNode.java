/*
 * Checks whether the routing contains a node whose name is given by a text entity. The constructor
 * builds the entity from one text or quoted token and initialises it against the interview.
 * fltValue resolves the entity to a string and looks it up in the routing on every call, so the
 * name can change between evaluations.
 */
package quabedex.interview.conditions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

public class CNNodeExistsNode extends CNValueNode
{
   private TextEntity te = null;
   private InterviewDocument interview;

   public CNNodeExistsNode(Token[] tokens, InterviewDocument interview)
   {
      this.interview = interview;
      if ( tokens.length == 1 && tokens[0].isTextOrQuote() )
      {
         te = QTextList.create("", tokens[0].getText(), interview);
         te.initVar(interview);
      }
      else
         interview.getApplicationContext().syntaxErrorOnDebug("invalid nodeexists() statement");
   }

   @Override
   public boolean fltValue()
   {
      return interview.getRouting().find(te.toString()) != null;
   }

   @Override
   public String describe()
   {
      return "nodeexists(" + te.toString() + ")";
   }
}
