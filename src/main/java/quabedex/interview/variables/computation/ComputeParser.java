/*
 * Turns a compute definition's tokens into a tree of Variable nodes that are evaluated later.
 * parse strips one outer pair of parentheses and then chooses a form by token count. One token
 * becomes a numeric constant or a document variable. Two tokens become an array access or a named
 * function call. Longer sequences become a range if they hold a colon, and a binary arithmetic
 * node otherwise. Arithmetic nodes call parse again on each operand's tokens, so the tree is built
 * by recursion between parse and the node constructors, and a null result means no form matched.
 */
package quabedex.interview.variables.computation;

import quabedex.base.ApplicationContext;
import quabedex.base.enums.COMPUTE_ACTION;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qarrays.QAbstractArray;
import quabedex.interview.qarrays.VarArray;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.calc.CCalcNode;
import quabedex.interview.variables.computation.calc.CDivNode;
import quabedex.interview.variables.computation.calc.CMinusNode;
import quabedex.interview.variables.computation.calc.CModuloNode;
import quabedex.interview.variables.computation.calc.CMultNode;
import quabedex.interview.variables.computation.calc.CPlusNode;
import quabedex.interview.variables.computation.multivarfunctions.CMaxNode;
import quabedex.interview.variables.computation.singlevarfunctions.CCheckPasswordNode;
import quabedex.interview.variables.computation.singlevarfunctions.CDuplicateValuesNode;
import quabedex.interview.variables.computation.singlevarfunctions.CFitsNode;
import quabedex.interview.variables.computation.singlevarfunctions.CMediaUploadNode;
import quabedex.interview.variables.computation.singlevarfunctions.CNumCoordsNode;
import quabedex.interview.variables.computation.singlevarfunctions.CNumNode;
import quabedex.interview.variables.computation.singlevarfunctions.CRoundNode;
import quabedex.interview.variables.computation.singlevarfunctions.CSentNode;
import quabedex.interview.variables.computation.singlevarfunctions.CSizeNode;
import quabedex.interview.variables.computation.singlevarfunctions.CStrlenNode;
import quabedex.interview.variables.computation.singlevarfunctions.CTargetNode;
import quabedex.interview.variables.computation.singlevarfunctions.CXCoordNode;
import quabedex.interview.variables.computation.singlevarfunctions.CYCoordNode;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

public class ComputeParser
{
  /**
   * Wraps the single token in an array, so a lone parenthesised token is unwrapped by the overload
   * below like any other input.
   */
  public static Variable parse(Token pToken, InterviewDocument pInterviewDocument)
  {
    return parse(new Token[]{pToken}, pInterviewDocument);
  }

  public static Variable parse(Token[] pTokens, InterviewDocument pInterviewDocument)
  {
    final ApplicationContext lRuntime = pInterviewDocument.getApplicationContext();

    // A single parenthesised token such as "(a + b)" is replaced by its inner tokens, so redundant
    // outer brackets do not change the result; only one level is stripped here, and deeper levels
    // are stripped by the recursive calls.
    Token[] aTokens;
    if (pTokens.length == 1 && pTokens[0].isParentheses())
      aTokens = pTokens[0].toArray();
    else
      aTokens = pTokens;

    // Two-token input goes through Token.trimNumerical before the switch, so the length it
    // returns, not the original one, decides which branch runs.
    if (aTokens.length == 2)
      aTokens = Token.trimNumerical(aTokens);

    Variable lResult;
    switch (aTokens.length)
    {
      case 1:
        lResult = handleSimpleValueOrVariable(pInterviewDocument, aTokens);
        break;

      case 2:
        lResult = handleIndexOrFunction(pInterviewDocument, lRuntime, aTokens);
        break;

      // The range check runs before arithmetic, so a colon anywhere makes the whole sequence a
      // CRange, even when operators are present: "a + 1 : b" splits into "a + 1" and "b".
      default:
        lResult = parseRange(pInterviewDocument, aTokens);
        if (lResult == null)
          lResult = handleCalculations(pInterviewDocument, aTokens);
        break;
    }

    // The message quotes pTokens as passed in, including any outer parentheses that were stripped
    // above.
    if (lResult == null)
      lRuntime.syntaxErrorOnDebug("invalid compute defintion: " + Token.getString(pTokens));

    return lResult;
  }

