package de.jalvivan.q.translation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A translation project, one per survey and named like it: the native texts of the survey (by
 * key), their language and the target languages the texts are translated into.
 */
@Entity
public class Project implements Serializable
{
	private static final long serialVersionUID = -3196815409424573420L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(unique = true, nullable = false)
	private String name;

	/**
	 * Stored by ordinal; see LANGUAGE.
	 */
	private LANGUAGE nativeLanguage;

	@Temporal(value = TemporalType.TIMESTAMP)
	private Date modified;

	@OneToMany(mappedBy = "project", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<NativeText> textlist = new ArrayList<>();

	@OneToMany(mappedBy = "project", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<TargetLanguage> targetLanguages = new ArrayList<>();

	public Project()
	{
		this("");
	}

	public Project(String name)
	{
		this.name = name;
		this.nativeLanguage = LANGUAGE.other;
		this.modified = new Date();
	}

	public String getName()
	{
		return name;
	}

	public LANGUAGE getNativeLanguage()
	{
		return nativeLanguage;
	}

	public void setNativeLanguage(LANGUAGE nativeLanguage)
	{
		this.nativeLanguage = nativeLanguage;
	}

	public Date getModified()
	{
		return modified;
	}

	public void setModified(Date modified)
	{
		this.modified = modified;
	}

	/**
	 * Returns the live list, so changes made by callers go straight into the entity.
	 */
	public List<NativeText> getTextlist()
	{
		return textlist;
	}

	/**
	 * Returns the native text with that key, or null.
	 */
	public NativeText getNativeText(String key)
	{
		if (key == null) return null;
		for (NativeText nativeText : textlist)
			if (key.equals(nativeText.getKey())) return nativeText;
		return null;
	}

	/**
	 * Adds a native text whose key the project doesn't have yet; a text with a known key is
	 * ignored (NativeText equality is by key).
	 */
	public void addNativeText(NativeText nativeText)
	{
		if (nativeText == null || textlist.contains(nativeText)) return;
		nativeText.setProject(this);
		textlist.add(nativeText);
	}

	/**
	 * Returns the live list of target languages.
	 */
	public List<TargetLanguage> getTargetLanguages()
	{
		return targetLanguages;
	}

	/**
	 * Adds a target language the project doesn't have yet (TargetLanguage equality is by language).
	 */
	public void addTargetLanguage(TargetLanguage targetLanguage)
	{
		if (targetLanguage == null || targetLanguages.contains(targetLanguage)) return;
		targetLanguage.setProject(this);
		targetLanguages.add(targetLanguage);
	}

	/**
	 * Removes the target language and the translations into it from all native texts.
	 */
	public void deleteTargetLanguage(LANGUAGE language)
	{
		if (language == null) return;
		for (Iterator<TargetLanguage> it = targetLanguages.iterator(); it.hasNext();)
			if (it.next().getLanguage() == language) it.remove();
		for (NativeText nativeText : textlist)
			nativeText.deleteTranslation(language);
	}
}
