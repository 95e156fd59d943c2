package quabedex.base.filesystem;

import static quabedex.base.filesystem.FileAccess.getFileObject;

import de.jalvivan.q.gesstabs.VarIncSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import quabedex.base.OpenMediaExportTag;
import quabedex.base.ParserTools;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiDataConverter;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.DATAFILEFORMAT;
import quabedex.base.enums.DATAFILETYPE;
import quabedex.base.enums.DOM_ELEMENT;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.filesystem.filefilter.AllFileFilter;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StreamGobbler;
import quabedex.base.misc.StringTools;
import quabedex.base.misc.dataconverter.MediaConverter;
import quabedex.base.misc.dataconverter.OpnConverter;
import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.interview.questions.Question;

public class ExportDataManager
{
    private final IResourceAccess resourceAccess;
    private final String surveyRoot;
    private final String root;
    File gtcApp;

    /**
     * Create an ExportDataManager.
     * @param surveyRoot  the root directory of the surveys
     * @param root        the root directory
     * @param ra          a {@link IResourceAccess} instance
     * @param gtcApp      an executable File that runs the GTC engine
     */
    public ExportDataManager(String surveyRoot, String root, IResourceAccess ra, File gtcApp)
    {
        resourceAccess = ra;
        this.surveyRoot = surveyRoot;
        this.root = root;
        this.gtcApp = gtcApp;
    }

    /**
     * Append survey export data to the specific &lt;survey-name&gt;/export/gtc directory.
     * @param surveyName
     * 		the name/key of the survey
     * @param stream
     * 		the InputStream to get data from
     * @param fileName
     * 		the name of the file where the data should be written to
     * @return
     * 		true if the data could be written to the file, false otherwise
     * @see FileTools#writeToFile(File, InputStream)
     */
    public synchronized boolean addGtcFile(String surveyName, InputStream stream, String fileName)
    {
        File file = getFileObject(surveyRoot, surveyName, "gtc", fileName);
        if (!isInsideFolder(getFileObject(surveyRoot, surveyName, "gtc"), file))
            return false;
        if (!handleGtcFolder(surveyName))
            return false;
        return FileTools.writeToFile(file, stream);
    }

