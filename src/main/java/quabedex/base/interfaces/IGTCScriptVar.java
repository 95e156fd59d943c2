package quabedex.base.interfaces;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import quabedex.base.StringList;
import quabedex.base.colmap.Colmap;

/**
 * Interface definition for to-questiondata. 
 * Implemented by variables that can write a to-questiondata script.
 * 
 */
public interface IGTCScriptVar
{
    /**
     * Create script for a to-questiondata output.
     * @param varincSettings  settings for the included variable
     * @param sl  variable list to be written
     * @param colmap  column map
     * @param indent  prefix of each script line
     * @param useFilter  true to write the label and item filters
     */
    public GtcIncludeMeta createGESSScript(VarIncSettings varincSettings, StringList sl, Colmap colmap, String indent, boolean useFilter);
}
