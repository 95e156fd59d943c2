/*
 * A language that a project is being translated into, plus the e-mails of the translators assigned
 * to it. The assigned e-mails are kept without duplicates, and modified records a timestamp.
 * Equality ignores the id, project and translators and compares only the language.
 */
package de.jalvivan.q.translation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import quabedex.base.misc.StringTools;

@Entity // TODO merge?
public class TargetLanguage implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@JoinColumn(name = "project_id", nullable = false)
	protected Project project;

	@ElementCollection
	private List<String> assignedTranslators = new ArrayList<>();
	private LANGUAGE language;

	@Temporal(value = TemporalType.TIMESTAMP)
	private Date modified;

	/**
	 * The no-argument form defaults the language to other.
	 */
	public TargetLanguage()
	{
		this(LANGUAGE.other);
	}

	public TargetLanguage(LANGUAGE language)
	{
		this.language = language;
		// modified is only stamped here or through setModified. setLanguage and
		// addAssignedTranslator leave it as it is.
		this.modified = new Date();
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public LANGUAGE getLanguage()
	{
		return language;
	}

	public void setLanguage(LANGUAGE language)
	{
		this.language = language;
	}

	/**
	 * Ignores null and empty input, and strings that are already present. The check uses exact
	 * String equality, so "A@x" and "a@x" are stored as two entries.
	 */
	public void addAssignedTranslator(String email)
	{
		if (StringTools.nullOrEmpty(email)) return;

		if (assignedTranslators.contains(email)) return;

		assignedTranslators.add(email);
	}

	public List<String> getAssignedTranslators()
	{
		return assignedTranslators;
	}

	public void setAssignedTranslators(List<String> assignedTranslators)
	{
		this.assignedTranslators = assignedTranslators;
	}

	public Project getProject()
	{
		return project;
	}

	public void setProject(Project project)
	{
		this.project = project;
	}

	public Date getModified()
	{
		return modified;
	}

	public void setModified(Date modified)
	{
		this.modified = modified;
	}

	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof TargetLanguage)) return false;

		TargetLanguage target = (TargetLanguage)object;
		// Enum constants are singletons, so == on language is enough. Two targets for the same
		// language on different projects also compare equal.
		return this.language == target.language;
	}
}
