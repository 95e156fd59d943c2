/*
 * Groups quota variables and pre-quota cells into one condition node whose value is true only
 * while the case still fits into all of them. Members come either from a token list resolved
 * against the interview's variables or from the add methods. fltValue first checks each plain
 * quota whose counting condition holds against its target, then each pre-quota cell whose value
 * matches the case's address. Pre-quota cells are held in a map keyed by variable name, plain
 * quotas in a list.
 */
package quabedex.interview.quotas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.CNValueNode;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;

/**
 * quota groups collect 1..n quotas, all must be satisfied
 */
public class QuotaGroup extends CNValueNode
{
   /**
    * quota within quota group
    */
   private final List<QuotaVar> quota;
   
   /**
    * prequota within group
    */
   private final Map<String, PreQuotaVar> pquota;

   private final String name;

   public QuotaGroup(final String name)
   {
      super();
      this.name   = name;
      this.quota  = new ArrayList<>();
      this.pquota = new HashMap<>();
   }
   
   /**
    * quota groups are created from quotavar definitions
    * @param name
    * @param quotas
    */
   public QuotaGroup(final String name, final String quotas, final InterviewDocument interview)
   {
      super();
      this.name = name;
      
      this.quota  = new ArrayList<>();
      this.pquota = new HashMap<>();

      Token[] qtokens = Token.split(quotas);
      
      // A lone conductor token is unpacked into the tokens it holds, so that each one is resolved
      // as its own variable.
      if (qtokens.length == 1 && qtokens[0] instanceof ITokenConductor)
         qtokens = qtokens[0].toArray();
      
      for (final Token q : qtokens)
      {
         final NamedVariable var = interview.getVariable(q.getText());
         
         if (var instanceof QuotaVar)
         {
            this.quota.add((QuotaVar) var);
         }
         else if (var instanceof PreQuotaVar)
         {
            final PreQuotaVar pq = (PreQuotaVar) var;
            // The map is keyed by the combined name, so naming the same cell twice keeps one
            // entry, whereas a duplicate plain quota stays in the list twice.
            this.pquota.put(var.getName(), pq);
         }
         else
            interview.getApplicationContext().syntaxErrorOnDebug("invalid variable: " + q.getText());
      }
   }
   
   public void add(final QuotaVar var)
   {
      this.quota.add(var);
   }

   public void add(final PreQuotaVar var)
   {
      this.pquota.put(var.getName(), var);
   }
   
   public boolean containsPreQuota(final String name)
   {
      if (!StringTools.nullOrEmpty(name) && this.pquota.containsKey(name))
         return true;
      
      return false;
   }
   
   public boolean contains(final PreQuotaVar var)
   {
      if (var != null && this.containsPreQuota(var.getName()))
         return true;

      return false;
   }
   
   /* (non-Javadoc)
    * @see quabedex.interview.conditions.CNValueNode#fltValue()
    */
   @Override
   public boolean fltValue()
   {
      boolean fltok = true;
      
      // A quota whose condition is false is skipped. One that applies closes the group when its
      // target is missing or already reached, e.g. a count of 49 against a target of 50 passes,
      // but 50 of 50 returns false.
      for (final QuotaVar cVar : this.quota)
      {
         // check only quotas whose condition holds
         if (cVar.condition())
         {
            // get quota target
            final ValueHolder currentValue = cVar.getQuotaTarget();
            
            // a target exists and is not yet reached
            if (!currentValue.isMissing() && cVar.getValueHolder().getValue() < currentValue.getValue())
               continue;
            
            return false;
         }
      }
      
      for (final PreQuotaVar cVar : this.pquota.values())
      {
         // cell value and address value of the case
         final String cellValue = cVar.getCellValue();
         // Only cells whose value equals the case's address are checked; other cells of the same
         // pre-quota do not affect the result.
         final ValueHolder addressValue = cVar.getAddressValue();
         
         // wenn address ungleich dem zu prüfenden zelen value
         // ist der fall akzeptabel
         if (addressValue.isNotMissing() && addressValue.equals(new ValueHolder(cellValue)))
         {
            final ValueHolder currentValue = cVar.getValueHolder();
            final ValueHolder quotaTarget = cVar.getQuotaTarget();
            
            // A count at or above the target, e.g. 10 of 10, closes the group and ends the loop.
            if (currentValue.getValue() >= quotaTarget.getValue())
            {
               fltok = false;
               break;
            }
         }         
      }
      
      return fltok;
   }

   /* (non-Javadoc)
    * @see quabedex.interview.conditions.CNValueNode#describe()
    */
   @Override
   public String describe()
   {
      return "(" + getName() + ")";
   }

   /**
    * @return the name
    */
   public String getName()
   {
      return name;
   }

   /**
    * @return the quota
    */
   public List<QuotaVar> getVars()
   {
      return quota;
   }
}
