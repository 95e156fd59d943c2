package de.jalvivan.q.webcati.model;

import java.io.Serializable;

/**
 * A screen of a case as listed by getscreenlist: its name and question text.
 */
public class Screen implements Serializable {

	private static final long serialVersionUID = -4779011870453364271L;

	private String name;

	private String qtext;

	public Screen(String name, String qtext) {
		this.name = name;
		this.qtext = qtext;
	}
}
