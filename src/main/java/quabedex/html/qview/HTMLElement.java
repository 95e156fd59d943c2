/*
 * Holds a key and its text lines; toString prints the text, then the key.
 */
package quabedex.html.qview;

import quabedex.base.StringList;

class HTMLElement{
  public String key;
  public StringList text;

  @Override
  public String toString(){
    return text.toString()+"\n"+key+"\n";
  }
}
