/*
 * Reads, writes, lists, backs up and deletes text resources stored under surveyRoot/<survey>/text,
 * or under the config path when no survey is given. Reads go through getTextResource, which uses
 * getEncoding to take the encoding from the folder's encoding.lst or else to guess it from the
 * file's bytes. The writeTextFile variants first move an existing file into text/backup under a
 * timestamped name, and they write only when that step succeeded. Paths built from survey and file
 * names pass through resolveInside, which rejects any path that resolves outside its base
 * directory. Every method is synchronized on the instance, so calls run one at a time per manager.
 */
package quabedex.base.filesystem;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import quabedex.base.ApplicationContext;
import quabedex.base.QPrintStream;
import quabedex.base.StringList;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.Language;
import quabedex.base.json.model.ListData;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.FolderSnapshot;
import quabedex.base.misc.StringTools;
import quabedex.html.server.Datalist;
import quabedex.html.server.Datalists;

public class TextFileManager
{
    private String           surveyRoot;
    private QPrintStream     log;
    private String           cfgPath;
    private IResourceAccess  ra;

    public TextFileManager(String surveyRoot, IResourceAccess ra, String cfgPath, QPrintStream log)
    {
        this.surveyRoot = surveyRoot;
        this.ra = ra;
        this.cfgPath = cfgPath;
        this.log = log;
    }

    /**
     * Looks up the encoding for tfn. An entry in encoding.lst wins and yields ENC_FILE; otherwise
     * a guess from the file content yields ENC_DETECTED. If neither gives a value, or the path is
     * rejected, the result is returned unchanged from its constructor.
     */
    public synchronized EncodingResult getEncoding(String survey, String tfn)
    {
        EncodingResult er = new EncodingResult();
        File file;

        try
        {
            // A null survey resolves tfn against the config path instead of a survey folder. A
            // path outside the base ends the lookup with an empty result.
            file = survey != null ? textFile(survey, tfn) : resolveInside(cfgPath, tfn);
        }
        catch(IOException x)
        {
            return er;
        }
        String encodingListFile;
        String ftfed = null;

        // encoding.lst is a properties file keyed by text file name, and it is read only for
        // survey files. A read error is printed, and detection takes over.
        if (survey != null && (new File(encodingListFile = surveyRoot + "/" + survey + "/text/encoding.lst")).exists())
            try (FileInputStream fis = new FileInputStream(encodingListFile))
            {
                Properties encodingList = new Properties();
                encodingList.load(fis);
                fis.close();
                ftfed = encodingList.getProperty(tfn);
            }
            catch(Exception x)
            {
                x.printStackTrace();
            }
        if (ftfed == null)
        {
            ftfed = FileTools.guessFileEncoding(file);
            if (ftfed != null)
            {
                // encoding was guessed from the file content
                er.type = EncodingResult.ENC_DETECTED;
                er.encoding = ftfed;
            }
        }
        else
        {
            // encoding was given explicitly in encoding.lst
            er.type = EncodingResult.ENC_FILE;
            er.encoding = ftfed;
        }
        return er;
    }

    public synchronized StringList getTextResource(String survey, String tfn)
    {
        return getTextResource(survey, tfn, "");
    }

    /**
     * Returns null when the file does not exist or any step throws, and the exception is logged.
     * An empty or null encoding is replaced by getEncoding's result, which may itself be null. The
     * nested getEncoding call is also synchronized, but Java monitors are reentrant, so it does
     * not block.
     */
    public synchronized StringList getTextResource(String survey, String tfn, String sEncoding)
    {
        StringList r = null;
        String resourceName;
        try
        {
            File rf = survey != null ? textFile(survey, tfn) : resolveInside(cfgPath, tfn);
            resourceName = rf.getPath();
            if (rf.exists())
            {
                if (StringTools.nullOrEmpty(sEncoding))
                {
                    EncodingResult er = getEncoding(survey, tfn);
                    sEncoding = er.encoding;
                }
                r = new StringList();
                r.loadFromFile(resourceName, sEncoding);
            }
        }
        catch(Exception x)
        {
            log.println(x);
            r = null;
        }
        return r;
    }

    /**
     * Writes straight over the file as UTF-8, without the backup step that the writeTextFile
     * variants use. Failures are only printed.
     */
    public synchronized void writeText(String survey, String tfn, StringList text)
    {
        try
        {
            text.writeToFile(textFile(survey, tfn).getPath(), "UTF-8");
        }
        catch(Exception x)
        {
            x.printStackTrace();
        }
    }

