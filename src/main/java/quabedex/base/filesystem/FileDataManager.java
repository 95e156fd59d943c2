/*
 * Stores and finds the interview data of each survey as files in a folder under the survey root,
 * named survey#respID#caseID#saveDate#cmpl.dat for completed cases or #brk.dat for cancelled ones,
 * and manages captured media, a "deleted" subfolder, and zip packages of a case's files going out
 * and coming in. Lookups split file names on '#' and compare the parts, the third part being the
 * case ID. Reading can mark a file by appending underscores to its name, and the suffix tests then
 * no longer match it. Writing goes through writeInterview, which first clears older files of the
 * case; an upload is unzipped, checked against existing files, optionally backed up, and handed to
 * the resource access to be moved. Most public methods are synchronized on this instance, so their
 * directory scans, renames and deletes run one at a time.
 */
package quabedex.base.filesystem;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import kotlin.Pair;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.QDataInfo;
import quabedex.base.QPrintStream;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.SurveyStatusProperties;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.filesystem.filefilter.DatFileFilter;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.DatafileDescriptor;
import quabedex.base.json.model.DefaultResponse;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.html.server.SurveyServer;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.helpers.QDate;
import quabedex.tokenizer.tokens.Token;

public class FileDataManager {
    /**
     * Owning server; supplies the survey root, the logger, the id access per survey, and the
     * database access used for importing logs.
     */
    private final SurveyServer server;
    /**
     * Resource access used for survey and server logging, media root folders, log files, and
     * moving uploaded files into the data folder.
     */
    private final IResourceAccess ressourceAccess;

    /**
     * Helper built on the same survey root; list building (getDIList, getDataFileList) and reading
     * break infos (readQDataInfo) are delegated to it.
     */
    private final FileDataManagerKt kotlin_fileManager;
    /**
     * Root folder read from the server once, when the manager is built. Every survey path is this
     * root, then the survey name, then a file name or subfolder.
     */
    private final String surveyRoot;
    /**
     * Print stream from the server's application context, passed to StringList.writeToFile when
     * interviews are written.
     */
    private final QPrintStream log;

    /**
     * Needs a server whose survey root and application context are already set, because both are
     * read here and then kept for the life of the manager.
     */
    public FileDataManager(SurveyServer s, IResourceAccess idres) {
        server = s;
        this.ressourceAccess = idres;
        this.surveyRoot = server.getSurveyRoot();
        this.kotlin_fileManager = new FileDataManagerKt(this.surveyRoot);
        this.log = s.getAppContext().qout();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // writing to file section

    public synchronized void writeInterview(InterviewDataObject idata, boolean deleted) {
        // The date is taken once so that the file name and the save date stored in the interview
        // use the same value.
        final String fdate = (new QDate()).filenameDate();

        boolean completed = idata.completed();
        String surveyName = idata.getSurveyName();
        String caseid = idata.getLfd();

        // For example, survey "s1", respondent "r7", case "42", date D and a completed case give
        // "s1#r7#42#D#cmpl.dat".
        String filename = getDataFileName(surveyName, idata.getRespID(), caseid, fdate, completed);

        // The save date is set on the object before getStringList is called, so the written
        // content carries the same date as the name.
        idata.setSaveDate(fdate);

        StringList sl = idata.getStringList();
        // By default the file goes straight into the survey folder.
        File file = FileAccess.getFileObject(this.surveyRoot, surveyName, filename);

        // Deleted interviews go to the "nodata" subfolder instead. mkdir creates only that one
        // level, so the survey folder must already exist.
        if (deleted) {
            final File dir = FileAccess.getFileObject(this.surveyRoot, surveyName, "nodata");
            if (!dir.exists())
                dir.mkdir();

            file = FileAccess.getFileObject(this.surveyRoot, surveyName, "nodata", filename);
        }

        // first delete old files if there is data

        if (!sl.isEmpty())
            deleteDataFile(surveyName, caseid);

        // Before writing, deleteDataFile removes every file in the survey folder whose name ends
        // exactly in ".dat" and whose third part is this case ID, so an earlier break or complete
        // file is replaced. This also runs when the new file goes to "nodata". With an empty
        // string list, the older files are kept.
        sl.writeToFile(file.getAbsolutePath(), "UTF-8", log);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // reading from file section

    public synchronized InterviewDataObject getData(String s, DataIdentifier id) {
        // The name is rebuilt from the identifier, including its date and break flag, so only that
        // exact unmarked file is read. A null result means it does not exist.
        String fname = getDataFileName(s, id);
        File f = FileAccess.getFileObject(this.surveyRoot, s, fname);

        // The file is loaded as UTF-8 and parsed. It is neither renamed nor deleted.
        if (f != null && f.exists()) {
            StringList sl = new StringList();
            sl.loadFromFile2(f.getAbsolutePath(), "UTF-8");
            return InterviewDataObject.getInstance(sl);
        }
        return null;
    }

    /**
     * retrieve data from filesystem, and mark it as read
     *
     * @param respID     person ID
     * @param caseid     case ID
     * @param completed  flag for completed cases
     * @param keepFile   if true, the file on disk where the data came from is marked as read, otherwise deleted
     * @param sl         collects e.g. error messages if searching for the file fails
     * @param foundfname if data file is already known, only this one file is read
     * @return an InterviewDataObject from the requested data, or null
     */

    public synchronized InterviewDataObject getData(String survID, String respID, String caseid, boolean completed, boolean keepFile, List<String> sl, String foundfname) {
        // Resolved file name, relative to the survey folder: either the caller's known name or the
        // result of the search below.
        String fname;

        // The search uses DatFileFilter on respondent, case and state. Search messages go to sl.
        // When several files match, the first is used and the rest are listed in sl as skipped.
        if (StringTools.nullOrEmpty(foundfname)) { // no known file, search for it
            fname = findDataFile(survID, respID, caseid, completed, sl);

            if (StringTools.nullOrEmpty(fname)) {
                this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, survID, String.format("Datafile not found for %s [%s]", respID, caseid));
                return null;
            }
        } else
            fname = foundfname;

        // The path is joined with "/" directly, not through FileAccess. It must still point into
        // the survey folder, because the file is renamed or deleted there.
        String cp = this.surveyRoot + "/" + survID + "/" + fname;
        final File f = new File(cp);
        if (!f.exists()) {
            this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, survID, String.format("File not found [%s]", f.getAbsolutePath()));
            return null;
        }

        // The content is loaded before the file is renamed or deleted below, so the data is in
        // memory before the file disappears.
        StringList sta = new StringList();
        sta.loadFromFile2(cp, "UTF-8");

        // keepFile marks the file as read by appending underscores, so suffix searches ending in
        // "cmpl.dat" or "brk.dat" skip it from then on. Without keepFile the file is removed after
        // reading.
        if (keepFile) {
            renameDatFiles(cp, f);
        } else
            f.delete();

        return InterviewDataObject.getInstance(sta);
    }

    /**
     * Appends "_" until the name is unused. For example, if "x#cmpl.dat_" already exists,
     * "x#cmpl.dat" becomes "x#cmpl.dat__". Each extra underscore marks one more read copy of the
     * same case.
     */
    private void renameDatFiles(final String sn, final File f) {
        File g;
        String ff = sn;
        do {
            ff = ff + "_";
            g = new File(ff);
        } while (g.exists());

        f.renameTo(g);
    }

    /**
     * get data from not necessarily existing filename
     *
     * @param sn      filename in the survey folder
     * @param enc     encoding of file
     * @param rename  should file be marked as read
     * @return interview data from this file
     */

