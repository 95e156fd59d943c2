/*
 * Parses a text line into a chain of nodes, each holding the literal text before a marker and the
 * insert that replaces that marker, with the rest of the line parsed into the next node. An
 * @insert(...) becomes either a question select menu or a variable insert. An @save(...) becomes a
 * save output, but only in interactive mode, and @insert is looked for first. toString joins
 * literal and insert text along the chain, initVar initialises every insert, and getChecksum sums
 * the hash codes of the literal parts.
 */
package quabedex.interview.textentities;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.QComponent;
import quabedex.base.Resources;
import quabedex.interview.questions.Question;
import quabedex.interview.questions.SingleQ;
import quabedex.html.qview.HTMLProperties;
import quabedex.tokenizer.tokens.Token;

public class QTextListNode
{
  private static final int insertLength = 7;   // @insert
  private static final int selectLength = 6;   // select
  private static final int saveLength = 5;     // @save

  // zeichengekette, die am anfange steht ...
  private String line;
  
  private QTextListNode next;
  
  // einsetzung nach der zeichenkette, null wenn keine vorhanden
  private TextInsert insert;
  
  public QTextListNode(String line, InterviewDocument interview)
  {
    this(line, interview, false);
  }
  
  QTextListNode(String line, InterviewDocument interview, boolean interactiveMode)
    {
      ApplicationContext ctx=interview.getApplicationContext();
      
      // If a parse method returns early because nothing follows the marker, the node keeps this
      // empty text and the line's content is dropped.
      this.line = "";
      this.insert=null;
      
      // falls es @insert gibt wird es blöd ...
      int i = line.indexOf("@insert"); 
      // Only the first @insert is parsed here; markers after it are parsed in the next node, while
      // an @save before it stays as literal text.
      if (i > -1)
        {
          parseAtInsert(line, interview, interactiveMode, ctx, i);
          return;
        }
      
      // gibt es @save? nur im interview mode spannend ...
      if (interactiveMode)
        {
          i = line.indexOf("@save");
          if (i > -1)
            {
              parseAtSave(line, interview, interactiveMode, ctx, i);
              return;
            }
        }
      
      this.line=line;
    }

    private void parseAtSave(String line, InterviewDocument interview, boolean interactiveMode, ApplicationContext ctx, int i1)
    {
      int len=line.length();
      int i2=i1 + saveLength;
      // At least two characters must follow "@save", the opening bracket and one more, e.g.
      // "x@save(" has length 7 and i2 6 and fails because 7 <= 7.
      if (len <= i2+1) 
        { 
          if (interview.getApplicationContext().debug())
            {
              ctx.syntaxError(Resources.texts.get("ERR_AT_SAVE")+line);
            }
          
          return;  
        }
      
      // ansonsten suchen wir nach der korrespondierenden klammer in der zeichenkette
      this.line=line.substring(0, i1);
      // findClosing starts at the character directly after the marker, so the marker must be
      // followed directly by its bracket or quote.
      char [] c = line.toCharArray();
      // A j equal to i2+1 means an empty argument such as @save(), which is rejected like a
      // missing bracket; in both cases the whole line is kept as literal text.
      int j=findClosing(c,i2);

      // fehlerbehandlung
      if (j<0 || i2 >= j-1) 
        {
          // klammer nicht gefunden, zeichen nicht erkannt, einsetzung wird also nicht durchgeführt
          this.line=line;
          
          if (ctx.debug())
            {
              if (j<0) { ctx.syntaxError(Resources.texts.get("ERR_AT_SAVE_BRACKET")+line); }
              else     { ctx.syntaxError(Resources.texts.get("ERR_AT_SAVE_SYNTAX")+line);             }
            }
          return;
        }
      
      if (j > 0)
        {          
          // The argument is the text strictly between the brackets, e.g. "a@save(v1)b" gives
          // literal "a", variable v1 and the rest "b" in the next node.
          this.insert= new SaveVarOutput(line.substring(i2+1,j));

          // rest
          j++;
          if (line.length() > j)
            {
              next=new QTextListNode(line.substring(j), interview, interactiveMode);
            }
        }
    }

