/*
 * Collects the names of blocks, screens and questions, and for each question the label and item
 * codes held in ElementListQuestion. Lookups answer whether a name or code is present, and an
 * unknown question answers false rather than failing.
 */
package quabedex.base.json.export;

import java.util.HashSet;
import java.util.Set;

public class ElementList
{
private Set<ElementListQuestion> questions;
private Set<String> screens;
private Set<String> blocks;

public ElementList()
	{
	questions=new HashSet<ElementListQuestion>();
	screens=new HashSet<String>();
	blocks=new HashSet<String>();
	}

public void addBlock(String name)
	{
	blocks.add(name);
	}
public void addQuestion(String name)
	{
	// Questions compare by name, so adding a name already present keeps the existing entry and its
	// codes.
	ElementListQuestion q=new ElementListQuestion(name);
	questions.add(q);
	}
public void addScreen(String name)
	{
	screens.add(name);
	}

public boolean containsBlock(String name)
	{
	return blocks.contains(name);
	}
public boolean containsQuestion(String name)
	{
	return getQuestion(name)!=null;
	}
public boolean containsScreen(String name)
	{
	return screens.contains(name);
	}

public ElementListQuestion getQuestion(String name)
	{
	// Linear scan by name; it returns null when absent, which containsQuestion and the has-methods
	// turn into false.
	for (ElementListQuestion q : questions)
		{
		if (q.getName().equals(name)) return q;
		}
	return null;
	}
/**
 * Getters return the live sets and setters replace them, so callers can change the contents
 * directly.
 */
public Set<ElementListQuestion> getQuestions()
	{
	return questions;
	}
public void setQuestions(Set<ElementListQuestion> questions)
	{
	this.questions=questions;
	}
public boolean hasWhiteItem(String name, int itemCode)
	{
	ElementListQuestion ques=getQuestion(name);
	if (ques==null) return false;
	return ques.hasItem(itemCode);
	}

public boolean hasWhiteLabel(String name, int labelCode)
	{
	ElementListQuestion ques=getQuestion(name);
	if (ques==null) return false;
	return ques.hasLabel(labelCode);
	}

public boolean isEmpty()
	{
	return (blocks.size()+questions.size()+screens.size())<=0;
	}

public Set<String> getScreens()
	{
	return screens;
	}
public void setScreens(Set<String> screens)
	{
	this.screens=screens;
	}

public Set<String> getBlocks()
	{
	return blocks;
	}
public void setBlocks(Set<String> blocks)
	{
	this.blocks=blocks;
	}
}
