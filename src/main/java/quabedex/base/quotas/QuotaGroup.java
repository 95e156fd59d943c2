/*
 * Evaluates a group of quotas as a condition node, where fltValue is true while the group is still
 * open for the current interview. Quota variables and pre-quota cells are collected either one at
 * a time through add or from a list of variable names resolved against the interview document. The
 * group closes when a quota whose condition holds has no target or has reached its target. It also
 * closes when a pre-quota cell matching the respondent's address value has reached its target.
 */
package quabedex.base.quotas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.conditions.CNValueNode;
import quabedex.base.misc.StringTools;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

public class QuotaGroup extends CNValueNode
{
  private final List <QuotaVar> quota;
  /**
   * Keyed by the full variable name such as "ag01.w", so adding the same cell twice keeps one
   * entry.
   */
  private final Map <String, PreQuotaVar> pquota;
  private final String name;

  public QuotaGroup(String name)
  {
    super(null);
    this.quota = new ArrayList <QuotaVar>();
    this.pquota= new HashMap <String, PreQuotaVar>();
    this.name=name;
  }
  
  public QuotaGroup(String name, String varnames, InterviewDocument document)
  {
    super(null);
    this.quota = new ArrayList <QuotaVar>();
    this.pquota= new HashMap <String, PreQuotaVar>();
    this.name=name;
    
    // varnames wird wie ein tokensatz geparst ...
    Token[] tl=Token.split(varnames);
    
    // klammern entfernen, wenn vorhanden
    if (tl.length == 1 && tl[0] instanceof TokenConductor)
      {
        TokenConductor tc=(TokenConductor) tl[0];
        tl=tc.getTokenArray();
      }
    
    // und jetzt iterieren
    for (Token t : tl)
      {
        String varname=t.getText();
        NamedVariable nv=document.getVariable(varname);
        if (nv instanceof QuotaVar)
          {
            this.quota.add((QuotaVar) nv);
          }
        else if (nv instanceof PreQuotaVar)
          {
            this.pquota.put(nv.getName(), (PreQuotaVar) nv);
          }
        else
          {
            // Names that resolve to neither kind of variable go to syntaxErrorOnDebug and are
            // otherwise skipped, so the group is built from the remaining names.
            document.getApplicationContext().syntaxErrorOnDebug("invalid variable: " + t.getText());
          }
      }
  }

  public void add(QuotaVar qv) { this.quota.add(qv); }
  public void add(PreQuotaVar pqv) { this.pquota.put(pqv.getName(), pqv); }
  public boolean containsPreQuota(String pqName)
  {
    // The lookup key is the full variable name, matching the keys that add and the constructor
    // store.
    if (StringTools.nullOrEmpty(pqName)) { return false; }
    
    return pquota.containsKey(pqName);
  }
  
  public boolean contains(PreQuotaVar pqv)
  {
    if (pqv==null) { return false; }
    
    return containsPreQuota(pqv.getName());
  }

  @Override
  public boolean fltValue()
  {
    // ist eine zutreffende quote ohne ziel oder voll, ist die gruppe geschlossen
    for (QuotaVar qv : quota)
      {
        if (qv.condition())
          {
            ValueHolder targ=qv.getQuotaTarget(); 
            // Only quotas whose condition currently holds are checked, e.g. target 100 with value
            // 100 closes the group, while value 99 leaves it open.
            if (targ.isMissing() || qv.getValue().val >= targ.val)
              {
                return false;
              }
          }
      }
    
    // ALLE praequotenzellen sind betroffen
    Iterator <PreQuotaVar> it=pquota.values().iterator();
    while (it.hasNext())
    {
      PreQuotaVar pqv =it.next();
      String cell=pqv.getCellValue();
      
      // es gibt dort ein addresskriterium, dann gucken wir weiter
      ValueHolder av=pqv.getAddressValue();
      // Only the cell whose value equals the address value applies, e.g. address "w" selects cell
      // "ag01.w"; cells for other values and unset addresses are skipped.
      if (av.isSet() && av.equals(new ValueHolder(cell)))
        {
          ValueHolder v=pqv.getValue();
          ValueHolder target=pqv.getQuotaTarget();
          // Reaching the target closes the group; a cell below its target leaves the decision to
          // the remaining cells.
          if (v.val >= target.val)
            {
              return false;
            }
        }
    }
    
    return true;
  }
 
  public String getName()
  {
    return name;
  }

  public List<QuotaVar> getVars()
  {
    return quota;
  }
}
