/*
 * Gathers the combined outcome of validating several assertions: an overall valid flag, a
 * requested exit with its code, and one entity for each failure message. getEntityList then picks
 * out the messages that belong to one owner.
 */
package quabedex.base.assertions;

import java.util.LinkedList;
import java.util.List;

public class AssertionResult {
    public boolean valid;
    public boolean exit;
    public int code;
    public List<AssertionResultEntity> entities;
    public String finishMessage;

    /**
     * Starts in the passing state, which Assertion.validate only ever lowers; finishMessage is
     * null here but empty in the other constructors.
     */
    public AssertionResult() {
        this.valid = true;
        this.exit = false;
        this.code = 0;
        this.entities = new LinkedList<>();
        this.finishMessage = null;
    }

    public AssertionResult(boolean valid,boolean exit,int code) {
        this.valid=valid;
        this.exit=exit;
        this.code=code;
        this.entities=new LinkedList<>();
        this.finishMessage="";
    }

    public AssertionResult(boolean valid,boolean exit,int code,List<AssertionResultEntity> entities) {
        this.valid=valid;
        this.exit=exit;
        this.code=code;
        this.entities=entities;
        this.finishMessage="";
    }

    public AssertionResult(boolean valid, boolean exit, int code, List<AssertionResultEntity> entities, String txt) {
        this.valid = valid;
        this.exit = exit;
        this.code = code;
        this.entities = entities;
        this.finishMessage = txt;
    }

    public boolean hasEntities() {
        return entities != null && entities.size() > 0;
    }


    /**
     * Example: for owner OWNER_SCREEN named S, entities of that kind are kept only when named S; a
     * caller asking with OWNER_ALL gets every entity of other kinds plus OWNER_ALL entities with a
     * matching name. A null entity list yields an empty list.
     */
    public List<AssertionResultEntity> getEntityList(int owner, String ownerName) {
        List<AssertionResultEntity> liste= new LinkedList<>();
        if (entities==null) return liste;
        // Es werden nur Fehler des Assertionobjektes ausgegeben, das auch etz da ist.
        for (AssertionResultEntity arr:entities) {
            if (arr.owner==owner) {
                if (arr.ownerName.equals(ownerName)) liste.add(arr);
            }
            else {
                // Immer global ausgeben
                if (owner==Assertion.OWNER_ALL) liste.add(arr);
            }
        }
        return liste;
    }
}
