/*
 * Turns a list of media files into a table of links, with one row per case and two columns per
 * variable, written as semicolon-separated CSV or as an HTML table. readMediafiles derives the
 * case and variable from each file name and stores a link cell. writeCaseContents collects and
 * sorts the column names, then writes a header row, a row of question texts taken from the
 * interview, and the case rows. convert chains the two and reports I/O errors on standard output
 * instead of throwing.
 */
package quabedex.base.misc.csvconverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.questions.Question;

public class MediaConverter {
    public enum RESULT_TYPE{
        CSV,
        HTML
    }

    /**
     * File names must have the form case-anything-variable and are split on the first two hyphens;
     * names with fewer parts are skipped. For example, "17-a-Q5.jpg" gives case "17", variable
     * "Q5" and the cell =HYPERLINK("17-a-Q5.jpg") for CSV.
     */
    private static LinkedList<CaseContent> readMediafiles(List<File> mediafiles, RESULT_TYPE type) {
        LinkedList<CaseContent> ccl = new LinkedList<>();
        if (mediafiles == null)
            return ccl;
        for (File f : mediafiles) {
            StringBuilder sb;

            String[] full_name = f.getName().split("-", 3); // limit to 3 parts
            if (full_name.length == 3) {
                String casenumber = full_name[0];
                String variablename = full_name[2];
                // Cuts at the first dot, so "Q5.v2.jpg" also becomes "Q5".
                if (variablename.contains("."))
                    variablename = variablename.substring(0, variablename.indexOf("."));
                CaseContent point = new CaseContent(casenumber);
                // contains and indexOf match by case number only, so all files of a case share one
                // entry; a second file for the same case and variable replaces the first.
                if (!ccl.contains(point))
                    ccl.add(point);
                sb = new StringBuilder();
                if(type == RESULT_TYPE.HTML){
                    sb.append("<a href=\"");
                    sb.append(escapeHtml(f.getName()));
                    sb.append("\">FILE</a>");
                } else {
                    sb.append("=HYPERLINK(\"");
                    sb.append(f.getName());
                    sb.append("\")");
                }
                String newValue = sb.toString();
                ccl.get(ccl.indexOf(point)).put(variablename, newValue);
            }
        }
        return ccl;
    }

    /**
     * Replaces the five HTML-special characters with entities; null becomes an empty string.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void writeCaseContents(File result, LinkedList<CaseContent> cl, String separator, String encoding, RESULT_TYPE type, InterviewDocument interview) throws IOException {
        // GET AND SORT COLUMN VARIABLES
        LinkedList<String> column_names = new LinkedList<>();
        // The columns are the union of variables over all cases, sorted as plain strings, so "Q10"
        // comes before "Q2".
        for (CaseContent cc : cl) {
            for (String k : cc.keySet()) {
                if (!column_names.contains(k))
                    column_names.add(k);
            }
        }
        Collections.sort(column_names);

        // PRINT CSV
        OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(result, false), encoding);
        try {

        // WRITE BOM FOR UTF-8
        if (encoding.equals("UTF-8")) {
            // 65279 is U+FEFF, the byte order mark, written only when the encoding name is exactly
            // "UTF-8".
            fw.write(65279);
        }
        if(type == RESULT_TYPE.HTML){
            fw.write("<html>\n");
            fw.write("  <head>\n");
            fw.write("    <style type='text/css'>\n");
            fw.write("      th{ font-weight:bold; }\n");
            fw.write("      .coding{ background-color:#eeeeee; }\n");
            fw.write("      .qtext{ font-style:italic; color:grey; }\n");
            fw.write("    </style>\n");
            fw.write("  </head>\n");
            fw.write("  <body>\n");
            fw.write("    <table>\n");
            fw.write("      <tr>");
            //HEAD
            fw.write("        <th>"+"casenumber"+"</th>");

            for(String name : column_names){
                fw.write("        <th>"+escapeHtml(name)+"</th><th class='coding'>"+escapeHtml(name)+".CODE</th>");
            }

            fw.write("      </tr>\n");
        } else
            fw.write("casenumber" + separator);
        if(type != RESULT_TYPE.HTML){
            for (String name : column_names) {
                // Each variable gets a value column and an empty .CODE column, and every CSV line
                // ends with a trailing separator.
                fw.write(name + separator);
                fw.write(name + ".CODE" + separator);
            }
            fw.write("\n");
        }
        //FIRST ROW -> QUESTIONS AND TITLES
        if(type == RESULT_TYPE.HTML) {
            fw.write("      <tr>");
            fw.write("        <th></th>");
        } else
            fw.write(separator);
        for (String name : column_names) {
            String question = "";
            //CROP QUESTIONNAME .CODE, .SPSSN and whatever
            if(name.contains("."))
                name = name.split(".")[0];
            Question q = interview.getQuestion(name);
            if (q != null) {
                if (q.getQText() != null)
                    question = ParserTools.removeHtml(q.getQText().toString()).trim();
                if (q.getTitle() != null)
                    question = question.concat(" " + ParserTools.removeHtml(q.getTitle().toString()).trim());
                question = question.replaceAll("\n", " ").replaceAll("\r", " ").trim();
            }
            if(type == RESULT_TYPE.HTML)
                fw.write("        <td class='qtext' colspan='2'>"+escapeHtml(question)+"</td>");
            else {
                // CSV quoting doubles inner quotes, and the two separators step over both the
                // value column and the .CODE column.
                question = "\"" + question.replaceAll("\"", "\"\"") + "\"";
                fw.write(question + separator + separator);
            }
        }
        if(type == RESULT_TYPE.HTML) {
            fw.write("      </tr>\n");
        } else
            fw.write("\n");
        // Rows follow the order in which cases first appeared in the file list; they are not
        // sorted.
        for (CaseContent cc : cl) {
            if(type == RESULT_TYPE.HTML){
                fw.write("      <tr>");
                fw.write("        <th>"+escapeHtml(cc.getCasenumber())+"</th>");
            } else
                fw.write(cc.getCasenumber() + separator);
            for (String k : column_names) {
                String value = cc.get(k);
                if (value == null)
                    value = "";
                if(type == RESULT_TYPE.HTML){
                    // The value is not escaped here because readMediafiles already escaped the
                    // file name for HTML.
                    fw.write("        <td>"+value+"</td><td class='coding'></td>");
                } else
                    fw.write(value + separator + separator);
            }
            if(type == RESULT_TYPE.HTML){
                fw.write("      </tr>\n");
            } else
                fw.write("\n");
        }
        if(type == RESULT_TYPE.HTML){
            fw.write("    </table>\n");
            fw.write("  </body>\n");
            fw.write("</html>\n");
        }
        } finally {
            // Closing in finally releases the file even when a write fails.
            fw.close();
        }
    }

    public static void convert(List<File> mediafiles, File outputFile, String encoding, RESULT_TYPE type, InterviewDocument interview){
        try {
            LinkedList<CaseContent> cl = readMediafiles(mediafiles, type);
            // The separator is fixed to a semicolon; after an I/O error the output file may be
            // left partly written.
            writeCaseContents(outputFile, cl, ";", encoding, type, interview);
        } catch (IOException e) {
            // this IO Error catches all errors above in reading and writing
            System.out.println("MediaConverter I/O Error.");
        }
    }
}
