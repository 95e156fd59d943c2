/*
 * Describes one quota by its name, current count, target, description and the set of users it is
 * assigned to. A quota is open while its current count is below its target. It can be searched by
 * text, written as a definition line, and ordered against another quota by the field and direction
 * of a QuotaSortingDefinition. Equality is decided by name alone.
 */
package quabedex.base.quotas;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import quabedex.base.enums.SORT_DIRECTION;
import quabedex.base.misc.StringTools;
import quabedex.tokenizer.tokens.Token;

public class QuotaEntity
{
  public String name;
  public int    current;
  public int    target;
  public String desc;
  public Set <String>  users;
  
  public QuotaEntity(String name, int current, int target, String desc, Token[] user)
    {
      this.name=name;
      this.current=current;
      this.target=target;
      this.desc=desc;
      // With a null token array, users stays null, which hasUser and getUserString treat as having
      // no users.
      if (user!=null)
        {
          users=new HashSet <String>();
          for (Token t : user)
            {
              users.add(t.getText());
            }
        }
    }
  
  public QuotaEntity(String name, int current, int target, String desc, String user)
    {
      this.name=name;
      this.current=current;
      this.target=target;
      this.desc=desc;
      // The user string is split into tokens and each token's text becomes one user, so an empty
      // string leaves an empty set rather than null.
      Token[] t=Token.split(user);
      this.users=new HashSet <String>();
      for (Token tok : t)
        {
          users.add(tok.getText());
        }
    }
  
  
  /**
   * Takes over the description and target but keeps this quota's name and current count. The user
   * set is replaced by a copy only when the other quota has one; otherwise the old users stay.
   */
  public void merge(QuotaEntity neq)
  {
    // aktuelle daten machen wir nicht, aber daten 
    this.desc=neq.desc;
    this.target=neq.target;
    if (neq.users!=null)
      {
        this.users=new HashSet <String>();
        this.users.addAll(neq.users);
      }
  }

  public String getName()  { return this.name; }
  
  public boolean hasUser(String user)  { return users != null && users.contains(user); }

  public String getUserString()
  {
    String rc="";
    if (this.users != null)
      {
        Iterator <String> it=this.users.iterator();
        while (it.hasNext())
          {
            // Users are joined with single spaces in HashSet iteration order, so their order in
            // the result is not fixed.
            rc += it.next();
            if (it.hasNext()) { rc += " "; }
          }
      }
    
    return rc; 
  }

  public boolean isOpen()
  {
    // A quota with current 5 and target 5 is closed; a target of 0 makes it closed from the start.
    return (this.current < this.target);    
  }
  
  public boolean matches(String suchbegriff)
  {
    String sr;
    // Searches the name followed by the description, both it and suchbegriff lower-cased.
    if (this.desc!=null) { sr=this.name.concat(desc); }
    else                 { sr=this.name;              }
    
    // Because name and description are joined without a separator, a match may span both, e.g.
    // name "ab" and description "cd" match "bc".
    return sr.toLowerCase().contains(suchbegriff.toLowerCase());
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof QuotaEntity)) { return false; }
    QuotaEntity q=(QuotaEntity) obj;
    return this.name.equals(q.getName());   
  }

  public String toOutputString()
  {
    // 1. description
    String descri = StringTools.nullOrEmpty(desc) ? "" : " \"" + desc + "\"";
    
    // 2. user
    String user="";
    if (this.users!=null && !this.users.isEmpty())
      {
        user="\"";
        Iterator <String> i=this.users.iterator();
        while (i.hasNext())
          {
            user = user.concat(i.next()+" ");
          }
        
        user = " " + user.trim() + "\"";
      }
    
    // E.g. name q1, target 50, description Women and users x and y give q1 50 "Women" "x y". Each
    // user gets a trailing space that the trim removes, and the user order follows the set.
    return String.format("%s %d%s%s", name, target, descri, user);
  }

  public int compare(QuotaEntity o, QuotaSortingDefinition sortingDefinition)
  {
    String o1;
    String o2;
    switch (sortingDefinition.getProperty())
      {
      case current:
        // Numeric fields are compared by subtraction; ASC puts the lower count first, e.g. 3
        // against 7 gives -4.
        return sortingDefinition.getDirection() == SORT_DIRECTION.ASC ? current - o.current : o.current - current;
      case description:
        o1 = (desc==null) ? "" : desc;
        o2 = (o.desc==null) ? "" : o.desc;
        break;
      case name:
        o1 = (name==null) ? "" : name;
        o2 = (o.name==null) ? "" : o.name;
        break;
      case target:
        return sortingDefinition.getDirection() == SORT_DIRECTION.ASC ? target - o.target : o.target - target;
      default:
        return 0;
      }

    if (StringTools.nullOrEmpty(o1, o2)) { return 0; }
    
    // Text fields are compared without regard to case by lowering both sides before compareTo;
    // DESC swaps the operands.
    o1 = o1.toLowerCase();
    o2 = o2.toLowerCase();
    
    if (sortingDefinition.getDirection() == SORT_DIRECTION.ASC)
      {
        return o1.compareTo(o2);
      }
    else
      {
        return o2.compareTo(o1);
      }
  }
}
