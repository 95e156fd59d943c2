/*
 * Requires implementers to supply one String through getSortID, and nothing else.
 */
package quabedex.base.interfaces;

public interface ISortableElement
{
    String getSortID();
}
