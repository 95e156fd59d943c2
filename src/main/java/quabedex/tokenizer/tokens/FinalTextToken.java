package quabedex.tokenizer.tokens;

/**
 * Base of the leaf tokens that carry a piece of script text (text, quote and error tokens). The
 * text is set once by the subclass while it reads the token.
 */
public abstract class FinalTextToken extends FinalToken
{
  private String text;

  protected void setText(String text)
  {
    this.text = text;
  }

  @Override
  public String getText()
  {
    return text;
  }
}
