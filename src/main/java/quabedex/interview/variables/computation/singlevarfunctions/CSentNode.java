/*
 * Evaluates timesSent() for a screen or a question. The constructor resolves a single text token:
 * a name ending in ".screen", in any case, is looked up as a screen, and any other name as a
 * question. init() does nothing. Evaluation returns the submit count of whichever target was
 * found, or 0 when none was.
 */
package quabedex.interview.variables.computation.singlevarfunctions;

import org.apache.commons.lang3.StringUtils;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.questions.Question;
import quabedex.interview.screens.QScreen;
import quabedex.tokenizer.tokens.Token;

/**
 * getValueHolder function of "timesSent()"
 */
public class CSentNode extends CSingleVarFunctionNode
  {
    private QScreen qs;
    private Question q;
    private String srcName;

    public CSentNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
        if (src.length == 1 && src[0].isText ())
          {
            String name = src[0].getText ();
            srcName = name;
            // The name is split once at the first dot, and only the first part is used for lookup.
            // For example, "Intro.screen" looks up screen "Intro" and "Q3.x" looks up question
            // "Q3".
            String[] arr = StringUtils.split (name, ".", 2);
            String n = arr[0];
            int length = arr.length;
            if (name.toLowerCase ().endsWith (".screen"))
              {
                qs = interview.getScreen (n);
                if (qs == null)
                  {
                    interview.getApplicationContext ().syntaxErrorOnDebug ("timesSent() unknown screen: " + n);
                  }
                return;
              }
            // Unknown names are reported only through syntaxErrorOnDebug. The node still evaluates
            // to 0.
            q = interview.getQuestion (n);
            if (q == null)
              {
                interview.getApplicationContext ().syntaxErrorOnDebug ("timesSent() unknown question: " + n);
              }
            return;
          }
        interview.getApplicationContext ().syntaxErrorOnDebug ("timesSent(QNAME) bad syntax");
      }

    @Override
    public void init ()
      {
        // do nothing here
      }

    @Override
    public ValueHolder getValueHolder ()
      {
        // A resolved screen takes precedence; q is never set in that case.
        if (qs != null)
          {
            return new ValueHolder (qs.timesSubmitted ());
          }
        return new ValueHolder (q == null ? 0d : q.timesSubmitted ());
      }

    @Override
    public String getDeclaration ()
      {
        // For a screen or an unresolved name, the declaration repeats the source text as written.
        return "timesSent(" + (q != null ? q.getName () : srcName) + ")";
      }
  }
