/*
 * Supplies characters one at a time, plus line number, file name, messages and application
 * context.
 */
package quabedex.tokenizer;

import java.util.ArrayList;

import quabedex.base.ApplicationContext;

public interface IQReader
{
  int readNextCharValue();

  Integer getLineNumber();
  String  getFilenameOrNull();
  void    addMessageTest(String msg);
  
  ApplicationContext getAppContext();
  
  ArrayList<String> getMessages();
}
