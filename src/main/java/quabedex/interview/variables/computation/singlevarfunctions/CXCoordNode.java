package quabedex.interview.variables.computation.singlevarfunctions;

import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

/**
 * get value of "xCoord" method.<br>
 * this function reads coordinates from an open question, where the coordinates are stored as a JSON document.
 */
public class CXCoordNode extends CCoordNode
  {
    public CXCoordNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
      }

    @Override
    String getFuncName ()
      {
        // Used only in the syntax error messages of CCoordNode.
        return "xCoord";
      }

    @Override
    boolean isX ()
      {
        // True makes CCoordNode read the x value of the chosen coordinate.
        return true;
      }
  }
