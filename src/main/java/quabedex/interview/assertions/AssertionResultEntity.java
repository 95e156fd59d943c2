package quabedex.interview.assertions;

/**
 * Entityklasse fuer Assertionergebniss Nachrichten.
 */
public class AssertionResultEntity {
  /**
   * owner holds one of the Assertion OWNER_ constants passed by Assertion.validate.
   */
  public String msg;
  public int owner;
  public String ownerName;


  /**
   * Constructor
   *
   * @param m Message to Display
   * @param o Wer bin ich (Type)
   * @param n Wer bin ich (Name)
   */
  public AssertionResultEntity(String m, int o, String n) {
    this.msg = m;
    this.owner = o;
    this.ownerName = n;
  }
}
