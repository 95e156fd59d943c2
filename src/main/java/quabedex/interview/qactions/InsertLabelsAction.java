/*
 * Inserts extra answer labels into a labelled question at run time. The constructor accepts only
 * insertLabels(qname, after_value, [labels]), init resolves the question and builds a label group
 * from the bracket contents, and perform inserts that group after the given value code.
 */
package quabedex.interview.qactions;

import java.util.Map;
import java.util.TreeMap;

import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.questions.LabeledQ;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

class InsertLabelsAction implements IQAction
{
  private LabeledQ question;
  private Token[] ltokens;
  private String qname;
  private int valueAfter;
  private LabelGroup labels;
  
  /**
   *  @desc  insertLabels(qname,after_value,[labels])
   */
  public InsertLabelsAction(Token[] tl)
  {
    // Any other token shape leaves ltokens null, so init returns at once and the question stays
    // null, making perform skip.
    if(Token.checkTypes(tl, Tok.TEXT,Tok.COMMA, Tok.INTEGER,Tok.COMMA, Tok.SQUARE_BRACKETS))
    {
      this.qname=tl[0].getText();
      this.valueAfter=tl[2].toInt();
      this.ltokens=tl[4].toArray();
    }
  }
  
  @Override
  public void init(InterviewDocument vs)
  {
    if(this.ltokens==null)
    {
      return;
    }
    
    this.question=(LabeledQ) vs.getQuestion(this.qname);
    
    if(question==null)
    {
      vs.getApplicationContext().syntaxErrorOnDebug("insertLabels: unknow question: "+qname);
    }
    
    this.labels=new LabelGroup(qname, ltokens, qname, vs,null,false);
    this.labels.initTextInsert(vs);
    this.ltokens=null;// Release memory
  }



  @Override
  public void perform()
  {
    if(this.question==null)
    {
      return;
    }
    // The insert call takes a map from value code to label group; here it holds one entry keyed by
    // the value after which the labels go.
    Map<Integer,LabelGroup> newLabels=new TreeMap<>();
    newLabels.put(this.valueAfter, this.labels);
    this.question.labels().insert(newLabels,false);
  }

}
