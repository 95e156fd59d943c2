/*
 * Requests an immediate upload of the interview. The constructor accepts only an empty argument
 * list, and perform sets the interview's instant-upload flag only when the configuration reports
 * CAPI mode.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

class InstantCapiUploadAction implements IQAction
{

  private  final InterviewDocument vs;

  InstantCapiUploadAction(Token[] pl, InterviewDocument v)
  {
    this.vs =  v;
    ApplicationContext ac = v.getApplicationContext();


    // A null or non-empty argument list is reported as a syntax error.
    if ((pl == null) || (pl.length != 0))
    {
      ac.syntaxErrorOnDebug("bad syntax: instantCapiUpload()");
    }
  }

  @Override
  public void init(InterviewDocument v)
  {

  }

  @Override
  public void perform()
  {
    if (ConfigStuff.isCapi())
    {
      vs.setInstantUpload(true);
    }
  }

}
