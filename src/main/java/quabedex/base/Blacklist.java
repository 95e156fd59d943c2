/*
 * Holds variable names to exclude, split into exact names and wildcard patterns turned into
 * regular expressions. contains checks the exact names first, then matches each pattern against
 * the whole name.
 */
package quabedex.base;

import java.util.HashSet;
import java.util.Set;

import quabedex.base.misc.StringTools;

public class Blacklist
{
  private final Set<String> variables = new HashSet<String>();
  private final Set<String> wildcards = new HashSet<String>();

  public Blacklist(String list)
  {
    add(list);
  }

  public void add(String list)
  {
    if (!StringTools.nullOrEmpty(new String[] { list }))
    {
      // Splits on each single whitespace character.
      final String vars[] = list.split("\\s");
      for (String s : vars)
      {
        if (!s.contains("*"))
          variables.add(s);
        else
        {
          // Dots are escaped before stars become .*, so "q1.*" yields the regex q1\..* and matches
          // q1.a but not q1xa.
          s = s.replaceAll("\\.", "\\\\.");
          s = s.replaceAll("\\*", ".*");
          wildcards.add(s);
        }
      }
    }
  }

  /**
   * check if a variable is on the black list
   *
   * @param var variable
   * @return true/false
   */
  public boolean contains(String var)
  {
    // Null or empty names are never reported as blacklisted.
    if (!StringTools.nullOrEmpty(var))
    {
      if (variables.contains(var))
        return true;

      for (String s : wildcards)
      {
        if (var.matches(s))
          return true;
      }
    }
    return false;
  }

  @Override
  public String toString()
  {
    final String template = "Variables=%s\nWildcards:%s";
    return String.format(template, variables, wildcards);
  }
}
