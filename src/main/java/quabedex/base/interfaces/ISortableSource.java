/*
 * Requires implementers to supply a String name and a StringList through getSortOrder.
 */
package quabedex.base.interfaces;

import quabedex.base.StringList;

public interface ISortableSource
{
    String getName();
    StringList getSortOrder();
}