    /**
     * Check whether a file lies within a given folder.
     * @param folder
     * 		the base folder
     * @param file
     * 		the file to check
     * @return
     * 		true if the file is located below the folder
     */
    private static boolean isInsideFolder(File folder, File file)
    {
        try
        {
            Path base = folder.getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            return target.startsWith(base) && !target.equals(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Create survey export gtc folder, if it doesn't exist.
     * @param surveyName
     * 		the name/key of the survey
     * @return
     * 		true if the export gtc folder exists
     */
    private boolean handleGtcFolder(String surveyName)
    {
        File gtcFolder = getFileObject(surveyRoot, surveyName, "gtc");
        if (!gtcFolder.exists())
            return gtcFolder.mkdirs();
        return true;
    }

    /**
     * Add interview data to the base-data file and convert it to other formats.
     * The data files are:
     * <ul>
     *     <li>Brutto data: brk_base.{@link DATAFILEFORMAT dat/opn/csv}</li>
     *     <li>Completed data: cmpl_base.{@link DATAFILEFORMAT dat/opn/csv}</li>
     * </ul>
     * @param surveyName
     * 		the name/key of the survey
     * @param values
     * 		interview data as <key,value> map
     * @param caseIds
     * 		a list of the case IDs
     * @param colmap
     * 		the {@link Colmap} instance of the current survey
     * @param type
     * 		the current {@link DATAFILETYPE} (brutto or completed)
     * @param progress
     * 		a {@link Progress} instance to provide the live tabs progress
     * @param messages
     * 		a list to log messages
     */
    public synchronized void addToDataset(String surveyName, Map<String, String> values, List<DataIdentifier> caseIds, Colmap colmap, DATAFILETYPE type, Progress progress, List<String> messages)
    {
        final String datFileName = type == DATAFILETYPE.BRK ? "brk_base.dat" : "cmpl_base.dat";
        final String opnFileName = type == DATAFILETYPE.BRK ? "brk_base.opn" : "cmpl_base.opn";
        final String csvFileName = type == DATAFILETYPE.BRK ? "brk_base.csv" : "cmpl_base.csv";

        handleGtcFolder(surveyName);
        if (colmap == null)
            return;

        File dat = getFileObject(surveyRoot, surveyName, "gtc", datFileName);
        File opn = getFileObject(surveyRoot, surveyName, "gtc", opnFileName);
        File csv = getFileObject(surveyRoot, surveyName, "gtc", csvFileName);
        StringListDataReceiver sldr = new StringListDataReceiver();
        AsciiDataConverter adc = new AsciiDataConverter(resourceAccess, colmap);
        // only convert if at least one case ID is given
        if (caseIds != null && !caseIds.isEmpty())
            adc.convert(surveyName, values, type, caseIds, sldr, progress, messages);

        //write data to dat file
        try
        {
            sldr.data.appendToFile(dat);
            sldr.open.appendToFile(opn, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        add2Csv(surveyName, csv, colmap, caseIds, progress, messages, ';');
    }

    /**
     * Append interview data to the csv dataset.
     * @param surveyName
     * 		the name/key of the survey
     * @param csv
     * 		the {@link File} object to append data to
     * @param colmap
     * 		the {@link Colmap} instance of the current survey
     * @param caseIds
     * 		a list of the case IDs
     * @param progress
     * 		a {@link Progress} instance to provide the live tabs progress
     * @param messages
     * 		a list to log messages
     * @param delimiter
     * 		the delimiter character
     */
    private void add2Csv(String surveyName, File csv, Colmap colmap, List<DataIdentifier> caseIds, Progress progress, List<String> messages, char delimiter)
    {
        List<String> lines = new ArrayList<>();

        //write header line
        if (csv.length() <= 3)
        {
            Map<String,String> mapping = new HashMap<>();
            //get the mapping if its file exists
            File map = getFileObject(surveyRoot, surveyName, "gtc", "mappings.json");
            if (map.exists())
            {
                try
                {
                    mapping = FileTools.readFromJsonFile(map, Map.class, "ISO8859_1");
                }
                catch (IOException e)
                {
                    resourceAccess.addServerLog(LOGLEVEL.ERROR, String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), map.getAbsolutePath()));
                    mapping = new HashMap<>();
                }
            }

            StringBuilder sb = new StringBuilder();
            for (ColmapEntry entry : colmap.values())
                entry.toHeaderCSV(mapping, delimiter, sb);
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            sb.append("\r\n"); //add manual line feeds as we don't use a writer
            lines.add(sb.toString());
        }
        if (caseIds != null && !caseIds.isEmpty())
        {
            double completed = 0;
            for (DataIdentifier caseId : caseIds)
            {
                completed++;
                progress.setPercent((int) (completed/caseIds.size() * 50) + 50);

                if (caseId == null)
                    continue;

                InterviewDataObject data = resourceAccess.getData(surveyName, caseId);
                if (data == null)
                {
                    resourceAccess.addSurveyLog(LOGLEVEL.WARNING, surveyName, String.format("ADD2CSV Case %s missing (%s)", caseId.lfd, csv.getAbsolutePath()));
                    continue;
                }

                StringBuilder line = new StringBuilder();
                for (ColmapEntry entry : colmap.values())
                    entry.toDataCSV(data, delimiter, line);
                if (line.length() > 0)
                    line.deleteCharAt(line.length() - 1);

                //write line
                line.append("\r\n"); //add manual line feeds as we don't use a writer
                lines.add(line.toString());

                //we write the data to disk every 1000 cases.
                if (lines.size() >= 1000)
                {
                    FileTools.append2UTF8File(csv, lines, messages);
                    lines.clear();
                }
            }
        }

        //write data to csv file
        FileTools.append2UTF8File(csv, lines, messages);
    }

    /**
     * Get a temporary download File.
     * Create the tmp_download dir if necessary.
     * @param fn
     * 		the filename suffix (ending). Finally, the File will be composed as yyyyMMdd_HHmmssFILENAME
     * @return
     * 		the temp File
     */
    public synchronized File getDownloadTmpFile(final String fn)
    {
        File temp = getFileObject(root, "tmp_download");
        if (!temp.exists())
        {
            if (!temp.mkdirs())
                resourceAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't create " + temp.getAbsolutePath());
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return getFileObject(root, "tmp_download", df.format(new Date()) + fn);
    }

    /**
     * Get a temporary download File.
     * @param document
     * 		the source {@link InterviewDocument} instance
     * @param df
     * 		the requested {@link DATAFILEFORMAT}
     * @param completed
     * 		indicates if the completed or the brutto data file should be sent
     * @param openMedia
     * 		indicates if an open media entry should be created if the completed dataset was downloaded
     * @param exportTag
     * 		the export tag
     * @param excludeIds
     * 		an Array of Open Media IDs. Cases which have been exported by the other tags
     * 		should be excluded.
     * @param preload
     * 		the variables to include (as preload data)
     * @param separator
     * 		the separator to use for multiple value questions
     * @param respID
     * 		indicates if RESPIDs should be used instead of case IDs in OPN exports
     * @param messages
     * 		a list to log messages
     * @return
     * 		the requested download File
     */
    public synchronized File getDownloadTmpFile(final InterviewDocument document, final DATAFILEFORMAT df,
                                                final boolean completed, final boolean openMedia, final String exportTag,
                                                final String[] excludeIds, final String[] preload,
                                                final String separator, final boolean respID, final List<String> messages)
    {
        if (document == null)
            return null;
        String surveyId = document.getSurveyName();
        String input;
        final boolean media;
        MEDIA_TYPE mediaType = MEDIA_TYPE.all;
        switch (df)
        {
            case ASCII:
                media = false;
                if (completed)
                    input = "cmpl_base.dat";
                else
                    input = "brk_base.dat";
                break;
            case OPN:
            case CSV:
                media = false;
                if (completed)
                    input = "cmpl_base.opn";
                else
                    input = "brk_base.opn";
                break;
            case CSVGTC:
                media = false;
                if (completed)
                    input = "cmpl_base.csv";
                else
                    input = "brk_base.csv";
                break;
            case PHOTO:
                mediaType = MEDIA_TYPE.photo;
                media = true;
                if (completed)
                    input = "cmpl_image.html";
                else
                    input = "brk_image.html";
                break;
            case AUDIO:
                mediaType = MEDIA_TYPE.audio;
                media = true;
                if (completed)
                    input = "cmpl_audio.html";
                else
                    input = "brk_audio.html";
                break;
            case VIDEO:
                mediaType = MEDIA_TYPE.video;
                media = true;
                if (completed)
                    input = "cmpl_video.html";
                else
                    input = "brk_video.html";
                break;
            case MISC:
                mediaType = MEDIA_TYPE.misc;
                media = true;
                if (completed)
                    input = "cmpl_misc.html";
                else
                    input = "brk_misc.html";
                break;
            case SPSS:
                return resourceAccess.runGTCforSPSS(surveyId, messages);
            default:
                messages.add(Resources.getResourceString("ERR_UNKNOWN_DATAFORMAT"));
                return null;
        }
        File in = getFileObject(surveyRoot, surveyId, "gtc", input);
        if (df == DATAFILEFORMAT.CSV)
        {
            if (completed)
                input = "cmpl_base.csv";
            else
                input = "brk_base.csv";
        }
        File out = resourceAccess.getDownloadTmpFile(input);
        Set<Long> exclude = new HashSet<>();

        try
        {
            //generate a copy of the base export file - we have to manipulate it...
            if (!media)
                generateCopy(in, out);

            //get cases IDs from tag to exclude if this is a completed data export
            if (completed)
                exclude = getExcludeCases(surveyId, excludeIds);

            switch (df)
            {
                case ASCII:
                case CSVGTC:
                    return out; //nothing to be done
                case CSV:
                    //insert labels into header
                    File converted = resourceAccess.getDownloadTmpFile("temp.tmp");
                    OpnConverter.convert(out, converted, "UTF-8", document);
                    deleteIfExists(out);
                    FileTools.copyFile(converted, out);
                    modifyCSV(document, out, exclude, preload);
                    deleteIfExists(converted);
                    break;
                case OPN:
                    modifyOPN(document.getSurveyName(), out, exclude, preload, separator, respID);
                    break;
                case PHOTO:
                case AUDIO:
                case VIDEO:
                case MISC:
                    //for media export support, we will modify the generated HTML file
                    List<File> files = resourceAccess.getCapturedMediaFileList(surveyId, mediaType, completed);
                    MediaConverter.convert(files, out, "UTF-8", MediaConverter.RESULT_TYPE.HTML, document);
                    List<Long> includedCases = modifyHTML(document, out, exclude, preload);
                    if (createMediaExportZip(surveyId, out, includedCases, df))
                    {
                        //if zipping was sucessfull we have to update the final name
                        String file = out.getAbsolutePath();
                        file = file.substring(0, file.lastIndexOf(".")) + ".zip";
                        out.renameTo(new File(file));
                        deleteIfExists(out);
                        out = new File(file);
                    }
                    break;
            }
            //return output right now if this is a brutto export
            if (!completed)
                return out;
            //if no open media entry is requested, just deliver
            if (!openMedia)
                return out;

            //add tag for current export and passed cases that didn't get a tag yet
            Map<Long, Long> cases2add = getCasesProcessed(surveyId, DATAFILETYPE.CMPL);
            Set<Long> includedCases = cases2add.keySet();
            includedCases.removeAll(exclude);
            addOpenMediaExportTags(surveyId, includedCases, exportTag);
        }
        catch (IOException e)
        {
            messages.add(e.getMessage());
            return null;
        }
        return out;
    }

    /**
     * Create a copy of a given file.
     * @param in
     * 		the input file
     * @param out
     * 		the target file
     */
    public synchronized void generateCopy(File in, File out)
    {
        if (!in.exists()) return;
        try
        {
            FileTools.copyFile(in, out);
        }
        catch (IOException e)
        {
            resourceAccess.addServerLog(LOGLEVEL.ERROR, e.getMessage());
        }
    }

    /**
     * Get all cases to exclude for a new export.
     * @param surveyId
     * 		the name/key of the survey
     * @param excludeIds
     * 		an Array of all tag ids to load the cases from
     * @return
     * 		a Set of case ids that have been exported before (according to the tag ids
     * 		that were passed as argument.
     */
    private Set<Long> getExcludeCases(String surveyId, String[] excludeIds)
    {
        Set<Long> cases = new HashSet<>();
        List<String> ids = new LinkedList<>();
        if (excludeIds != null)
            ids.addAll(Arrays.asList(excludeIds));
        for (OpenMediaExportTag e : getOpenMediaExportTags(surveyId))
        {
            if (ids.contains(e.getIdentifier()))
                cases.addAll(e);
        }
        return cases;
    }

    /**
     * Modify the output .opn file
     * @param surveyId
     * 		the name/key of the survey
     * @param source
     * 		the file to modify (source == destination).
     * @param exclude
     * 		a Set of cases to exclude.
     * @param preload
     * 		an Array of IVs to use as preload
     * @param separator
     * 		the separator between the property:value pairs of the preload data
     * @param respID
     * 		a boolean indicating if RESPIDs should be used instead of LFDs
     */
    private void modifyOPN(String surveyId, File source, Set<Long> exclude, String[] preload,
                           String separator, boolean respID)
    {
        if (exclude == null || exclude.isEmpty())
            if (preload == null || preload.length == 0)
                if (!respID)
                    return;
        String line;
        String[] part;
        String seq;
        String caseId;
        long lfd;
        StringBuilder sb;
        boolean deleteExclude = exclude != null && !exclude.isEmpty();
        boolean usePreload = preload != null && preload.length > 0;
        HashMap<Long, String> cacheMap = new HashMap<>();
        File target = new File(source.getParent() + "/copy_" + source.getName());
        boolean success = true;
        if (separator == null || separator.isEmpty() || separator.length() > 1)
            separator = "#";

        try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(source.toPath()), StandardCharsets.UTF_8));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(target.toPath()), StandardCharsets.UTF_8)))
        {
            Map<String, DataIdentifier> diMap = resourceAccess.getDIMap(surveyId, false);

            while ((line = br.readLine()) != null)
            {
                part = line.split("\\t", 5); //LINE FORMAT: sequence\tCaseID\tiid\tquest_area\tvalue
                if (part.length == 5)
                {
                    seq = part[0];
                    caseId = part[1];
                    lfd = Long.parseLong(caseId);
                    if (deleteExclude && exclude.contains(lfd))
                        continue;
                    if (!usePreload && !respID)
                    {
                        bw.write(line);
                        bw.newLine();
                    }
                    else
                    {
                        sb = new StringBuilder();
                        sb.append(seq).append('\t');
                        // use the respID instead of the case id if requested
                        if (respID)
                        {
                            DataIdentifier di = diMap.get(caseId);
                            if (di != null)
                                caseId = di.getRespid();
                        }
                        sb.append(caseId).append('\t');
                        sb.append(part[2]) //interview id
                                .append('\t').append(part[3]) //quest_area
                                .append('\t');
                        if (usePreload)
                        {
                            if (cacheMap.containsKey(lfd))
                            {
                                sb.append(cacheMap.get(lfd));
                            }
                            else
                            {
                                InterviewDataObject data = resourceAccess.getData(surveyId, "" + lfd);
                                StringBuilder str = new StringBuilder();
                                for (String iv : preload)
                                {
                                    if (data != null && data.getVariable(iv) != null)
                                    {
                                        DataEntity de = data.getVariable(iv);
                                        str.append(de.getName()).append(":").append(de.getValue()).append(separator);
                                    }
                                    else
                                        str.append(iv).append(":[MISSING]").append(separator);
                                }
                                cacheMap.put(lfd, str.toString());
                                sb.append(str);
                            }
                        }
                        sb.append(part[4]); //value
                        bw.write(sb.toString());
                        bw.newLine();
                    }
                }
            }
        }
        catch (Exception e)
        {
            success = false;
            e.printStackTrace();
        }
        if (!success)
            deleteIfExists(target);
        else
        {
            deleteIfExists(source);
            target.renameTo(source);
        }
    }

    /**
     * Modify the output .csv file
     * @param document
     * 		the source {@link InterviewDocument} instance
     * @param source
     * 		the file to modify (source == destination).
     * @param exclude
     * 		a Set of cases to exclude.
     * @param preload
     * 		an Array of IVs to use as preload
     */
    private void modifyCSV(InterviewDocument document, File source, Set<Long> exclude, String[] preload)
    {
        if (exclude == null || exclude.isEmpty())
            if (preload == null || preload.length == 0)
                return;
        String surveyId = document.getSurveyName();
        boolean deleteExclude = exclude != null && !exclude.isEmpty();
        boolean usePreload = preload != null && preload.length > 0;
        File target = new File(source.getParent() + "/copy_" + source.getName());
        boolean success = true;
        String[] part;
        StringBuilder sb;
        String line;
        long caseId;
        int lineCount = 0;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(source.toPath()), StandardCharsets.UTF_8));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(target.toPath()), StandardCharsets.UTF_8)))
        {
            while ((line = br.readLine()) != null)
            {
                lineCount++;
                part = line.split(";", 2); //case id;remaining columns
                if (part.length == 2)
                {
                    //identify case and make sure it isn't in the exclude set before proceeding
                    caseId = 0;
                    if (lineCount > 2)
                        caseId = Long.parseLong(part[0]);
                    if (lineCount < 3 || !deleteExclude || !exclude.contains(caseId))
                    {
                        if (!usePreload)
                        {
                            bw.write(line);
                            bw.newLine();
                        }
                        else
                        {
                            sb = new StringBuilder();
                            sb.append(part[0]).append(';'); //case id
                            InterviewDataObject data = resourceAccess.getData(surveyId, caseId+"");
                            for (String iv : preload)
                            {
                                if (lineCount == 1)
                                    sb.append("\"").append(iv).append("\";");
                                else if (lineCount == 2)
                                {
                                    if (iv.contains("."))
                                        iv = iv.split("\\.")[0];

                                    String write = "";
                                    Question question = document.getQuestion(iv);
                                    if (question != null)
                                    {
                                        if (question.getQText() != null)
                                            write = ParserTools.removeHtml(question.getQText().toString()).trim();
                                        if (question.getTitle() != null)
                                            write = write.concat(" " + ParserTools.removeHtml(question.getTitle().toString()).trim());
                                        write = write.replaceAll("\"", "\"\"").replaceAll("\n", " ").replaceAll("\r", " ");
                                    }

                                    sb.append("\"").append(write.trim()).append("\";");
                                }
                                else if (data != null && data.getVariable(iv) != null)
                                {
                                    DataEntity de = data.getVariable(iv);
                                    sb.append("\"").append(de.getValue()).append("\";");
                                }
                                else
                                    sb.append("\"[MISSING]\";");
                            }
                            sb.append(part[1]); //append opn data
                            bw.write(sb.toString());
                            bw.newLine();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            success = false;
            e.printStackTrace();
        }
        if (!success)
            deleteIfExists(target);
        else
        {
            deleteIfExists(source);
            target.renameTo(source);
        }
    }

    /**
     * Modify the output .html file
     * @param document
     * 		the source document instance
     * @param source
     * 		the file to modify (source == destination).
     * @param exclude
     * 		a Set of cases to exclude.
     * @param preload
     * 		an Array of IVs to use as preload
     * @return
     * 		a List of remaining case IDs.
     */
    private List<Long> modifyHTML(InterviewDocument document, File source, Set<Long> exclude, String[] preload)
    {
        List<Long> includedCases = new LinkedList<>();
        String surveyId = document.getSurveyName();
        boolean deleteExclude = exclude != null && !exclude.isEmpty();
        boolean usePreload = preload != null && preload.length > 0;
        File target = new File(source.getParent() + "/copy_" + source.getName());
        boolean success = true;
        int lineCount = 0;
        long caseId = 0;
        StringBuilder sb;
        String[] part;
        String line;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(source.toPath()), StandardCharsets.UTF_8));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(target.toPath()), StandardCharsets.UTF_8)))
        {

            while ((line = br.readLine()) != null)
            {
                part = line.split("</th>", 2);
                if (part.length == 1)
                {
                    bw.write(line);
                    bw.newLine();
                }
                if (part.length == 2)
                {
                    //identify case and make sure it isn't in the exclude set before proceeding
                    lineCount++;
                    caseId = 0;
                    if (lineCount > 2)
                    {
                        caseId = Long.parseLong(part[0].split("<th>", 2)[1]);
                    }
                    if (lineCount < 3 || !deleteExclude || !exclude.contains(caseId))
                    {
                        if (!usePreload)
                        {
                            if (lineCount > 2) //withhold first 2 lines (header)
                                includedCases.add(caseId);
                            bw.write(line);
                            bw.newLine();
                        }
                        else
                        {
                            sb = new StringBuilder();
                            sb.append(part[0]).append("</th>");
                            InterviewDataObject data = resourceAccess.getData(surveyId, caseId+"");
                            for (String iv : preload)
                            {
                                if (lineCount == 1)
                                    sb.append("<th>").append(iv).append("</th>");
                                else if (lineCount == 2)
                                {
                                    if (iv.contains("."))
                                        iv = iv.split("\\.")[0];

                                    String write = "";
                                    Question question = document.getQuestion(iv);
                                    if (question != null)
                                    {
                                        if (question.getQText() != null)
                                            write = ParserTools.removeHtml(question.getQText().toString()).trim();
                                        if (question.getTitle() != null)
                                            write = write.concat(" " + ParserTools.removeHtml(question.getTitle().toString()).trim());
                                        write = write.replaceAll("\n", " ").replaceAll("\r", " ").trim();
                                    }
                                    sb.append("<th>").append(write).append("</th>");
                                }
                                else if (data != null && data.getVariable(iv) != null)
                                {
                                    DataEntity de = data.getVariable(iv);
                                    sb.append("<td>").append(de.getValue()).append("</td>");
                                }
                                else
                                    sb.append("<td>[MISSING]</td>");
                            }
                            sb.append(part[1]); //append remaining columns
                            if (lineCount > 2) //withhold first 2 lines (header)
                                includedCases.add(caseId);
                            bw.write(sb.toString());
                            bw.newLine();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            success = false;
            e.printStackTrace();
        }
        if (!success)
        {
            deleteIfExists(target);
            return new LinkedList<>();
        }
        else
        {
            deleteIfExists(source);
            target.renameTo(source);
        }
        return includedCases;
    }

    /**
     * Create a .zip file with all media data.
     * @param surveyId
     * 		the name/key of the survey
     * @param source
     * 		the HTML-document that is including the case-ids and labels
     * @param includedCases
     * 		a List of case IDs. Only the media files belonging to these cases should be included
     * @param df
     *		the {@link DATAFILEFORMAT} type that indicates which type of data was requested
     * @return
     * 		{@code true} if the generation was sucessful, else {@code false}
     */
    private boolean createMediaExportZip(String surveyId, File source, List<Long> includedCases, DATAFILEFORMAT df)
    {
        MEDIA_TYPE mt = MEDIA_TYPE.all;
        switch (df)
        {
            case AUDIO:
                mt = MEDIA_TYPE.audio;
                break;
            case VIDEO :
                mt = MEDIA_TYPE.video;
                break;
            case MISC :
                mt = MEDIA_TYPE.misc;
                break;
            case PHOTO :
                mt = MEDIA_TYPE.photo;
                break;
        }
        List<File> files = new LinkedList<>();
        List<File> innerList;
        for (long c : includedCases)
        {
            innerList = resourceAccess.getCapturedMediaFileList(surveyId, mt, c+"");
            files.addAll(innerList);
        }

        File zipSource = new File(source.getAbsolutePath() + ".zip");
        boolean error = false;
        deleteIfExists(zipSource);
        try (FileOutputStream fos = new FileOutputStream(zipSource);
            ZipOutputStream zos = new ZipOutputStream(fos);)
        {
            FileTools.addFileToZip("", source.getAbsolutePath(), zos, false, null);
            for (File f : files)
            {
                FileTools.addFileToZip("", f.getAbsolutePath(), zos, false, null);
            }
            zos.flush();
        }
        catch (Exception e)
        {
            error = true;
            e.printStackTrace();
        }
        if (error) return false;
        source.delete();
        zipSource.renameTo(source);
        deleteIfExists(zipSource);
        return true;
    }

    /**
     * Get a HashMap of cases that have been exported for the supplied file type.
     * @param surveyId
     * 		the name/key of the survey
     * @param df
     * 		the file type to export (BRK/CMPL)
     *
     * @return
     * 		a HashMap with all cases from the corresponding file
     */
    @SuppressWarnings("unchecked")
    public synchronized HashMap<Long, Long> getCasesProcessed(String surveyId, DATAFILETYPE df)
    {
        Object o;
        String fn = df == DATAFILETYPE.BRK ? "cases_proc_brk.ser" : "cases_proc_cmpl.ser";
        String fn2 = df == DATAFILETYPE.BRK ? "cases_proc__brk.ser" : "cases_proc__cmpl.ser";
        File f = getFileObject(surveyRoot, surveyId, "gtc", fn);
        File f2 = getFileObject(surveyRoot, surveyId, "gtc", fn2);
        //read data from v2-files
        if (f.exists() && f.isFile())
        {
            //convert v2-files to v3
            if (!f2.exists() || !f2.isFile())
            {
                o = FileTools.deserializeObject(f);
                HashMap<Integer, Long> old;
                if (o == null)
                    old = new HashMap<>();
                else
                    old = (HashMap<Integer, Long>) o;
                HashMap<Long, Long> hm = new HashMap<>();
                for (Map.Entry<Integer, Long> entry : old.entrySet())
                {
                    hm.put(entry.getKey().longValue(), entry.getValue());
                }
                FileTools.serializeObject(hm, f2);
            }
            f.delete(); //delete old file
        }
        o = FileTools.deserializeObject(f2);
        if (o == null)
            o = new HashMap<Long, Long>();
        return (HashMap<Long, Long>) o;
    }

    /**
     * Add cases to the list of cases that were exported with a specific open media tag.
     * @param surveyId
     * 		the name/key of the survey
     * @param cases
     * 		a Set of case IDs
     * @param tag
     * 		the tag ID of the export
     */
    private synchronized void addOpenMediaExportTags(String surveyId, Set<Long> cases, String tag)
    {
        List<OpenMediaExportTag> list = getOpenMediaExportTags(surveyId);
        OpenMediaExportTag oe = new OpenMediaExportTag(tag, cases);
        if (!list.contains(oe))
        {
            list.add(oe);
            //write tags to file
            File source = getFileObject(surveyRoot, surveyId, "gtc", "exports.ser");
            if (!source.getParentFile().exists())
                source.getParentFile().mkdir();
            FileTools.serializeObject(list, source);
        }
    }

    /**
     * Returns a list of all exports that have been created with open media settings.
     * @param surveyId
     * 		the name/key of the survey
     * @return
     * 		a list of {@link OpenMediaExportTag} instances
     */
    @SuppressWarnings("unchecked")
    public synchronized List<OpenMediaExportTag> getOpenMediaExportTags(String surveyId)
    {
        File source = getFileObject(surveyRoot, surveyId, "gtc", "exports.ser");
        Object o = FileTools.deserializeObject(source);
        if (o == null)
            o = new LinkedList<OpenMediaExportTag>();
        return (List<OpenMediaExportTag>) o;
    }

    /**
     * Delete a {@link File} object if it exists.
     * @param source
     * 		the {@link File} object to delete
     */
    private void deleteIfExists(final File source)
    {
        if (source == null)
            return;
        try
        {
            Files.deleteIfExists(source.toPath());
        }
        catch (IOException e)
        {
            resourceAccess.addServerLog(LOGLEVEL.ERROR, e.getMessage());
        }
    }

    /**
     * Create a copy of a given file.
     * @param srcFolder
     *		the source folder
     * @param srcName
     * 		the name of the source file
     * @param destFolder
     * 		the destination directory
     * @param destName
     * 		the name of the destination file
     * @throws IOException
     * 		if the file operations caused an {@link IOException}
     */
    public synchronized void generateCopy(File srcFolder, String srcName, File destFolder, String destName) throws IOException
    {
        FileTools.copyFile(srcFolder, srcName, destFolder, destName);
    }

    /**
     * Create the dataset for SPSS creation in gtc folder of a survey-specific subdir.
     * @param surveyName
     * 		the name/key of the survey
     * @param spssTemplate
     * 		the File object that serves as template for the spss creation process
     */
    public synchronized void generateInputForSPSS(String surveyName, File spssTemplate)
    {
        //Valid survey?
        if (!getFileObject(surveyRoot, surveyName).exists())
            return;
        initSpssCreation(surveyName, spssTemplate);
        generateDataForGTC(surveyName);
    }

    /**
     * Create the spss tab file in gtc folder of a survey-specific subdir.
     * @param surveyName
     * 		the name/key of the survey
     * @param spssTemplate
     * 		the File object that serves as template for the spss creation process
     */
    public synchronized void initSpssCreation(String surveyName, File spssTemplate)
    {
        //Check if file survey-specific file already exists
        File destFile = getFileObject(surveyRoot, surveyName, "gtc", "exportspss.tab");
        if (destFile.exists())
            return;
        //If not, create it
        if (spssTemplate.exists())
            generateCopy(spssTemplate, destFile);
    }

    /**
     * Create GTC input files in gtc folder of a survey-specific subdir.
     * @param surveyName
     * 		the name/key of the survey
     */
    public synchronized void generateDataForGTC(String surveyName)
    {
        generateCopy(getFile(surveyName, "cmpl_base.dat"), getFile(surveyName, "cmpl_tabs.dat"));
        generateCopy(getFile(surveyName, "brk_base.dat"), getFile(surveyName, "brk_tabs.dat"));
        generateCopy(getFile(surveyName, "cmpl_base.opn"), getFile(surveyName, "cmpl_tabs.opn"));
        generateCopy(getFile(surveyName, "brk_base.opn"), getFile(surveyName, "brk_tabs.opn"));
        generateCopy(getFile(surveyName, "cmpl_base.csv"), getFile(surveyName, "cmpl_tabs.csv"));
        generateCopy(getFile(surveyName, "brk_base.csv"), getFile(surveyName, "brk_tabs.csv"));
        generateCopy(getFile(surveyName, "var.inc"), getFile(surveyName, "var_tabs.inc"));
    }

    /**
     * Util method to reduce source code.
     * @param surveyName
     *		the name/key of the survey
     * @param fileName
     * 		the filename to append to the survey-specific subdir and path
     * @return
     * 		the composed {@link File} object
     */
    private File getFile(String surveyName, String fileName)
    {
        return getFileObject(surveyRoot, surveyName, "gtc", fileName);
    }

    /**
     * Create GTC input files in gtc folder of a survey-specific subdir.
     * @param surveyName
     * 		the name/key of the survey
     * @param tabTemplate
     * 		the file with a dummy table layout
     */
    public synchronized void generateInputForTables(String surveyName, File tabTemplate)
    {
        //Valid survey?
        if (!getFileObject(surveyRoot, surveyName).exists())
            return;
        initTablesCreation(surveyName, tabTemplate);
        generateDataForGTC(surveyName);
    }

    /**
     * Create the survey-specific dummytab (a.tab) if it doesn't exist.
     * @param surveyName
     * 		the name/key of the survey
     * @param tabTemplate
     * 		the file with a dummy table layout
     */
    public synchronized void initTablesCreation(String surveyName, File tabTemplate)
    {
        //Check if file already exists
        File destFile = getFileObject(surveyRoot, surveyName, "gtc", "a.tab");
        if (destFile.exists())
            return;
        //If not, create it
        if (tabTemplate.exists())
            generateCopy(tabTemplate, destFile);
    }

    /**
     * Get a List of all files that match the {@link FilenameFilter} from the current survey.
     * @param surveyName
     * 		the name/key of the survey
     * @param filter
     * 		the given {@link FilenameFilter} instance. Only accept {@code true} for all files you want.
     *
     * @return
     * 		a List of all Files that were accepted by filter
     * @see  File#listFiles
     */
    public synchronized List<File> getFiles(String surveyName, FilenameFilter filter)
    {
        List<File> list = new LinkedList<>();
        File root = getFileObject(surveyRoot, surveyName, "gtc");
        if (!root.exists())
            return list;
        list.addAll(Arrays.asList(root.listFiles(filter)));
        return list;
    }

    /**
     * Copy a file to a new temporary download file.
     * @param source
     * 		a {@link File} object you want a copy from
     * @return
     * 		the target {@link File} object. A failed copy is only logged.
     *
     */
    public synchronized File copy2DownloadTmpFile(File source)
    {
        File target = this.resourceAccess.getDownloadTmpFile(source.getName());
        try
        {
            FileTools.copyFile(source, target);
        }
        catch (IOException e)
        {
            this.resourceAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't copy " + source.getAbsolutePath() + " to DownloadTmpFile");
        }
        return target;
    }

    /**
     * Get colmap from export directory of a survey-specific subdir as {@link StringList} instance.
     * If a colmap-export exists in tempres, it will replace the colmap in <i>export</i>
     * directory. It will also deletes the data from tempres afterwards.
     * @param surveyName
     *		the name/key of the survey
     * @return
     *		the stored colmap as {@code StringList} instance
     * @see IResourceAccess#getTextResource(String, String)
     */
    public synchronized StringList getColmap(String surveyName)
    {
        StringList list = resourceAccess.getTextResource(surveyName, "colmap.lst");
        if (list != null)
        {
            write2gtc(list, surveyName, "colmap.lst");
            resourceAccess.deleteText(surveyName, "colmap.lst");
            return list;
        }
        return getFromGtc(surveyName, "colmap.lst");
    }

    /**
     * Write a {@link StringList} instance to a file in gtc directory, a sub-directory of export.
     * @param list
     *		the {@link StringList} instance
     * @param surveyName
     *		the name/key of the survey
     * @param fileName
     * 		the filename
     * @return
     * 		a flag that indicates success with {@code true} as return
     */
    private synchronized boolean write2gtc(StringList list, String surveyName, String fileName)
    {
        if (list == null || list.isEmpty() || StringTools.nullOrEmpty(fileName))
            return false;
        File colmap = getFileObject(surveyRoot, surveyName, "gtc", fileName);
        if (!colmap.getParentFile().exists())
            colmap.getParentFile().mkdir();
        try
        {
            list.writeToFile(colmap.getAbsolutePath(), "UTF-8");
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Get a file from a gtc directory (a sub-directory of export) as {@link StringList} instance.
     * @param surveyName
     *		the name/key of the survey
     * @param fileName
     * 		the filename
     * @return
     * 		the stored file as {@code StringList} instance
     */
    private synchronized StringList getFromGtc(String surveyName, String fileName)
    {
        File source = getFileObject(surveyRoot, surveyName, "gtc", fileName);
        if (source == null || !source.exists())
            return null;
        //read data from file in its guessed encoding
        StringList list = new StringList();
        String encoding = FileTools.guessFileEncoding(source);
        try
        {
            list.loadFromFile(source.getAbsolutePath(), encoding);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    /**
     * Get var.inc (write hierarchy) from inc file in survey-specific subdir.
     * @param surveyName
     *		the name/key of the survey
     * @return
     *		the stored var.inc as {@code StringList} instance
     */
    public synchronized StringList getVarInc(String surveyName)
    {
        return getFromGtc(surveyName, "var.inc");
    }

    /**
     * Get the var.inc create settings from survey-specific subdir.
     * @param surveyName
     *		the name/key of the survey
     * @return
     *		the stored var.inc create settings as {@link VarIncSettings} instance
     */
    public synchronized VarIncSettings getVarIncSettings(String surveyName)
    {
        Object o = FileTools.deserializeObject(getFileObject(surveyRoot, surveyName, "gtc", "var.inc.ser"));
        if (o == null)
            return new VarIncSettings();
        return (VarIncSettings) o;
    }

    /**
     * Delete the data files and recreate them empty.
     * @param surveyName
     *		the name/key of the survey
     * @param messages
     * 		the list of messages to display for the interviewer
     */
    public synchronized void reset(String surveyName, List<String> messages)
    {
        //delete all data!
        Stream.of(getFileObject(surveyRoot, surveyName, "gtc", "brk_base.dat"),
                getFileObject(surveyRoot, surveyName, "gtc", "brk_base.opn"),
                getFileObject(surveyRoot, surveyName, "gtc", "brk_base.csv"),
                getFileObject(surveyRoot, surveyName, "gtc", "cases_proc__brk.ser"),
                getFileObject(surveyRoot, surveyName, "gtc", "cmpl_base.dat"),
                getFileObject(surveyRoot, surveyName, "gtc", "cmpl_base.opn"),
                getFileObject(surveyRoot, surveyName, "gtc", "cmpl_base.csv"),
                getFileObject(surveyRoot, surveyName, "gtc", "cases_proc__cmpl.ser"))
                .map(file -> file.toPath())
                .forEach(path -> deleteIfExists(path.toFile()));
        initGtcFolder(surveyName, messages);
    }

    /**
     * Make sure the gtc directory and the corresponding base files exist.
     * @param surveyName
     *		the name/key of the survey
     * @param messages
     * 		the list of messages to display for the interviewer
     */
    public synchronized void initGtcFolder(String surveyName, List<String> messages)
    {
        File dfHAUPT = getFileObject(surveyRoot, surveyName, "gtc", "brk_base.dat");
        File dfHAUPT_OPN = getFileObject(surveyRoot, surveyName, "gtc", "brk_base.opn");
        File dfHAUPT_CSV = getFileObject(surveyRoot, surveyName, "gtc", "brk_base.csv");
        File dfCOMPL = getFileObject(surveyRoot, surveyName, "gtc", "cmpl_base.dat");
        File dfCOMPL_OPN = getFileObject(surveyRoot, surveyName, "gtc", "cmpl_base.opn");
        File dfCOMPL_CSV = getFileObject(surveyRoot, surveyName, "gtc", "cmpl_base.csv");
        if (!handleGtcFolder(surveyName))
            messages.add(String.format("%s (%s)", Resources.getResourceString("ERR_CREATE_FOLDER"), "export/gtc"));
        try
        {
            if (!dfHAUPT.exists())
                dfHAUPT.createNewFile();
            if (!dfHAUPT_OPN.exists())
                FileTools.createEmptyUTF8file(dfHAUPT_OPN);
            if (!dfHAUPT_CSV.exists())
                FileTools.createEmptyUTF8file(dfHAUPT_CSV);
            if (!dfCOMPL.exists())
                dfCOMPL.createNewFile();
            if (!dfCOMPL_OPN.exists())
                FileTools.createEmptyUTF8file(dfCOMPL_OPN);
            if (!dfCOMPL_CSV.exists())
                FileTools.createEmptyUTF8file(dfCOMPL_CSV);
        }
        catch (IOException e)
        {
            messages.add(String.format("%s (%s)", Resources.getResourceString("ERR_CREATE_FILE"), ".dat file in export/gtc folder"));
        }
    }

    /**
     * Delete cases from ASCII, CSV and OPN files.
     * @param surveyName
     *		the name/key of the survey
     * @param cases
     * 		a Set of case ids to remove
     * @param df
     * 		indicate which data should be removed
     * @param colmap
     * 		the Colmap instance of the current surveyName
     * @throws IOException
     * 		if file operations fail
     */
    public synchronized void removeFromDataset(String surveyName, Set<Long> cases, DATAFILETYPE df, Colmap colmap) throws IOException
    {
        if (cases == null || cases.isEmpty())
            return;
        removeFromOPN(surveyName, cases, df);
        removeFromASCII(surveyName, cases, colmap, df);
        removeFromCSV(surveyName, cases, colmap, df);
    }

    /**
     * Delete a case from a text file in OPN format.
     * @param surveyName
     *		the name/key of the survey
     * @param cases
     * 		a Set of case ids to remove
     * @param df
     * 		indicate which data should be removed
     * @throws IOException
     * 		if file operations fail
     */
    private void removeFromOPN(String surveyName, Set<Long> cases, DATAFILETYPE df) throws IOException
    {
        String fn = df == DATAFILETYPE.BRK ? "brk_base.opn" : "cmpl_base.opn";
        File file = getFileObject(surveyRoot, surveyName, "gtc", fn);
        if (!file.exists())
            return;
        File copy = getFileObject(surveyRoot, surveyName, "gtc", fn + ".tmp");
        String line;
        boolean change = false;
        Matcher m;
        Long caseId;
        Pattern p = Pattern.compile("[^\\t]*\\t([^\\t]*)\\t.*");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath())));
            OutputStreamWriter osw = new OutputStreamWriter(Files.newOutputStream(copy.toPath())))
        {
            while ((line = br.readLine()) != null)
            {
                m = p.matcher(line);
                if (!m.find()) continue;
                //if the case is conteained in the set of passed cases, it won't get written
                boolean keep;
                try
                {
                    caseId = Long.parseLong(m.group(1));
                    keep = !cases.contains(caseId);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    keep = true;
                }
                if (keep)
                    osw.write(line + "\n");
                else
                    change = true;
            }
        }
        renameOrDelete(copy, file, change);
    }

    /**
     * Delete a case from a text file in dat (ASCII) format.
     * @param surveyName
     *		the name/key of the survey
     * @param cases
     * 		a Set of case ids to remove
     * @param colmap
     * 		the Colmap instance of the current surveyName
     * @param df
     * 		indicate which data should be removed
     * @throws IOException
     * 		if file operations fail
     */
    private void removeFromASCII(String surveyName, Set<Long> cases, Colmap colmap, DATAFILETYPE df) throws IOException
    {
        String fn = df == DATAFILETYPE.BRK ? "brk_base.dat" : "cmpl_base.dat";
        File file = getFileObject(surveyRoot, surveyName, "gtc", fn);
        ColmapEntry ce = colmap.get("_caseid");
        if (!file.exists() || ce == null)
            return;
        File copy = getFileObject(surveyRoot, surveyName, "gtc", fn + ".tmp");
        String line;
        Long caseIdTemp;
        boolean change = false;
        int pos1 = ce.getStartColumn();
        int width = ce.getWidthPerValue();
        String idStr;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath())));
            OutputStreamWriter osw = new OutputStreamWriter(Files.newOutputStream(copy.toPath())))
        {
            while ((line = br.readLine()) != null)
            {
                if (line.length() < pos1 - 1 + width)
                    continue;
                //extract case id from current line
                idStr = line.substring(pos1-1, pos1-1+width).trim();
                //if the case is conteained in the set of passed cases, it won't get written
                boolean keep;
                try
                {
                    keep = true;
                    if (!idStr.isEmpty())
                    {
                        caseIdTemp = Long.parseLong(idStr);
                        keep = !cases.contains(caseIdTemp);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    keep = true;
                }
                if (keep)
                    osw.write(line + "\n");
                else
                    change = true;
            }
        }
        renameOrDelete(copy, file, change);
    }

    /**
     * Delete a case from a text file in CSV format.
     * @param surveyName
     *		the name/key of the survey
     * @param cases
     * 		a Set of case ids to remove
     * @param colmap
     * 		the Colmap instance of the current surveyName
     * @param df
     * 		indicate which data should be removed
     * @throws IOException
     * 		if file operations fail
     */
    private void removeFromCSV(String surveyName, Set<Long> cases, Colmap colmap, DATAFILETYPE df) throws IOException
    {
        String fn = df == DATAFILETYPE.BRK ? "brk_base.csv" : "cmpl_base.csv";
        File file = getFileObject(surveyRoot, surveyName, "gtc", fn);
        int posCaseID = colmap.indexOf("_caseid");
        if (!file.exists() || posCaseID < 0)
            return;
        File copy = getFileObject(surveyRoot, surveyName, "gtc", fn + ".tmp");
        String line;
        String[] lineSplit;
        boolean change = false;
        boolean headerLine = true;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath())));
            OutputStreamWriter osw = new OutputStreamWriter(Files.newOutputStream(copy.toPath())))
        {
            while ((line = br.readLine()) != null)
            {
                //if the case is conteained in the set of passed cases, it won't get written
                boolean keep = true;
                //pass header line
                if (headerLine)
                    headerLine = false;
                else
                {
                    lineSplit = StringTools.fromCSV(line);
                    if (lineSplit != null && lineSplit.length > posCaseID)
                    {
                        String idStr = lineSplit[posCaseID];
                        if (!idStr.isEmpty())
                        {
                            try
                            {
                                keep = !cases.contains(Long.parseLong(idStr));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                keep = true;
                            }
                        }
                    }
                    else
                        resourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyName, String.format("RemoveFromCSV: Could't read line '%s' from %s", line, file.getAbsolutePath()));
                }
                if (keep)
                    osw.write(line + "\n");
                else
                    change = true;
            }
        }
        renameOrDelete(copy, file, change);
    }

    /**
     * Delete an input File <b>file</b> and rename copy to <b>file</b>'s name if {@code change} is {@code true}. Else, just delete copy.
     * @param copy
     * 		the copy file
     * @param file
     * 		the input file
     * @param change
     * 		a boolean flag that indicates what to do with {@code file}
     */
    private void renameOrDelete(File copy, File file, boolean change)
    {
        if (change)
        {
            deleteIfExists(file);
            copy.renameTo(file);
        }
        else
            copy.delete();
    }

    /**
     * Store data for cases processed during export to brk/cmpl.
     * @param surveyName
     *		the name/key of the survey
     * @param df
     * 		indicates whether brutto/completed data is being exported
     * @param cases
     * 		the case IDs to add
     */
    public synchronized void setCasesProcessed(String surveyName, DATAFILETYPE df, HashMap<Long, Long> cases)
    {
        String fileName = df == DATAFILETYPE.BRK ? "cases_proc__brk.ser" : "cases_proc__cmpl.ser";
        File f = getFileObject(surveyRoot, surveyName, "gtc", fileName);
        if (!f.getParentFile().exists())
            f.getParentFile().mkdir();
        FileTools.serializeObject(cases, f);
    }

    /**
     * Delete the file containing all exports that were done with "open media settings" for the export.
     * @param surveyName
     *		the name/key of the survey
     */
    public synchronized void deleteOpenMediaExportTags(String surveyName)
    {
        File f = getFileObject(surveyRoot, surveyName, "gtc", "exports.ser");
        deleteIfExists(f);
    }

    /**
     * Set colmap in gtc folder of a survey-specific subdir.
     * @param surveyName
     * 		the name/key of the survey
     * @param data
     * 		the new STL object
     * @return
     *		{@code true} if the operation succeeded
     */
    public synchronized boolean setColmap(StringList data, String surveyName)
    {
        return write2gtc(data, surveyName, "colmap.lst");
    }

    /**
     * Set colmap in gtc folder of a survey-specific subdir.
     * This is used to replace the current colmap of a specific survey instance with a new one.
     * @param surveyName
     * 		the name/key of the survey
     * @param stream
     * 		the stream providing the new colmap
     * @return
     *		{@code true} if the operation succeeded
     */
    public synchronized boolean setColmap(String surveyName, InputStream stream)
    {
        return write2gtc(surveyName, stream, "colmap.lst");
    }

    /**
     * Write InputStream instance to a {@link File} in the gtc directory.
     * @param surveyName
     * 		the name/key of the survey
     * @param stream
     * 		the source InputStream instance
     * @param destName
     * 		the name of the target file
     * @return
     *		{@code true} if the operation succeeded
     */
    private synchronized boolean write2gtc(String surveyName, InputStream stream, String destName)
    {
        File destFile = getFileObject(surveyRoot, surveyName, "gtc", destName);
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdir();
        deleteIfExists(destFile);
        boolean rv = FileTools.writeToFile(destFile, stream);
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
        } //ignored, just go on
        return rv;
    }

    /**
     * Write STL instance of var.inc to survey-specific subdir.
     * @param data
     * 		the new STL object
     * @param surveyName
     *		the name/key of the survey
     * @param mapping
     *		the Map object containing question IDs from var.inc and their related text
     * @return
     *		{@code true} if the operation succeeded
     */
    public synchronized boolean setVarInc(StringList data, String surveyName, Map<String, String> mapping)
    {
        //save mappings file as well - if not empty
        if (mapping != null && !mapping.isEmpty())
        {
            File map = getFileObject(surveyRoot, surveyName, "gtc", "mappings.json");
            deleteIfExists(map);

            try
            {
                FileTools.writeJsonToFile(map, mapping, "ISO8859_1");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return write2gtc(data, surveyName, "var.inc");
    }

    /**
     * Write the var.inc create settings to survey-specific subdir.
     * The settings are stored for later use in case a var.inc is created again or has
     * to be modified.
     * @param data
     * 		the settings to store
     * @param surveyName
     *		the name/key of the survey
     */
    public synchronized void setVarIncSettings(String surveyName, VarIncSettings data)
    {
        File varInc = getFileObject(surveyRoot, surveyName, "gtc", "var.inc.ser");
        if (!varInc.getParentFile().exists())
            varInc.getParentFile().mkdir();
        FileTools.serializeObject(data, varInc);
    }

    /**
     * Return if colmap.lst exists in gtc folder of a survey-specific subdir.
     * @param surveyName
     *		the name/key of the survey
     * @return
     *		{@code true} if a file 'colmap.lst' exists in gtc folder
     */
    public synchronized boolean colmapExists(String surveyName)
    {
        return gtcFileExists(surveyName, "colmap.lst");
    }

    /**
     * Check if a File exists in the set gtc directory of the given survey
     * @param surveyName
     *		the name/key of the survey
     * @param filename
     * 		the name of the file in gtc directory
     * @return
     *		{@code true} if the requested file exists in gtc folder
     */
    public synchronized boolean gtcFileExists(String surveyName, String filename)
    {
        File f = getFileObject(surveyRoot, surveyName, "gtc", filename);
        return f != null && f.exists();
    }

    /**
     * Return if var.inc exists in gtc folder of a survey-specific subdir.
     * @param surveyName
     *		the name/key of the survey
     * @return
     *		{@code true} if a file 'var.inc' exists in gtc folder
     */
    public synchronized boolean varIncExists(String surveyName)
    {
        return gtcFileExists(surveyName, "var.inc");
    }

    /**
     * Return date of the latest modification date of survey-specific subdir's colmap.lst.
     * @param surveyName
     *		the name/key of the survey
     * @return
     *		The latest edit date of colmap.lst (or {@code null})
     */
    public synchronized Date colmapLastModified(String surveyName)
    {
        return gtcFileLastModified(surveyName, "colmap.lst");
    }

    /**
     * Return date of the latest modification date of survey-specific subdir's gtc File.
     * @param surveyName
     *		the name/key of the survey
     * @param filename
     *		the filename within gtc directory
     * @return
     *		The latest edit date of the file (or {@code null})
     */
    private synchronized Date gtcFileLastModified(String surveyName, String filename)
    {
        File f = getFileObject(surveyRoot, surveyName, "gtc", filename);
        if (f == null || !f.exists())
            return null;
        return new Date(f.lastModified());
    }

    /**
     * Return date of the latest modification date of survey-specific subdir's var.inc (if existing).
     * @param surveyName
     *		the name/key of the survey
     * @return
     *		The latest edit date of var.inc (or {@code null})
     */
    public synchronized Date varIncLastModified(String surveyName)
    {
        return gtcFileLastModified(surveyName, "var.inc");
    }

    /**
     * Method to create a "live tabs" dir and copy the data objects.
     * @param dataDir
     * 		the name of the temp data subdir
     * @param surveyName
     *		the name/key of the survey
     * @return
     * 		the file containing the required data
     */
    public synchronized File createLiveTabsDataDir(String dataDir, String surveyName)
    {
        // create data dir
        File newDir = getFileObject(surveyRoot, surveyName, "gtc", dataDir);
        String nativeNewDir = newDir.getAbsolutePath();
        if (newDir.exists())
            FileTools.deleteRecursively(newDir);
        if (newDir.mkdirs())
        {
            // copy csv files (only csv data is required)
            generateCopy(getFile(surveyName, "cmpl_base.csv"), getFileObject(nativeNewDir, "cmpl_tabs.csv"));
            generateCopy(getFile(surveyName, "brk_base.csv"), getFileObject(nativeNewDir, "brk_tabs.csv"));
            // copy var.inc as well
            generateCopy(getFile(surveyName, "var.inc"), getFileObject(nativeNewDir, "var_tabs.inc"));
        }
        else
        {
            resourceAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't create " + nativeNewDir);
            return null;
        }
        return newDir;
    }

    /**
     * Create the GTC output for the print menu (html, pdf, officeexport, exceloutashtml).
     * @param surveyName
     *		the name/key of the survey
     * @param tabFile
     * 		the {@link File} object of the current dataset
     * @param result
     * 		the desired {@link GTC_RESULT}
     * @param messages
     * 		messages to forward to the interviewer
     * @return
     * 		A {@link File} instance of the requested export or {@code null}
     */
    public synchronized File printGtcTables(String surveyName, File tabFile, GTC_RESULT result, List<String> messages)
    {
        if (!tabFile.exists())
        {
            messages.add("ERROR: missing tab file.");
            return null;
        }

        File errFile = getFileObject(surveyRoot, surveyName, "gtc", "Gtc.err");
        File rteFile = getFileObject(surveyRoot, surveyName, "gtc", "Gtc.rte");
        File msgFile = getFileObject(surveyRoot, surveyName, "gtc", "Gtc.msg");
        File rv1 = null, rv3 = null, rv5 = null;
        File rv6 = null;
        File licenceErrorFile = getFileObject(surveyRoot, surveyName, "gtc", "GESS_LICENCE_ERROR.TXT");

        try
        {
            StringList sl = new StringList();
            //For GTC, we expect UTF-8 data
            sl.loadFromFile(tabFile.getAbsolutePath(), "UTF-8");
            sl.reset();
            String html = null, excel = null, ofc = null, pdf = null, excelStyle = null;
            String line;
            while (sl.hasNext())
            {
                line = sl.next().trim();
                if (line.matches("(?i)html\\s*=.*"))
                {
                    html = GTC_RESULT.extractFilename(line);
                    if (html.toLowerCase().endsWith(".html"))
                        html = html.substring(0, html.length() - 5);
                }
                else if (line.matches("(?i)excelout\\s*as\\s*html\\s*=.*"))
                {
                    excel = GTC_RESULT.extractFilename(line);
                    if (excel.toLowerCase().endsWith(".html"))
                        excel = excel.substring(0, excel.length() - 5);
                }
                else if (line.matches("(?i)officeexport\\s*=.*"))
                    ofc = GTC_RESULT.extractFilename(line);
                else if (line.matches("(?i)printfile\\s*pdf\\s*=.*"))
                {
                    pdf = GTC_RESULT.extractFilename(line);
                    if (pdf.toLowerCase().endsWith(".pdf"))
                        pdf = pdf.substring(0, pdf.length() - 4);
                }
                else if (line.matches("(?i)excelstylefile\\s*=.*"))
                    excelStyle = GTC_RESULT.extractFilename(line);
            }
            File excelStyleFile = null;
            switch (result)
            {
                case exceloutashtml :
                    if (excel == null)
                    {
                        messages.add("ERROR: missing EXCELOUT AS HTML = ...; line in " + tabFile.getName() + ".");
                        return null;
                    }
                    //rv5 is the parentDir (zip archive)
                    rv1 = getFileObject(surveyRoot, surveyName, "gtc", excel + ".html");
                    rv5 = getFileObject(surveyRoot, surveyName, "gtc", excel);
                    if (excelStyle != null)
                    {
                        excelStyleFile = getFileObject(surveyRoot, surveyName, "gtc", excelStyle);
                    }
                    break;
                case html :
                    if (html == null)
                    {
                        messages.add("ERROR: missing HTML = ...; line in " + tabFile.getName() + ".");
                        return null;
                    }
                    rv1 = getFileObject(surveyRoot, surveyName, "gtc", html + ".html");
                    break;
                case officeexport :
                    if (ofc == null)
                    {
                        messages.add("ERROR: missing OFFICEEXPORT = ...; line in " + tabFile.getName() + ".");
                        return null;
                    }
                    rv6 = getFileObject(surveyRoot, surveyName, "gtc", ofc);
                    break;
                case printfilepdf :
                    if (pdf == null)
                    {
                        messages.add("ERROR: missing PRINTFILE PDF = ...; line in " + tabFile.getName() + ".");
                        return null;
                    }
                    rv3 = getFileObject(surveyRoot, surveyName, "gtc", pdf + ".pdf");
            }
            deleteIfExists(licenceErrorFile);
            deleteIfExists(errFile);
            deleteIfExists(rteFile);
            deleteIfExists(msgFile);
            deleteIfExists(rv1);
            if (rv5 != null && rv5.exists())
                FileTools.deleteRecursively(rv5);
            deleteIfExists(excelStyleFile);
            deleteIfExists(rv3);
            deleteIfExists(rv6);
            runGTC(gtcApp, tabFile);
            File outputFile = rv1;
            switch (result)
            {
                case printfilepdf :
                    outputFile = rv3;
                    break;
                case officeexport :
                    outputFile = rv6;
                    break;
            }
            new StringList();
            checkForGtcErrors(outputFile, messages, licenceErrorFile, errFile, rteFile, msgFile);

            if (outputFile == null || !outputFile.exists())
            {
                return null;
            }

            File temp;
            switch (result)
            {
                case exceloutashtml :
                    //create ZIP archive
                    temp = resourceAccess.getDownloadTmpFile(String.format("%s_%s.zip", surveyName, result.name()));
                    deleteIfExists(temp);
                    AllFileFilter aff = new AllFileFilter();
                    try (FileOutputStream fos = new FileOutputStream(temp);
                         ZipOutputStream zos = new ZipOutputStream(fos);)
                    {
                        FileTools.addFolderToZip("", rv5.getAbsolutePath(), zos, aff);
                        FileTools.addFileToZip("", rv1.getAbsolutePath(), zos, false, aff);
                        if (excelStyleFile != null && excelStyleFile.exists())
                        {
                            FileTools.addFileToZip("", excelStyleFile.getAbsolutePath(), zos, false, aff);
                        }
                        zos.flush();
                    }
                    catch (Exception e)
                    {
                        messages.add(e.toString());
                        return null;
                    }
                    deleteIfExists(excelStyleFile);
                    deleteIfExists(rv5);
                    deleteIfExists(rv1);
                    return temp;
                case officeexport :
                    File rvFile = resourceAccess.getDownloadTmpFile(String.format("%s_%s", surveyName, rv6.getName()));
                    FileTools.copyFile(rv6, rvFile);
                    deleteIfExists(rv6);
                    return rvFile;
                case html :
                    temp = resourceAccess.getDownloadTmpFile(String.format("%s_%s.html", surveyName, result.name()));
                    FileTools.copyFile(rv1, temp);
                    deleteIfExists(rv1);
                    return temp;
                case printfilepdf :
                    temp = resourceAccess.getDownloadTmpFile(String.format("%s_%s.pdf", surveyName, result.name()));
                    FileTools.copyFile(rv3, temp);
                    deleteIfExists(rv3);
                    return temp;
            }
        }
        catch (Exception e)
        {
            messages.add(e.toString());
            return null;
        }
        return null;
    }

    /**
     * Run a GTC application with a given tab file.
     * @param app
     * 		the {@link File} object pointing to the program
     * @param script
     * 		the {@link File} object pointing to the tab file
     * @return
     * 		{@code true} if the GTC engine exited without errors; else {@code false}
     */
    private boolean runGTC(File app, File script)
    {
        int rv = -1;
        try
        {
            ProcessBuilder pb = new ProcessBuilder(app.getAbsolutePath(), script.getAbsolutePath());
            Process p = pb.start();
            // Error and output buffers
            StreamGobbler err, out;
            // It's important, to call these two methods directly after start()
            err = new StreamGobbler(p.getErrorStream(), "ERROR");
            out = new StreamGobbler(p.getInputStream(), "OUTPUT");
            err.start();
            out.start();
            rv = p.waitFor();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return rv == 0;
    }

    /**
     * Check if there were any errors during GTC process and add them to the messages.
     * @param rv
     * 		the {@link File} that should have been exported by the GTC engine
     * @param messages
     * 		messages to forward to the interviewer
     * @param f1
     * 		pointer to licence error file
     * @param f2
     * 		pointer to log file
     * @param f3
     * 		pointer to log file
     * @param f4
     * 		pointer to log file
     */
    private void checkForGtcErrors(File rv, List<String> messages, File f1, File f2, File f3, File f4)
    {
        StringList sl = new StringList();
        boolean showGTCErrors = true;
        if (f1.exists())
        {
            messages.add(
                    Resources.surroundWith(DOM_ELEMENT.H1, Resources.getResourceString("TITLE_GTC_LICENSE_ERROR"), CSS_CLASS.NONE));
            //LICENSE ERROR FOUND - OUTPUT IT!
            if (f1.exists())
            {
                try
                {
                    sl.loadFromFile(f1.getAbsolutePath(), "UTF-8");
                    sl.reset();
                    while (sl.hasNext())
                    {
                        messages.add(sl.next());
                    }
                }
                catch (IOException e)
                {
                    messages.add(e.getMessage());
                }
            }
            showGTCErrors = false;
        }
        if (showGTCErrors)
        {
            //output GTC error and runtime messages
            if (f2.exists() || f3.exists())
            {
                messages.add(
                        Resources.surroundWith(DOM_ELEMENT.H1, Resources.getResourceString("TITLE_GTC_ERROR"), CSS_CLASS.NONE));
                if (f2.exists())
                {
                    try
                    {
                        sl.loadFromFile(f2.getAbsolutePath(), "UTF-8");
                        sl.reset();
                        while (sl.hasNext())
                        {
                            messages.add(sl.next());
                        }
                    }
                    catch (IOException e)
                    {
                        messages.add(e.getMessage());
                    }
                    messages.add("<hr>");
                }
                if (f3.exists())
                {
                    try
                    {
                        sl.loadFromFile(f3.getAbsolutePath(), "UTF-8");
                        sl.reset();
                        while (sl.hasNext())
                        {
                            messages.add(sl.next() + "<br>");
                        }
                    }
                    catch (IOException e)
                    {
                        messages.add(e.getMessage());
                    }
                    messages.add("<hr>");
                }
                showGTCErrors = false;
            }
            if (rv == null || !rv.exists())
            {
                if (f4.exists())
                {
                    if (showGTCErrors)
                        messages.add(
                                Resources.surroundWith(DOM_ELEMENT.H1, Resources.getResourceString("TITLE_GTC_ERROR"), CSS_CLASS.NONE));
                    sl = new StringList();
                    try
                    {
                        sl.loadFromFile(f4.getAbsolutePath(), "UTF-8");
                        sl.reset();
                        while (sl.hasNext())
                        {
                            messages.add(sl.next());
                        }
                    }
                    catch (IOException e)
                    {
                        messages.add(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Find all possible output targets of tab-file.
     * @param surveyName
     *		the name/key of the survey
     * @param tabFile
     * 		the {@link File} object of the current dataset
     * @param messages
     * 		messages to forward to the interviewer
     * @return
     * 		A List of all available {@link GTC_RESULT} elements
     */
    public synchronized List<GTC_RESULT> findGTCresults(String surveyName, File tabFile, List<String> messages)
    {
        List<GTC_RESULT> list = new LinkedList<>();
        if (!tabFile.exists())
        {
            messages.add("ERROR: missing tab file.");
            return list;
        }
        try
        {
            StringList sl = new StringList();
            //For GTC, we expect UTF-8 data, don't guess encoding
            sl.loadFromFile(tabFile.getAbsolutePath(), "UTF-8");
            sl.reset();
            String line;
            String html = null, excel = null, ofc = null, pdf = null;
            while (sl.hasNext())
            {
                line = sl.next().trim();
                if (line.matches("(?i)html\\s*=.*"))
                {
                    html = line.substring(line.indexOf("=") + 1, line.indexOf(";")).trim();
                }
                else if (line.matches("(?i)excelout\\s*as\\s*html\\s*=.*"))
                {
                    excel = line.substring(line.indexOf("=") + 1, line.indexOf(";")).trim();
                }
                else if (line.matches("(?i)officeexport\\s*=.*"))
                {
                    ofc = line.substring(line.indexOf("=") + 1, line.indexOf(";")).trim();
                }
                else if (line.matches("(?i)printfile\\s*pdf\\s*=.*"))
                {
                    pdf = line.substring(line.indexOf("=") + 1, line.indexOf(";")).trim();
                }
            }
            if (html != null)
                list.add(GTC_RESULT.html);
            if (excel != null)
                list.add(GTC_RESULT.exceloutashtml);
            if (ofc != null)
                list.add(GTC_RESULT.officeexport);
            if (pdf != null)
                list.add(GTC_RESULT.printfilepdf);

        }
        catch (Exception e)
        {
            messages.add("ERROR: an unknown error occured.");
            return new LinkedList<>();
        }
        if (list.isEmpty())
            messages.add("ERROR: missing output [html|officeexport|printfile pdf|excelout as html] in " + tabFile.getName() + ".");
        return list;
    }

    /**
     * Create an SPSS file.
     * @param ra
     * 		the {@link IResourceAccess} instance
     * @param surveyName
     *		the name/key of the survey
     * @param messages
     * 		messages to forward to the interviewer
     * @return
     * 		The {@link File} object containing the SPSS file
     */
    public synchronized File runGTCForSPSS(IResourceAccess ra, String surveyName, List<String> messages)
    {
        File sourceFile = getFileObject(surveyRoot, surveyName, "gtc", "exportspss.tab");
        if (!sourceFile.exists())
            {
                messages.add("ERROR: missing tab file.");
                return null;
            }

        File licenceErrorFile = getFileObject(surveyRoot, surveyName, "gtc", "GESS_LICENCE_ERROR.TXT");
        File errFile = getFileObject(surveyRoot, surveyName, "gtc", "Gtc.err");
        File rteFile = getFileObject(surveyRoot, surveyName, "gtc", "Gtc.rte");
        File msgFile = getFileObject(surveyRoot, surveyName, "gtc", "Gtc.msg");

        try
        {
            StringList sl = new StringList();
            sl.loadFromFile(sourceFile.getAbsolutePath(), null);
            sl.reset();
            String line;
            String spss = null;
            while (sl.hasNext())
            {
                line = sl.next().trim();
                if (line.matches("(?i)spssoutfile\\s*=.*"))
                {
                    spss = line.substring(line.indexOf("=") + 1, line.indexOf(";")).trim();
                    break;
                }
            }
            if (spss == null)
            {
                messages.add("ERROR: missing spssoutfile = ...; line in " + sourceFile.getName() + ".");
                return null;
            }

            File rv1 = getFileObject(surveyRoot, surveyName, "gtc", spss);
            deleteIfExists(rv1);
            deleteIfExists(licenceErrorFile);
            deleteIfExists(errFile);
            deleteIfExists(rteFile);
            deleteIfExists(msgFile);

            runGTC(gtcApp, sourceFile);

            checkForGtcErrors(rv1, messages, licenceErrorFile, errFile, rteFile, msgFile);

            if (!rv1.exists())
            {
                return null;
            }

            //copy file to downloadTempFile
            File newFile = ra.getDownloadTmpFile(surveyName + ".sav");
            generateCopy(rv1, newFile);
            return newFile;
        }
        catch (Exception e)
        {
            messages.add(e.toString());
            return null;
        }
    }
}
