/*
 * Implements IQReader over an in-memory string with no file, line, message or context data: reads
 * come from a StringReader, so the end of the string yields -1.
 */
package quabedex.tokenizer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import quabedex.base.ApplicationContext;

public class QStringReader implements IQReader
{
  private final Reader reader;

  public QStringReader(String input)
  {
    reader = new StringReader(input);
  }

  @Override
  public int readNextCharValue()
  {
    try
    {
      return reader.read();
    }
    catch (IOException e)
    {
      // An I/O failure is reported as QCharacterStream.UNDEFINED, the value that comment and quote
      // scanning stop on.
      return QCharacterStream.UNDEFINED;
    }
  }

  @Override
  public Integer getLineNumber()
  {
	return -1;
  }

  @Override
  public String getFilenameOrNull()
  {
	return null;
  }

  @Override
  public void addMessageTest(String msg)
  {
  }

  @Override
  public ApplicationContext getAppContext()
  {
	return null;
  }

  @Override
  public ArrayList<String> getMessages()
  {
	return null;
  }

}
