package quabedex.tokenizer.tokens;

public class IntegerToken extends FinalToken
{
  long value;

  public IntegerToken(long value)
  {
    this.value = value;
  }
  
  @Override
  public Tok getTypeTok()
  {
    return Tok.INTEGER;
  }
  
  @Override
  public String getText()
  {
    return String.valueOf(value);
  }
  
  public long getValue()
  {
	return value;
  }

  @Override
  public double toDouble()
  {
	// A long beyond 2^53 may lose precision.
	return (double) value;
  }

  @Override
  public int toInt()
  {
	// Narrowing keeps only the low 32 bits, so 4294967297 gives 1.
	return (int) value;
  }

  @Override
  public boolean isInt()
  {
	return true;
  }

  @Override
  public boolean isText()
  {
	return true;
  }

}
