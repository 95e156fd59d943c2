/*
 * Exports a named variable and then fills fields that depend on its variable type. Arrays get
 * their size. Groups get their substitution nodes as value labels, with the else node added last
 * and flagged. Text elements and compute variables get their default string as initial, and
 * compute variables also get their label group. Any other type keeps only what the superclass
 * constructor set.
 */
package quabedex.base.json.export;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.QTYPE;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.variables.ComputeVar;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.interview.variables.named.SubstitutionList;
import quabedex.interview.variables.named.SubstitutionNode;
import quabedex.interview.variables.named.TextElement;

public class JsonVariable extends JsonQElement {

    public JsonVariable(NamedVariable var, boolean filterHandling) {
        super(var, filterHandling);
        switch (var.getType()) {
            case QARRAY:
                this.type = QTYPE.ARRAY;
                this.size = ((QArray) var).getSize();
                break;
            case GROUP:
                this.type = QTYPE.GROUP;
                SubstitutionList svg = (SubstitutionList) var;
                List<SubstitutionNode> labels = svg.getNodeList();
                SubstitutionNode elseNode = svg.getElseNode();
                // A list is created only when there is something to add and labels is still null;
                // if labels is already non-null, the entries are appended to it.
                if ((labels != null || elseNode != null) && this.labels == null) {
                    this.labels = new LinkedList<>();
                }
                if (labels != null) {
                    for (SubstitutionNode label : labels) {
                        this.labels.add(new JsonValueLabel(label, filterHandling));
                    }
                }
                // The else node always comes after the regular nodes and is marked with isElse.
                if (elseNode != null) {
                    JsonValueLabel elseLabel = new JsonValueLabel(elseNode, filterHandling);
                    elseLabel.isElse = true;
                    this.labels.add(elseLabel);
                }
                break;
            case TEXTELEMENT:
                this.type = QTYPE.TEXTELEMENT;
                this.initial = ((TextElement) var).getDefString();
                break;
            case COMPUTE:
                this.type = QTYPE.COMPUTE;
                ComputeVar compute = (ComputeVar) var;
                this.initial = compute.getDefString();
                // When the compute variable has labels, this replaces labels with a new list.
                setLabelGroup(compute.labels(), filterHandling);
                break;
            default:
                break;
        }
    }

    /**
     * labels is reset to null when the group converts to no entries, and it is left unchanged when
     * the group is null or has no children.
     */
    private void setLabelGroup(LabelGroup group, boolean filterHandling) {
        if (group != null && group.getChildCount() > 0) {
            this.labels = new LinkedList<>();
            JsonLabelgroup.toList(group, this.labels, filterHandling);
            if (this.labels.isEmpty()) this.labels = null;
        }
    }
}
