/*
 * Converts a tab-separated OPN/QuoVadis export into a semicolon-separated CSV file with one row
 * per case and one column per variable. readOpn groups lines into CaseContent objects by case id.
 * writeCaseContents writes a header row, a row of question texts looked up in the interview, and
 * then the case rows. convert checks that the input exists and prints errors instead of throwing.
 */
package quabedex.base.misc.csvconverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.io.input.BOMInputStream;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.questions.Question;

/** helperclass for reading, converting and writing OPN/QuoVadis-files
 * OPN/QuoVadis-File => CSV-File
 */
public class OpnConverter {

    /**
     * Each line needs at least four tab-separated fields: variable, case id, type, content. Runs
     * of tabs count as one separator, and content may still contain tabs. Lines with fewer fields,
     * such as blank lines, are skipped.
     */
    private static LinkedList<CaseContent> readOpn(File opnFile) throws IOException {
        HashMap<String, CaseContent> temp = new HashMap<>();
        BufferedReader fr;

        String zeile;
        FileInputStream fis = new FileInputStream(opnFile);
        // A leading UTF-8 byte order mark is dropped before the content is decoded as UTF-8.
        BOMInputStream bom = new BOMInputStream(fis);
        InputStreamReader isr = new InputStreamReader(bom, StandardCharsets.UTF_8);
        fr = new BufferedReader(isr);
        try {
        while ((zeile = fr.readLine()) != null) {
            String[] parts = zeile.split("\\t+", 4); //VARname, RECid, type, content
            if (parts.length < 4)
                continue;
            String variablename = parts[0];
            String caseid = parts[1];
            // Content is stored already quoted for CSV with inner quotes doubled, so say "hi"
            // becomes "say ""hi""". The type field is not used.
            String content = "\"" + parts[3].replaceAll("\"", "\"\"") + "\"";

            // BUILD CASECONTENT-OBJECT
            CaseContent cc = temp.get(caseid);
            if (cc == null) {
                cc = new CaseContent(caseid);
                temp.put(caseid, cc);
            }
            // A repeated variable for the same case overwrites the earlier content.
            cc.put(variablename, content);
        }
        } finally {
            fr.close();
        }
        // The case order comes from the HashMap and is therefore unspecified.
        return new LinkedList<>(temp.values());
    }

    private static void writeCaseContents(File result, LinkedList<CaseContent> cl, String separator, String encoding, InterviewDocument interview) throws IOException {
        // GET AND SORT COLUMN VARIABLES
        LinkedList<String> column_names = new LinkedList<>();
        for (CaseContent cc : cl) {
            for (String k : cc.keySet()) {
                if (!column_names.contains(k))
                    column_names.add(k);
            }
        }
        // Columns are sorted as plain strings, so "Q10" precedes "Q2".
        Collections.sort(column_names);

        // PRINT CSV
        OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(result, false), encoding);
        // WRITE BOM FOR UTF-8
        if (encoding.equals("UTF-8")) {
            // Writes U+FEFF as a byte order mark only when the encoding name is exactly "UTF-8".
            fw.write(65279);
        }
        fw.write("casenumber" + separator);
        for (String name : column_names) {
            fw.write(name + separator);
        }
        fw.write("\n");
        // SECOND ROW -> QUESTIONS AND TITLES
        fw.write("" + separator);
        for (String name : column_names) {
            //CROP QUESTIONNAME .CODE, .SPSSN and whatever
            if (name.contains("."))
                name = name.split("\\.")[0];
            String question = "";
            Question q = interview.getQuestion(name);
            if (q != null) {
                if (q.getQText() != null)
                    question = ParserTools.removeHtml(q.getQText().toString()).trim();
                if (q.getTitle() != null)
                    question = question.concat(" " + ParserTools.removeHtml(q.getTitle().toString()).trim());
                // Only found questions are quoted, and unknown variables leave an empty cell; line
                // breaks are flattened to spaces afterwards.
                question = "\"" + question.replaceAll("\"", "\"\"") + "\"";
                question = question.replaceAll("\n", " ").replaceAll("\r", " ").trim();
            }
            fw.write(question + separator);
        }
        fw.write("\n");
        // THE REST OF THE FILE
        for (CaseContent cc : cl) {
            // Each row, like the header, ends with a trailing separator.
            fw.write(cc.getCasenumber() + separator);
            for (String k : column_names) {
                String value = cc.get(k);
                if (value == null)
                    value = "";
                fw.write(value + separator);
            }
            fw.write("\n");
        }
        fw.close();
    }

    public static void convert(File opn, File outputFile, String encoding, InterviewDocument interview) {
        // CHECK IF FILE EXISTS
        if (!opn.exists()) {
            System.out.println("Can't find source file: " + opn.getAbsolutePath());
            return;
        }
        try {
            LinkedList<CaseContent> cl = readOpn(opn);

            writeCaseContents(outputFile, cl, ";", encoding, interview);

        } catch (UnsupportedEncodingException e) {
            // The more specific IOException subclasses must be caught before IOException itself.
            System.out.println("OPNConvert Error: Unknown encoding.");
        } catch (FileNotFoundException e) {
            System.out.println("OPNConvert Error: File not found.");
        } catch (IOException e) {
            // this IO Error catches all errors above in reading and writing
            System.out.println("OPNConvert I/O Error.");
        }
    }
}
