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

public class TranslationDB {
    private final static String PERSISTENCE_UNIT_NAME = "translation";
    private static EntityManagerFactory factory;

    public TranslationDB(SurveyServer server) {
        try {
            factory = getEntityManagerFactory(server, PERSISTENCE_UNIT_NAME);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private EntityManagerFactory getEntityManagerFactory(SurveyServer server, String persistenceUnitName) {

        Map<String, Object> persistenceMap = new HashMap<>();
        persistenceMap.put("javax.persistence.transactionType", PersistenceUnitTransactionType.RESOURCE_LOCAL.name());
        JDBC_DRIVER sqlDriver = server.getJdbcDriver();
        switch (sqlDriver) {
            case HSQLDB:
                persistenceMap.put("javax.persistence.jdbc.driver", sqlDriver.getDriver());
                persistenceMap.put("javax.persistence.jdbc.url", sqlDriver.getBaseURL() + server.getStoragePath() + sqlDriver.name().toLowerCase() + "/translation/translation;shutdown=true");
                break;
            case PostgreSQL:
            default:
                persistenceMap.put("javax.persistence.jdbc.driver", JDBC_DRIVER.PostgreSQL.getDriver());
                persistenceMap.put("javax.persistence.jdbc.url", SurveyServer.getDbUrl() + "/translation");
        }
        persistenceMap.put("javax.persistence.jdbc.user", server.getJdbcUser());
        persistenceMap.put("javax.persistence.jdbc.password", server.getJdbcPassword());
        persistenceMap.put("eclipselink.ddl-generation", "create-or-extend-tables");
        persistenceMap.put("eclipselink.ddl-generation.output-mode", "database");
        persistenceMap.put("eclipselink.target-server", "None");

        return Persistence.createEntityManagerFactory(persistenceUnitName, persistenceMap);
    }

    public synchronized List<String> getAssignedTranslators(String projectName, LANGUAGE language) {
        EntityManager em = factory.createEntityManager();
        try {

        Query listQuery = em.createQuery("select tl.assignedTranslators from TargetLanguage tl, Project p " +
                "where p.name = tl.project.name AND p.name = :name AND tl.language = :lang");
        listQuery.setParameter("name", projectName);
        listQuery.setParameter("lang", language);
        @SuppressWarnings("unchecked")
        List<String> resultsList = listQuery.getResultList();
        return resultsList;
        } finally {
            em.close();
        }
    }

    public synchronized List<LANGUAGE> getTargetLanguages(String projectName) {
        EntityManager em = factory.createEntityManager();
        try {
        @SuppressWarnings("unchecked")
        List<LANGUAGE> langugages = em.createQuery("select tl.language from TargetLanguage tl, Project p " +
                "where p.name = tl.project.name AND p.name = :name")
                .setParameter("name", projectName)
                .getResultList();
        return langugages;
        } finally {
            em.close();
        }
    }

    public synchronized TargetLanguage getTargetLanguage(String projectName, LANGUAGE language) {
        EntityManager em = factory.createEntityManager();
        try {
        Query query = em.createQuery("select tl from TargetLanguage tl, Project p " +
                "where p.name = tl.project.name AND p.name = :name AND tl.language = :lang");
        query.setParameter("name", projectName);
        query.setParameter("lang", language);
        Object res = null;
        if (query.getResultList().size() > 0)
            // language exists
            res = query.getSingleResult();

        return res != null ? (TargetLanguage) res : null;
        } finally {
            em.close();
        }
    }

    public synchronized List<Project> getProjects() {
        List<Project> availableProjectsList = new LinkedList<>();
        EntityManager em = factory.createEntityManager();
        try {
        Query listQuery = em.createQuery("select p from Project p");
        if (!listQuery.getResultList().isEmpty())
            availableProjectsList = listQuery.getResultList();

        return availableProjectsList;
        } finally {
            em.close();
        }
    }

    public synchronized Project getProject(String projectName) throws PersistenceException {
        EntityManager em = factory.createEntityManager();
        try {
        Query listQuery = em.createQuery("select p from Project p where p.name = :name");
        listQuery.setParameter("name", projectName);
        Object res = null;
        if (!listQuery.getResultList().isEmpty())
            res = listQuery.getSingleResult();

        return res != null ? (Project) res : null;
        } finally {
            em.close();
        }
    }

    public synchronized NativeText getNativeText(String projectName, String elementKey) {
        EntityManager em = factory.createEntityManager();
        try {
        Query listQuery = em.createQuery("select n from NativeText n where n.key = :key AND n.project.name = :name");
        listQuery.setParameter("key", elementKey);
        listQuery.setParameter("name", projectName);
        Object res = null;
        if (listQuery.getResultList().size() > 0)
            // element exists
            res = listQuery.getSingleResult();
        return res != null ? (NativeText) res : null;
        } finally {
            em.close();
        }
    }

    public synchronized void addLanguage(String projectName, LANGUAGE language) throws PersistenceException {
        Project project = getProject(projectName);
        boolean merge = true;
        if (project == null) {
            project = new Project(projectName);
            merge = false;
        }
        project.addTargetLanguage(new TargetLanguage(language));
        if (merge)
            mergeProject(project);
        else
            addProject(project);
    }

    public synchronized void deleteLanguage(String projectName, LANGUAGE language) throws PersistenceException, QException {
        Project project = getProject(projectName);
        if (project == null)
            throw new QException(Resources.getResourceString("PROJECT_NEXISTS"));
        else {
            project.deleteTargetLanguage(language);
            mergeProject(project);
        }
    }

    /**
     * Adds the specified {@link Project} to the database. The {@link Project} gets persisted, i.e. added as a new entity.
     *
     * @param project, the project to be persisted
     */
    public synchronized void addProject(Project project) {
        saveProject(project, COMMITTYPE.PERSIST);
    }

    public synchronized String importLanguage(String projectName, LANGUAGE language, boolean overwriteExisting, String importProjectName, LANGUAGE importLanguage, ORIGIN matchType) throws PersistenceException, QException {
        Map<String, ImportedText> importMap = new HashMap<>();
        Project targetProject = getProject(projectName);
        Project importProject = getProject(importProjectName);

        if ((targetProject == null) || (importProject == null))
            throw new PersistenceException();

        if (matchType == null || !matchType.is(ORIGIN.IMPORT_FULLMATCH, ORIGIN.IMPORT_KEYMATCH, ORIGIN.IMPORT_TEXTMATCH)) {
            matchType = ORIGIN.IMPORT_FULLMATCH;
        }

        Map<String, NativeText> importTextKey2NatTextMap = null;
        if (matchType == ORIGIN.IMPORT_TEXTMATCH) {
            importTextKey2NatTextMap = new HashMap<>();
            for (NativeText natText : importProject.getTextlist()) {
                if (natText.isActive() && natText.hasTranslatableContent()) {
                    Text text = natText.getText();
                    String content = text == null ? null : text.getText();
                    if (!StringTools.nullOrEmpty(content))
                        importTextKey2NatTextMap.put(content.trim().toLowerCase(), natText);
                }
            }
        }

        for (NativeText targetNattext : targetProject.getTextlist()) {
            if (!targetNattext.isActive() || !targetNattext.hasTranslatableContent())
                continue;

            String targetElementKey = targetNattext.getKey();
            Text targetText = targetNattext.getText();

            String targetTextContent = targetText == null ? null : targetText.getText();
            if (StringTools.nullOrEmpty(targetTextContent))
                continue;
            // at this point TargetNattext refers to a properly defined text

            NativeText importNattext;
            if (matchType == ORIGIN.IMPORT_TEXTMATCH)
                importNattext = importTextKey2NatTextMap.get(targetTextContent.trim().toLowerCase());
            else // text equal or key equal
                importNattext = importProject.getNativeText(targetElementKey);

            Text importText = importNattext == null ? null : importNattext.getText();

            String importTextContent = importText == null ? null : importText.getText();
            //only if existent in the other project & same native text
            if (StringTools.nullOrEmpty(importTextContent) || matchType == ORIGIN.IMPORT_FULLMATCH && !targetTextContent.equals(importTextContent))
                continue;
            // at this point importNatText refers to a text in the other project, matching the target (same Key/Text/Native); importText must be set now

            Text importTranslation = importText.getTranslation(importLanguage);
            String importTransString = importTranslation == null ? null : importTranslation.getText();
            if (!StringTools.nullOrEmpty(importTransString))
                importMap.put(targetElementKey, new ImportedText(importTransString, matchType));
        }

        return merge2Lang(projectName, language, overwriteExisting, importMap);
    }

    /**
     * @param projectName       name of target project
     * @param importStream      source (i.e. translated text)
     * @param language          language to be imported
     * @param overwriteExisting determines if already defined texts need to be overwritten
     * @throws PersistenceException unexpected DB error
     * @throws QException           invalid input data
     */

    public synchronized String importLanguage(String projectName, InputStream importStream, LANGUAGE language, boolean overwriteExisting) throws PersistenceException, QException {
        Map<String, ImportedText> importMap = new HashMap<>();

        BufferedReader reader;
        String line;
        boolean firstLine = true, headerUsed = false;
        try {
            BOMInputStream bomInputStream = new BOMInputStream(importStream);
            if (!StandardCharsets.UTF_8.name().equals(bomInputStream.getBOMCharsetName())) {
                throw new UTF8BOMException();
            }
            reader = new BufferedReader(new InputStreamReader(bomInputStream, StandardCharsets.UTF_8));
        } catch (IOException ioe) {
            throw new QException(Resources.getResourceString("ERR_READ_FILE"));
        }
        try {
            while ((line = reader.readLine()) != null) {
                if (firstLine) { // first entry after UTF8_BOM
                    if (Resources.matchesCsvLrsHeader(line, language)) {
                        headerUsed = true;
                        firstLine = false;
                        continue;
                    } else
                        firstLine = false;
                }

                String[] properties;
                if ((properties = readLrsLine(line, headerUsed)) == null)
                    // line not appropriately processed
                    throw new FileFormatException(line);
                importMap.put(properties[0], new ImportedText(properties[1], ORIGIN.IMPORT_KEYMATCH));
            }
        } catch (IOException ioe) {
            throw new QException(Resources.getResourceString("ERR_READ_FILE"));
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return merge2Lang(projectName, language, overwriteExisting, importMap);
    }

    /**
     * merges a given compile file (i.e. (key, translatedText) pairs) to the corresponding language version
     *
     * @param projectName       given Project Name
     * @param language          language to be merged
     * @param overwriteExisting overwrite existing?
     * @param importMap         {@link Map} of keys and translated text
     * @throws PersistenceException fatal error
     * @throws QException           custom error message on invalid import
     */
    private synchronized String merge2Lang(String projectName, LANGUAGE language, boolean overwriteExisting, Map<String, ImportedText> importMap) throws PersistenceException, QException {
        Project project = getProject(projectName);
        if (project == null)
            throw new PersistenceException();

        Set<String> keySet = new HashSet<>();
        List<NativeText> nativeTextList = project.getTextlist();
        for (NativeText natText : nativeTextList)
            keySet.add(natText.getKey());
        for (String key : importMap.keySet())
            if (!keySet.contains(key))
                throw new FileFormatException(key + " " + importMap.get(key));

        int success = 0;
        for (NativeText natText : nativeTextList) {
            Text text = natText.getText();
            Text translatedText = text.getTranslation(language);
            if (translatedText != null && !StringTools.nullOrEmpty(translatedText.getText()) && !overwriteExisting) {
                continue;
            }
            String key = natText.getKey();
            if (importMap.containsKey(key)) {
                ImportedText toImport = importMap.get(key);
                if (!StringTools.nullOrEmpty(toImport.text)) {
                    // if new Text, construct new Text, else set Translation (with new Text)
                    success++;
                    if (translatedText == null) {
                        translatedText = new Text(toImport.text, language, toImport.origin);
                        text.addTranslation(translatedText);
                    } else {
                        translatedText.setText(toImport.text);
                        translatedText.setOrigin(toImport.origin);
                    }
                }
            }
        }
        mergeProject(project);
        return success + " " + Resources.getResourceString("MSG_TRANSLATIONS_MERGED");
    }

    /**
     * Reads a given CSV- or LRS-formatted line, returns its properties (if line compliant with Q)
     *
     * @param line      line/line content to be read
     * @param csvHeader file contains a CSV header
     * @return properties of line; null if line not compliant
     */
    private String[] readLrsLine(String line, boolean csvHeader) {
        if (StringTools.nullOrEmpty(line))
            return null;
        String[] text;
        if (!csvHeader) { // key and text separated by a space
            text = line.split(" ", 2);
            if (text == null || text.length != 2)
                return null;
            else
                return text;
        } else {
            // csv
            text = StringTools.fromCSV(line);
            if (text == null || text.length != 8)
                return null;
            else
                return new String[]{text[0], text[6]}; // element key and translated text in CSV
        }
    }

    /**
     * Merges the given {@link StringList} with a project; all entries that are part of the project, are updated to "active, already processed";
     * those entries in the stringlist that are not yet part of the persisted project are constructed as new {@link NativeText} objects
     *
     * @param projectName    name of {@link Project}
     * @param natives        list of natives as a {@link StringList String list}
     * @param nativeLanguage required, since entries from {@link StringList} have no such explicit assignment
     */
    public synchronized void mergeNativeLrs(String projectName, StringList natives, LANGUAGE nativeLanguage) throws PersistenceException {
        if (natives == null || natives.isEmpty())
            return;

        COMMITTYPE committype = COMMITTYPE.MERGE;
        Project project = getProject(projectName);
        if (project == null) {
            // project DNE yet
            project = new Project(projectName);
            committype = COMMITTYPE.PERSIST;
        }
        project.setNativeLanguage(nativeLanguage);
        project.setModified(new Date());

        List<NativeText> nativeTextList = project.getTextlist();
        natives.reset();
        while (natives.hasNext()) {
            String[] pair = natives.next().split("\\s", 2);
            // limit of 2 keeps whitespace within the text (pair[1])
            if (pair.length == 2) {
                // only pairs are processed
                String key = pair[0], textString = pair[1];
                NativeText mergedNatText = new NativeText(key, new Text(textString, nativeLanguage));

                project.addNativeText(mergedNatText); // adds ONLY new elements
                mergedNatText = nativeTextList.get(nativeTextList.indexOf(mergedNatText));
                mergedNatText.setProcessed(true);
                mergedNatText.getText().setLanguage(nativeLanguage); // required in case of "new" entry
            }
        }
        for (NativeText natText : nativeTextList) {
            natText.setActive(natText.isProcessed());
        }
        saveProject(project, committype);

    }

    /**
     * Merges the specified {@link NativeText} to the database.
     * In case a {@link NativeText} with the same key exists, the specified {@link NativeText} object is copied onto the DB entity
     *
     * @param nattext, {@link NativeText} to be merged
     */
    public synchronized void mergeNativeText(NativeText nattext) {
        saveNativeText(nattext, COMMITTYPE.MERGE);
    }

    /**
     * Merges the specified {@link Project} to the database.
     * In case a {@link Project} with the same name exists, the specified {@link Project} object is copied onto the DB entity
     *
     * @param project, the {@link Project} to be merged
     */
    public synchronized void mergeProject(Project project) {
        saveProject(project, COMMITTYPE.MERGE);
    }

    /**
     * Merges the specified {@link TargetLanguage} to the database.
     * In case such a {@link TargetLanguage} exists, the specified {@link TargetLanguage} object is copied onto the DB entity
     *
     * @param language, {@link TargetLanguage} to be merged
     */
    public synchronized void mergeTargetLanguage(TargetLanguage language) {
        saveTargetLanguage(language, COMMITTYPE.MERGE);
    }


    /**
     * Saves (persist or merge) the specified {@link Project} to the "Project" entities
     *
     * @param project    to be added
     * @param commitType {@link COMMITTYPE} specified
     */
// Persisting vs Merging: persisting makes the instance managed, any changes made to the object before a commitTransaction() are included in database;
// merging is changes explicitly copying the object over the managed instance
    private synchronized void saveProject(Project project, COMMITTYPE commitType) {
        EntityManager em = factory.createEntityManager();
        try {
        em.getTransaction().begin();

        switch (commitType) {
            case PERSIST:
                em.persist(project);
                break;
            case MERGE:

                em.merge(project);
        }

        em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive())
                em.getTransaction().rollback();
            em.close();
        }
    }

    /**
     * Saves (persist or merge) the specified {@link NativeText} to the "NativeText" entities
     *
     * @param nattext    to be added
     * @param commitType {@link COMMITTYPE} specified
     */
    private synchronized void saveNativeText(NativeText nattext, COMMITTYPE commitType) {
        EntityManager em = factory.createEntityManager();
        try {
        em.getTransaction().begin();

        switch (commitType) {
            case PERSIST:
                em.persist(nattext);
                break;
            case MERGE:

                em.merge(nattext);
        }

        em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive())
                em.getTransaction().rollback();
            em.close();
        }
    }

    /**
     * Saves (persist or merge) the specified {@link TargetLanguage} to the "TargetLanguage" entities
     *
     * @param targetLanguage to be added
     * @param commitType     {@link COMMITTYPE} specified
     */
    private synchronized void saveTargetLanguage(TargetLanguage targetLanguage, COMMITTYPE commitType) {
        EntityManager em = factory.createEntityManager();
        try {
        em.getTransaction().begin();

        switch (commitType) {
            case PERSIST:
                em.persist(targetLanguage);
                break;
            case MERGE:
                em.merge(targetLanguage);
        }

        em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive())
                em.getTransaction().rollback();
            em.close();
        }
    }

    private enum COMMITTYPE {
        PERSIST, MERGE
    }
}
