/*
 * A persisted source text in a project, identified by a key and owning exactly one Text. That Text
 * holds the string and, through it, all translations. Both relations cascade every operation, so
 * saving or removing a NativeText also acts on its Text and project. The processed flag is
 * transient and only lives in memory.
 */
package de.jalvivan.q.translation.model;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import quabedex.base.ParserTools;

@Entity
public class NativeText implements Serializable
{
	private static final long serialVersionUID = 7604255413342548789L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@ManyToOne(cascade = CascadeType.ALL) // TODO merge?
	@JoinColumn(name = "project_id", nullable = false)
	protected Project project;

	private String key;

	@OneToOne(cascade = CascadeType.ALL) // TODO merge?
	@JoinColumn(name = "text_id", updatable = false, nullable = false, unique = true)
	private Text text;

	/**
	 * Persisted flag that is only set through setActive. Nothing in this class reads it.
	 */
	private boolean active;

	// not persisted
	@Transient
	private boolean processed;

	/**
	 * Leaves text null. getText, setText and hasTranslatableContent dereference text, so a Text
	 * must be assigned before they are used.
	 */
	public NativeText()
	{
		this("", null);
	}

	public NativeText(String key, Text text)
	{
		this.key = key;
		this.text = text;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String name)
	{
		this.key = name;
	}

	public Project getProject()
	{
		return project;
	}

	public void setProject(Project project)
	{
		this.project = project;
	}

	public Text getText()
	{
		return text;
	}

	/**
	 * Copies only the string into the Text already referenced, instead of replacing the reference.
	 * This keeps the same Text row, whose text_id is not updatable, and Text.setText normalises
	 * the string and shifts its history.
	 */
	public void setText(Text text)
	{
		this.text.setText(text.getText());
	}

	public void deleteTranslation(LANGUAGE language)
	{
		if (text != null && language != null) text.deleteTranslation(language);
	}

	public boolean hasTranslatableContent()
	{
		String string = getText().getText().toLowerCase();
		string = ParserTools.removeHtml(string);
		string = string.replaceAll(
		          "@insert\\([^\\)]+\\)|@input|@open|@slider_sum|@slider_rest\\([^\\)]+\\)|\\s+",
		          "");
		return !string.isEmpty();
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isProcessed()
	{
		return processed;
	}

	public void setProcessed(boolean processed)
	{
		this.processed = processed;
	}

	@Override
	public boolean equals(Object object)
	{
		// Two NativeTexts are equal when their keys are equal, whatever their project or text.
		if (!(object instanceof NativeText)) return false;

		NativeText nativeText = (NativeText)object;
		return this.key.equals(nativeText.key);
	}

}
