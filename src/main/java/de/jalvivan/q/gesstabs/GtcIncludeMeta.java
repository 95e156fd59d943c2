/*
 * Collects variable names for the NOSPSS, FORCOUNTS, FORHEADER and FORMEANS include statements,
 * plus a map from chapter keys to variable arrays. Script generators each return one of these
 * objects, and callers fold them together with merge before toInclude writes one line per
 * non-empty set. The sets are hash sets, so a name appears at most once per statement, but the
 * order of names within a written line is not fixed.
 */
package de.jalvivan.q.gesstabs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import quabedex.base.StringList;

public class GtcIncludeMeta
{
  /***************************************************************************************/
	/*    M E M B E R S                                                                    */
	/***************************************************************************************/
  private Set<String> forcounts = new HashSet<String>();
	private Set<String> forheader = new HashSet<String>();
	private Set<String> formeans = new HashSet<String>();
	private Set<String> nospss = new HashSet<String>();
  private Map<String, String[]> chaptervars = new HashMap<String, String[]>();
  	
  /***************************************************************************************/
  /*   G E T S / S E T S                                                                 */
  /***************************************************************************************/

  public Set<String> getForcounts()
  {
    return forcounts;
  }

  public void setForcounts(Set<String> forcounts)
  {
    this.forcounts = forcounts;
  }

  public Set<String> getForheader()
  {
    return forheader;
  }

  public void setForheader(Set<String> forheader)
  {
    this.forheader = forheader;
  }

  public Set<String> getFormeans()
  {
    return formeans;
  }

  public void setFormeans(Set<String> formeans)
  {
    this.formeans = formeans;
  }

  public Set<String> getNospss()
  {
    return nospss;
  }

  public void setNospss(Set<String> nospss)
  {
    this.nospss = nospss;
  }
  
  /**
   * Takes the exclusion decision as a flag so callers can pass their condition straight through;
   * false leaves the set unchanged.
   */
  public void add2nospss(String varname, boolean exclude)
  {
    if (exclude)
      nospss.add(varname);
  }
  
  public Map<String, String[]> getChaptervars()
  {
    return chaptervars;
  }

  public void setChaptervars(Map<String, String[]> chaptervars)
  {
    this.chaptervars = chaptervars;
  }
 
  /**
   * more convenient way to merge two GtcIncludeMeta-objects
   * within Java-code, instead of calling each set separately.
   */
  public void merge(GtcIncludeMeta meta)
  {
    // A null argument is a no-op, so the result of a generator that produced nothing can be merged
    // without a check.
    if (meta == null)
      return;
    
    Set<String> hs;
    // Reads the other object's fields directly rather than through getters; each set is unioned
    // in, so duplicate names collapse.
    hs = meta.forcounts;
    if (hs != null)
      forcounts.addAll(hs);
    hs = meta.forheader;
    if (hs != null)
      forheader.addAll(hs);
    hs = meta.formeans;
    if (hs != null)
      formeans.addAll(hs);
    hs = meta.nospss;
    if (hs != null)
      nospss.addAll(hs);
    
    // Raw map; for a key present in both objects, the merged-in array replaces this object's
    // entry.
    Map hm = meta.chaptervars;
    if (hm != null)
      chaptervars.putAll(hm);
  }

  private boolean notEmpty(Set<String> set)
  {
    return !set.isEmpty();
  }
  
  /**
   * adds the NOSPSS, FORCOUNTS, FORHEADER and FORMEANS include lines
   */
  public void toInclude(StringList lines)
  {
    // The lines are written in the fixed order NOSPSS, FORCOUNTS, FORHEADER, FORMEANS, and empty
    // sets emit nothing; e.g. nospss holding a and b yields one line like NOSPSS a b = YES; with
    // the names in hash order. chaptervars is not written here.
    if (notEmpty(nospss))
      lines.add(String.format("NOSPSS %s = YES;", String.join(" ", nospss)));
    if (notEmpty(forcounts))
      lines.add(String.format("FORCOUNTS %s = YES;", String.join(" ", forcounts)));
    if (notEmpty(forheader))
      lines.add(String.format("FORHEADER %s = YES;", String.join(" ", forheader)));
    if (notEmpty(formeans))
      lines.add(String.format("FORMEANS %s = YES;", String.join(" ", formeans)));
  }
}
