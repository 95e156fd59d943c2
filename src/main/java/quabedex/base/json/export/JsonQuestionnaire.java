/*
 * Builds the top-level export object from an InterviewDocument by copying its defines, joining the
 * given group names into one string and converting variables, routing and quotas into JsonQElement
 * lists. Variables go to the exported list and, when requested, to the text-replacement list. Each
 * direct child of the routing root becomes either a screen or a nested block. Quota groups are
 * converted before the standalone quota vars, so that vars already listed inside a group are left
 * out of quotavars. Every list except main is created only when something is added, and otherwise
 * stays null.
 */
package quabedex.base.json.export;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.enums.QTYPE;
import quabedex.interview.InterviewDocument;
import quabedex.interview.quotas.QuotaGroup;
import quabedex.interview.quotas.QuotaVar;
import quabedex.interview.routing.RoutingNode;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;

public class JsonQuestionnaire {
    /**
     * No path in the constructor changes this, so a questionnaire is always typed as BLOCK.
     */
    private QTYPE type = QTYPE.BLOCK;
    private String defines;
    private List<JsonQElement> main;
    /**
     * Group names joined by single spaces: ["A","B"] gives "A B", and an empty list gives "".
     */
    private String lrs;
    private List<JsonQElement> exported;
    private List<JsonQElement> textReplacements;
    private List<JsonQElement> quotagroups;
    private List<JsonQElement> quotavars;

    public JsonQuestionnaire(InterviewDocument meta, List<String> groups, boolean ignoreFilter, boolean withReplacements) {
        defines = meta.getDefines();
        main = new LinkedList<>();
        lrs = "";
        if (!groups.isEmpty()) {
            // A separator is added only when another entry follows, so the result has no trailing
            // space.
            for (int i = 0; i < groups.size(); ++i) {
                lrs += groups.get(i);
                if (i + 1 < groups.size()) lrs += " ";
            }
        }
        // An exception in this loop is passed on to the caller, wrapped in an unchecked exception,
        // so an incomplete export is never returned.
        try {
            for (NamedVariable var : meta.getVarsAsList()) {
                if (var.isExportable() && !var.isSysVar()) {
                    // Variables whose name ends in ".duration" are kept out of exported, but they
                    // can still reach textReplacements below.
                    if (!var.getName().endsWith(".duration")) {
                        // Created on first use, so exported stays null when no variable qualifies.
                        if (exported == null) {
                            exported = new LinkedList<>();
                        }
                        exported.add(new JsonVariable(var, ignoreFilter));
                    }
                }
                // The exportable flag is not checked here: every non-system GROUP or TEXTELEMENT
                // variable is added, but only when withReplacements is set.
                if (withReplacements && !var.isSysVar() && (var.getType() == Variable.VARTYPE.GROUP || var.getType() == Variable.VARTYPE.TEXTELEMENT)) {
                    if (textReplacements == null) {
                        textReplacements = new LinkedList<>();
                    }
                    textReplacements.add(new JsonVariable(var, ignoreFilter));
                }
            }
        } catch (Exception ex) {
            // The message goes to standard output before the exception is rethrown.
            System.out.println("Exception: " + ex.getMessage());
            throw new IllegalStateException("Could not convert variables for export", ex);
        }
        // Only the root's direct children are handled here; a non-final child is passed whole to
        // JsonBlock.
        RoutingNode[] children = meta.getRouting().getChildren();
        for (RoutingNode node : children) {
            // A final node carries a screen, so it is exported as a JsonScreen instead of a block.
            if (node.isFinal()) {
                main.add(new JsonScreen(node.getScreen(), ignoreFilter));
            } else {
                main.add(new JsonBlock(node, ignoreFilter));
            }
        }
        // names of quota vars already listed inside a quota group
        Set<String> nameSet = new HashSet<>();

        Map<String, QuotaGroup> quotaGroups = meta.getQuotaGroups();
        // With no quota groups, quotagroups stays null and the loop below does nothing.
        if (!quotaGroups.isEmpty()) {
            quotagroups = new LinkedList<>();
        }
        for (QuotaGroup group : quotaGroups.values()) {
            JsonQuotaGroup jsonQuotaGroup = new JsonQuotaGroup(group, ignoreFilter);
            quotagroups.add(jsonQuotaGroup);
            // Each element's name is recorded so that the same quota var is not exported a second
            // time as a standalone entry.
            for (JsonQElement e : jsonQuotaGroup.getQuota()) {
                nameSet.add(e.name);
            }
        }
        Map<String, QuotaVar> qvs = meta.getQuotaVars();
        // The list is created only when the document has more quota vars than names were
        // collected; for example, 5 vars with 3 of them in groups creates it, and the 2 remaining
        // vars are added.
        if (qvs.size() > nameSet.size()) {
            quotavars = new LinkedList<>();
        }
        for (QuotaVar quotaVar : qvs.values()) {
            if (!nameSet.contains(quotaVar.getName())) {
                quotavars.add(new JsonQuotaVar(quotaVar, ignoreFilter));
            }
        }
    }
}
