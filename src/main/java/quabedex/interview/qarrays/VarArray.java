/*
 * Holds an ordered list of variable names taken from tokens and resolves them into NamedVariables
 * of the interview on the first init call. After resolution the names are dropped, and later init
 * calls return at once. Elements are read with 1-based indices.
 */
package quabedex.interview.qarrays;

import quabedex.base.StringPool;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

public class VarArray {
  private boolean initialized;
  private final String name;
  private final InterviewDocument interview;
  private final NamedVariable[] array;
  private String[] varnames;
  
  public VarArray(String name, Token[] array, InterviewDocument interview) {
    initialized= false;
    this.name= StringPool.getCanonicalVersion(name);
    this.interview= interview;
    this.array= new NamedVariable[array.length];
    varnames= new String[array.length];
    for (int i= 0; i < array.length; i++)
      varnames[i]= StringPool.getCanonicalVersion(array[i].getText());
  }
  
  public void init() {
    if (initialized)
      return;
    // An unknown name leaves a null entry and is reported through syntaxErrorOnDebug without
    // stopping the loop.
    for (int i= 0; i < array.length; i++) {
      array[i]= interview.getVariable(varnames[i]);
      if (array[i] == null)
        interview.getApplicationContext().syntaxErrorOnDebug(String.format("VarArray %s: Unknown variable '%s'", name, varnames[i]));
    }
    varnames= null;
    initialized= true;
  }
  
  public String getName() {
    return name;
  }
  
  /**
   * 1-based; indices of 0 or less give null, and an index above length throws. Every entry stays
   * null until init runs.
   */
  public NamedVariable getVariable(int index) {
    if (index <= 0)
      return null;
    return array[index - 1];
  }
  
  public int length() {
    return array.length;
  }
  
  /**
   * Returns the internal array itself, so any changes a caller makes are visible here.
   */
  public NamedVariable[] getVariables() {
    return array;
  }
}