  private static Variable parseRange(InterviewDocument pInterviewDocument,
      Token[] pTokens)
  {
    for (int i = 0; i < pTokens.length; i++)
    {
      Token lToken = pTokens[i];
      if (lToken.isColon())
      {
        Token[] aLeftTokens = Token.copyLeft(pTokens, i);
        Token[] aRightTokens = Token.copyRight(pTokens, i);
        return new CRange(pInterviewDocument, aLeftTokens, aRightTokens);
      }
    }

    return null;
  }

  /**
   * Returns null when the sequence contains none of the five operators, which parse then reports
   * as an invalid definition.
   */
  private static Variable handleCalculations(InterviewDocument pInterviewDocument, Token[] pTokens)
  {
    CCalcNode aNode = null;
    int aLast = pTokens.length - 1;
    int i;

    // additive operators bind weakest, so split at the rightmost one first
    for (i = aLast; i > -1; i--)
    {
      // Scanning from the right gives left associativity: "a - b - c" splits at the second "-", so
      // the left operand "a - b" is parsed recursively and the result is (a - b) - c.
      if (pTokens[i].equals("+") || pTokens[i].equals("-"))
      {
        if (pTokens[i].equals("+"))
        {
          aNode = new CPlusNode(Token.copyLeft(pTokens, i), Token.copyRight(pTokens, i), pInterviewDocument);

        }
        if (pTokens[i].equals("-"))
        {
          aNode = new CMinusNode(Token.copyLeft(pTokens, i), Token.copyRight(pTokens, i), pInterviewDocument);
        }
        // Only one split is made per call, at the first operator met during the scan; each side is
        // split further by the node constructor's own parse calls.
        break;
      }
    }
    // Multiplicative operators are considered only when no "+" or "-" exists, which gives them
    // higher precedence: "a + b * c" splits at "+", and "b * c" becomes a CMultNode on the right.
    if (aNode == null)
    {
      for (i = aLast; i > -1; i--)
      {
        if (pTokens[i].equals("*") || pTokens[i].equals("/") || pTokens[i].equals("%"))
        {
          if (pTokens[i].equals("*"))
          {
            aNode = new CMultNode(Token.copyLeft(pTokens, i), Token.copyRight(pTokens, i), pInterviewDocument);
          }
          if (pTokens[i].equals("/"))
          {
            aNode = new CDivNode(Token.copyLeft(pTokens, i), Token.copyRight(pTokens, i), pInterviewDocument);

          }
          if (pTokens[i].equals("%"))
          {
            aNode = new CModuloNode(Token.copyLeft(pTokens, i), Token.copyRight(pTokens, i), pInterviewDocument);
          }
          break;
        }
      }
    }
    return aNode;
  }

