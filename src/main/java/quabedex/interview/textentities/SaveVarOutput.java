/*
 * Emits a save['name'] reference for an @save argument. On init it parses the argument as a
 * computation against the interview and discards any exception.
 */
package quabedex.interview.textentities;

import quabedex.interview.InterviewDocument;
import quabedex.base.misc.StringTools;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

public class SaveVarOutput extends TextInsert
{
  private String varname;

  public SaveVarOutput(String varname)
  {
    this.varname=varname;
  }
  
  @Override
  public void init(InterviewDocument interview)
  {
    if (StringTools.nullOrEmpty(varname)) { return; }
    
    // fehler beim parsen werden ignoriert
    try
      {
        Token [] tl=Token.split(varname);
        ComputeParser.parse(tl,interview);
      }
    catch (Exception e) {}
  }

  @Override
  public String getText()
  {
    // E.g. argument v1 gives save['v1']; the argument is placed as it stands, with nothing
    // escaped.
    return "save['" + varname + "']";
  }

}
