/*
 * Holds one question name with the sets of label and item codes chosen for it; equality and hash
 * use only the name, so a set of questions holds one entry per name.
 */
package quabedex.base.json.export;

import java.util.HashSet;
import java.util.Set;

public class ElementListQuestion
{
private String name;
private Set<Integer> labels;
private Set<Integer> items;

public ElementListQuestion(String name)
	{
	this.name=name;
	labels=new HashSet<Integer>();
	items=new HashSet<Integer>();
	}

public String getName()
	{
	return name;
	}
public void setName(String name)
	{
	this.name=name;
	}

public Set<Integer> getLabels()
	{
	return labels;
	}
public void setLabels(Set<Integer> labels)
	{
	this.labels=labels;
	}
public Set<Integer> getItems()
	{
	return items;
	}
public void setItems(Set<Integer> items)
	{
	this.items=items;
	}

public void addLabel(int code)
	{
	// Recreates the set if setLabels or setItems left it null; the has-methods treat a null set as
	// empty.
	if (labels==null) labels=new HashSet<Integer>();
	labels.add(code);
	}
public void addItem(int code)
	{
	if (items==null) items=new HashSet<Integer>();
	items.add(code);
	}
public boolean hasLabel(int code)
	{
	if (labels==null) return false;
	return labels.contains(code);
	}

public boolean hasItem(int code)
	{
	if (items==null) return false;
	return items.contains(code);
	}

@Override
public boolean equals(Object obj)
	{
	if (!(obj instanceof ElementListQuestion)) return false;
	ElementListQuestion other;
	// An entry whose name is null equals nothing, not even itself.
	if (getName()!=null)
		{
		other=(ElementListQuestion)obj;
		if (other.getName()!=null) 
			{
			return getName().equals(other.getName());
			}
		}
	return false;
	}

@Override
public int hashCode()
	{
	return getName()==null ? 0 : getName().hashCode();
	}

@Override
public String toString()
	{
	// Example: name q1 with labels 2 and 5 and no items gives "q1 labels[ 2 5 ] items[ ]", with
	// codes in set iteration order.
	String labs="[";
	if (labels!=null)
		{
		for (Integer i : labels)
			{
			labs+=" "+i;
			}
		}
	labs+=" ]";

	String itms="[";
	if (items!=null)
		{
		for (Integer i : items)
			{
			itms+=" "+i;
			}
		}
	itms+=" ]";

	
	return String.format("%s labels%s items%s",name,labs,itms);
	}

	
	
}
