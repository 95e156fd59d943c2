/*
 * Records which blocks, screens and questions are listed, with label and item numbers per
 * question, and answers membership queries on them. Blocks and screens are plain name sets, while
 * questions are ElementListQuestion objects that compare by name, so lookups by name either build
 * a throwaway instance or scan the set. Getters return the live sets and setters replace them, so
 * changes made through either affect later queries.
 */
package quabedex.base.misc;

import java.util.HashSet;
import java.util.Set;

public class ElementList {

	private Set<ElementListQuestion> questions = new HashSet<ElementListQuestion>();
	private Set<String> screens = new HashSet<String>();
	private Set<String> blocks = new HashSet<String>();
	
	public ElementList() {
	}
	
	public void addBlock(String block) {
		blocks.add(block);
	}
	
	/**
	 * Adding a name already present keeps the existing entry with its labels and items, because
	 * HashSet.add does not replace an equal element.
	 */
	public void addQuestion(String question) {
		ElementListQuestion elq = new ElementListQuestion(question);
		questions.add(elq);
	}
	
	public void addScreen(String screen) {
		screens.add(screen);
	}
	
	public boolean containsBlock(String block) {
		return blocks.contains(block);
	}
	
	public boolean containsQuestion(String question) {
		// questions are compared by name
		return questions.contains(new ElementListQuestion(question));
	}
	
	public boolean containsScreen(String screen) {
		return screens.contains(screen);
	}
	
	/**
	 * Scans the set linearly for the first name match; returns null when no question has that
	 * name.
	 */
	public ElementListQuestion getQuestion(String questionName) {
		for (ElementListQuestion question : questions) {
			if (question.getName().equals(questionName)) {
				return question;
			}
		}
		return null;
	}
	
	public Set<ElementListQuestion> getQuestions() {
		return questions;
	}
	
	public void setQuestions(Set<ElementListQuestion> questions) {
		this.questions = questions;
	}
	
	/**
	 * Both "white" checks return false for an unknown question; otherwise they are true only if
	 * that number was added to the question's items or labels.
	 */
	public boolean hasWhiteItem(String question, int itemno) {
		ElementListQuestion elementListQuestion = getQuestion(question);
		if (elementListQuestion == null) {
			return false;
		}
		return elementListQuestion.hasItem(itemno);
	}

	public boolean hasWhiteLabel(String question, int labelno) {
		ElementListQuestion elementListQuestion = getQuestion(question);
		if (elementListQuestion == null) {
			return false;
		}
		return elementListQuestion.hasLabel(labelno);
	}
	
	/**
	 * True only when all three sets are empty.
	 */
	public boolean isEmpty() {
		return (blocks.size() + questions.size() + screens.size() > 0) ? false : true;
	}

	public Set<String> getScreens() {
		return screens;
	}
	
	public void setScreens(Set<String> screens) {
		this.screens = screens;
	}
	
	public Set<String> getBlocks() {
		return blocks;
	}
	
	public void setBlocks(Set<String> blocks) {
		this.blocks = blocks;
	}
	
}