    /**
     * Returns the raw names in the text folder, including subfolder names such as backup once it
     * exists. Returns null when the folder is missing.
     */
    public synchronized StringList getTextFileList(String survey)
    {
        StringList lst = null;
        String area = surveyRoot + "/" + survey + "/text";
        String[] files;
        File fArea = new File(area);
        if (fArea.exists())
        {
            files = fArea.list();
            lst = new StringList(files);
        }
        return lst;
    }

    /**
     * Builds one Language, with its modification time, per file ending in .lrs, ignoring case. A
     * missing text folder yields an empty list rather than null.
     */
    public synchronized List<Language> getLanguages(String survey)
    {
        List<Language> result = new LinkedList<Language>();
        StringList files = getTextFileList(survey);
        if (files == null)
        {
            return result;
        }
        for (String file : files.getStrings())
        {
            if (file.toLowerCase().endsWith(".lrs"))
            {
                Language language = new Language();
                language.setLrs(file);
                language.setModified(lastModified(survey, file));
                result.add(language);
            }
        }
        return result;
    }

    /**
     * Moves the file into text/backup by copying and then deleting it, creating the folder if
     * needed. The copy's name is a yyyyMMdd_HHmmss timestamp, an underscore and the original name.
     * Returns true only if the copy exists afterwards. A missing source or a failed copy gives
     * false and leaves the original in place.
     */
    private synchronized boolean backupTextFile(String survey, String filename)
    {
        boolean r = false;
        File fileToBackup = new File(surveyRoot + "/" + survey + "/text/" + filename);
        if (fileToBackup.exists())
        {
            DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String zeitstempel = df.format(new Date());
            File backupDir = new File(surveyRoot + "/" + survey + "/text/backup/");
            File backupFile = new File(surveyRoot + "/" + survey + "/text/backup/" + zeitstempel + "_" + filename);
            if (!backupDir.exists())
            {
                backupDir.mkdir();
            }
            if (backupDir.exists())
            {
                try
                {
                    FileTools.copyFile(fileToBackup, backupFile);
                    fileToBackup.delete();
                    r = backupFile.exists();
                }
                catch(IOException x)
                {
                }
            }
        }
        return r;
    }

    /**
     * The target File comes from the resource access. On a copy error the failure goes to the
     * server log, and the same File is still returned.
     */
    public synchronized File copy2DownloadTmpFile(File source)
    {
        File result = ra.getDownloadTmpFile(source.getName());
        try
        {
            FileTools.copyFile(source, result);
        }
        catch(IOException ex)
        {
            ra.addServerLog(LOGLEVEL.ERROR, "Couldn't copy " + source.getAbsolutePath() + " to DownloadTmpFile");
        }
        return result;
    }

    /**
     * A path outside the text folder returns false before anything is touched. An existing file
     * must be backed up first, and if that fails nothing is written. A true result needs both a
     * successful write and the file existing afterwards.
     */
    public synchronized boolean writeTextFile(String survey, String filename, byte[] data)
    {
        boolean backupOk = false;
        File fToImport;
        try
        {
            fToImport = textFile(survey, filename);
        }
        catch(IOException x)
        {
            return false;
        }
        if (fToImport.exists())
        {
            backupOk = backupTextFile(survey, filename);
        }
        else
        {
            backupOk = true;
        }
        if (backupOk)
        {
            try (FileOutputStream fos = new FileOutputStream(fToImport))
            {
                fos.write(data);
                fos.close();
            }
            catch(Exception x)
            {
                x.printStackTrace();
                backupOk = false;
            }
        }
        return backupOk && fToImport.exists();
    }

    /**
     * Returns null when the file cannot be resolved or does not exist.
     */
    public synchronized Date lastModified(String survey, String filename)
    {
        File file = FileAccess.getFileObject(surveyRoot, survey, "text", filename);
        Date result = null;
        if (file != null && file.exists())
        {
            result = new Date(file.lastModified());
        }
        return result;
    }

    /**
     * Follows the same backup-then-write sequence as the byte-array variant, writing the list in
     * the given encoding.
     */
    public synchronized boolean writeTextFile(String survey, String filename, StringList stuff, String sEncoding)
    {
        boolean backupOk = false;
        File fToImport;
        try
        {
            fToImport = textFile(survey, filename);
        }
        catch(IOException x)
        {
            return false;
        }
        if (fToImport.exists())
        {
            backupOk = backupTextFile(survey, filename);
        }
        else
        {
            backupOk = true;
        }
        if (backupOk)
        {
            try
            {
                stuff.writeToFile(fToImport.getAbsolutePath(), sEncoding);
            }
            catch(Exception x)
            {
                x.printStackTrace();
                backupOk = false;
            }
        }
        return backupOk && fToImport.exists();
    }