  /**
   * Expects a name token followed by a bracket group; square brackets mean array indexing and
   * parentheses mean a function call, and any other second token returns null.
   */
  private static Variable handleIndexOrFunction(InterviewDocument pInterviewDocument,
      ApplicationContext pRuntime,
      Token[] pTokens)
  {
    Function aResult = null;

    if (pTokens[1].isSquareBrackets())
    {
      // Named variables are tried first; only when no named variable has this name is the
      // document's var-array table searched.
      NamedVariable lArrayCand = pInterviewDocument.getVariableWithoutCheck(pTokens[0].getText());
      Token[] aBrackets = pTokens[1].toArray();
      if (lArrayCand != null)
      {
        if (lArrayCand.isArray())
        {
          QAbstractArray lArray = (QAbstractArray) lArrayCand;
          aResult = new CArrayAccessNode(lArray, aBrackets, pInterviewDocument);
        }
        else
        {
          // Outside debug mode a non-array name fails silently here and leaves the result null, so
          // the only report is parse's own syntaxErrorOnDebug.
          if (pRuntime.debug())
          {
            pRuntime.syntaxError("Invalid array access, variable is not an array:" + lArrayCand.getName());
          }
        }
      }
      else
      {
        VarArray aArray = pInterviewDocument.getVarArray(pTokens[0].getText());
        if (aArray != null)
        {
          aResult = new CVarArrayAccessNode(aArray, aBrackets, pInterviewDocument);
        }
        else
        {
          if (pRuntime.debug())
          {
            pRuntime.syntaxError("Invalid definition: " + Token.getString(pTokens));
          }
        }
      }
    }
    else if (pTokens[1].isParentheses())
    {
      // The function name is lowercased before lookup, so "MAX(a)" and "max(a)" resolve to the
      // same action.
      COMPUTE_ACTION aActionId = COMPUTE_ACTION.find(pTokens[0].toLowerCase());
      Token[] aBrackets = pTokens[1].toArray();

      // regexp, strcmp and tomillis are built whatever their inner token count; every other
      // function must also match an allowed inner token count below.
      switch (aActionId)
      {
        case regexp:
        {
          aResult = new CRegExpNode(aBrackets, pInterviewDocument);
          break;
        }
        case strcmp:
        {
          aResult = new CStrcmpNode(aBrackets, pInterviewDocument);
          break;
        }
        case tomillis:
        {
          aResult = new CToMillis(aBrackets, pInterviewDocument);
          break;
        }
        default:
          break;
      }

      if (aResult == null)
      {
        // The counts refer to tokens inside the parentheses, not to arguments. A name placed in
        // the wrong group, such as pow with two inner tokens, matches no case and leaves the
        // result null.
        if (aBrackets.length == 1 || aBrackets.length == 2)
        {
          switch (aActionId)
          {
            case max:
            {
              aResult = new CMaxNode(aBrackets, pInterviewDocument);
              break;
            }
            case round:
            {
              aResult = new CRoundNode(aBrackets, pInterviewDocument);
              break;
            }
            case num:
            {
              aResult = new CNumNode(aBrackets, pInterviewDocument);
              break;
            }
            case numcoords:
            {
              aResult = new CNumCoordsNode(aBrackets, pInterviewDocument);
              break;
            }
            case strlen:
            {
              aResult = new CStrlenNode(aBrackets, pInterviewDocument);
              break;
            }
            case size:
            {
              aResult = new CSizeNode(aBrackets, pInterviewDocument);
              break;
            }
            case timessent:
            {
              aResult = new CSentNode(aBrackets, pInterviewDocument);
              break;
            }
            case fits:
            {
              aResult = new CFitsNode(aBrackets, pInterviewDocument);
              break;
            }
            case target:
            {
              aResult = new CTargetNode(aBrackets, pInterviewDocument);
              break;
            }
            case checkpassword:
            {
              aResult = new CCheckPasswordNode(aBrackets, pInterviewDocument);
              break;
            }
            case hasmediaupload:
            {
              aResult = new CMediaUploadNode(aBrackets, pInterviewDocument);
              break;
            }
            case hasduplicatevalues:
            {
              aResult = new CDuplicateValuesNode(aBrackets, pInterviewDocument);
              break;
            }
            default:
              break;
          }
        }
        else if (aBrackets.length == 3)
        {
          switch (aActionId)
          {
            case pow:
            {
              aResult = new CPowNode(aBrackets, pInterviewDocument);
              break;
            }
            case count:
            {
              aResult = new CArrayCountNode(aBrackets, pInterviewDocument);
              break;
            }
            case xcoord:
            {
              aResult = new CXCoordNode(aBrackets, pInterviewDocument);
              break;
            }
            case ycoord:
            {
              aResult = new CYCoordNode(aBrackets, pInterviewDocument);
              break;
            }
            default:
              break;
          }
        }
      }
    }
    // Null here means an unknown name, a wrong inner token count, or a failed array lookup.
    return aResult;
  }

  private static Variable handleSimpleValueOrVariable(InterviewDocument pInterviewDocument,
      Token[] pTokens)
  {
    Variable lResult;
    String aToken = pTokens[0].getText();
    // A numeric literal becomes a constant node holding its double value, so "3" evaluates as 3.0.
    if (pTokens[0].isNumeric())
    {
      double d = pTokens[0].toDouble();
      lResult = new CValueNode(new ValueHolder(d));
    }
    else
    {
      // Other text is resolved with getVariable, not with getVariableWithoutCheck, which the
      // array-name lookup above uses.
      lResult = pInterviewDocument.getVariable(aToken);
    }
    return lResult;
  }

}
