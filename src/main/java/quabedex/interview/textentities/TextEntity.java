package quabedex.interview.textentities;

import java.util.List;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.QComponent;
import quabedex.base.TextEntityPosition;
import quabedex.base.misc.StringTools;

/**
 * Base of named texts. Subclasses supply the definition string, the rendered text and a checksum.
 */
public abstract class TextEntity
{
  // name des objektes
  protected String name;
  
  // ob der eintrag in das lrs aufgenommen werden soll oder nicht
  protected boolean toLrs=true;
  
  // position innerhalb eines screens, in den, das objekt reinpasst
  private TextEntityPosition position;

  protected TextEntity(String name)
  {
    this.name=name;
  }

  public String getName()
  {
    return this.name;
  }
  
  public void setToLrs(boolean toLrs)
    {
      this.toLrs=toLrs;
    }
  
  // ob ein "expliziter" eintrag aufgenommen werden soll oder nicht ...
  public boolean toLrs()
    {
      return toLrs;
    }

  // liefert null, wenn kein eintrag gemacht wird
  public String getLrsEntry(boolean txtLatLines)
  {
    String text=getDefString();
    // Returns null when the entry is excluded, or when nullOrEmpty holds for the name and text.
    if (!this.toLrs() || StringTools.anyNullOrEmpty(this.name, text)) { return null; }
    // Line breaks become spaces, so each entry stays on one line. E.g. name "t1" and text "a\nb"
    // give "t1 a b" in label form.
    String rc=getLrsTxt(); 

    // es kommt drauf an, wie wir die EIntraege machen
    
    // 1. @label name text
    if (!txtLatLines) { return this.name + " " + rc; }
      
    // in der textlatex-version, kommt hier eine 6spaltige liste raus
    String s1=this.name;
    // CSV columns are name, screen, screen index, question, question index and text. Without a
    // position, the middle four stay empty.
    String s2="";
    String s3="";
    String s4="";
    String s5="";
    
    if (this.position!=null)
      {
        s2=this.position.getScreen();
        s3=this.position.screenIndex2String();
        s4=this.position.getQuestion();
        s5=this.position.questionIndex2String();
      }
    
    // 2. csv-eintrag
    return StringTools.toCSV(new String[]{s1,s2,s3,s4,s5,rc});
  }

  public String getLrsTxt()
  {
    // \R matches any line-break sequence, including \r\n, as one break.
    String currentText = getDefString();
    
    // wir gehen hier davon aus, dass es an DIESER Stelle eine Mehrzeilige Eintragung geben kann
    // daher ersetzen wir die zeilenumbrüche durch einzelne leerzeichen
    currentText = currentText.replaceAll("\\R", " ");
    
    return currentText;
  }

  public String getText(boolean origin)  { return getText(origin, true); }
  
  public String getText(boolean origin, boolean trim)
  {
    // origin true gives the definition string; false gives the rendered text.
    String rc=origin ? getDefString() : toString();
    return trim ? rc.trim() : rc;
  }

  // ABSTRAKTE METHODEN
  public abstract String getDefString();
  public abstract void setText(String str, InterviewDocument interview);
  public abstract int getChecksum();
  
  public void initVar(InterviewDocument interview) { }
  
  public void addComponents(List<QComponent> myComponents) {}

  public TextEntityPosition getPosition()
    {
      return position;
    }

  public void setPosition(TextEntityPosition position)
    {
      this.position = position;
    }
  
  // nur die namen müssen gleich sein
  @Override
  public boolean equals(Object obj)
    {
      // Only names are compared, so two entities with the same name but different texts are equal.
      if (!(obj instanceof TextEntity)) { return false; }
      TextEntity text=(TextEntity) obj;
      if (StringTools.anyNullOrEmpty(text.name,name)) { return false; }
      
      return name.equals(text.name);
    }

  // passend zu equals: nur der name zaehlt
  @Override
  public int hashCode()
    {
      return name==null ? 0 : name.hashCode();
    }
}
