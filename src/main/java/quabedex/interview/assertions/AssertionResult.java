package quabedex.interview.assertions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Ergebnis (Protokoll) fuer Assertions
 */

public class AssertionResult {
  /**
   * Starts true; assertions only ever set it to false.
   */
  private boolean valid;
  public boolean exit;
  public int code;
  public List<AssertionResultEntity> entities; //Text Entitaeten der Error Nachrichten
  public String finishMessage;


  /**
   * constructor
   */
  public AssertionResult() {
    this.valid = true;
    this.exit = false;
    this.code = 0;
    this.entities = new LinkedList<>();
    // Only this constructor leaves finishMessage null; the others use an empty string or the given
    // value.
    this.finishMessage = null;
  }


  /**
   * constructor
   *
   * @param valid Aktuelle Seite wurde akzeptiert
   * @param exit  Umfrage wird beendet
   * @param code  Exit Code zum beenden
   */
  public AssertionResult(boolean valid, boolean exit, int code) {
    this.valid = valid;
    this.exit = exit;
    this.code = code;
    this.entities = new LinkedList<>();
    this.finishMessage = "";
  }


  /**
   * constructor
   *
   * @param valid    Aktuelle Seite wurde akzeptiert
   * @param exit     Umfrage wird beendet
   * @param code     Exit Code zum beenden
   * @param entities Liste der Entitaeten
   */
  public AssertionResult(boolean valid, boolean exit, int code, List<AssertionResultEntity> entities) {
    this.valid = valid;
    this.exit = exit;
    this.code = code;
    // The list is stored as given and may be null; hasEntities and getEntityList allow for that.
    this.entities = entities;
    this.finishMessage = "";
  }


  /**
   * constructor
   *
   * @param valid         Aktuelle Seite wurde akzeptiert
   * @param exit          Umfrage wird beendet
   * @param code          Exit Code zum beenden
   * @param entities      Liste der Entitaeten
   * @param finishMessage Endaufforderung
   */
  public AssertionResult(boolean valid, boolean exit, int code, List<AssertionResultEntity> entities,
                         String finishMessage) {
    this.valid = valid;
    this.exit = exit;
    this.code = code;
    this.entities = entities;
    this.finishMessage = finishMessage;
  }


  /**
   * Hat entitaeten?
   *
   * @return boolean
   */
  public boolean hasEntities() {
    return this.entities != null && !this.entities.isEmpty();
  }


  /**
   * create entities list for self
   *
   * @return list
   */
  public List<AssertionResultEntity> getEntityList(int owner, String oid) {
    List<AssertionResultEntity> ls = new ArrayList<>();

    if (this.entities != null) {
      for (AssertionResultEntity ent : this.entities) {
        // && binds before ||, so OWNER_ALL returns every entity whatever its owner or name.
        if (ent.owner == owner && ent.ownerName.equals(oid) || owner == Assertion.OWNER_ALL)
          ls.add(ent);
      }
    }

    return ls;
  }


  /**
   * set valid flag
   *
   * @param valid
   */
  public void setValid(boolean valid) {
    this.valid = valid;
  }


  /**
   * Ist Antwort valide?
   *
   * @return boolean
   */
  public boolean isValid() {
    return this.valid;
  }
}
