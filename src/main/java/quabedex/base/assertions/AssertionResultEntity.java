/*
 * Holds one failure message together with the owner kind and owner name it belongs to.
 */
package quabedex.base.assertions;

public class AssertionResultEntity {
    public String msg;
    public int owner;
    public String ownerName;

    public AssertionResultEntity(String msg, int owner, String name) {
        this.msg = msg;
        this.owner = owner;
        this.ownerName = name;
    }
}
