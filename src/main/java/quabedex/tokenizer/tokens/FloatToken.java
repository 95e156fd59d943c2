/*
 * Numeric token holding a double: getText uses String.valueOf, so 2.5 gives "2.5", and toInt
 * truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
 */
package quabedex.tokenizer.tokens;

public class FloatToken extends FinalToken
{
  double value;

  public FloatToken(double value)
  {
    this.value = value;
  }
  
  @Override
  public Tok getTypeTok()
  {
    return Tok.FLOAT;
  }
  
  @Override
  public String getText()
  {
    return String.valueOf(value);
  }
    
  public double getValue()
  {
	return value;
  }

  @Override
  public double toDouble()
  {
	return value;
  }

  @Override
  public int toInt()
  {
	return (int) value;
  }

   
  @Override
  public boolean isFloat()
  {
	  return true;
  }

  @Override
  public boolean isText()
  {
	  return true;
  }

  
}