    /**
     * Follows the same backup-then-write sequence, but the result is whatever
     * FileTools.writeToFile reports, with no separate existence check.
     */
    public synchronized boolean writeTextFile(String survey, String filename, InputStream is)
    {
        boolean backupOk = false;
        File fToImport;
        try
        {
            fToImport = textFile(survey, filename);
        }
        catch(IOException x)
        {
            return false;
        }
        if (fToImport.exists())
        {
            backupOk = backupTextFile(survey, filename);
        }
        else
        {
            backupOk = true;
        }
        if (backupOk)
        {
            backupOk = FileTools.writeToFile(fToImport, is);
        }
        return backupOk;
    }

    /**
     * A missing file is silently ignored.
     */
    public synchronized void deleteText(String survey, String filename)
    {
        File textFile = FileAccess.getFileObject(surveyRoot, survey, "text", filename);
        if (textFile.exists())
        {
            textFile.delete();
        }
    }

    /**
     * Returns the list cached in lists when present; otherwise parses the text file as a JSON
     * array of ListData into a new Datalist. The new list is cached only on server or Android
     * builds, so in other builds every call rereads the file.
     */
    public synchronized Datalist readAndAddDatalist(ApplicationContext context, Datalists lists, String survey, String filename)
    {
        Datalist result = (lists != null) ? lists.getList(survey, filename) : null;
        if (result == null)
        {
            try
            {
                File fileObject = FileAccess.getFileObject(surveyRoot, survey, "text", filename);
                // If the file is missing, getTextResource returns null and toString throws. The
                // catch block then reports the datalist as invalid and the result stays null.
                List<ListData> arr = (List<ListData>) StringTools.fromJson(getTextResource(survey, filename).toString(),
                        new TypeToken<List<ListData>>()
                        {
                        }.getType());
                result = new Datalist(survey, filename, fileObject);
                result.addAll(arr);
                if (lists != null && (ConfigStuff.isServerVersion() || ConfigStuff.isAndroid()))
                {
                    lists.add(result);
                }
                if (context != null && context.debug())
                {
                    // Groups entries by label and emits one line per label that occurs more than
                    // once. For example, labels A, B, A produce a single line for A and nothing
                    // for B.
                    String errorDetails = arr.stream().collect(Collectors.groupingBy(ListData::getLabel)).values().stream().filter(x -> x.size() > 1)
                            .map(x -> "<br>Duplicated entries for Label " + x.get(0).getLabel()).reduce("", (a, b) -> a.concat(b));

                    if (errorDetails.length() > 0)
                    {
                        context.syntaxErrorOnDebug(String.format("Datalist /%s/text/%s invalid.%s", survey, filename, errorDetails));
                    }
                }
            }
            catch(Exception x)
            {
                if (context != null)
                {
                    context.syntaxErrorOnDebug(String.format("Datalist /%s/text/%s invalid.", survey, filename));
                }
            }
        }
        return result;
    }

    public synchronized boolean textFileExists(String survey, String filename)
    {
        File textFile = FileAccess.getFileObject(surveyRoot, survey, "text", filename);
        return textFile.exists();
    }

    /**
     * Pairs with hasChanged, which asks the snapshot itself whether the text folder changed since
     * the snapshot was taken.
     */
    public synchronized FolderSnapshot getFolderSnapshot(String survey)
    {
        File textFolder = FileAccess.getFileObject(surveyRoot, survey, "text");
        return new FolderSnapshot(textFolder);
    }

    public synchronized boolean hasChanged(FolderSnapshot snapshot)
    {
        return snapshot.changed();
    }

    /**
     * Checks survey + "/text" against surveyRoot first, so a survey such as ../other is rejected
     * even when the filename is harmless. The first call's return value is discarded; only its
     * exception matters.
     */
    private File textFile(String survey, String filename) throws IOException
    {
        resolveInside(surveyRoot, survey + "/text");
        return resolveInside(surveyRoot + "/" + survey + "/text", filename);
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. A separator
     * is appended to the base so that a sibling sharing its prefix fails: with base /data/s, the
     * path /data/s2/x does not start with /data/s/. Likewise /data/s/../x becomes /data/x and
     * throws.
     */
    private static File resolveInside(String baseDir, String relPath) throws IOException
    {
        File file = new File(baseDir + "/" + relPath);
        String basePath = new File(baseDir + "/").getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath))
        {
            throw new IOException("Path outside of " + baseDir + ": " + relPath);
        }
        return file;
    }
}
