package quabedex.interview;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import quabedex.base.ApplicationContext;
import quabedex.base.Resources;
import quabedex.base.misc.StringTools;
import quabedex.interview.variables.named.NamedVariable;

public class InterviewExportVars {
    private final Set<String>            exportVarnames;
    /**
     * mappings for exportnames; 
     * key = name inside the cif,
     * value = name to be mapped inside exportfiles
     */
    private final Map<String, String>    exportMappings;

    private final InterviewDocument    parent;

    /**
     * @param id the interviewclass
     */
    public InterviewExportVars(InterviewDocument id) {
        this.exportVarnames = new HashSet<>();
        this.exportMappings = new HashMap<>();
        this.parent = id;
    }

    /**
     * adds a export mapping
     *
     * @param from source
     * @param to target
     */
    public void addExportMapping(String from, String to) {
        if ( StringTools.anyNullOrEmpty(from, to ) )
            return;

        this.parent.checkBlacklist(to);
        this.parent.checkGTSyntax(to);

        // The first mapping for a source wins. Later ones are reported in debug mode and dropped.
        // The target checks above still run for the dropped mapping.
        if ( this.exportMappings.containsKey( from ) ) {
            appContext()
                    .syntaxErrorOnDebug( Resources.getResourceString( "ERR_OVERRIDING_EXPORT_MAPPING" )
                            + " ["+ from +"]" );
            return;
        }
        this.exportMappings.put( from, to );
    }

    public Map<String, String> getExportMappings() {
       return this.exportMappings;
    }

    public String getExportName( String var ) {
        // Unmapped names are exported under their own name.
        if ( ! this.exportMappings.containsKey(var) )
            return var;
        return this.exportMappings.get(var);
    }

    /**
     * adds an export name for a given variable's name
     *
     * @param var name of the variable
     */
    public void addExportVarnames(NamedVariable var) {
        addExportVarname(var.getExportName());
    }

    /**
     * adds an export name; reports an error if the same export name
     * is assigned twice
     *
     * @param s string containing a single variable's name to be exported
     */
    public void addExportVarname(String s) {
        if (StringTools.nullOrEmpty(s))
            return;

        // A repeated export name is reported and kept only once.
        if (this.exportVarnames.contains(s)) {
            appContext().
                    syntaxErrorOnDebug(String.format("%s [%s]",
                            Resources.getResourceString("ERR_OVERRIDING_EXPORT_NAMES"),
                            s));
        } else
            this.exportVarnames.add(s);
    }

    public Set<String> getExportVarnames() {
        return this.exportVarnames;
    }

    public boolean containsExportVarname(String varname) {
        return this.exportVarnames.contains(varname);
    }

    /**
     * checks settings for exporting variables and checks if there are double occuring
     * exportnames and syntaxerrors
     */
    public void checkExportNames() {
        // These checks run only in debug mode.
        if (!appContext().debug())
            return;

        final Set<String> alreadyUsedExportnames = new LinkedHashSet<>();
        for (String varname : getExportVarnames()) {
            // Mapped variables are skipped here. Their exported names come from the mapping and
            // are checked in the next loop, so a target that clashes with an unmapped name is
            // reported as an existing target.
            if ( this.exportMappings.containsKey( varname ) )
                continue;

            for (String singleExportVariablename : getSubExportVarnames(varname, null)) {
                this.parent.checkBlacklist(singleExportVariablename);
                if (!alreadyUsedExportnames.contains(singleExportVariablename))
                    alreadyUsedExportnames.add(singleExportVariablename);
                else
                    appContext()
                            .syntaxError(String.format("%s [%s]", Resources.getResourceString("ERR_EXPORT_NAMECLASH"), singleExportVariablename));
            }
        }
        // ## check for mappings if they are contained in exports, which targets alread exist
        for (Map.Entry<String, String> variablemap : this.exportMappings.entrySet()) {
            String varname = variablemap.getKey(), convname = variablemap.getValue();
            // A mapping whose source is not exported only produces a warning and is not checked
            // further.
            if (!containsExportVarname(varname)) {
                appContext().warning(String.format("%s [%s -> %s]", Resources.getResourceString("ERR_EXPMAP_SRC_MISSING"), varname, convname));
                continue;
            }
            for (String singleExportVariablename : getSubExportVarnames(varname, convname)) {
                if (!alreadyUsedExportnames.contains(singleExportVariablename)) {
                    this.parent.checkBlacklist(singleExportVariablename);
                    alreadyUsedExportnames.add(singleExportVariablename);
                } else
                    appContext().
                            syntaxError(String.format("%s [%s -> %s]", Resources.getResourceString("ERR_EXPMAP_TARGET_EXISTING"), varname, singleExportVariablename));
            }
        }
    }

    private ApplicationContext appContext() {
        return this.parent.getApplicationContext();
    }

    /**
     * @param varname     variablename
     * @param targetname name to export to; NULL if varname
     * @return set containing the exportnames of varname (null==varname exportnamed)
     */
    private Set<String> getSubExportVarnames(String varname, String targetname) {
        final Set<String> a = new HashSet<>();
        if (StringTools.nullOrEmpty(targetname))
            targetname = varname;
        a.add(targetname);
        NamedVariable var = this.parent.getVariableWithoutCheck(varname);
        if (var == null || var.getSize() == 1)
            return a;
        for (int i = 1; i <= var.getSize(); i++) {
            a.add(String.format("%s_%d", targetname, i));
        }
        return a;
    }

    public void init() {

    }
}
