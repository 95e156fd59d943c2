package quabedex.base;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import unnamed.ChapterLabel;

/**
 * Tree node keyed by its name; the String contents of the list itself play no part in equality.
 */
public class ChapterNode extends LinkedList<String>
{	
	private static final long serialVersionUID = -8441846388831439221L;
	
	private String name;
	private ChapterNode parent;
	private LinkedList<ChapterNode> subChapters;
	
	public ChapterNode(String name) {
		this(name, null);
		
	}
	
	/**
	 * Add a chapter path consisting of several chapter labels.
	 * Will traverse or build the path below this node
	 * in the existing tree structure.
	 * Example with house as this node:
	 * "[wing, beak]" "[tail, feather]"
	 * house
	 *   +- wing
	 *       +- beak
	 *   +- tail
	 *       +- feather
	 * 
	 * @param path chapter path to add to the tree 
	 */
	public final void addPath(String[] path) {

			if (path == null || path.length == 0) return;

			String currentChapterLabel = path[0];
			ChapterNode currentTree = findChild(currentChapterLabel);

			if (currentTree == null) currentTree = addChild(currentChapterLabel);

			// Recurse with the remaining labels, e.g. [wing, beak] adds beak below wing.
			if (path.length > 1) currentTree.addPath(Arrays.copyOfRange(path, 1, path.length));
		
		
	}
	
	public ChapterNode addChild(String label) {
			
		ChapterNode newTree = new ChapterNode(label, this);
	
		// contains uses equals, so an existing child with the same name is returned instead of a
		// duplicate.
		if (!subChapters.contains(newTree)) {
		
			subChapters.add(newTree);
			return newTree;
			
		}
		else return subChapters.get(subChapters.indexOf(newTree));
			
	}
	
	public void addPaths(List<ChapterLabel> paths) {
		
		if (paths == null || paths.isEmpty()) return;
		
		String[] path = new String[paths.size()];
		for (int i = 0; i < paths.size(); i++) {
			
			path[i] = paths.get(i).getText();
			
		}
			
		// Always builds from the root, whichever node this is called on.
		getRoot().addPath(path);
		
	}
	
	/**
	 * Compares two trees by their name, no tree contents will be compared.
	 * 
	 */
	@Override
	public boolean equals(Object o) {
		
		if (!(o instanceof ChapterNode)) return false;
		
		ChapterNode otherT = (ChapterNode)o;
		// XOR is true when exactly one name is null, and then the nodes differ.
		if (!(this.name == null ^ otherT.name == null)) {
			
			if (this.name == null && otherT.name == null) return true;
			else return this.name.equals(otherT.name);
			
		}
		else return false;
		
	}
	
	/**
	 * Returns the root of this tree's hierarchy.
	 * If called on a ChapterNode instance that is not
	 * considered a root, will call getRoot() on the
	 * parent instance recursively to return the
	 * root tree instance.
	 * 
	 * @return root of tree
	 */
	public ChapterNode getRoot() {
		
		if (this.isRoot()) return this;
		else return this.parent.getRoot();
		
	}
	
	public String getName() {
		return this.name;
	}
	
	public ChapterNode findChild(String childName) {
		
		for (ChapterNode t : this.subChapters) {
		
			// Children with a null name are skipped, so a null label is never found here.
			if (t.getName() != null && t.getName().equals(childName)) return t;
			
		}
		
		return null;
		
	}
	
	/**
	 * Based on parent information, can determine
	 * if this instance is a root node, i.e.
	 * the origin of the instance tree.
	 * 
	 * @return whether or not this instance is the root of the tree
	 */
	public boolean isRoot() {
		return this.parent == null;
	}
	
	public ChapterNode(String name, ChapterNode parent) {
		
		this.name = name;
		this.parent = parent;
		this.subChapters = new LinkedList<ChapterNode>();
		
	}
	
}
