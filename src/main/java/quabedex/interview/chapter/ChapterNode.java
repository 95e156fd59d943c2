/*
 * Builds a tree of chapter names in which each node is also the list of variable names filed under
 * that chapter. Both chapter paths and variable paths are resolved from the root.
 * addSubChapter(List) creates any missing nodes, while addVariables attaches a variable only where
 * every path segment already exists. toInc then walks the tree depth-first and emits one CHAPTER
 * line for each node that has both variables and a non-empty path.
 */
package quabedex.interview.chapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import quabedex.base.misc.StringTools;

/**
 * Section Node
 */

public class ChapterNode extends LinkedList<String> {

    private static final long serialVersionUID = -8441846388831439221L;

    private String name;
    private ChapterNode parent;
    private LinkedList<ChapterNode> subChapters;


    /**
     * @param root : creates a Section Node without parent.
     */
    public ChapterNode(String root) {
        this(root, null);
    }


    /**
     * @param curr   the name
     * @param parent the parent node
     */
    public ChapterNode(String curr, ChapterNode parent) {
        this.name = curr;
        this.parent = parent;
        this.subChapters = new LinkedList<>();
    }


    /**
     * @return the name
     */
    public String getName() {
        return name;
    }


    /**
     * @param curr the name to set
     */
    public void setName(String curr) {
        this.name = curr;
    }


    /**
     * Collects names from the root down to this node and skips null or empty names, so an unnamed
     * root adds nothing.
     */
    public List<String> getMyChapter() {
        List<String> chapter = new LinkedList<>();
        if( this.parent != null ) {
            chapter.addAll(this.parent.getMyChapter());
        }
        if( StringTools.notNullOrEmpty(this.name) ) {
            chapter.add(this.name);
        }

        return chapter;
    }


    /**
     * @return the parent
     */
    public ChapterNode getParent() {
        return parent;
    }


    /**
     * @param parent the parent to set
     */
    public void setParent(ChapterNode parent) {
        this.parent = parent;
    }


    /**
     * @return true if (and only) this node has no parent.
     */
    public boolean isRoot() {
        return this.parent == null;
    }


    /**
     * @return this or the first parent in order without any parents. (=> root)
     */
    public ChapterNode getRoot() {
        if( this.isRoot() ) {
            return this;
        }

        return parent.getRoot();
    }


    /**
     * Because equals compares only names, an existing child with the same name is returned instead
     * of adding a duplicate.
     */
    public ChapterNode addSubChapter(String name) {
        ChapterNode newNode = new ChapterNode(name, this);
        if( !this.subChapters.contains(newNode) ) {
            this.subChapters.add(newNode);
            return newNode;
        }
        else {
            return this.subChapters.get(this.subChapters.indexOf(newNode));
        }
    }


    /**
     * Uses each Chapter's label, not its name, as a path segment. Example: labels A, B create or
     * reuse root→A→B.
     */
    public void addSubChapter(List<Chapter> tokens) {
        if( tokens != null && !tokens.isEmpty() ) {
            String[] chapter = new String[tokens.size()];
            for( int i = 0; i < tokens.size(); i++ ) {
                chapter[i] = tokens.get(i)
                        .getLabel();
            }

            this.getRoot()
                    .addChapter(chapter);
        }
    }


    /**
     * Recurses one segment at a time and drops the first element on each step.
     */
    private void addChapter(String[] chapter) {
        if( chapter == null || chapter.length == 0 ) {
            return;
        }

        String curr = chapter[0];
        ChapterNode subSection = this.getSubChapter(curr);
        if( subSection == null ) {
            subSection = this.addSubChapter(curr);
        }

        if( chapter.length > 1 ) {
            chapter = Arrays.copyOfRange(chapter, 1, chapter.length);
            subSection.addChapter(chapter);
        }
    }


    public void addVariables( Map<String,String[]> vars ) {
        if( vars == null ) {
            return;
        }
        for( String var : vars.keySet() ) {
            this.getRoot()
                    .addVariable(var, vars.get(var));
        }
    }


    /**
     * A variable whose path names a chapter not yet in the tree is dropped silently, and a
     * variable already filed at the target node is not added twice.
     */
    private void addVariable( String variable, String[] path ) {
        if( variable == null || path == null || path.length ==0 ) {
            return;
        }

        ChapterNode subChapter = getSubChapter(path[0]);
        if( subChapter == null ) {
            return;
        }
        else if( path.length > 1 ) {
            path = Arrays.copyOfRange(path, 1, path.length);
            subChapter.addVariable(variable, path);
        }
        else if( !subChapter.contains(variable) ) {
            subChapter.add(variable);
        }
    }


    /**
     * Matches case-sensitively, unlike Chapter.hasName, and returns the first match or null.
     */
    public ChapterNode getSubChapter(String name) {
        for( ChapterNode child : this.subChapters ) {
            if( child.getName() != null && child.getName()
                    .equals(name) ) {
                return child;
            }
        }
        return null;
    }


    /**
     * Ignores the variable list and parent, so nodes with equal names compare equal anywhere in
     * the tree.
     */
    @Override
    public boolean equals(Object other) {

        if( !(other instanceof ChapterNode) ) {
            return false;
        }

        ChapterNode otherChapter = (ChapterNode)other;
        if( this.name == null ^ otherChapter.name == null ) {
            return false;
        }
        else if( this.name != null && !this.name.equals(otherChapter.name) ) {
            return false;
        }

        return true;
    }


    public List<String> toInc() {
        List<String> toLegacy = new ArrayList<>();

        List<String> sectionLabel = this.getMyChapter();
        // The root and any node without variables emit nothing, but their children are still
        // visited.
        if( this.isEmpty() || sectionLabel.isEmpty() ) {
            // skip ChapterNode without chapter
        }
        else {
            StringJoiner clear = new StringJoiner(" ");
            for( String line : this ) {
                clear.add(line);
            }
            // Example: variables x, y under path A, B give "CHAPTER x y = …;", with the path
            // rendered by StringTools.toJson.
            toLegacy.add(String.format("CHAPTER %s = %s;", clear, StringTools.toJson(sectionLabel)));
        }
        for( ChapterNode child : this.subChapters ) {
            toLegacy.addAll(child.toInc());
        }
        return toLegacy;
    }
}
