/*
 * Starts dialer recording into a file through the web CATI API. The constructor keeps the file
 * name only when the parameter is a single type 3 token. init wraps that name in a text list so
 * any variables in it are resolved, and reports a missing name. perform sends the rendered name.
 */
package quabedex.base.qactions;

import de.jalvivan.q.webcati.APIAccess;

import java.util.List;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.StringTools;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

class DialerRecordOnAction implements IQAction {
  private InterviewDocument interview;
  private TextEntity teFilename;
  private String filename;

  DialerRecordOnAction(TokenConductor tc) {
    final List<Token> tl = tc.getTokens();
    // Any other token shape leaves filename null, which init then reports as missing.
    if (tl.size() == 1 && tl.get(0).getType() == 3) {
      this.filename = tl.get(0).getText();
    }
  }

  @Override
  public void init(final InterviewDocument vs) {
    interview = vs;
    if (StringTools.nullOrEmpty(filename)) {
      vs.getApplicationContext().syntaxErrorOnDebug("DialerRecordOn: Missing or empty filename");
      return;
    }
    teFilename = new QTextList(null, filename, vs);
    teFilename.initVar(vs);

  }

  @Override
  public void perform() {
    // A missing name in init leaves teFilename null, so nothing is sent.
    if (teFilename == null) {
      return;
    }
    APIAccess.dialerRecordOn(interview, teFilename.toString());

  }

}
