/*
 * Builds a tree of chapters keyed by label, where each node is itself a list of the variable names
 * assigned to that chapter, and renders the tree as CHAPTER lines. Chapter paths are added from
 * the root with addSubChapter, which creates missing nodes. addVariables then attaches variables
 * only to paths that already exist, so chapters must be added first. toInc walks the tree
 * depth-first, parents before children, and emits one line for each node that has variables.
 */
package quabedex.base.chapter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.misc.StringTools;

public class ChapterNode extends LinkedList<String> {
    private static final long serialVersionUID = -8441846388831439221L;
    // Der Name
    private String name;
    // Das Elternobjekt
    private ChapterNode parent;
    // Die Kindknoten
    private LinkedList<ChapterNode> subChapters;

    public ChapterNode(String name) {
        this(name, null);
    }

    public ChapterNode(String name, ChapterNode parent) {
        this.name = name;
        this.parent = parent;
        subChapters = new LinkedList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Collects names from the root down, skipping null or empty ones, so an unnamed root with
     * child A and grandchild B yields [A, B].
     */
    public List<String> getMyChapter() {
        List<String> list = new LinkedList<>();
        if (parent != null) list.addAll(parent.getMyChapter());
        if (!StringTools.nullOrEmpty(name)) list.add(name);
        return list;
    }

    public ChapterNode getParent() {
        return parent;
    }

    public void setParent(ChapterNode parent) {
        this.parent = parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public ChapterNode getRoot() {
        if (isRoot()) return this;
        else return parent.getRoot();
    }


    /**
     * Relies on equals comparing names only, so a second call with the same name returns the
     * existing child instead of adding a duplicate.
     */
    public ChapterNode addSubChapter(String name) {
        ChapterNode n = new ChapterNode(name, this);
        if (!subChapters.contains(n)) {
            subChapters.add(n);
            return n;
        } else return subChapters.get(subChapters.indexOf(n));
    }

    /**
     * Always starts at the root, whatever node it is called on; the chapters' labels, not their
     * names, form the path.
     */
    public void addSubChapter(List<Chapter> chapter) {
        if (chapter == null || chapter.isEmpty()) return;
        String[] path = new String[chapter.size()];
        for (int i = 0; i < chapter.size(); i++) path[i] = chapter.get(i).getLabel();
        final ChapterNode root = getRoot();
        root.addChapter(path);
    }

    private void addChapter(String[] path) {
        if (path == null || path.length == 0) return;
        String s = path[0];
        ChapterNode mySubChapter = getSubChapter(s);
        if (mySubChapter == null)
            mySubChapter = addSubChapter(s);
        if (path.length > 1)
            mySubChapter.addChapter(Arrays.copyOfRange(path, 1, path.length));
    }

    /**
     * Each map value is a label path from the root; a path naming a chapter that does not exist is
     * ignored, and a variable already in its chapter is not added twice.
     */
    public void addVariables(Map<String, String[]> varMap) {
        if (varMap == null) return;
        for (String var: varMap.keySet())
            getRoot().addVariable(var, varMap.get(var));
    }

    private void addVariable(String var, String[] path) {
        if (var == null || path == null || path.length == 0) return;

        final ChapterNode subChapter = getSubChapter(path[0]);
        if (subChapter == null) return;

        if (path.length > 1)
            subChapter.addVariable(var, Arrays.copyOfRange(path, 1, path.length));
        else if (!subChapter.contains(var))
            subChapter.add(var);
    }

    public LinkedList<ChapterNode> getSubChapters() {
        return subChapters;
    }

    public ChapterNode getSubChapter(String chapter) {
        for (ChapterNode c : subChapters) {
            final String name = c.getName();
            if (name != null && name.equals(chapter)) return c;
        }
        return null;
    }

    public void setSubChapters(LinkedList<ChapterNode> subChapters) {
        this.subChapters = subChapters;
    }

    /**
     * Compares names only, ignoring list contents and parents: two null names are equal, and
     * exactly one null name never is.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ChapterNode)) return false;
        final ChapterNode c = (ChapterNode) o;
        if (!(this.name == null ^ c.name == null))
            return this.name == null && c.name == null || this.name.equals(c.name);
        else
            return false;
    }

    /**
     * Example: a root whose child A has a child B holding x and y gives one line, CHAPTER x y =
     * followed by the JSON of [A, B]; nodes without variables or with an empty path emit no line,
     * but their children are still visited.
     */
    public List<String> toInc() {
        List<String> l = new LinkedList<>();
        List<String> myCky = getMyChapter();
        if (!isEmpty() && !myCky.isEmpty()) {
            String v = "";
            for (String s : this) {
                if (!v.isEmpty()) v += " ";
                v += s;
            }
            l.add(String.format("CHAPTER %s = %s;", v, StringTools.toJson(myCky)));
        }
        for (ChapterNode c : subChapters) {
            List<String> cl = c.toInc();
            l.addAll(cl);
        }
        return l;
    }
}