    public synchronized InterviewDataObject getData(String survID, String sn, String enc, boolean rename) {
        // Reads any file named relative to the survey folder, with the caller's encoding. Returns
        // null when the file is missing. With rename set, the file is marked as read in the same
        // way as above.
        final String cp = this.surveyRoot + "/" + survID + "/" + sn;
        InterviewDataObject idata = null;

        File f = new File(cp);
        if (f.exists()) {
            StringList sta = new StringList();
            sta.loadFromFile2(cp, enc);

            if (rename)
                renameDatFiles(cp, f);

            idata = InterviewDataObject.getInstance(sta);
        }

        return idata;
    }

    /**
     * retrieve data from filesystem
     *
     * @return an InterviewDataObject from the requested data, or null
     */

    public synchronized InterviewDataObject getData(String surveyName, String caseID) {
        // Looks for a completed file first and falls back to a break file, so a complete file wins
        // when a case has both.
        InterviewDataObject idata = getData(surveyName, caseID, true);

        if (idata != null)
            return idata;

        return getData(surveyName, caseID, false);
    }

    /**
     * removes all .dat files of the given cases
     * @param lfds caseids
     */
    public synchronized void deleteDataFiles(String surveyName, String... lfds) {
        // The case IDs are matched against the third '#' part of each name ending exactly in
        // ".dat". Read-marked ".dat_" files and files in subfolders stay in place. A missing
        // survey folder is a no-op.
        File surveyFolder = FileAccess.getFileObject(this.surveyRoot, surveyName);
        if (!surveyFolder.exists())
            return;

        // A set is used for lookups per file, and repeated IDs in lfds have no effect.
        final Set<String> lfdset = new HashSet<>(Arrays.asList(lfds));

        // The stream from Files.list holds an open directory handle, so it is closed by
        // try-with-resources.
        try (Stream<Path> stream = Files.list(surveyFolder.toPath())){
            stream
                    .filter(f -> {
                        String name = f.getFileName().toString();
                        if (name.endsWith(".dat")) {
                            // StringUtils.split with a maximum of five parts leaves any further
                            // '#' in the last part and, unlike String.split, drops empty tokens
                            // between adjacent separators.
                            String[] parts = StringUtils.split(name, "#", 5);
                            return lfdset.contains(parts[2]);
                        }
                        return false;
                    })
                    .forEach(p -> {
                        try {
                            // Files.deleteIfExists does not fail on a file that vanished after the
                            // listing. Other IO errors are logged per file, and the loop goes on.
                            Files.deleteIfExists(p);
                        } catch (IOException e) {
                            this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Couldn't delete file " + p);
                        }
                    });
        } catch (IOException e) {
            this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Couldn't read directory : " + surveyFolder.getName());
        }
    }

