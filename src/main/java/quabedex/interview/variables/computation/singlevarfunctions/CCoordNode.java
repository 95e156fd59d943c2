/*
 * Reads one coordinate from a point list stored as JSON in an open question's text, for xCoord()
 * and yCoord(). Subclasses pick the axis through isX() and the message name through getFuncName().
 * The constructor resolves the question and the index from exactly three tokens and reports bad
 * input only in debug mode. init() does nothing because no variable is parsed. Evaluation returns
 * -1 whenever the question, index, list or entry is unavailable.
 */
package quabedex.interview.variables.computation.singlevarfunctions;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.enums.QTYPE;
import quabedex.base.json.model.Coordinates;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.questions.OpenQ;
import quabedex.interview.questions.Question;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

/**
 * get value of "xCoord" or "yCoord" methods.<br>
 * this function reads coordinates from an open question, where the coordinates are stored as a JSON document.
 */
abstract class CCoordNode extends CSingleVarFunctionNode
  {
    /**
     * Both fields stay null when the constructor rejects its tokens, and getValueHolder() treats
     * that as failure.
     */
    private OpenQ q;
    private Integer index;

    abstract String getFuncName ();

    abstract boolean isX ();

    CCoordNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
        ApplicationContext ac = interview.getApplicationContext ();
        boolean debug = ac.debug ();
        // The expected form is name, comma, integer, as in "Q5.x , 2"; any other token shape only
        // reports bad syntax.
        if (src.length == 3 && Token.checkTypes (src, Tok.TEXT, Tok.COMMA, Tok.INTEGER))
          {
            // Only the part before the first dot names the question, e.g. "Q5.x" looks up "Q5". A
            // question that is not an OPENQ counts as unknown.
            String qname = src[0].getText ().split ("\\.")[0];
            Question question = interview.getQuestion (qname);
            if (question != null && question.getType () == QTYPE.OPENQ)
              {
                q = (OpenQ) question;
              }
            if (q == null)
              {
                if (debug)
                  {
                    ac.syntaxError (getFuncName () + "() unknown OpenQ: " + qname);
                  }
                return;
              }
            index = src[2].toInt ();
            if (debug && index == null)
              {
                ac.syntaxError (getFuncName () + "() invalid index: " + src[2].getText ());
              }
            return;
          }
        if (debug)
          {
            ac.syntaxError (getFuncName () + "(OPENQ, INDEX) bad syntax");
          }
      }

    @Override
    public void init ()
      {
        // do nothing here
      }

    @Override
    @SuppressWarnings ("unchecked")
    public ValueHolder getValueHolder ()
      {
        // -1 marks "no value", distinct from a real coordinate read at a valid index.
        if (q == null || index == null)
          {
            return new ValueHolder (-1.0);
          }
        String src = q.getText ();
        List<Coordinates> coords;
        try
          {
            coords = (List<Coordinates>) StringTools.fromJson (src, new TypeToken<List<Coordinates>> ()
              {
              }.getType ());
          }
        catch (Exception ex)
          {
            return new ValueHolder (-1.0);
          }
        // An index past the end gives -1, e.g. a list of 2 points with index 2.
        if (coords == null || index >= coords.size ())
          {
            return new ValueHolder (-1.0);
          }
        if (isX ())
          {
            // The coordinate is truncated to an int, e.g. 12.7 becomes 12.
            return new ValueHolder (coords.get (index).getX ().intValue ());
          }
        return new ValueHolder (coords.get (index).getY ().intValue ());
      }

    @Override
    public String getDeclaration ()
      {
        // The index is shown plus one, e.g. a stored 0 appears as 1. q must be resolved here.
        return (isX() ? "xCoord" : "yCoord") + "(" + q.getName () + "," + (index+1) +")";
      }

  }
