/*
 * Matches names against a whitespace-separated list of exact names and '*' patterns. add turns
 * each pattern into a regular expression, and contains tests the whole name against these after
 * checking the exact names first.
 */
package quabedex.interview.helpers;

import java.util.HashSet;
import java.util.Set;

import quabedex.base.misc.StringTools;

/**
 * Set of variable names and wildcard patterns ('*') separated by whitespace.
 */
public class Blacklist {
    private final Set<String> variables = new HashSet<>();
    private final Set<String> wildcards = new HashSet<>();

    public Blacklist(String str) {
        add(str);
    }

    public void add(String str) {
        if (StringTools.nullOrEmpty(str))
            return;

        // Splitting on a single whitespace character turns double spaces into empty entries in the
        // exact-name set; contains never matches them because it rejects empty input.
        for (String s : str.split("\\s")) {
            if (!s.contains("*"))
                variables.add(s);
            else
                wildcards.add(s.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*"));
        }
    }

    public boolean contains(String str) {
        if (StringTools.nullOrEmpty(str))
            return false;

        if (variables.contains(str))
            return true;

        for (String wc : wildcards) {
            if (str.matches(wc)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format("Variables=%s\nWildcards:%s", variables, wildcards);
    }
}
