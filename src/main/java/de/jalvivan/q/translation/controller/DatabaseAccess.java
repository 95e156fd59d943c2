package de.jalvivan.q.translation.controller;

import de.jalvivan.q.translation.model.ImportedText;
import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.ORIGIN;
import de.jalvivan.q.translation.model.Project;
import de.jalvivan.q.translation.model.TargetLanguage;
import de.jalvivan.q.translation.model.Text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.spi.PersistenceUnitTransactionType;

import org.apache.commons.io.input.BOMInputStream;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.exceptions.FileFormatException;
import quabedex.base.exceptions.QException;
import quabedex.base.exceptions.UTF8BOMException;
import quabedex.base.misc.StringTools;
import quabedex.html.server.SurveyServer;

/**
 * All public methods synchronize on the instance, so calls through one instance run one at a time.
 */
public class DatabaseAccess {
	
	private static final String PERSISTENCE_UNIT_NAME = "translation";
	/**
	 * The factory is static but assigned by the constructor, so each new instance replaces it for
	 * all instances. If creation fails, the earlier value (or null) stays in place.
	 */
	private static EntityManagerFactory factory;
	private enum COMMITTYPE{PERSIST, MERGE};

	public DatabaseAccess(SurveyServer server) {
		try {
			// Failures are only printed here. Later calls then fail when they use the factory.
			factory = getEntityManagerFactory(server, PERSISTENCE_UNIT_NAME);
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	private EntityManagerFactory getEntityManagerFactory(SurveyServer server, String persistenceUnit)
	{
		Map<String, String> properties = new HashMap<String, String>();
		
		// properties required for the application
		properties.put("javax.persistence.transactionType", PersistenceUnitTransactionType.RESOURCE_LOCAL.name());
		

		// driver and connection url:
		JDBC_DRIVER jdbcDriver = server.getJdbcDriver();
		switch (jdbcDriver)
		{
			case HSQLDB:
				properties.put("javax.persistence.jdbc.driver", jdbcDriver.getDriver());
				// With storage path "/data/", this yields the base URL +
				// "/data/hsqldb/translation/translation;shutdown=true".
				properties.put("javax.persistence.jdbc.url",
						jdbcDriver.getBaseURL() + server.getStoragePath() + jdbcDriver.name().toLowerCase() + "/" +
						PERSISTENCE_UNIT_NAME + "/" + PERSISTENCE_UNIT_NAME + ";shutdown=true");
				break;
			case PostgreSQL:		
			// Every driver other than HSQLDB is served with the PostgreSQL driver and URL, and the
			// database name equals the persistence unit name.
			default:
				properties.put("javax.persistence.jdbc.driver", JDBC_DRIVER.PostgreSQL.getDriver());
				properties.put("javax.persistence.jdbc.url", JDBC_DRIVER.PostgreSQL.getBaseURL() + PERSISTENCE_UNIT_NAME);
				break;
		}
		
		// login data:
		properties.put("javax.persistence.jdbc.user", server.getJdbcUser());
		properties.put("javax.persistence.jdbc.password", server.getJdbcPassword());
		
		// create the database schema if it does not exist, extend existing tables.
		properties.put("eclipselink.ddl-generation", "create-or-extend-tables");
		
		// Write the DDL directly to the database:
		properties.put("eclipselink.ddl-generation.output-mode", "database");
		
		// No target application server:
		properties.put("eclipselink.target-server", "None");
		
		return Persistence.createEntityManagerFactory(persistenceUnit, properties);
	}
	
	
	/*
	 * Answer queries 
	 */
	
	/**
	 * Returns a list of assigned translators.
	 * @param projectName project name
	 * @param language target language
	 * @return list of all translators that are assigned to the target language.
	 */
	public synchronized List<String> getAssignedTranslators(String projectName, LANGUAGE language) {
		EntityManager em = factory.createEntityManager();
		try {
			Query query = em.createQuery("select tl.assignedTranslators from TargetLanguage tl, Project p where p.name = tl.project.name AND p.name = :name AND tl.language = :lang");
			query.setParameter("name", projectName);
			query.setParameter("lang", language);
			List<String> users = query.getResultList();
			return users;
		} finally {
			em.close();
		}
	}

	/**
	 * Returns a list of all target languages.
	 * @param projectName project name
	 * @return list of target languages.
	 */
	public synchronized List<LANGUAGE> getTargetLanguages(String projectName)
	{	
		EntityManager em = factory.createEntityManager();
		try {
			Query query = em.createQuery("select tl.language from TargetLanguage tl, Project p where p.name = tl.project.name AND p.name = :name");
			query.setParameter("name", projectName);
			@SuppressWarnings("unchecked")
			List<LANGUAGE> targetLanguages = query.getResultList();
			return targetLanguages;
		} finally {
			em.close();
		}
	}
	
	/**
	 * Finds the requested {@link TargetLanguage} within a project.
	 * @param projectName project
	 * @param language requested target language
	 * @return the target language object or <code>null</code> if it does not exist.
	 */
	public synchronized TargetLanguage getTargetLanguage(String projectName, LANGUAGE language)
	{
		EntityManager em = factory.createEntityManager();
		try {
			Query query = em.createQuery("select tl from TargetLanguage tl, Project p where p.name = tl.project.name AND p.name = :name AND tl.language = :lang");
			query.setParameter("name", projectName);
			query.setParameter("lang", language);
			Object result = null;
			// Running the query twice is needed for getSingleResult, which throws
			// NonUniqueResultException when more than one row matches.
			if (query.getResultList().size() > 0)
			{
				result = query.getSingleResult();
			}
			return (result!=null) ? ((TargetLanguage)result) : null;
		} finally {
			// Once the manager is closed, returned entities are detached, so changes must be saved
			// through the merge methods.
			em.close();
		}
	}
	
	/**
	 * Creates a list of all existing {@link Project} instances.
	 * @return list of projects.
	 */
	@SuppressWarnings("unchecked")
	public synchronized List<Project> getProjects()
	{
		List<Project> resultList = new LinkedList<>();
		EntityManager em = factory.createEntityManager();
		try {
			Query query = em.createQuery("select p from Project p");
			// When there are no projects, an empty mutable LinkedList is returned instead of the
			// query's list.
			if(!query.getResultList().isEmpty()) {
				resultList = query.getResultList(); 
			}
		} finally {
			em.close();
		}
		return resultList;
	}
	
	/**
	 * Finds a {@link Project} by project name.
	 * @param projectName the name of the project
	 * @return the project object or <code>null</code> if it does not exist.
	 * @throws PersistenceException if the database query fails.
	 */
	public synchronized Project getProject(String projectName) throws PersistenceException
	{
		EntityManager em = factory.createEntityManager();
		try {
			Query query = em.createQuery("select p from Project p where p.name = :name");
			query.setParameter("name", projectName);
			Object result = null;
			int size = query.getResultList().size();
			if (size > 0)
			{
				result = query.getSingleResult();
			}
			return (result!=null) ? ((Project)result) : null;
		} finally {
			em.close();
		}
	}
	
	/**
	 * Finds a {@link NativeText} by (text) key.
	 * @param projectName project name
	 * @param key text key
	 * @return the NativeText or null, if it does not exist.
	 */
	public synchronized NativeText getNativeText(String projectName, String key)
	{
		EntityManager em = factory.createEntityManager();
		try {
			Query query = em.createQuery("select n from NativeText n where n.key = :key AND n.project.name = :name");
			query.setParameter("key", key);
			query.setParameter("name", projectName);
			Object result = null;
			if (query.getResultList().size() > 0)
			{
				result = query.getSingleResult();
			}
			return (result!=null) ? ((NativeText)result) : null;
		} finally {
			em.close();
		}
	}
	
	
	/*
	 * Persist / merge queries - modifies database
	 */
	
	/**
	 * Enable a target language in a project.
	 * @param projectName the project name
	 * @param language the new target language.
	 * @throws PersistenceException if the database access fails.
	 */
	public synchronized void addLanguage(String projectName, LANGUAGE language) throws PersistenceException
	{
		boolean projectExisting = true;
		
		Project project = getProject(projectName);
		if (project == null)
		{
			// project does not exist in the database, create a new one now in-memory
			project = new Project(projectName);
			projectExisting = false;
		}
		// add the new target language
		project.addTargetLanguage(new TargetLanguage(language));
	
		// A project created above is persisted; an existing one is merged.
		if (projectExisting)
		{
			mergeProject(project);
		}
		else
		{
			addProject(project);
		}
	}
	
	/**
	 * Remove a target language from a project.
	 * @param projectName the project name
	 * @param language the target language to delete.
	 * @throws PersistenceException if the database access fails.
	 * @throws QException if the project does not exist.
	 */
	public synchronized void deleteLanguage(String projectName, LANGUAGE language) throws PersistenceException, QException
	{
		Project project = getProject(projectName);
		if (project == null)
		{
			throw new QException(Resources.texts.get("PROJECT_NEXISTS"));
		}
		// delete the target language
		project.deleteTargetLanguage(language);
		mergeProject(project);
	}
	
	
	/*
	 * Persist / merge queries - modifies project in memory
	 */
	
	/**
	 * Persist a new {@link Project} to the database.
	 * @param project the new project object
	 */
	public synchronized void addProject(Project project)
	{
		saveProject(project, COMMITTYPE.PERSIST);
	}
	
	/**
	 * Copies translations from one project to another.
	 * @param projectName the receiving project name
	 * @param targetLanguage the receiving target language
	 * @param overwrite overwrite existing translations? 
	 * @param sourceProjectName name of the project to copy translations from
	 * @param sourceLanguage language to copy the translation from
	 * @param origin the type of matching used for the import
	 * @return a message with the number of merged translations
	 * @throws PersistenceException if one of the projects does not exist.
	 * @throws QException the user-friendly (localized) exception message
	 */
	public synchronized String importLanguage(String projectName, LANGUAGE targetLanguage, boolean overwrite, String sourceProjectName, LANGUAGE sourceLanguage, ORIGIN origin) throws PersistenceException, QException
	{
		Map<String, ImportedText> translations = new HashMap<>();
		
		Project project = getProject(projectName);
		Project importProject = getProject(sourceProjectName);
		
		// Both projects must exist.
		if (project == null || importProject == null)
		{
			// Thrown without a message when either project is missing.
			throw new PersistenceException();
		}
		
		// what type of import do we want?
		if (origin == null || !origin.is(ORIGIN.IMPORT_FULLMATCH, ORIGIN.IMPORT_KEYMATCH, ORIGIN.IMPORT_TEXTMATCH))
		{
			// default origin type for importing existing translations.
			origin = ORIGIN.IMPORT_FULLMATCH;
		}
		
		Map<String, NativeText> textlistMap = new HashMap<>();
		if (origin == ORIGIN.IMPORT_TEXTMATCH)
		{
			// create a map <content, NativeText> to match the import texts against.
			// Only do this on demand.
			for (NativeText n : importProject.getTextlist())
			{
				if (n.isActive() && n.hasTranslatableContent())
				{
					Text t = n.getText();
					String nativeText = (t==null) ? null : t.getText();
					if (!StringTools.nullOrEmpty(nativeText))
					{
						// Keys are trimmed and lower-cased, so text matching ignores case and
						// surrounding whitespace. When two source texts share content, the later
						// one in the list wins.
						textlistMap.put(nativeText.trim().toLowerCase(), n);
					}
				}
			}
		}
		
		for (NativeText n : project.getTextlist())
		{
			// skip inactive texts and texts without translation:
			if (!n.isActive() || !n.hasTranslatableContent())
			{
				continue;
			}
			
			String key = n.getKey();
			Text nativeText = n.getText();
			String nativeContent = (nativeText == null) ? null : nativeText.getText();
			// a text content is mandatory for importation:
			if (StringTools.nullOrEmpty(nativeContent))
			{
				continue;
			}
	
			NativeText sourceText = null;
			if (origin == ORIGIN.IMPORT_TEXTMATCH)
			{
				// find the imported text by comparing the text content: 
				sourceText = textlistMap.get(nativeContent.trim().toLowerCase());
			}
			else
			{
				// simply find a match using the key.
				sourceText = importProject.getNativeText(key);
			}
			
			String sourceNativeContent = null;
			if (sourceText != null)
			{
				// nativeText is reassigned here to the source project's text, so the translation
				// below is read from the import project, not the receiving one.
				nativeText = sourceText.getText();
				sourceNativeContent = (nativeText==null) ? null : nativeText.getText();
			}
			
			// a native text content is required in the import project:
			if (StringTools.nullOrEmpty(sourceNativeContent))
			{
				continue;
			}
			
			// an additional check is required to ensure both text content is the same in both projects:
			if (origin == ORIGIN.IMPORT_FULLMATCH)
			{
				// Full match compares the untrimmed content case-sensitively, unlike text match.
				// Key match skips this comparison entirely.
				if (!nativeContent.equals(sourceNativeContent))
				{
					continue;
				}
			}
			
			// Finally, there's a match in the import project. Add the translation from the import language.
			String translation = null;
			Text textTranslation = nativeText.getTranslation(sourceLanguage);
			if (textTranslation != null)
			{
				translation = textTranslation.getText();
			}
			
			// Add the translation to the import map.
			if (!StringTools.nullOrEmpty(translation))
			{
				// Entries are keyed by the receiving project's key. With text matching, the
				// translation therefore lands under the receiving key even when the source key
				// differs.
				translations.put(key, new ImportedText(translation, origin));
			}
		}

		// merge2Lang loads the receiving project again before applying the translations.
		return merge2Lang(projectName, targetLanguage, overwrite, translations);
	}
	
	/**
	 * Import translations in the datastructure per <key, translations> from an input stream.
	 * @param projectName the project name
	 * @param langStream the stream to read the Lrs information from
	 * @param targetLanguage the target language to import
	 * @param overwrite overwrite existing translations? 
	 * @return a message with the total number of merged translations
	 * @throws PersistenceException if the project does not exist.
	 * @throws QException the user-friendly (localized) exception message
	 */
	public synchronized String importLanguage(String projectName, InputStream langStream, LANGUAGE targetLanguage, boolean overwrite) throws PersistenceException, QException
	{
		Map<String, ImportedText> translations = new HashMap<>();
		// read from stream:
		BufferedReader in = null;
		try
		{
			// start reading the input stream, a UTF-8 BOM is required
			BOMInputStream bomInputStream = new BOMInputStream(langStream);
			// A stream without a UTF-8 BOM is rejected before any line is read.
			if (!StandardCharsets.UTF_8.name().equals(bomInputStream.getBOMCharsetName()))
			{
				throw new UTF8BOMException();
			}
			
			in = new BufferedReader(new InputStreamReader(bomInputStream, StandardCharsets.UTF_8));
			String zeile;
			boolean csv = false;
			boolean first = true;
			
			try
			{
				while ( (zeile = in.readLine()) != null)
				{
					// a CSV header in the first line switches to CSV format
					if (first)
					{
						// Only the first line is tested for the CSV header. A matching header is
						// skipped; otherwise the first line is parsed as LRS data.
						csv = Resources.matchesCsvLrsHeader(zeile, targetLanguage);
						first = false;
						if (csv)
						{
							continue;
						}
					}
					
					// Any empty or malformed line, including a blank one, aborts the whole import
					// with FileFormatException, and nothing is merged.
					String[] row = readLrsLine(zeile, csv);
					if (row == null)
					{
						throw new FileFormatException(zeile);
					}
					else
					{
						// When a key appears on more than one line, the later line replaces the
						// earlier one.
						translations.put(row[0], new ImportedText(row[1], ORIGIN.IMPORT_KEYMATCH));
					}
				}
			}
			catch (IOException e2)
			{
				// Read errors are turned into the localized QException, and the reader is closed
				// in the finally block either way.
				throw new QException(Resources.texts.get("ERR_READ_FILE"));
			}
			finally {
				if (in != null) try
				{
					in.close();
				}
				catch (IOException e3)
				{
					e3.printStackTrace();
				}
			}
		}
		catch (IOException e1)
		{
			throw new QException(Resources.texts.get("ERR_READ_FILE"));
		}
		return merge2Lang(projectName, targetLanguage, overwrite, translations);
	}
	
	/**
	 * Transfers imported translations into the database.
	 * @param projectName the project name
	 * @param targetLanguage the target language to import
	 * @param overwrite overwrite existing translations?
	 * @param importedTexts the imported translations <key, translations> 
	 * @return a message with the total number of merged translations
	 * @throws PersistenceException if the project does not exist.
	 * @throws QException the user-friendly (localized) exception message
	 */
	private synchronized String merge2Lang(String projectName, LANGUAGE targetLanguage, boolean overwrite, Map<String, ImportedText> importedTexts) throws PersistenceException, QException
	{
		Project project = getProject(projectName);
		if (project == null)
		{
			throw new PersistenceException();
		}
		
		// consistency check: all imported keys must exist in the native language table.
		Set<String> keys = new HashSet<>();
		List<NativeText> textlist = project.getTextlist();
		for(NativeText n : textlist)
		{
			keys.add(n.getKey());
		}
		// Any imported key missing from the project aborts the import before any text is changed.
		for(String key : importedTexts.keySet())
		{
			if (!keys.contains(key))
			{
				throw new FileFormatException(key + " " + importedTexts.get(key));

			}
		}

		int count = 0;
		
		for(NativeText n : textlist)
		{
			// Translation present?
			Text t = n.getText();
			Text translation = t.getTranslation(targetLanguage);

			// Skip texts with existing translation, if overwrite is not allowed:
			if (translation == null || StringTools.nullOrEmpty(translation.getText()) || overwrite)
			{			
				String key = n.getKey();
				if (importedTexts.containsKey(key))
				{
					ImportedText importedText = importedTexts.get(key);
					// An empty imported text never clears an existing translation. For example,
					// "KEY " in an LRS file yields an empty value that is skipped here.
					if (StringTools.nullOrEmpty(importedText.text))
					{
						// We do not support deleting translations.
						continue;
					}
					
					// The count covers only texts actually written. Three imports where one
					// already has a translation and overwrite is false give "2 " plus the
					// localized message.
					count++;
					if (translation == null)
					{
						// no existing translation
						// create a new translation:
						t.addTranslation(new Text(importedText.text, targetLanguage, importedText.origin));
					}
					else
					{
						// overwrite existing translation:
						translation.setText(importedText.text);
						translation.setOrigin(importedText.origin);
					}
				}
			}
		}
		// write the updated texts to the database.
		mergeProject(project);
		return count + " " + Resources.texts.get("MSG_TRANSLATIONS_MERGED");
	}
	
	private String[] readLrsLine(String s, boolean csv)
	{
		if (StringTools.nullOrEmpty(s))
		{
			return null;
		}
		
		String[] row = null;
		
		if (!csv)
		{
			// Normal LRS format: parse the line, it must contain at least one space character.
			row = s.split(" ", 2);
			if ( row == null || row.length!=2)
			{
				row = null;
			}
		}
		else
		{
			// read CSV line: exactly 8 columns are expected.
			row = StringTools.fromCSV(s);
			// A CSV row needs exactly 8 columns. Column 0 is the key and column 6 is the
			// translation; all other columns are ignored.
			if(row!=null && row.length == 8)
			{
				// only two arguments are supported here: key and translation.
				row = new String[] {row[0], row[6]};
			}
			else
			{
				row = null;
			}
		}
		return row;
	}
	
	/**
	 * Merge the texts from a native Lrs represented by a StringList.
	 * @param projectName the project name
	 * @param lrsTexts the native language resource lines represented by a {@link StringList}
	 * @param language the language to import
	 * @throws PersistenceException if the database access fails.
	 */
	public synchronized void mergeNativeLrs(String projectName, StringList lrsTexts, LANGUAGE language) throws PersistenceException
	{
		COMMITTYPE commitType = COMMITTYPE.MERGE;

		// An empty or null list returns without creating a project.
		if (lrsTexts==null || lrsTexts.isEmpty()) return;

		// Get the current project.
		Project project = getProject(projectName);
		
		if (project == null)
		{
			project = new Project(projectName);
			commitType = COMMITTYPE.PERSIST;
		}
		
		// Always assume we are overwriting the native language:
		project.setNativeLanguage(language);
		// update its last modified field
		project.setModified(new Date());
		
		List<NativeText> textlist = project.getTextlist();
		
		// start parsing the new Lrs language stream:
		lrsTexts.reset();
		while (lrsTexts.hasNext())
		{
			String line = lrsTexts.next();
			
			// split at the first whitespace character:
			String[] kv = line.split("\\s", 2);
			if (kv.length == 2)
			{
				String key = kv[0];
				String value = kv[1];

				// key/value variables are here complete; we need a NativeText object to merge the data into the orm.
				NativeText n = new NativeText(key, new Text(value, language));
				// Add the new NativeText to the project.
				project.addNativeText(n);
				// Find its counterpart in the project's text list.
				NativeText dbText = textlist.get(textlist.indexOf(n));	
				// update the status of the text list entry.
				dbText.setProcessed(true);
				dbText.getText().setLanguage(language);
			}
		}
		
		// All texts that have not been processed need to be set inactive.
		for (NativeText n : textlist)
		{
			// Every entry's active flag becomes its processed flag, so texts not marked processed
			// are deactivated rather than deleted.
			n.setActive(n.isProcessed());
		}
		
		// Commit data into the database:
		saveProject(project, commitType);
	}
	
	/**
	 * Merges a given {@link NativeText} into the database (update).
	 * @param nativeText the NativeText to save
	 */
	public synchronized void mergeNativeText(NativeText nativeText)
	{
		saveNativeText(nativeText, COMMITTYPE.MERGE);
	}
	
	/**
	 * Merges a given {@link Project} into the database (update).
	 * @param project the Project to save
	 */
	public synchronized void mergeProject(Project project)
	{
		saveProject(project, COMMITTYPE.MERGE);
	}
	
	/**
	 * Merges a given {@link TargetLanguage} into the database (update).
	 * @param targetLanguage the TargetLanguage to save
	 */
	public synchronized void mergeTargetLanguage(TargetLanguage targetLanguage)
	{
		saveTargetLanguage(targetLanguage, COMMITTYPE.MERGE);
	}
	

	/*
	 * Database save operations
	 */
	
	/**
	 * Save a {@link Project} to the database.
	 * @param project the project object to save
	 * @param commitType type of commit (persist or merge)
	 */
	private synchronized void saveProject(Project project, COMMITTYPE commitType)
	{
		// Each save uses its own EntityManager and transaction. Any commit type other than MERGE
		// persists.
		EntityManager em = factory.createEntityManager();
		try {
			em.getTransaction().begin();
			switch (commitType)
			{
				case MERGE:
					em.merge(project);
					break;
				case PERSIST:
				default:
					em.persist(project);
			}
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive())
			{
				em.getTransaction().rollback();
			}
			em.close();
		}
	}

	/**
	 * Save a {@link NativeText} to the database.
	 * @param nativeText the NativeText object to save
	 * @param commitType type of commit (persist or merge)
	 */
	private synchronized void saveNativeText(NativeText nativeText, COMMITTYPE commitType)
	{	
		EntityManager em = factory.createEntityManager();
		try {
			em.getTransaction().begin();
			switch (commitType)
			{
				case MERGE:
					em.merge(nativeText);
					break;
				case PERSIST:
				default:
					em.persist(nativeText);
			}
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive())
			{
				em.getTransaction().rollback();
			}
			em.close();
		}
	}
	
	/**
	 * Save a {@link TargetLanguage} to the database.
	 * @param targetLanguage the TargetLanguage object to save
	 * @param commitType type of commit (persist or merge)
	 */
	private synchronized void saveTargetLanguage(TargetLanguage targetLanguage, COMMITTYPE commitType)
	{	
		EntityManager em = factory.createEntityManager();
		try {
			em.getTransaction().begin();
			switch (commitType)
			{
				case MERGE:
					em.merge(targetLanguage);
					break;
				case PERSIST:
				default:
					em.persist(targetLanguage);
			}
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive())
			{
				em.getTransaction().rollback();
			}
			em.close();
		}
	}
}