    private void parseAtInsert(String line, InterviewDocument interview, boolean interactiveMode, ApplicationContext ctx, int i1)
    {           
      int len=line.length();
      int i2=i1 + insertLength;
      // As with @save, at least the opening bracket and one more character must follow "@insert".
      if (len <= i2+1) 
        { 
          if (ctx.debug())
            {
              ctx.syntaxError(Resources.texts.get("ERR_AT_INSERT")+line);
            }
          
          return;  
        }
      
      // ansonsten suchen wir nach der korrespondierenden klammer in der zeichenkette
      this.line=line.substring(0, i1);
      char [] c = line.toCharArray();
      int j=findClosing(c,i2);

      // fehlerbehandlung
      if (j<0 || i2 >= j-1) 
        {
          // klammer nicht gefunden, zeichen nicht erkannt, einsetzung wird also nicht durchgeführt
          this.line=line;
          
          if (ctx.debug())
            {
              if (j<0) { ctx.syntaxError(Resources.texts.get("ERR_AT_INSERT_BRACKET")+line); }
              else     { ctx.syntaxError(Resources.texts.get("ERR_AT_INSERT_SYNTAX")+line);             }
            }
          return;
        }
      
      if (j > 0)
        {          
          // @insert(select qxxx)
          boolean selectBefehl=false;
          String k=line.substring(i2+1,j);
          // The argument counts as a select command only if it is longer than six characters and
          // starts with "select" in any case, e.g. "select q5". It must then split into exactly
          // two tokens that name an existing question.
          if (k.length() > selectLength && k.substring(0,selectLength).equalsIgnoreCase("select"))
            {
              // prüfen, ob es sich um einen "gültigen" namen handelt ...
              Token [] t=Token.split(k);
              if (t.length == 2)
                {          
                  Question q=interview.getQuestion(t[1].getText());
                  if (q != null)
                    {
                      HTMLProperties p=(HTMLProperties) q.getScreenProperties();
                      // A question that is not a SingleQ using single-question format 3 is still
                      // used, but it is reported through syntaxErrorOnDebug.
                      if (!(q instanceof SingleQ) || p.singleQFormat(q.getPropertyVersion()) != 3)
                        {
                          ctx.syntaxErrorOnDebug("@insert(select "+q.getName()+"): "+Resources.texts.get("ERR_INSERT_SELECT"));
                        }
                      
                      this.insert=new QSelectInsert(q);
                      selectBefehl=true;
                    }
                }              
            }
          
          // Any argument not accepted as a select command, including one naming an unknown
          // question, becomes a variable insert with the full argument text.
          if (!selectBefehl) { this.insert= new VarTextInsert(k); }

          // rest
          j++;
          // The rest after the closing bracket becomes a new node in the same mode, so each
          // further marker adds one node; an empty rest ends the chain.
          if (line.length() > j)
            {
              next=new QTextListNode(line.substring(j), interview, interactiveMode);
            }
        }
    }
  
    // das erste zeichen bestimmt die klammer, deren gegenstück gesucht wird
    private int findClosing(char[] c, int i)
    {
      // Returns -1 when the start index is past the end, when the character there is no known
      // opener, or when the text ends before the match is found.
      if (c==null) { return -1; }
      if (i>=c.length) { return -1; }
      
      char first = c[i];
      char key;
      
      // welchen schlüssel
      switch (first)
        {
          case '"':  key='"'; break;
          case '\'': key='\''; break;
          case '{': key='}'; break;
          case '[': key=']'; break;
          case '(': key=')'; break;
          default: return -1;
        }

      // finden der tiefe
      int tiefe=1;
      
      // diese suche müssen wir noch durchführen, wenn tiefe noch über 0 ist
      while (tiefe > 0)
        {
          i++;
          if (i >= c.length) { return -1; }
          // The closer is tested first, so for quotes the next quote always ends the search. For
          // brackets nesting is counted, e.g. "(a(b)c)" from index 0 returns 6.
          if (c[i]==key)  { tiefe--; }
          else if (c[i]==first) { tiefe++; }
        }
      
      // rückgabe des nun späteren index
      return i;
    }

    public int getChecksum()
    {
      int j=this.line.hashCode();
      
      // Only the literal parts are hashed and summed along the chain; insert arguments do not
      // affect the checksum.
      if (next != null) { j += next.getChecksum(); }
      
      return j;
    }
    
    public void addComponents(List<QComponent> myComponents)
    {
      // Only this node's own insert is checked here, not the insert of the next node.
      if (insert != null && insert.isComponent())
        {
          ComponentTextInsert cti = (ComponentTextInsert) insert;

          myComponents.add(cti.getComponent());
        }
    }

    public void initVar(InterviewDocument interview)
    {
      if (insert != null) { insert.init(interview); }
      if (next != null) { next.initVar(interview); }
    }

    @Override
    public String toString()
    {
      // zunächst, der eigene teil ...
      String rc = this.line;
      
      // An insert that returns null adds nothing, so the output is the literal text, then the
      // insert text, then the rest of the chain.
      String ins=insert == null ? null : insert.getText();
      if (ins != null)
        {
          rc = rc + ins;
        }
      
      if (this.next != null)
        {
          rc = rc + this.next;
        }
      
      return rc;
    }
}
