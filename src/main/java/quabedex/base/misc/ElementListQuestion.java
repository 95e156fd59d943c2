/*
 * Names one question and keeps sets of label and item numbers for it. Equality and hash use only
 * the name, so an instance works as a set key found by name while its number sets change freely.
 * The sets may be replaced or set to null through the setters; the add methods then create a new
 * set and the has methods answer false.
 */
package quabedex.base.misc;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ElementListQuestion {

	private String name;
	private Set<Integer> labels;
	private Set<Integer> items;
	
	public ElementListQuestion(String name) {
		this.name = name;
		labels = new HashSet<Integer>();
		items = new HashSet<Integer>();
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Set<Integer> getLabels() {
		return labels;
	}
	
	public void setLabels(Set<Integer> labels) {
		this.labels = labels;
	}

	public Set<Integer> getItems() {
		return items;
	}
	
	public void setItems(Set<Integer> items) {
		this.items = items;
	}

	public void addLabel(int labelno) {
		if (labels == null) {
			labels = new HashSet<Integer>();
		}
		labels.add(labelno);
	}

	public void addItem(int itemno) {
		if (items == null) {
			items = new HashSet<Integer>();
		}
		items.add(itemno);
	}

	public boolean hasLabel(int labelno) {
		if (labels == null) {
			return false;
		}
		return labels.contains(labelno);
	}

	public boolean hasItem(int itemno) {
		if (items == null) {
			return false;
		}
		return items.contains(itemno);
	}
	
	/**
	 * A question with a null name equals nothing, not even itself.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementListQuestion)) {
			return false;
		}
		if (getName() == null) {
			return false;
		}
		ElementListQuestion other = (ElementListQuestion) obj;
		return (other.getName() != null) ? getName().equals(other.getName()) : false;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(name);
	}

	/**
	 * Name "Q1" with labels 1 and 2 and no items gives "Q1 labels[ 1 2 ] items[ ]"; numbers appear
	 * in set iteration order.
	 */
	@Override
	public String toString() {
		String result = "[";
		if (labels != null) {
			for (Integer label: labels) {
				result += " "+label;
			}
		}
		result += " ]";
		String result2 = "[";
		if (items != null) {
			for (Integer item: items) {
				result2 += " "+item;
			}
		}
		result2 += " ]";
		return String.format("%s labels%s items%s", name, result, result2);
	}
	
}
