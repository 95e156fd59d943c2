/*
 * A fixed piece of a concatenated string; toString returns it unchanged.
 */
package quabedex.base.variables.computation;

public class ConstStrEntity extends StrEntity
{
  private final String myString;

  public ConstStrEntity(String str)
  {
    myString = str;
  }

  @Override
  public String toString()
  {
    return myString;
  }
}
