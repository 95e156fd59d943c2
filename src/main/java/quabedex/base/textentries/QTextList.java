package quabedex.base.textentries;

import java.util.List;

import quabedex.base.InterviewDocument;
import quabedex.base.QComponent;

/**
 * A named text whose definition string is parsed into a chain of QTextListNode. toString renders
 * that chain.
 */
public class QTextList extends TextEntity
{
  private String defString;
  private QTextListNode root;

  public QTextList(String nam, String textlist, InterviewDocument interview)
  {
    // Defaults to non-interactive mode, so @save stays plain text.
    this(nam, textlist, interview, false);
  }
  
  public QTextList(String nam, String textlist, InterviewDocument interview, boolean interactiveMode)
    {
      super(nam);
      this.defString=textlist;
      this.root=new QTextListNode(textlist,interview,interactiveMode);
    }
    
  @Override
  public String getDefString()
  {
    return this.defString;
  }

  @Override
  public String toString()
  {
    return this.root.toString();
  }

  @Override
  public void setText(String txt, InterviewDocument interview)
  {
    defString=txt;
    // Rebuilds the chain in non-interactive mode even if this list was created interactive, so
    // @save is no longer parsed afterwards.
    root = new QTextListNode(defString, interview);
  }

  @Override
  public void initVar(InterviewDocument interview)
  {
    root.initVar(interview);
  }

  @Override
  public void addComponents(List<QComponent> myComponents)
  {
    root.addComponents(myComponents);
  }

  @Override
  public int getChecksum()
  {
    return root.getChecksum();
  }
}
