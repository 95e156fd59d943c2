package quabedex.base;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextListNode;
import quabedex.tokenizer.QScriptTokenizer;
import quabedex.tokenizer.tokens.Token;

/**
 * Diese Klasse speichert Ersetzungsvariablen.
 * Jedes Vorkommen eines Variablennamens im Text wird durch den zugehoerigen Wert ersetzt.
 * Da der Name als reiner Suchtext verwendet wird, koennen Namen mit anderen Texten kollidieren.
 */
public class SkriptReplaceParams {
  
  private final Map<String, DataEntity> params = new HashMap<>();
    
  public SkriptReplaceParams(SkriptReplaceParams copyfrom)
  {
    if (copyfrom != null)
      this.params.putAll(copyfrom.params);
  }
  
  /**
   * Ersetze in der Zeichenkette <code>s</code> alle Variablennamen durch ihre Werte aus der Map.
   */
  public String replace(String s) {
    return replaceWithSubstitute(s, null);
  }

  
  /**
   * Ersetze im Text alle Variablennamen durch ihre Werte aus der Map.
   * Ist ein Interview angegeben, werden Variablen im Wert vorher aufgeloest.
   */
  public String replaceWithSubstitute(String text, InterviewDocument iview)
  {
    String substitute;
    for (DataEntity dataEntity: params.values()) {
      substitute = dataEntity.getValue();
      if (iview != null) {
        QTextListNode ztext = new QTextListNode(substitute, iview);
        ztext.initVar(iview);
        substitute = ztext.toString();
      }
      text = StringUtils.replace(text, dataEntity.getName(), substitute);
    }
    return text;    
  }
  
  /**
   * Lies die Ersetzungsvariablen ein.
   */
  public void parseTokens(QScriptTokenizer qst, ApplicationContext appContext) {
    Token[] tokens;
    String key;
    String value;

    while ((tokens = qst.getTokenArray()).length != 0) {

      if (tokens.length == 3 && tokens[1].isAssign()) {
        key = tokens[0].getText();
        value = tokens[2].getText();
        if (appContext.debug()) {
          if (params.containsKey(key))
            appContext.syntaxError("duplicate replace parameter: " + key);
          
          checkParam(key, appContext);
        }
        if (!add(new DataEntity(key, value)))
          appContext.syntaxErrorOnDebug("invalid replace parameters: " + key + ";" + value);
      }
    }
  }
  
  /**
   * Prüfe, ob eine Variable kollidiert, d.h. dass ein Suchbegriff
   * am Anfang einer Zeichenkette erkannt wird
   */
  private void checkParam(String key, ApplicationContext appContext)
  {
    for (String aktkey: this.params.keySet())
      if (key.startsWith(aktkey) || aktkey.startsWith(key)) {
        appContext.syntaxError(String.format("replace parameter name clash: %s<>%s", aktkey, key));
        break;
      }
  }
  
  /**
   * Fuegt eine Ersetzungsvariable hinzu, falls ihr Name noch nicht vergeben ist.
   * 
   * @return <code>false</code>, falls der Name bereits vorhanden ist
   */
  public boolean add(DataEntity rp) {
    String key = rp.getName();
    if (params.containsKey(key))
      return false;
    params.put(key, rp);
    return true;
  }
  
  /**
   * @return Anzahl der Ersetzungsvariablen
   */
  public int size() {
    return params.size();
  }
  

}
