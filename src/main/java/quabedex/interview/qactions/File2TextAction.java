/*
 * Reads values from an external file into an interview variable. init splits the definition at
 * commas into occurrence, target, file, regex and optional encoding, and wraps file, regex and
 * encoding as text entities rendered at perform time. perform passes them to the resource access
 * layer, which returns the matched strings, and stores the first, the last, or all of them in the
 * target.
 */
package quabedex.interview.qactions;

import java.io.File;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.Resources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.interfaces.IQAction;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

class File2TextAction implements IQAction
{

  /**
   * Raw definition tokens, kept only until init has parsed them and then set to null.
   */
  private Token[] defTokens;
  private Variable target;
  private TextEntity file;
  private TextEntity regex;
  private OCCURENCE occ;
  private InterviewDocument vs;
  private TextEntity encoding;

  File2TextAction(Token[] tl)
  {
    this.defTokens = tl;
  }

  @Override
  public void perform()
  {
    // A part that failed to parse in init leaves its field null, and the action then does nothing.
    if (target == null || file == null || regex == null)
    {
      return;
    }
    IResourceAccess ra = vs.getRessourceAccess();

    String regString = regex.toString();
    File f = new File(file.toString());
    String enc = encoding == null ? null : encoding.toString();
    List<String> values = ra.readExternal(f, regString, enc);

    // A null list means the read failed and is logged with the absolute path; an empty list means
    // nothing matched and clears the target.
    if (values == null)
    {
      ra.addSurveyLog(LOGLEVEL.ERROR, vs, "File2Text(): Error reading external file: "+f.getAbsolutePath());
      return;
    }
    else if(values.isEmpty())
    {
      target.clear();
      return;
    }
    
    if (occ == OCCURENCE.first)
    {
      target.setText(values.get(0));
    }
    else if (occ == OCCURENCE.last)
    {
      target.setText(values.get(values.size() - 1));
    }
    else
    {
      // For any occurrence other than first or last, each value is followed by a newline, so
      // ["a","b"] becomes "a\nb\n" with a trailing newline.
      StringBuilder sb = new StringBuilder();
      for (String value : values)
      {
        sb.append(value).append('\n');
      }
      target.setText(sb.toString());
    }
  }

  @Override
  public void init(InterviewDocument v)
  {
    this.vs = v;

    if (this.defTokens == null)
    {
      return;
    }
    ApplicationContext ac = vs.getApplicationContext();

    // The definition is split at commas with a limit of five; fewer than four parts means a
    // required parameter is missing, e.g. File2Text(first, v, "f.txt") gives only three. The first
    // token must be plain text.
    List<Token[]> comma_separated_tokens = Token.split(this.defTokens, Tok.COMMA, 5);
    if ((comma_separated_tokens.size() < 4) || (!this.defTokens[0].isText()))
    {
      ac.syntaxErrorOnDebug("File2Text(): " + Resources.getResourceString("ERR_SC_MISS_PARAM"));
      return;
    }

    try
    {
      // The occurrence name is lowered before the enum lookup, so "First" matches first; an
      // unknown name falls back to all and is reported.
      occ = OCCURENCE.valueOf(this.defTokens[0].getText().toLowerCase());
    }
    catch (Exception ex)
    {
      occ = OCCURENCE.all;
      ac.syntaxErrorOnDebug("File2Text(): First parameter invalid");
    }

    Token[] tTarget = comma_separated_tokens.get(1);
    Token[] tFile = comma_separated_tokens.get(2);
    Token[] tRegex = comma_separated_tokens.get(3);

   

    target = ComputeParser.parse(tTarget, vs);
    
    
    
    // File and regex must each be one token; anything else leaves the field null and triggers the
    // invalid-command message below.
    if (tFile.length == 1)
    {
      file = QTextList.create("", tFile[0].getText(), vs);
      file.initVar(vs);
    }
    if (tRegex.length == 1)
    {
      regex = QTextList.create("", tRegex[0].getText(), vs);
      regex.initVar(vs);
    }
    
    if (null==target||null == file || null == regex)
    {
      vs.getApplicationContext().syntaxErrorOnDebug("invalid File2Text() command " + Token.getString(defTokens));
    }
    
    if (comma_separated_tokens.size() == 5)
    {
      Token[] tEnc = comma_separated_tokens.get(4);
      if (tEnc.length == 1)
      {
        encoding = QTextList.create("", tEnc[0].getText(), vs);
        encoding.initVar(vs);
      }
    }


    this.defTokens = null;
  }

}
