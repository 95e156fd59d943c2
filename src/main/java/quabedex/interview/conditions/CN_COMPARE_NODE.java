/*
 * Shared base for the binary comparison nodes. The constructor splits the tokens at the operator
 * index, parses each side into a Variable with ComputeParser and initialises it; subclasses
 * compare the two sides' value holders in fltValue. Problems go to syntaxErrorOnDebug instead of
 * being thrown. In debug mode a warning is issued when either side is an array.
 */
package quabedex.interview.conditions;

import quabedex.base.ApplicationContext;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

abstract class CN_COMPARE_NODE extends CNValueNode 
{
   protected Variable left, right;

   CN_COMPARE_NODE(Token[] tokens, int top, InterviewDocument interview)
   {
      Token[] left = Token.copyLeft(tokens, top);
      Token[] right = Token.copyRight(tokens, top);
      ApplicationContext ctx = interview.getApplicationContext();

      // An empty side is reported, but parsing still goes ahead.
      if ( left.length == 0 || right.length == 0 )
         ctx.syntaxErrorOnDebug("invalid condition");

      this.left = ComputeParser.parse(left, interview);
      this.right = ComputeParser.parse(right, interview);

      if ( this.left != null )
         this.left.init();
      else
      {
         ctx.syntaxErrorOnDebug("left part is NULL in " + Token.getString(tokens));
         this.left = ComputeParser.parse(left, interview);
      }
      if ( this.right != null )
         this.right.init();
      else
      {
         ctx.syntaxErrorOnDebug("right part is NULL in " + Token.getString(tokens));
         this.right = ComputeParser.parse(right, interview);
      }

      // The null checks are needed because a side can still be null at this point.
      if (ctx.debug())
      {
         if ( this.left != null && this.left.isArray() )
            ctx.warning("Comparing array (" + ((NamedVariable) this.left).getName()
                                   + ") with eq/ne/ge/gt/le/lt. This is not an error, but be sure what you are doing!");

         if ( this.right != null && this.right.isArray() )
            ctx.warning("Comparing array (" + ((NamedVariable) this.right).getName()
                                   + ") with eq/ne/ge/gt/le/lt. This is not an error, but be sure what you are doing!");
      }

   }
   
   
   protected String describe(String type)
   {
      // Exceptions raised while describing either side are turned into a message instead of
      // propagating.
      try
      {
         StringBuilder sb = new StringBuilder("(");
         // A null side appears as NULL, e.g. "(q1 eq NULL)".
         sb.append(left == null ? "NULL" : left.describe()).append(" ").append(type).append(" ")
            .append(right != null ? right.describe() : "NULL").append(")");

         return sb.toString(); 
      }

      catch (Exception ex)
      {
         return("Exception CN_COMPARE_NODE describe: "  + ex.getMessage());
      }
   }

   /**
    * Comparisons answer no value test, so an AND, OR or NOT parent asking them receives false.
    */
   @Override
   public boolean hasValue(ValueHolder vh_compare)
   {
      return false;
   }   

   public abstract boolean fltValue();


}
