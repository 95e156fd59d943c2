/*
 * Parses one quota group definition line into tokens: first the name, then the hint, then the
 * title, followed by the names of the quota entries.
 */
package quabedex.base.json;

import quabedex.base.StringList;
import quabedex.tokenizer.tokens.Token;

class JsonQuotaGroup
{

  public String name;
  public String title;
  public String hint;
  public StringList entries;

  JsonQuotaGroup(String stringDef)
  {
    final Token[] qgtoks = Token.split(stringDef);
    // With fewer than three tokens every field stays null, entries included.
    if (qgtoks.length > 2)
    {
      entries = new StringList();
      name = qgtoks[0].getText();
      hint = qgtoks[1].getText();
      title = qgtoks[2].getText();
      for (int i = 3; i < qgtoks.length; i++)
        entries.add(qgtoks[i].getText());
    }
  }

}
