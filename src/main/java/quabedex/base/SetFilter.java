package quabedex.base;

import java.util.List;

import quabedex.base.conditions.ConditionNode;
import quabedex.tokenizer.tokens.Token;

/**
 * A filter built with the tokenized condition parameters
 * and a short description
 */
public class SetFilter {

    private String name;

    private String text;

    private Token[] defTokens;

    private ConditionNode condition;

    public SetFilter(Token[] tokens, InterviewDocument interviewDocument) {
        // A filter built only from tokens has no name or text.
        this(null, null, tokens, interviewDocument);
    }

    /**
     * Constructor setting name and parameters for this SetFilter object
     *
     * @param name   The name of this SetFilter
     * @param text   The caption of this SetFilter
     * @param tokens The condition-tokens
     */
    public SetFilter(String name, String text, Token[] tokens, InterviewDocument interviewDocument) {
        this.name = name;
        this.text = text;
        this.defTokens = tokens;
        //Build the ConditionNode
        condition = new ConditionNode(tokens);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasName(String nameToFind) {

        // True when exactly one of the two names is null.
        if (name == null ^ nameToFind == null) {
            //one is null and the other is not
            return false;
        }

        // Two null names count as a match.
        if (name == null && nameToFind == null) {
            //both are null
            return true;
        }

        // Names are compared ignoring case.
        return name.equalsIgnoreCase(nameToFind);
    }

    /**
     * @return Get the human readable description
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return get the pre-parsed condition tokens
     */
    public ConditionNode getCondition() {
        return condition;
    }

    public void setCondition(ConditionNode condition) {
        this.condition = condition;
    }

    public Token[] getDefTokens() {
        return defTokens;
    }

    public void setDefTokens(Token[] defTokens) {
        this.defTokens = defTokens;
    }

    /**
     * Joins every filter and the optional node with "and". For filters with definitions A and B
     * plus a node C, the result is "flt=(A)and(B)and(C)".
     */
    public static ConditionNode getCondition(List<SetFilter> filters, ConditionNode fltnode) {

        if ((filters == null || filters.isEmpty()) && fltnode == null) {
            // With nothing to join, the result is a condition that always holds.
            return new ConditionNode("true");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("flt=");

        if (filters != null) {

            for (int i = 0; i < filters.size(); i++) {
                if (i > 0) {
                    sb.append("and");
                }

                sb.append('(');
                sb.append(filters.get(i).getCondition().getDefString());
                sb.append(')');
            }
        }

        if (fltnode != null) {
            // only join when a filter condition precedes it
            if (sb.length() > "flt=".length()) {
                sb.append("and");
            }
            sb.append('(');
            sb.append(fltnode.getDefString());
            sb.append(')');

            // A progress-bar change on the node is carried over as a trailing changepbar(...) on
            // the combined condition.
            if (fltnode.getPbar() != null) {
                sb.append(" changepbar(" + fltnode.getPbar().getK() + ")");
            }
        }

        return new ConditionNode(sb.toString());
    }

}
