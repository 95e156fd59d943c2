/*
 * Counts the points stored as a JSON list of Coordinates in an open question's text, for
 * numCoords(). The constructor resolves the question from a single text token and reports unknown
 * questions or bad syntax only in debug mode. init() is empty because no variable is parsed.
 * Evaluation parses the text anew on every call.
 */
package quabedex.interview.variables.computation.singlevarfunctions;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.enums.QTYPE;
import quabedex.base.json.model.Coordinates;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.questions.OpenQ;
import quabedex.interview.questions.Question;
import quabedex.tokenizer.tokens.Token;

/**
 * getValueHolder of "numCoords(QUESTION)" function<br>
 * this function reads coordinates from an open question, where the coordinates are stored as a JSON document.
 */
public class CNumCoordsNode extends CSingleVarFunctionNode
  {
    private OpenQ q;

    public CNumCoordsNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
        boolean debug = interview.getApplicationContext ().debug ();
        if (src.length == 1 && src[0].isText ())
          {
            // Only the part before the first dot names the question, e.g. "Q7.coords" looks up
            // "Q7". A question of another type counts as unknown.
            String qname = src[0].getText ().split ("\\.")[0];
            Question question = interview.getQuestion (qname);
            if (question != null && question.getType () == QTYPE.OPENQ)
              {
                q = (OpenQ) question;
              }
            if (q == null && debug)
              {
                interview.getApplicationContext ().syntaxError ("numCoords() unknown OpenQ: " + qname);
              }
            return;
          }
        if (debug)
          {
            interview.getApplicationContext ().syntaxError ("numCoords(OPENQ) bad syntax");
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
        // An unresolved question counts as zero points rather than an error.
        if (q == null)
          {
            return new ValueHolder (0d);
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
            // Text that is not a valid coordinate list also counts as zero.
            return new ValueHolder (0d);
          }
        // The count is the list length, e.g. three entries give 3. A null parse result gives 0.
        return new ValueHolder (coords != null ? coords.size () : 0d);
      }

    @Override
    public String getDeclaration ()
      {
        // With no resolved question the declaration is "numCoords()".
        return "numCoords(" + (q != null ? q.getName () : "") + ")";
      }

  }
