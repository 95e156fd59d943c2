/*
 * Starts call recording through the dialer API, using a file name given as a single quoted token.
 * The constructor keeps the raw text, init turns it into a text entity bound to the interview, and
 * perform sends that entity's current rendering. A missing or empty name is reported in init and
 * leaves the entity null, so perform does nothing.
 */
package quabedex.interview.qactions;

import de.jalvivan.q.webcati.APIAccess;

import java.util.List;

import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;

/**
 *
 * @desc Start recordings of calls
 */

class DialerRecordOnAction implements IQAction
{

  private InterviewDocument interview;
  private TextEntity teFilename;
  private String filename;


  /**
   * set filename for recording
   *
   * @param c
   */
  DialerRecordOnAction(ITokenConductor c)
  {
    List<Token> tl = c.getTokens();
    if ((tl.size() == 1) && (tl.get(0).isQuote()))
    {
      filename = tl.get(0).getText();
    }

  }

  @Override
  public void perform()
  {
    if (teFilename == null)
    {
      return;
    }
    APIAccess.dialerRecordOn(this.interview, this.teFilename.toString());
  }

  @Override
  public void init(InterviewDocument vs)
  {
    this.interview = vs;

    if (StringTools.nullOrEmpty(filename))
    {
      vs.getApplicationContext().syntaxErrorOnDebug("DialerRecordOn: Missing or empty filename");
      return;
    }

    // The name becomes a text entity so it can be rendered with toString at perform time, not
    // fixed at construction; initVar binds it to the interview's variables first.
    this.teFilename = QTextList.create(null, this.filename, this.interview);

    this.teFilename.initVar(this.interview);

  }

}