    /**
     * Same name matching as deleteDataFiles, for a single case ID. writeInterview calls it to
     * clear a case's previous data files before writing a new one.
     */
    public synchronized boolean deleteDataFile(String surveyName, String caseID) {
        File surveyFolder = FileAccess.getFileObject(this.surveyRoot, surveyName);
        if (!surveyFolder.exists())
            return false;

        try (Stream<Path> stream = Files.list(surveyFolder.toPath())){
            stream
                    .filter(f -> {
                        String name = f.getFileName().toString();
                        if (name.endsWith(".dat")) {
                            String[] parts = StringUtils.split(name, "#", 5);
                            // An exact match on the third part; case "4" does not match files of
                            // case "42".
                            return parts[2].equals(caseID);
                        }
                        return false;
                    })
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException e) {
                            this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Couldn't delete file " + p);
                        }
                    });
        } catch (IOException e) {
            this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Couldn't delete file .dat file for case: " + caseID);
        }

        return false;
    }

    /**
     * get caseid based on resondent id.
     *
     * @param surveyName current survey
     * @param respIDs    respIDs to lookup
     * @return map respid -> caseid
     */
    public synchronized Map<String, List<String>> findCaseidsByRespid(String surveyName, List<String> respIDs) {
        // Maps each requested respondent ID that has data files to the case IDs found for it, in
        // listing order. Requested IDs without files do not appear as keys.
        Map<String, List<String>> result = new HashMap<>();

        File surveyFolder = FileAccess.getFileObject(this.surveyRoot, surveyName);
        if (!surveyFolder.exists())
            return result;

        // Only files accepted by DatFileFilter for this survey are scanned. A null listing,
        // meaning the folder cannot be read, gives an empty map.
        File[] files = surveyFolder.listFiles(new DatFileFilter(surveyName, null, null, null));
        if (files == null)
            return result;

        // The name is split with String.split, so parts[1] is the respondent ID and parts[2] the
        // case ID.
        for (File file : files) {
            String[] parts = file.getName().split("#");

            String respID = parts[1];
            String caseID = parts[2];

            // respIDs.contains is a linear scan, done once per file.
            if (respIDs.contains(respID)) {
                if(!result.containsKey(respID))
                    result.put(respID, new LinkedList<>());

                result.get(respID).add(caseID);
            }
        }

        return result;
    }

    /**
     * return complete or brk file object
     * @param surveyName current survey
     * @param caseID     case id
     * @param completed  select complete or break file
     * @return data file
     */

    private synchronized File getDataFile(String surveyName, String caseID, boolean completed) {
        // Finds one unmarked data file for the case with the given state, or null. Used for the
        // duplicate check on upload and for updateData.
        String suffix = completed ? "cmpl.dat" : "brk.dat";

        String cp = this.surveyRoot + "/" + surveyName;

        File f = new File(cp);
        if (!f.exists())
            return null;

        // Names must end in the suffix, which excludes read-marked files, and must have exactly
        // five '#' parts whose third part is the case ID. File.list gives no fixed order, so with
        // several matches findAny may return any of them.
        String fn = Arrays.stream(f.list()).filter(s -> s.endsWith(suffix))
                .filter(s -> {
                    String[] sza = s.split("#");
                    return sza.length == 5 ? sza[2].equals(caseID) : false;
                }).findAny().orElse(null);

        if (fn == null)
            return null;

        File file = new File(cp + "/" + fn);
        if (!file.exists())
            return null;

        return file;
    }

    /**
     * retrieve data from filesystem
     *
     * @param surveyName    current survey
     * @param caseID   case to look up
     * @param completed if false, look up a cancelled case
     * @return an InterviewDataObject from the requested data, or null
     */

    public synchronized InterviewDataObject getData(String surveyName, String caseID, boolean completed) {
        // Empty or null survey and case names return null right away.
        if (StringTools.anyNullOrEmpty(surveyName, caseID))
            return null;

        String suffix = completed ? "cmpl.dat" : "brk.dat";

        String cp = this.surveyRoot + "/" + surveyName;

        File f = new File(cp);
        if (!f.exists())
            return null;

        // The scan stops at the first unmarked file with five parts and the given case ID. The
        // order of File.list is not fixed.
        String fn = null;
        for (String s : f.list()) {
            if (s.endsWith(suffix)) {
                Token[] ta = Token.split(s, '#');
                if (ta.length == 5 && ta[2].getText().equals(caseID)) {
                    fn = s;
                    break;
                }
            }
        }

        // When no file matched, fn is still null and concatenation yields a path ending in
        // "/null". The exists check below then normally fails, and null is returned.
        cp = cp + "/" + fn;

        InterviewDataObject idata = null;

        f = new File(cp);
        if (f.exists()) {
            StringList s_list = new StringList();

            try {
                // An IOException is printed and treated like a missing file.
                s_list.loadFromFile(cp, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            idata = InterviewDataObject.getInstance(s_list);
        }

        return idata;
    }

    /**
     * getFileList
     *
     * @param surveyName  survey name
     * @param respID      respondent ID to lookup
     * @param completed   filter for file extension
     * @return pair of caseid and filename of the first match, or a pair of empty strings
     */

    public synchronized Pair<String, String> getFileList(String surveyName, String respID, boolean completed) {
        // Returns the first unmarked file of the given state for this survey and respondent, as
        // (caseID, file name), or ("", "") when none is found or the folder cannot be listed.
        String suffix = completed ? "cmpl.dat" : "brk.dat";
        String cp = this.surveyRoot + "/" + surveyName;

        String[] ssa = new File(cp).list();
        if (ssa == null)
            return new Pair<>("", "");

        for (String s : ssa) {
            if (s.endsWith(suffix)) {
                String[] sza = StringUtils.split(s, "#");
                // The first part must equal the survey name and the name must have exactly five
                // parts. StringUtils.split drops empty tokens, so a name with an empty part yields
                // fewer parts and is skipped.
                if (sza.length == 5 && sza[0].equals(surveyName) && sza[1].equals(respID)) {
                    return new Pair<>(sza[2], s);
                }
            }
        }
        return new Pair<>("", "");
    }

    /**
     * Return all cancelled cases. Marked duplicates are counted as additional breaks.
     *
     * @param surveyName the surveyname
     * @return list of QDataInfo
     */

    public synchronized LinkedList<QDataInfo> getCancelledList(String surveyName) {
        // Read-marked copies of break files are collected in dupli and folded into the counts of
        // the unmarked entries at the end.
        LinkedList<QDataInfo> cancellist = new LinkedList<>();
        LinkedList<QDataInfo> dupli = new LinkedList<>();
        String cp = this.surveyRoot + "/" + surveyName;

        String[] ssa = new File(cp).list();
        if (ssa == null)
            return cancellist;

        for (String s : ssa) {
            Token[] ta = Token.split(s, '#');
            // Accepts names with five '#' parts, this survey as the first part, and a last part of
            // "brk.dat" followed by zero or more underscores. Complete files and other surveys are
            // skipped.
            if (ta.length != 5 || !ta[0].getText().equals(surveyName) || !ta[4].getText().matches("brk\\.dat\\_*"))
                continue;

            final String filename = cp + "/" + s;

            QDataInfo qi = null;

            try {
                // Read failures are logged, and the file is skipped through the null check below.
                qi = kotlin_fileManager.readQDataInfo(filename);
            } catch (Exception EE) {
                this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Couldn't read data file: " + filename);
            }

            if (qi == null)
                continue;

            qi.filename = s;

            // One or more underscores mark a read copy. Its stored name is set back to the plain
            // "brk.dat" form so it names the same file as the unmarked entry.
            if (ta[4].getText().matches("brk\\.dat\\_\\_*")) {
                qi.filename = qi.filename.replaceAll("dat\\_*", "dat");
                dupli.add(qi);
            } else {
                // Each unmarked break file adds one break to its own entry.
                qi.numBreaks++;
                cancellist.add(qi);
            }
        }

        // Each read copy adds one break to an equal entry in cancellist, as decided by QDataInfo
        // equality. For example, brk.dat, brk.dat_ and brk.dat__ of one case give a single entry
        // with three increments. Copies without an unmarked entry are not returned.
        for (QDataInfo qi : dupli) {
            if (cancellist.contains(qi))
                cancellist.get(cancellist.indexOf(qi)).numBreaks++;
        }
        return cancellist;
    }

    public synchronized List<DataIdentifier> getDIList(String surveyName, String... respids) {
        // respids limits the listing to those respondents; complete and break files are both
        // included.
        return kotlin_fileManager.getDIList(FileAccess.getFileObject(this.surveyRoot, surveyName), surveyName, DatFileType.ALL, Arrays.asList(respids));
    }

    public synchronized List<File> getDeletedFileList(String surveyName, String caseID) {
        // Same name match as getFileList, but inside the survey's "deleted" subfolder.
        File folder = FileAccess.getFileObject(this.surveyRoot, surveyName, "deleted");
        return getFileList(folder, surveyName, caseID);
    }

    public synchronized List<File> getFileList(String surveyName, String caseID) {
        File folder = FileAccess.getFileObject(this.surveyRoot, surveyName);
        return getFileList(folder, surveyName, caseID);
    }

    /**
     * Matches any file, not only ".dat", with exactly five '#' parts, this survey first and the
     * case ID third, so read-marked copies are included. A missing folder makes Files.list throw,
     * which is logged, and an empty list is returned.
     */
    private synchronized List<File> getFileList(File folder, String surveyName, String caseID) {
        try (Stream<Path> stream = Files.list(folder.toPath())){
            return stream
                    .filter(f -> {
                        // The char overload of StringUtils.split has no part limit and drops empty
                        // tokens, so names with more than five parts are rejected.
                        String[] parts = StringUtils.split(f.getFileName().toString(), '#');
                        return parts.length == 5 && parts[0].equals(surveyName) && parts[2].equals(caseID);
                    })
                    .map(Path::toFile)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // The error goes to the server log, not the survey log, and the caller gets an
            // immutable empty list.
            this.ressourceAccess.addServerLog(LOGLEVEL.ERROR, e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * @param surveyName the surveyname
     * @return list of DataIdentifier
     */

    public synchronized List<DataIdentifier> getDIList(String surveyName) {
        // The null respondent list means no respondent filter; all data file types are returned.
        return kotlin_fileManager.getDIList(FileAccess.getFileObject(this.surveyRoot, surveyName), surveyName, DatFileType.ALL, null);
    }

    /**
     * @param surveyName the surveyname
     * @param cmpl       if true, return complete cases, otherwise cancelled ones
     * @return list of DataIdentifier
     */

    public synchronized List<DataIdentifier> getDIList(String surveyName, boolean cmpl) {
        return getDIList(FileAccess.getFileObject(this.surveyRoot, surveyName), surveyName, cmpl);
    }

    public synchronized List<DataIdentifier> getDeletedDIList(String surveyName) {
        // Break cases come first, then complete ones. addAll works because the private getDIList
        // returns a LinkedList.
        List<DataIdentifier> deletedDIList = getDeletedDIList(surveyName, false);
        deletedDIList.addAll(getDeletedDIList(surveyName, true));
        return deletedDIList;
    }

    public synchronized List<DataIdentifier> getDeletedDIList(String surveyName, boolean cmpl) {
        return getDIList(FileAccess.getFileObject(this.surveyRoot, surveyName, "deleted"), surveyName, cmpl);
    }

    /**
     * The boolean selects COMPLETE or BREAK. Callers choose the folder, so the same code serves
     * both live and deleted data.
     */
    private LinkedList<DataIdentifier> getDIList(File file, String surveyName, boolean cmpl) {
        return kotlin_fileManager.getDIList(file, surveyName, cmpl ? DatFileType.COMPLETE : DatFileType.BREAK, null);
    }

    /**
     * Names of interviews written as deleted into "nodata"; empty when that folder does not exist.
     */
    public synchronized StringList getNoDataFileNames(String s) {
        StringList sl = new StringList();
        File f = new File(this.surveyRoot + "/" + s + "/nodata");
        if (f.exists())
            Collections.addAll(sl, f.list());
        return sl;
    }

    /**
     * Stores an upload as misc media in a subfolder named after the case, under the original file
     * name. Returns false without writing when the path check fails or when earlier uploads with
     * the same file ID cannot be removed.
     */
    public synchronized boolean captureMediaUpload(InputStream uploadStream, String surveyName, String caseID, String fileId, String originalFileName, int size) {
        File mediaRoot = this.ressourceAccess.getCapturedMediaRoot(surveyName, MEDIA_TYPE.misc);
        File caseFolder = FileAccess.getFileObject(mediaRoot.getAbsolutePath(), caseID);
        File targetFile = FileAccess.getFileObject(caseFolder.getAbsolutePath(), originalFileName);
        // Both checks compare normalized absolute paths. A case ID such as ".." or a file name
        // such as "../x" resolves outside its parent and is rejected before anything is deleted or
        // created.
        if (!isInsideFolder(mediaRoot, caseFolder) || !isInsideFolder(caseFolder, targetFile)) {
            return false;
        }

        // If the case folder exists, earlier files with this file ID are deleted first.
        // deleteMediaUpload may also remove the then empty folder, which mkdirs recreates below.
        if (caseFolder.exists()) {
            if (!deleteMediaUpload(surveyName, caseID, fileId)) {
                return false;
            }
        }

        caseFolder.mkdirs();

        // size is multiplied by 1024 in long arithmetic, so large values do not overflow int, and
        // the product is passed to FileTools.writeToFile together with the stream.
        return FileTools.writeToFile(targetFile, uploadStream, size * 1024L);
    }

    /**
     * Path.normalize only removes "." and ".." name elements, and Path.startsWith compares whole
     * elements, so "/m/ab" is not inside "/m/a".
     */
    private static boolean isInsideFolder(File base, File child) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path childPath = child.toPath().toAbsolutePath().normalize();
        // The folder itself does not count as inside, so an empty name or "." that resolves to the
        // base is rejected.
        return childPath.startsWith(basePath) && !childPath.equals(basePath);
    }

    /**
     * Removes misc media of the case whose file ID matches, then removes the case folder if it is
     * empty. Returns false if the path check fails or any delete fails, and true when the case
     * folder does not exist.
     */
    public synchronized boolean deleteMediaUpload(String survID, String caseid, String fileid) {
        File root = this.ressourceAccess.getCapturedMediaRoot(survID, MEDIA_TYPE.misc);
        File caseFolder = FileAccess.getFileObject(root.getAbsolutePath(), caseid);
        if (!isInsideFolder(root, caseFolder)) {
            return false;
        }

        boolean result = true;

        if (caseFolder.exists()) {
            for (File f : caseFolder.listFiles()) {
                String name = f.getName();
                // The part of the name before the first dot is split on '-'. For example,
                // "42-img-7.jpg" gives ["42", "img", "7"] and matches file ID "7". Names with any
                // other number of '-' parts are left alone.
                String[] parts = name.split("\\.")[0].split("-");
                if (parts.length == 3 && parts[2].equals(fileid)) {
                    if (!f.delete()) {
                        result = false;
                    }
                }
            }

            // delete the folder if it's empty
            if (caseFolder.listFiles().length == 0) {
                caseFolder.delete();
            }
        }

        return result;
    }

    public synchronized List<File> getCapturedMediaFileList(String surveyName, MEDIA_TYPE type, String caseID) {
        return getCapturedMediaFileList(this.ressourceAccess.getCapturedMediaRoot(surveyName, type), surveyName, type, caseID);
    }

    public synchronized List<File> getDeletedCapturedMediaFileList(String surveyName, MEDIA_TYPE type, String caseID) {
        return getCapturedMediaFileList(this.ressourceAccess.getDeletedCapturedMediaRoot(surveyName, type), surveyName, type, caseID);

    }

    /**
     * Collects media files for one case, or for every case when caseID is null, under the given
     * root. MEDIA_TYPE.all expands to every concrete type.
     */
    private synchronized List<File> getCapturedMediaFileList(File mediaRoot, String surveyName, MEDIA_TYPE type, String caseID) {
        List<File> files = new LinkedList<>();

        // For "all", the folders of the concrete types are taken as siblings of mediaRoot, named
        // after the enum constants, and each is listed with its own type.
        if (type == MEDIA_TYPE.all) {
            for (MEDIA_TYPE mt : MEDIA_TYPE.values()) {
                if (mt != MEDIA_TYPE.all) {
                    File folder = FileAccess.getFileObject(mediaRoot.getParentFile().getAbsolutePath(), mt.name());
                    files.addAll(getCapturedMediaFileList(folder, surveyName, mt, caseID));
                }
            }
        } else {
            // Uses the case subfolder when it exists, otherwise lists the type folder itself.
            File caseFolder = FileAccess.getFileObject(mediaRoot.getAbsolutePath(), caseID);
            if (caseFolder.exists()) {
                mediaRoot = caseFolder;
            }
            if (mediaRoot.exists() && mediaRoot.isDirectory()) {
                File[] mediaFiles = mediaRoot.listFiles();
                for (File f : mediaFiles) {
                    // Only plain files are kept, and their names must begin with caseID plus '-'.
                    // The '-' stops case "4" from matching "42-...".
                    if (f.isFile() && (caseID == null || f.getName().startsWith(caseID + "-"))) {
                        files.add(f);
                    }
                }
            }
        }

        return files;
    }

    /**
     * delete captured media files or move them to the deleted folder
     */

    public synchronized void deleteCapturedMediaFiles(String surveyName, MEDIA_TYPE type, String lfd, boolean backup) {
        // Without backup the files are deleted. With backup each one is moved under the survey's
        // "deleted/captured_media", keeping its type and case folder names.
        List<File> files = getCapturedMediaFileList(surveyName, type, lfd);
        for (File file : files) {

            if (!backup) {
                file.delete();
            } else {
                // The parent of each listed file is taken as its case folder and the grandparent
                // as its media type folder; their names rebuild the same layout under the target.
                File caseFolder = file.getParentFile();
                File mediaFolder = caseFolder.getParentFile();
                File source = FileAccess.getFileObject(this.surveyRoot, surveyName, "captured_media");
                File target = FileAccess.getFileObject(this.surveyRoot, surveyName, "deleted", "captured_media", mediaFolder.getName(), caseFolder.getName(), file.getName());

                moveMediaFiles(surveyName, file, caseFolder, mediaFolder, source, target);
            }
        }
    }

    /**
     * @param lfd - filter for lfd
     */

    private synchronized void recoverCapturedMediaFiles(String surveyName, String lfd) {
        // Moves every deleted media file of the case back under "captured_media", with the same
        // type and case folders.
        List<File> files = getDeletedCapturedMediaFileList(surveyName, MEDIA_TYPE.all, lfd);

        for (File file : files) {
            File deletedFolder = FileAccess.getFileObject(this.surveyRoot, surveyName, "deleted");
            File caseFolder = file.getParentFile();
            File mediaFolder = caseFolder.getParentFile();

            File source = FileAccess.getFileObject(this.surveyRoot, surveyName, "deleted", "captured_media");
            File target = FileAccess.getFileObject(this.surveyRoot, surveyName, "captured_media", mediaFolder.getName(), caseFolder.getName(), file.getName());

            moveMediaFiles(surveyName, file, caseFolder, mediaFolder, source, target);

            // After each move, the survey's "deleted" folder is removed once it is empty.
            if (deletedFolder.exists()) {
                if (deletedFolder.listFiles().length == 0) {
                    deletedFolder.delete();
                }
            }
        }
    }

    /**
     * Moves one media file, then prunes empty folders from the inside out: first the case folder,
     * then the type folder, then the source root. Each removal can leave the next folder empty.
     */
    private void moveMediaFiles(String surveyName, File file, File caseFolder, File mediaFolder, File source, File target) {
        // Creates the target's type and case folders first, because renameTo does not create
        // missing parents.
        target.getParentFile().mkdirs();

        if (!file.renameTo(target)) {
            this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyName, String.format("Couldn't move %s to %s", file.getAbsolutePath(), target.getAbsolutePath()));
        }

        // delete the folder if it's empty
        if (caseFolder.exists()) {
            if (caseFolder.listFiles().length == 0) {
                caseFolder.delete();
            }
        }
        if (mediaFolder.exists()) {
            if (mediaFolder.listFiles().length == 0) {
                mediaFolder.delete();
            }
        }
        if (source.exists()) {
            if (source.listFiles().length == 0) {
                source.delete();
            }
        }
    }

    /**
     * Checks the misc media of a case for a file whose whole name equals fileID.
     */
    public synchronized boolean hasMediaUpload(String surveyName, String caseID, String fileID) {
        File root = this.ressourceAccess.getCapturedMediaRoot(surveyName, MEDIA_TYPE.misc);
        File caseFolder = FileAccess.getFileObject(root.getAbsolutePath(), caseID);

        // Unlike the upload and delete methods, this path is not checked against the media root.
        File mediaFile = new File(caseFolder.getAbsolutePath() + "/" + fileID);
        return mediaFile.exists();
    }

    private synchronized int countData(String surveyName, boolean cmpl) {
        return countData(FileAccess.getFileObject(this.surveyRoot, surveyName), surveyName, cmpl);
    }

    private synchronized int countDeletedData(String surveyName, boolean cmpl) {
        return countData(FileAccess.getFileObject(this.surveyRoot, surveyName, "deleted"), surveyName, cmpl);
    }

    /**
     * Counts names in the folder that end in "cmpl.dat" or "brk.dat"; read-marked files are not
     * counted.
     */
    private synchronized int countData(File folder, String surveyName, boolean cmpl) {
        if (!folder.exists())
            return 0;

        String suffix = cmpl ? "cmpl.dat" : "brk.dat";

        String[] ssa = folder.list();
        int count = 0;
        for (String s : ssa) {
            if (s.endsWith(suffix)) // indicator for non marked files
                count++;
        }
        return count;
    }

    /**
     * @param surveyName survey name
     * @return numbers of cases in survey
     */

    public synchronized SurveyStatusProperties getSurveyStatusProperties(String surveyName) {
        // Completed and cancelled counts come from the survey folder. The deleted count adds
        // completed and break files in the "deleted" subfolder.
        SurveyStatusProperties sprop = new SurveyStatusProperties();
        sprop.compl = countData(surveyName, true);
        sprop.cancelled = countData(surveyName, false);
        sprop.deleted = countDeletedData(surveyName, true);
        sprop.deleted += countDeletedData(surveyName, false);
        return sprop;
    }

    /**
     * Check if the data file exists
     *
     * @param s        survey name
     * @param data dataIdentifier to check
     * @return true if file exists
     */

    public synchronized boolean exists(String s, DataIdentifier data) {
        // Builds the exact name from the identifier, including its date, and checks that one file.
        File f = FileAccess.getFileObject(this.surveyRoot, s, getDataFileName(s, data));
        return f.exists();
    }

    /**
     * Check if the data file exists
     *
     * @param s         survey name
     * @param respID    person ID
     * @param caseid    case ID
     * @param completed kind of file
     * @return true if file exists
     */

    public synchronized boolean exists(String s, String respID, String caseid, boolean completed) {
        // The diagnostic list is thrown away; only whether a single file was chosen matters here.
        String file = findDataFile(s, respID, caseid, completed, new LinkedList<String>());
        if (file == null)
            return false;

        File f = FileAccess.getFileObject(this.surveyRoot, s, file);
        return f.exists();
    }

    /**
     * Returns the name of the data file chosen by DatFileFilter, or null when the survey folder is
     * missing or nothing matches. Error and skip messages are appended to sl.
     */
    private synchronized String findDataFile(String surveyName, String respID, String caseID, boolean completed, List<String> sl) {
        File f = new File(this.surveyRoot + "/" + surveyName);
        if (!f.exists()) {
            return null;
        }

        // completed is passed boxed; other callers pass null, apparently to leave a criterion
        // open.
        String[] filenames = f.list(new DatFileFilter(surveyName, respID, caseID, completed));
        switch (filenames.length) {
            case 0:
                sl.add(String.format("%s [caseid: %s]", Resources.getResourceString("ERR_FILE_NOT_FOUND"), caseID));
                return null;
            case 1:
                return filenames[0];
            // With several matches the first name is used. For example, three matches add one
            // "multiple files" line and two "skipped" lines to sl.
            default:
                sl.add(String.format("%s [caseid: %s]", Resources.getResourceString("ERR_MULTIPLE_FILES_FOUND"), caseID));
                for (int i = 1; i < filenames.length; i++) {
                    sl.add(String.format("-> %s: %s", Resources.getResourceString("MSG_SKIPPED_FILE"), filenames[i]));
                }
                return filenames[0];
        }
    }

    /**
     * Uses the current date from QDate as the save date.
     */
    public static String getDataFileName(String surveyname, String respID, String lfd_16, boolean completed) {
        final String save_date = (new QDate()).filenameDate();
        return getDataFileName(surveyname, respID, lfd_16, save_date, completed);
    }

    public static String getDataFileName(String surveyName, DataIdentifier id) {
        // isBrkDat is inverted, because the builder takes a "completed" flag.
        return getDataFileName(surveyName, id.respid, id.lfd, id.date, !id.isBrkDat);
    }

    public static String getDataFileName(final String surveyName, String respID, String lfd, String saveDate, boolean completed) {
        String suffix = completed ? "#cmpl" : "#brk";
        // Produces "survey#respID#lfd#date#cmpl.dat" or "survey#respID#lfd#date#brk.dat", the five
        // '#' parts that the lookups above split on.
        return String.format("%s#%s#%s#%s%s.dat", surveyName, respID, lfd, saveDate, suffix);
    }

    /**
     * pack media, data and log files of a case into a zip file
     *
     * @return zipped upload filename
     */

    @SneakyThrows
    public synchronized File getDataZip(String surveyID, String caseID, List<File> filesToDelete) {
        // Copies a case's media and data files into a temporary "upload_<caseID>" folder, moves
        // its log files there, and zips the folder to "upload_<caseID>.zip" in the survey folder.
        // Returns null on any failure. Originals are only added to filesToDelete; the caller
        // decides whether to remove them. @SneakyThrows lets checked exceptions from this method
        // escape without a throws clause.
        File surveyFolder = FileAccess.getFileObject(this.surveyRoot, surveyID);

        if (!surveyFolder.exists())
            return null;

        File uploadFolder = FileAccess.getFileObject(this.surveyRoot, surveyID, "upload_" + caseID);
        String ext = "";

        // Appends underscores until the name is free, for example upload_42, upload_42_,
        // upload_42__, so an existing folder is never reused.
        while (uploadFolder.exists()) {
            ext = ext + "_";
            uploadFolder = FileAccess.getFileObject(this.surveyRoot, surveyID, "upload_" + caseID + ext);
        }

        // A failed mkdir is only logged, and later copies into the folder then fail and set the
        // error flag.
        if (!uploadFolder.mkdir()) {
            this.ressourceAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't create directory: " + uploadFolder.getAbsolutePath());
        }

        ext = "";
        // The zip name is made unique the same way, for example upload_42.zip, then
        // upload_42_.zip.
        File zipFile = FileAccess.getFileObject(this.surveyRoot, surveyID, "upload_" + caseID + ".zip");
        while (zipFile.exists()) {
            ext = ext + "_";
            zipFile = FileAccess.getFileObject(this.surveyRoot, surveyID, "upload_" + caseID + ext + ".zip");
        }

        boolean error = false;

        // mediafiles

        for (MEDIA_TYPE type : MEDIA_TYPE.values()) {
            // "all" is not a folder of its own, so it is skipped; each concrete type goes into its
            // own subfolder of the upload folder.
            if (type == MEDIA_TYPE.all) {
                continue;
            }

            List<File> files = this.ressourceAccess.getCapturedMediaFileList(surveyID, type, caseID);

            for (File f : files) {
                // Files land as upload folder, then type name, then file name, so the case folder
                // level is dropped in the zip.
                File targetFile = FileAccess.getFileObject(uploadFolder.getAbsolutePath(), type.name(), f.getName());
                File targetFolder = targetFile.getParentFile();
                if (!targetFolder.exists() && !targetFolder.mkdirs()) {
                    error = true;
                }

                try {
                    FileTools.copyFile(f, targetFile);
                    // Only files copied without error are recorded for later deletion.
                    filesToDelete.add(f);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        // datafiles

        if (!error) {
            // Data files are copied only when every media copy worked. DatFileFilter is given only
            // the survey and case ID here.
            File[] files = surveyFolder.listFiles(new DatFileFilter(surveyID, null, caseID, null));

            if (files != null) {
                for (File file : files) {
                    File target = FileAccess.getFileObject(uploadFolder.getAbsolutePath(), file.getName());

                    try {
                        FileTools.copyFile(file, target);
                        filesToDelete.add(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        error = true;
                    }
                }
            }
        }

        // logfiles

        if (!error) {
            // Log files are moved rather than copied, and the new location inside the upload
            // folder is recorded. That folder is removed at the end, so the moved log then exists
            // only inside the zip.
            List<String> logfiles = this.ressourceAccess.getLogfiles(surveyID);
            if (logfiles != null) {
                for (String s : logfiles) {
                    File logfile = this.ressourceAccess.getLogfile(surveyID, s, caseID, new LinkedList<>());

                    if (logfile != null && logfile.exists()) {
                        File target = FileAccess.getFileObject(uploadFolder.getAbsolutePath(), "log", s);
                        File targetFolder = target.getParentFile();
                        if (!targetFolder.exists() && !targetFolder.mkdirs()) {
                            this.ressourceAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't create directory: " + targetFolder.getAbsolutePath());
                        }

                        // A failed move sets the error flag, so no zip is written.
                        if (!logfile.renameTo(target)) {
                            this.ressourceAccess.addServerLog(LOGLEVEL.ERROR,
                                    String.format("Couldn't rename file from %s to %s", logfile.getAbsolutePath(), target.getAbsolutePath()));
                            error = true;
                        } else {
                            filesToDelete.add(target);
                        }
                    }
                }
            }
        }

        if (!error) {
            FileOutputStream fileoutputstream = null;
            ZipOutputStream zos = null;

            try {
                // The whole upload folder is added to the zip with an empty prefix, so entries are
                // relative to the folder. Closing the zip stream in finally also closes the file
                // stream it wraps.
                fileoutputstream = new FileOutputStream(zipFile);
                zos = new ZipOutputStream(new BufferedOutputStream(fileoutputstream));
                FileTools.addFolderToZip("", uploadFolder.getAbsolutePath(), zos, null);
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            } finally {
                try {
                    if (zos != null) {
                        zos.flush();
                        zos.close();
                    }

                    if (fileoutputstream != null) {
                        fileoutputstream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The temporary folder is removed in every case, after the zip has been written or has
        // failed.
        FileTools.deleteRecursively(uploadFolder);

        // On failure the partly written zip is removed, and the caller gets null.
        if (error) {
            zipFile.delete();
            return null;
        }

        return zipFile;
    }

    /**
     * Extracts an uploaded case zip into a fresh backup folder, rejects it if it holds no data
     * file or clashes with data on the server, moves the extracted files into the survey data
     * folder, imports the logs, and removes the extraction folder. The zip file itself is deleted
     * whether extraction works or not.
     */
    public synchronized DefaultResponse unzipCapiData(String survID, String participantID, String caseID, File zipFile, boolean backupOldData) {
        File datafile = null;

        File unzipFolder = null;
        // The folder name carries the current time in milliseconds. The loop runs until a name is
        // free, that is, until the clock has moved past an existing folder.
        while (unzipFolder == null || unzipFolder.exists()) {
            unzipFolder = FileAccess.getFileObject(this.surveyRoot, survID, "capi/upload_backup", "upload" + (new Date()).getTime());
        }

        this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, survID, String.format("Unzipping case %s to %s", caseID, unzipFolder.getAbsolutePath()));

        // Extraction of uploaded data
        if (!ZipTools.unzip(zipFile.getAbsolutePath(), unzipFolder.getAbsolutePath())) {
            // On extraction failure the partial folder and the zip are removed, each failure is
            // logged, and an error response is returned.
            this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, survID, String.format("Unzipping FAILED: Case %s to %s", caseID, unzipFolder.getAbsolutePath()));

            // Cleanup after extracting failed
            deleteFolder(unzipFolder, survID);
            if (unzipFolder.exists()) {
                this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, survID, String.format("Cleanup failed. Couldn't delete %s", unzipFolder.getAbsolutePath()));
            }

            if (!zipFile.delete()) {
                this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, survID, String.format("Cleanup failed. Couldn't delete %s [1]", zipFile.getAbsolutePath()));
            }

            return new DefaultResponse.Error(String.format("Could not extract data for case %s-%s", participantID, caseID));
        } else {
            this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, survID, String.format("Unzipping SUCCESSFUL: Case %s to %s", caseID, unzipFolder.getAbsolutePath()));

            // On success the zip is no longer needed, because its content is in the extraction
            // folder.
            if (!zipFile.delete()) {
                this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, survID, String.format("Cleanup failed. Couldn't delete %s [2]", zipFile.getAbsolutePath()));
            }
        }

        List<DatafileDescriptor> descriptors = new LinkedList<>();

        // Entries in a folder named "log" are left to extractLogs. Every other file gets a
        // descriptor and is later moved into the data folder.
        for (File f : FileTools.listFiles(unzipFolder)) {
            String folderName = f.getParentFile().getName();
            if (!folderName.equals("log")) {
                // If several ".dat" files were extracted, the last one listed is used for the
                // duplicate check.
                if (f.getAbsolutePath().endsWith(".dat")) {
                    datafile = f;
                }

                descriptors.add(new DatafileDescriptor(f));
            }
        }

        // An upload without a ".dat" file is rejected before any existing data is touched.
        if (datafile == null) {
            String message = String.format("Received case %s-%s contained no processable data", participantID, caseID);
            return new DefaultResponse.Error(message);
        }

        ///// Backup of old data
        File backupDir = FileAccess.getFileObject(this.surveyRoot, survID, "capi_overrides", "upload_" + caseID + "_" + (new Date().getTime()));
        // The backup moves the case's current files and media out of the data folders before the
        // duplicate check. That check then sees only what was not moved, so an upload replacing
        // backed-up data does not clash with it.
        if (backupOldData) {
            this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, survID, String.format("Backing up %s to %s", caseID, backupDir.getAbsolutePath()));
            backupData(survID, caseID, backupDir);
        }

        // An upload that clashes with data still present, or with another case of the same
        // respondent, is refused.
        if (hasDuplicateData(survID, participantID, caseID, datafile)) {
            String message = "Case already exists on server";
            return new DefaultResponse.Error(message);
        }

        //// Moving uploaded data to working directory

        for (DatafileDescriptor f : descriptors) {
            // Each file is moved through the resource access with its descriptor; the false
            // argument is passed on as given.
            this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, survID, String.format("Moving to data folder: %s", f.getFilename()));
            this.ressourceAccess.moveFileToDataFolder(survID, caseID, f, false);
        }

        // import logs
        extractLogs(survID, FileAccess.getFileObject(unzipFolder.getAbsolutePath(), "upload_" + caseID));

        // Cleanup
        this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, survID, String.format("Removing %s", unzipFolder.getAbsolutePath()));
        // extractLogs reads from the extraction folder, so it must run before this removal.
        deleteFolder(unzipFolder, survID);

        if (backupDir.exists()) {
            String[] content = backupDir.list();
            if (content != null && content.length == 0) { // empty backup folder is removed, otherwise it is kept as _DELETED_
                deleteFolder(backupDir, survID);
            } else {
                // Backups that are not empty are kept, with "_DELETED_" put in front of the folder
                // name.
                final File backupparentfolder = backupDir.getParentFile();
                final File deleteFilename = FileAccess.getFileObject(backupparentfolder.getAbsolutePath(), "_DELETED_" + backupDir.getName());
                backupDir.renameTo(deleteFilename);
            }
        }

        return new DefaultResponse.Success();
    }

    /**
     * True when the respondent already has data files under a different case ID. For example,
     * files for cases 42 and 43 with caseid 42 give true, while files only for 42 give false.
     */
    private boolean hasDuplicatedRespId(String surveyName, String respID, String caseid) {
        if (isMultiId(surveyName, respID)) {
            return false; //skip check when MultiId is used
        }

        Map<String, List<String>> caseIDsByRespid = findCaseidsByRespid(surveyName, Collections.singletonList(respID));
        if (caseIDsByRespid.isEmpty()) {
            return false;
        }

        // findCaseidsByRespid was asked for this single ID, so a non-empty result holds it as a
        // key.
        return caseIDsByRespid.get(respID).stream().anyMatch(id -> !id.equals(caseid));
    }

    /**
     * The respondent counts as multi-ID whenever ressourceAccess.getId with true as the last
     * argument returns an ID.
     */
    private boolean isMultiId(String surveyName, String respID) {
        return this.ressourceAccess.getId(surveyName, respID, true) != null;
    }

    /**
     * Returns true when the upload must be refused. Checks run in order: another case of the same
     * respondent, then an existing complete or break file of this case that differs from the
     * upload.
     */
    private boolean hasDuplicateData(String surveyID, String participantID, String caseID, File datafile) {
        if (hasDuplicatedRespId(surveyID, participantID, caseID)) {
            this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, surveyID, String.format("Data with respId %s already exists", participantID));
            return true;
        }

        boolean noConflict = false;
        // The complete file is tried before the break file, so only one existing file is compared.
        File possibleDuplicate = getDataFile(surveyID, caseID, true);

        if (possibleDuplicate == null) {
            possibleDuplicate = getDataFile(surveyID, caseID, false);
        }

        if (possibleDuplicate != null) {
            this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, surveyID, String.format("Case already exists on server: %s", caseID));
            // A match needs an equal file name, which includes the save date, and equal content by
            // FileTools.compare. A newer save of the same case therefore counts as different.
            noConflict = datafile.getName().equals(possibleDuplicate.getName()) && FileTools.compare(possibleDuplicate, datafile);
            if (noConflict) {
                this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, surveyID, String.format("Case matches 100%s: %s", "%", caseID));
            }
        } else {
            noConflict = true;
        }

        // With no existing file, noConflict is already true, so this fallback runs only against an
        // actual existing file.
        if (!noConflict) {
            // Spezialfall Unterschied nur in Infomail: Daten übernehmen, ansonsten meckern
            noConflict = compareWithoutInfomailFlagInUpload(surveyID, caseID, datafile, possibleDuplicate);
            if (noConflict) {
                this.ressourceAccess.addSurveyLog(LOGLEVEL.INFO, surveyID, String.format("Case only differed in infomail flag: %s", caseID));
            }
        }

        if (!noConflict) {
            String msg = "Uploaded case " + caseID + " already exists and differs in content";
            this.ressourceAccess.addSurveyLog(LOGLEVEL.WARNING, surveyID, msg);
            return true;
        }

        return false;
    }

    /**
     * Imports the log files of an upload line by line into the survey's logs, under each file's
     * own name.
     */
    private void extractLogs(String surveyName, File capiFolder) {
        File logFolder = FileAccess.getFileObject(capiFolder.getAbsolutePath(), "log");
        if (!logFolder.exists())
            return;

        File[] files = logFolder.listFiles();

        if (files == null)
            return;

        for (File file : files) {
            // The reader is closed per file. Any exception stops the rest of that file only; it is
            // logged, and the next file is read.
            try (BufferedReader br = FileTools.getUTF8BufferedReader(file)){
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines that fromCSV cannot parse, returning null, are skipped.
                    String[] linesplit = StringTools.fromCSV(line);

                    if (linesplit == null)
                        continue;

                    List<String> data = Arrays.asList(linesplit);

                    // server version writes the log entries through the database access
                    IResourceAccess access = ConfigStuff.isServerVersion() ? this.server.getDatabaseAccess() : this.ressourceAccess;
                    // The target is the server's database access in the server version and the
                    // resource access otherwise, as chosen on the line above for each line.
                    access.add2Logfile(surveyName, file.getName(), data);
                }
            } catch (Exception e) {
                this.ressourceAccess.addServerLog(LOGLEVEL.ERROR, "Unexpected error while reading uploaded logfile: " + file.getAbsolutePath());
            }
        }
    }

    /**
     * @param surveyID survey name
     * @param caseID   caseid
     * @param upload   uploaded datafile
     * @param oldie    existing file on server
     * @return true if both files differ only in the infomail attribute
     */

    private boolean compareWithoutInfomailFlagInUpload(String surveyID, String caseID, File upload, File oldie) {
        // Returns false unless both files exist and the upload's infomail flag is set.
        if (upload == null || oldie == null) {
            return false;
        }

        if (!upload.exists() || !oldie.exists()) {
            return false;
        }

        StringList sl = new StringList();
        // The flag-cleared copy is written to a scratch file next to the upload, so the upload
        // stays as it is unless the copy matches.
        File scratch = new File(upload.getAbsolutePath() + ".tmp");

        try {
            sl.loadFromFile(upload, "UTF-8");
            InterviewDataObject parsed = InterviewDataObject.getInstance(sl);

            // An upload without the flag set cannot differ only in that flag, so false is returned
            // at once.
            if (!parsed.sendInfomailOnUpload()) {
                return false;
            }

            // The flag is cleared in memory, and the list is rebuilt from the parsed object so its
            // content uses the same form as the existing file.
            parsed.sendInfomailOnUpload(false);

            sl = parsed.getStringList();
            sl.writeToFile(scratch.getAbsolutePath(), "UTF-8");

            // If the cleared copy equals the existing file, the upload is rewritten with the flag
            // cleared, so the stored data matches the existing file.
            if (FileTools.compare(oldie, scratch)) {
                sl.writeToFile(upload.getAbsolutePath(), "UTF-8");
                return true;
            }
        } catch (IOException e) {
            ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyID, "IOE while checking case upload " + caseID);
        } finally {
            // The scratch file is removed on every path, including early returns and IO errors.
            if (scratch.exists()) {
                if (!scratch.delete()) {
                    ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyID, "Couldn't delete " + scratch.getAbsolutePath());
                }
            }
        }

        return false;
    }

    /**
     * Legt alle vorhandenen Daten einer Fall-ID in einem Verzeichniss ab
     *
     * @param surveyID Umfragename
     * @param caseID   Fall-ID
     * @param target   Verzeichnis in das die Daten der Fall-ID abgelegt werden soll
     */

    public void backupData(final String surveyID, String caseID, File target) {
        // Unlike most methods here, this one is not synchronized. A null target does nothing, and
        // a folder that cannot be created stops it after logging.
        if (target == null)
            return;

        if (!target.exists() && !target.mkdirs()) {
            this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyID, String.format("Couldn't create directory: %s", target.getAbsolutePath()));
            return;
        }

        // Moves every file of the case with five '#' parts, read-marked copies included, flat into
        // the target folder.
        List<File> files = getFileList(surveyID, caseID);
        for (File file : files) {
            File dest = FileAccess.getFileObject(target.getAbsolutePath(), file.getName());
            if (!file.renameTo(dest)) {
                this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyID, String.format("Couldn't move %s to %s", file.getAbsolutePath(), dest.getAbsolutePath()));
            }
        }

        // Media of all types are moved under target, then "captured_media", the type folder name,
        // and the case ID.
        List<File> mediaFiles = getCapturedMediaFileList(surveyID, MEDIA_TYPE.all, caseID);
        for (File file : mediaFiles) { // handle captured media
            File caseFolder = file.getParentFile();
            File mediaFolder = caseFolder.getParentFile();

            // The last folder is the case ID itself, not the name of the source folder, so the
            // backup layout is the same whether or not the media had a case subfolder.
            File dest = FileAccess.getFileObject(target.getAbsolutePath(), "captured_media", mediaFolder.getName(), caseID, file.getName());
            File destParent = dest.getParentFile();

            destParent.mkdirs();

            if (!file.renameTo(dest)) {
                this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyID, String.format("Couldn't move %s to %s", file.getAbsolutePath(), dest.getAbsolutePath()));
            }
        }

        try {
            // If nothing was moved, the empty backup folder is removed again.
            if (FileTools.isEmpty(target.toPath())) {
                if (!target.delete()) {
                    this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyID, String.format("Couldn't cleanup directory: %s", target.getAbsolutePath()));
                }
            }
        } catch (IOException e) {
            this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyID, String.format("Couldn't access directory: %s", target.getAbsolutePath()));
        }
    }

    /**
     * Recursive delete that tolerates a null or missing folder and only logs failures.
     */
    private void deleteFolder(File folder, String surveyID) {
        if (folder == null) {
            return;
        }

        if (folder.exists()) {
            try {
                FileTools.deleteRecursively(folder);
            } catch (Exception e) {
                this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyID, String.format("Couldn't delete directory: %s", folder.getAbsolutePath()));
            }
        }
    }

    /**
     * kann null liefern
     *
     * @param fn filename
     * @return dritter Teil von fn
     */

    public static String getLfdByFilename(String fn) {
        // Returns the third '#' part, or null for null, empty, or names with fewer than four
        // parts.
        if (fn == null || fn.length() == 0)
            return null;
        // String.split drops trailing empty parts, so "s#r#42#" has only three parts and gives
        // null. "s#r#42#d" gives "42".
        String[] sza = fn.split("#");
        if (sza.length < 4)
            return null;
        return sza[2];
    }

    /**
     * remove all data files, including marked ones
     *
     * @param s survey name
     */

    public synchronized void resetSurvey(String s) {
        // Deletes every file at the top level of the survey folder whose name ends in ".dat"
        // followed by any number of underscores, so read-marked copies go too. Subfolders such as
        // "deleted" and "nodata" are not entered.
        final String cp = this.surveyRoot + "/" + s;

        final File f = new File(cp);
        // matches() needs the whole name to fit the pattern, so ".dat" must come at the end,
        // before the optional underscores.
        final Pattern pattern = Pattern.compile(".*\\.dat_*");

        for (File ff : f.listFiles()) {
            String fn = ff.getName();
            if (fn.length() > 4 && pattern.matcher(fn).matches())
                ff.delete();
        }
    }

    /**
     * Deletes the case's files or, with backup, moves them into the survey's "deleted" subfolder.
     * Returns true only if every file was handled.
     */
    public synchronized boolean deleteData(InterviewDataObject idata, boolean backup) {
        if (idata == null)
            return false;

        String surveyName = idata.getSurveyName();
        String caseID = idata.getLfd();
        boolean error = false;

        // Includes every file of the case with five '#' parts, read-marked copies and non-".dat"
        // files too.
        List<File> files = this.getFileList(surveyName, caseID);
        for (File file : files) {
            if (!backup) {
                if (!file.delete()) {
                    error = true;
                    this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Couldn't delete " + file.getAbsolutePath());
                }
            } else {
                // The "deleted" folder is made beside each file, which is the survey folder, since
                // getFileList lists only that folder.
                File dest = FileAccess.getFileObject(file.getParent(), "deleted", file.getName());
                // An earlier deleted file with the same name is replaced, so renameTo does not
                // fail on an existing target.
                FileTools.deleteIfExist(dest);

                File destParent = dest.getParentFile();
                if (!destParent.exists()) {
                    destParent.mkdirs();
                }

                if (!file.renameTo(dest)) {
                    error = true;
                    this.ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Couldn't move " + file.getAbsolutePath() + " to " + dest.getAbsolutePath());
                }
            }
        }

        return !error;
    }

    /**
     * Zurückholen von gelöschten Daten
     *
     * @param survey_name name
     * @param lfd         case-id
     */

    public synchronized boolean recoverData(String survey_name, String lfd) {
        // Moves a case's files back from "deleted" into the survey folder. For each restored
        // ".dat" file it also raises the quotas, restores the log and the media, and resets the ID
        // state. Returns false if any move failed.
        if (StringTools.anyNullOrEmpty(lfd, survey_name)) {
            return false;
        }

        boolean result = true;

        // Dateien in Root zurückverschieben
        List<File> files = this.getDeletedFileList(survey_name, lfd);
        // A file that cannot be moved back is counted as a failure, and the rest of its steps are
        // skipped.
        for (File file : files) {
            File dest = FileAccess.getFileObject(this.surveyRoot, survey_name, file.getName());

            if (!file.renameTo(dest)) {
                result = false;
                continue;
            }

            InterviewDataObject idata = null;

            // Only data files are parsed; other restored files are just moved. rename is false, so
            // the restored file keeps its unmarked name.
            if (dest.getAbsolutePath().endsWith(".dat")) {
                idata = this.getData(survey_name, dest.getName(), "UTF-8", false);
            }

            if (idata != null) {
                // The id access is fetched per survey from the server.
                IResourceAccess access = server.getIdAccess(survey_name);
                access.quotaInc(survey_name, idata.getCQuota().toArray(new String[0]));
                access.recoverLog(survey_name, lfd);

                recoverCapturedMediaFiles(survey_name, lfd);

                // The ID state follows the restored data: finished for a complete file, cancelled
                // for a break file.
                access.changeIDState(survey_name, idata.getRespID(), idata.completed() ? IDSTATE.finished : IDSTATE.cancelled);
            }
        }

        return result;
    }

    /**
     * @param idata datensatz
     * @return true wenn alles ok
     */

    public synchronized boolean updateData(InterviewDataObject idata) {
        // Rewrites the existing unmarked data file of the case in place, under its current name
        // and date. Returns false without writing when the object is null or no file with its
        // state exists.
        if (idata == null)
            return false;
        File datfile = getDataFile(idata.getSurveyName(), idata.getLfd(), idata.completed());
        if (datfile == null)
            return false;
        // The name, including the save date, stays as found, even if the object now carries a
        // different save date.
        idata.getStringList().writeToFile(datfile.getAbsolutePath(), "UTF-8", this.log);
        return true;
    }

    public synchronized List<DataFile> getDataFileList(String surveyName, boolean withBrk) {
        // Delegates to the helper; withBrk is passed through as given.
        return kotlin_fileManager.getDataFileList(surveyName, withBrk);
    }

    /**
     * COMPLETE and BREAK come from the cmpl flag in getDIList; ALL is used for lists without a
     * state filter.
     */
    public enum DatFileType {COMPLETE, BREAK, ALL}
}
