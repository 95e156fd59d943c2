package quabedex.interview.textentities;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.QComponent;
import quabedex.base.SkriptReplaceParams;

/**
 * An insert that renders its component through replace, using the stored parameters and the
 * interview as variable source.
 */
public class ComponentTextInsert extends TextInsert
{

  // die komponente, die wir replacen sollen
  private QComponent component;
  
  // unsere ersetzungsparameter
  private SkriptReplaceParams params;
  
  // die quelle, für variablen, die wir in der komponente ersetzen sollen
  private InterviewDocument variableSource; 

  ComponentTextInsert(String referenceName, InterviewDocument interview)
  {
  }

  @Override
  public String getText()
  {
    return component.replace(params, variableSource);
  }

  public QComponent getComponent()
  {
    return component;
  }

  @Override
  public boolean isComponent()
  {
    // Returning true is what lets QTextListNode.addComponents cast the insert to this class.
    return true;
  }

}
