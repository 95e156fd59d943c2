package quabedex.interview.variables.computation.singlevarfunctions;

import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

/**
 * get value of "yCoord" method.<br>
 * this function reads coordinates from an open question, where the coordinates are stored as a JSON document.
 */
public class CYCoordNode extends CCoordNode
  {
    public CYCoordNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
      }

    @Override
    String getFuncName ()
      {
        // Used only in the syntax error messages of CCoordNode.
        return "yCoord";
      }

    @Override
    boolean isX ()
      {
        // False makes CCoordNode read the y value of the chosen coordinate.
        return false;
      }
  }
