/*
 * Holds a fixed string that toString returns as it is and getDeclaration returns wrapped in double
 * quotes, so abc becomes "abc".
 */
package quabedex.interview.variables.computation;

import quabedex.interview.helpers.StrEntity;

public class ConstStrEntity extends StrEntity
{
  private final String myString;

  public ConstStrEntity(String pToken)
  {
    myString = pToken;
  }

  public String toString()
  {
    return myString;
  }

  @Override
  public String getDeclaration()
  {
    return "\"" + myString + "\"";
  }
}
