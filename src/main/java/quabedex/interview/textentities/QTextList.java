package quabedex.interview.textentities;

import java.util.List;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.QComponent;

/**
 * A named text whose definition string is parsed into a chain of QTextListNode. toString renders
 * that chain.
 */
public class QTextList extends TextEntity
{
  private String defString;
  private QTextListNode root;

  // Only a text with a marker (@insert, and @save in interactive mode) needs the parsed chain.
  private static boolean hasMarker(String text, boolean interactiveMode)
  {
    return text != null && (text.contains("@insert") || (interactiveMode && text.contains("@save")));
  }

  /**
   * Creates the entity for a definition string: plain text as SimpleString, text with markers as
   * QTextList.
   */
  public static TextEntity create(String nam, String textlist, InterviewDocument interview)
  {
    return create(nam, textlist, interview, false);
  }

  public static TextEntity create(String nam, String textlist, InterviewDocument interview, boolean interactiveMode)
  {
    if (!hasMarker(textlist, interactiveMode)) { return new SimpleString(nam, textlist); }
    return new QTextList(nam, textlist, interview, interactiveMode);
  }

  /**
   * Sets a new text on an entity. A plain entity that gets markers is replaced by a QTextList with
   * the same name, lrs flag and position; callers keep the returned entity.
   */
  public static TextEntity reEvaluate(TextEntity entity, String text, InterviewDocument interview)
  {
    if (entity == null) { return create(null, text, interview); }
    if (entity instanceof QTextList || !hasMarker(text, false))
      {
        entity.setText(text, interview);
        entity.initVar(interview);
        return entity;
      }
    TextEntity rc = create(entity.getName(), text, interview);
    rc.setToLrs(entity.toLrs());
    rc.setPosition(entity.getPosition());
    rc.initVar(interview);
    return rc;
  }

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
