package quabedex.tokenizer;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Extracts characters from the provided reader.
 *   - filters out comments
 *   - counts the lines
 */

public class QCharacterStream
{
  /**
   * 0xffff is also what (char) -1 gives, so end of stream read through a char cast equals
   * UNDEFINED.
   */
  public static final int     UNDEFINED          = 0xffff;
  private final static int LINE_FEED        = 0x0a;
  private final static int CARRIAGE_RETURN  = 0x0d;
  private final static int END_OF_STREAM    = -1;
  private boolean comments = true;
  private char lastChar;
  private final IQReader in;
  private final Deque<Character> buffer = new ArrayDeque<>();
  private final LineCounter counter;

  public QCharacterStream(IQReader in, LineCounter counter)
  {
    this.in = in;
    this.counter = counter;
  }

  public void enableComments(boolean value)
  {
    this.comments = value;
  }

  /**
   * Reads the next character and increases line counter when new line starts.
   * 
   * @return next code point (integer)
   */
  private int readChar()
  {
    // Only a line feed counts a line; a lone carriage return does not, and CR LF counts once.
    int c = in.readNextCharValue();
    // a line feed starts a new line
    if (c == LINE_FEED)
        if(counter != null)
           counter.inc();
    return c;
  }

  /**
   * Returns current line number
   * 
   * @return current line number
   */
  public int getLine()
  {
    // Gives -1 when no counter was supplied.
    if(counter != null)
        return counter.getLineNumber();
    else
        return -1;
  }
  
  /**
   * Returns the next character from buffer or reader. Removes comments.
   * 
   * @return next character
   */
  public char next()
  {
    char c;
    if (!buffer.isEmpty())
    {
      c = buffer.pop();
    }
    else
    {
      c = (char) readChar();
  
      if (comments && c == '/')
      {
        // One character of look-ahead. If it does not open a comment it is buffered and returned
        // by the next call, without a comment check of its own.
        char n = (char) readChar();
        if (n == '*')
        {
          parseBlockComment();
          // Recursion returns the first character after the comment; each back-to-back comment
          // adds one call.
          return next();
        }
        else if (n == '/')
        {
          parseInlineComment();
          return next();
        }
        else
        {
          buffer.push(n);
        }
      }
    }
    // Buffered characters come back first. pushback puts lastChar on top of any look-ahead, so the
    // original order holds.
    lastChar = c;
    return c;
  }


  /**
   * Removes the block-comment:
   * It is a comment between slash-star ... star-slash.
   */
  public void parseBlockComment()
  {
    boolean check = false;
    while (true)
    {
      char c = (char) readChar();
      switch (c)
      {
        case UNDEFINED:
          return;
        case '*':
          check = true;
          break;
        case '/':
          if (check == true)
          {
            return;
          }
          break;
        default:
          check = false;
      }
    }
  }

  /**
   * Removes the inline-comment:
   * It is a comment between // ...  CR LF
   * CR stands for the carriage return
   * LF stands for the line feed
   * The comment text ends if there is an undefined character 
   * or carriage return or line feed or an end of the stream is reached.
   */
  public void parseInlineComment()
  {
    // The terminating CR or LF is consumed and LF is still counted. After CR LF the LF stays in
    // the stream.
    while (true)
    {
      int c = readChar();
      if (   c == UNDEFINED
    	  || c == LINE_FEED
    	  || c == CARRIAGE_RETURN
    	  || c == END_OF_STREAM 
    	  ) 
    	  break;
    }
  }
  
  /**
   * Pushes the last-read character back to the stream.
   */
  public void pushback()
  {
    // Calling this twice pushes the same character twice. Before any next() it pushes '\0'.
    buffer.push(lastChar);
  }

  public String getFilenameOrNull()
  {
    if ( in == null )
      return null;
    else
      return in.getFilenameOrNull();
  }
  
  /**
   * Returns the line number reported by the reader.
   * @return line number, 0 without reader
   */
  public Integer getLineNumber()
  {
    // Unlike getLine, this gives 0, not -1, when the value is unavailable.
    if ( in == null )
      return 0;
    else
      return in.getLineNumber();
  }
  
  public void addMessageTest(String msg)
  {
    if ( in == null )
      return;
    else
      in.addMessageTest(msg);
  }

}
