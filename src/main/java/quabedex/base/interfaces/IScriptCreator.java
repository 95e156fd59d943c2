/*
 * Declares one operation that takes VarIncSettings, a script StringList, a Colmap and text
 * options, and returns a GtcIncludeMeta.
 */
package quabedex.base.interfaces;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import quabedex.base.StringList;
import quabedex.base.colmap.Colmap;

public interface IScriptCreator
{
    GtcIncludeMeta createScript(VarIncSettings varIncSettings, StringList script,
            Colmap colmap, String varName, String indent, boolean useFilter);
}
