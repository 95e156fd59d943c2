/*
 * A stored string in one language, together with its translations, which are further Text entities
 * linked through the TRANSLATIONS join table. setText normalises the incoming string and keeps a
 * three-step history of earlier values. addTranslation keeps at most one translation per language.
 * Translations removed from the list are deleted because of orphan removal, and cascading persists
 * them together with their parent.
 */
package de.jalvivan.q.translation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A text in one language whose translations are further Text rows. Equality compares the string
 * and the language.
 */
@Entity
public class Text implements Serializable
{
	private static final long serialVersionUID = -8414602151921739398L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinTable(name = "TRANSLATIONS", joinColumns = @JoinColumn(name = "TEXTA", referencedColumnName = "Id"), inverseJoinColumns = @JoinColumn(name = "TEXTB", referencedColumnName = "Id"))
	private List<Text> translations;

	@Lob
	private String text;

	// The most recent previous text is latest1
	@Lob
	private String latest1;

	/**
	 * latest2 and latest3 hold the second and third previous texts. setText moves each value one
	 * step older, and the value that was in latest3 is discarded.
	 */
	@Lob
	private String latest2;

	@Lob
	private String latest3;

	private LANGUAGE language;

	@Temporal(value = TemporalType.TIMESTAMP)
	private Date modified;

	private ORIGIN origin;

	public Text()
	{
		this("", LANGUAGE.other, null);
	}

	public Text(String text, LANGUAGE language)
	{
		this(text, language, null);
	}

	/**
	 * translations and language are set before setText. After that, latest1 to latest3 are reset
	 * to "", because setText would otherwise have moved the previous null text into latest1. A new
	 * Text therefore starts with an empty history.
	 */
	public Text(String text, LANGUAGE language, ORIGIN origin)
	{
		this.translations = new ArrayList<>();
		this.language = language;
		setText(text);
		this.latest1 = "";
		this.latest2 = "";
		this.latest3 = "";
		this.origin = origin;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getText()
	{
		return text;
	}

	/**
	 * A null string is ignored. Any run of two or more whitespace characters becomes one space,
	 * and the result is trimmed. For example, "  Hi   there " becomes "Hi there". If that equals
	 * the current text, neither the history nor modified changes. Otherwise latest3←latest2,
	 * latest2←latest1, latest1←old text, and modified is stamped.
	 */
	public void setText(String string)
	{
		if (string == null) return;

		string = string.replaceAll("\\s\\s+", " ").trim();
		if (this.text != null && this.text.equals(string)) // only if changed
			return;

		// shift the history of previous texts
		this.latest3 = this.latest2;
		this.latest2 = this.latest1;
		this.latest1 = text;
		this.text = string;
		this.modified = new Date();
	}

	public String getLatest1()
	{
		return latest1;
	}

	public String getLatest2()
	{
		return latest2;
	}

	public String getLatest3()
	{
		return latest3;
	}

	public Date getModified()
	{
		return modified;
	}

	public void setModified(Date modified)
	{
		this.modified = modified;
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
	 * If a translation for the same language already exists, it is updated in place through
	 * setText and setOrigin, so its id, history and identity are kept and the passed object is not
	 * stored. Otherwise the passed Text is added as a new entry.
	 */
	public void addTranslation(Text translation)
	{
		Text existing = getTranslation(translation.getLanguage());

		if (existing != null)
		{
			existing.setText(translation.getText());
			existing.setOrigin(translation.getOrigin());
		}
		else
			translations.add(translation);
	}

	/**
	 * Removing the entry from the list is enough for the JPA provider to delete the row, because
	 * the mapping sets orphanRemoval.
	 */
	public void deleteTranslation(LANGUAGE language)
	{
		if (language == null) return;

		Text translation = getTranslation(language);
		if (translation == null) return;

		translations.remove(translation);

	}

	/**
	 * A linear scan that returns the first translation whose language matches, or null if none
	 * does.
	 */
	public Text getTranslation(LANGUAGE language)
	{
		for (Text translation : translations)
			if (translation.getLanguage() == language) return translation;
		return null;
	}

	public List<Text> getTranslations()
	{
		return translations;
	}

	public void setTranslations(List<Text> translations)
	{
		this.translations = translations;
	}

	public ORIGIN getOrigin()
	{
		return origin;
	}

	public void setOrigin(ORIGIN origin)
	{
		this.origin = origin;
	}

	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof Text)) return false;

		Text text = (Text)object;
		// This compares the normalised string and the language. Ids, origin, history and
		// translations are ignored.
		return this.text.equals(text.text) && this.language == text.language;
	}
}
