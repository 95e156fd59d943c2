/*
 * Same HTML context as its parent, except that debug() reports true.
 */
package quabedex.html.qview;

import quabedex.base.QPrintStream;

public class HTMLDebugApplicationContext extends HTMLApplicationContext{

  public HTMLDebugApplicationContext(QPrintStream qps){
    super(qps);
  }

  @Override
  public boolean debug(){
    return true;
  }
}
