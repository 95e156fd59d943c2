/*
 * Provides an abstract base that writes plain, debug, error and warning messages to a shared
 * QPrintStream and declares the factory methods a concrete subclass must supply. Those factories
 * build the views for each question type, screens, rows, columns, the audio recorder, the finish
 * screen and the error response. The debug, html and capi flags are false here and take effect
 * only when a subclass overrides them. Every *OnDebug method forwards to its plain counterpart
 * only while debug() is true, and error and warning lines are prefixed with a label looked up
 * through Resources.
 */
package quabedex.base;

import java.io.PrintWriter;
import java.util.Map;

import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.ElementList;
import quabedex.interview.InterviewDocument;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.questions.MultiGridQ;
import quabedex.interview.questions.MultiQ;
import quabedex.interview.questions.NumQ;
import quabedex.interview.questions.OpenQ;
import quabedex.interview.questions.PasswdQ;
import quabedex.interview.questions.Question;
import quabedex.interview.questions.SingleGridQ;
import quabedex.interview.questions.SingleQ;
import quabedex.interview.questions.TextQ;
import quabedex.interview.questions.UploadQ;
import quabedex.interview.screens.QScreen;
import quabedex.interview.screens.QScreenElement;
import quabedex.interview.screens.QScreenProperties;
import quabedex.tokenizer.tokens.Token;

public abstract class ApplicationContext {

  /**
   * Stream that every message method writes to; qout() returns this same instance, so callers
   * share its output.
   */
  protected QPrintStream out;

  public ApplicationContext(QPrintStream out) {
    this.out = out;
  }

  /**
   * The argument is converted with toString(), so a null argument throws NullPointerException.
   */
  public void println(Object s) {
    out.println(s.toString());
  }

  /**
   * s.toString() is evaluated only when debug() is true, so with debug off a null argument does no
   * harm.
   */
  public void printlnOnDebug(Object s) {
    if (debug()) {
      out.println(s.toString());
    }
  }

  /**
   * Produces "<TXT_ERROR text>: message", with no source position.
   */
  public void syntaxError(String meldung) {
    out.println(Resources.getResourceString("TXT_ERROR") + ": " + meldung);
  }

  public void syntaxErrorOnDebug(String meldung) {
    if (debug()) {
      syntaxError(meldung);
    }
  }

  public void syntaxErrorOnDebug(String meldung, String source,
      int linenumber) {
    if (debug()) {
      syntaxError(meldung, source, linenumber);
    }
  }

  /**
   * Appends the position in parentheses, e.g. message "x", source "a.q" and zln 7 give "<TXT_ERROR
   * text>: x (a.q:7)".
   */
  public void syntaxError(String meldung, String source, int zln) {
    out.println(String.format("%s: %s (%s:%d)",
        Resources.getResourceString("TXT_ERROR"), meldung, source,
        zln));
  }

  public void warningOnDebug(String meldung) {
    if (debug()) {
      warning(meldung);
    }
  }

  public void warning(String meldung) {
    out.println(
        Resources.getResourceString("TXT_WARNING") + ": " + meldung);
  }

  public void warningOnDebug(String meldung, String source,
      int linenumber) {
    if (debug())
      warning(meldung, source, linenumber);
  }

  /**
   * Same layout as the positional syntaxError, with the TXT_WARNING label instead.
   */
  public void warning(String meldung, String source, int zln) {
    out.println(String.format("%s: %s (%s:%d)",
        Resources.getResourceString("TXT_WARNING"), meldung, source,
        zln));
  }

  public QPrintStream qout() {
    return this.out;
  }

  public boolean capi() {
    return false;
  }

  public boolean debug() {
    return false;
  }

  public boolean html() {
    return false;
  }

  public abstract QAudioRecorder createAudioRecorder(
      InterviewDocument iview);

  public abstract QScreenElement createMultiGridQView(MultiGridQ mgq,
      QScreenProperties p, InterviewDocument interviewDocument);

  public abstract QScreenElement createMultiQView(MultiQ mq,
      QScreenProperties p, InterviewDocument iview);

  public abstract QScreenElement createNumQView(NumQ nq,
      QScreenProperties p, InterviewDocument iview);

  public abstract QScreenElement createOpenQView(OpenQ openQ,
      QScreenProperties p);

  public abstract QScreenElement createPasswdQView(PasswdQ passwdQ,
      QScreenProperties p);

  /**
   * Row and column factories both take the enclosing screen, the tokens of the block, the question
   * map by name and the calling screen with its caller list, so nested layouts can be built
   * recursively.
   */
  public abstract QScreenElement createQColumn(QScreen superScreen,
      Token[] tokens, Map<String, Question> qlist, QScreenProperties p,
      QScreen caller, ElementList callers);

  public abstract QScreenElement createQRow(QScreen superScreen,
      Token[] tokens, Map<String, Question> qlist, QScreenProperties p,
      QScreen caller, ElementList callers);

  /**
   * Both screen factories declare Exception, so anyone building a screen must handle a failure.
   */
  public abstract QScreen createQScreen(String zstring, QTemplate templ,
      Token[] tokens, Map<String, Question> qlist,
      InterviewDocument iview, IResourceAccess idao, QScreenProperties p)
      throws Exception;

  public abstract QScreen createQScreen(Question q,
      InterviewDocument iview) throws Exception;

  public abstract QScreenElement createSingleGridQView(SingleGridQ q,
      QScreenProperties p, InterviewDocument iview);

  public abstract QScreenElement createSingleQView(SingleQ q,
      QScreenProperties p, InterviewDocument iview);

  public abstract QScreenElement createTextQView(TextQ textQ,
      QScreenProperties p);

  public abstract QScreenElement createUploadQView(UploadQ uq,
      QScreenProperties p);

  /**
   * Writes the end-of-interview page to the supplied writer, not to the QPrintStream field.
   */
  public abstract void showFinishedScreen(PrintWriter out,
      InterviewDocument iview, AssertionResult aresult, ValueHolder vh)
      throws Exception;

  public abstract void toErrResponse(PrintWriter out,
      InterviewDocument iview, String zstring);

}
