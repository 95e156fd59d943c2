/*
 * Builds a questionnaire PDF from an interview by filling a LaTeX template and running lualatex on
 * it. createPdf renders every visited screen into LaTeX lines and hands them to runTex, which
 * calls createTexFile to copy the template line by line: it expands the @questionnaire,
 * @question(...), @screen(...) and @insert(...) markers from the interview, then runLuaLatex
 * compiles the result and the intermediate files are removed. HTML text from the editor goes
 * through convert, which walks the jsoup tree and escapes characters with toTexSymbols. The static
 * roots and resource access are shared state and must be set by init before any other method is
 * called.
 */
package de.jalvivan.tex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import quabedex.base.ParserTools;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.grid.GridMatrix;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StreamGobbler;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.OpenNumFormat;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.TextLabel;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.questions.AnswerableQ;
import quabedex.interview.questions.GridQ;
import quabedex.interview.questions.LabeledQ;
import quabedex.interview.questions.NumQ;
import quabedex.interview.questions.OpenQ;
import quabedex.interview.questions.Question;
import quabedex.interview.screens.QScreen;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.NamedVariable;

/**
 * <p>
 * This class provides static methods for the creation of questionnaire pdfs. <br>
 * LaTeX (lualatex) must be installed on server.
 * </p>
 * 
 * If programm flow encounters an error, the called and constructed files will be deleted.<br>
 *
 */
public class TexManager {

    /**
     * Passed to FileTools.deleteIfExist whenever a generated or intermediate file is removed.
     */
    private static IResourceAccess ra;
    /**
     * Root that holds each survey's own directory, searched first for a survey-specific template.
     */
    private static String surveyRoot;
    /**
     * Root whose tex directory holds the fallback template and receives the generated .tex, .log,
     * .aux and .pdf files.
     */
    private static String configRoot;
    /**
     * Root against which img src attributes are resolved; images resolving outside it are left out
     * of the output.
     */
    private static String serverRoot;

    /**
     * Written into the output wherever an insert, question or screen name cannot be resolved.
     */
    private static final String UNKNOWN = "???";

    /**
     * The four image names below are returned under the relative img/ prefix, so the template's
     * working directory must provide them.
     */
    private static final String CHECKBOX = "cb.png";
    private static final String CHECKBOX_C = "cbc.png";
    private static final String RADIOBUTTON = "rb.png";
    private static final String RADIOBUTTON_C = "rbc.png";

    /**
     * Anchored at the end, so only the final extension is replaced, e.g. "s_123.tex" becomes
     * "s_123.pdf" while a ".tex" earlier in the path stays untouched.
     */
    private static final String latexFileEndingRegex = "\\.tex$";

    /**
     * Row separator shared by the table builders; public so other code building tables can use the
     * same rule.
     */
    public static final String HLINE = "  \\hline";

    // list of unicode values, which should be represented directly (without escape)
    private static final Set<Character> validTexSymbols = new HashSet<>(Arrays.asList(ArrayUtils
        .toObject("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ :;.,!?()äöüÄÖÜß-/".toCharArray())));

    /**
     * Must run before any other method, because every file path below is built from these static
     * fields and they stay null until set.
     */
    public static void init(IResourceAccess ra, String surveyRoot, String configRoot, String serverRoot) {
        TexManager.ra = ra;
        TexManager.surveyRoot = surveyRoot;
        TexManager.configRoot = configRoot;
        TexManager.serverRoot = serverRoot;
    }

    /**
     * Prefers <surveyRoot>/<surveyName>/text/template.tex and falls back to
     * <configRoot>/tex/template.tex when the survey has none.
     */
    private static File getTemplateFile(String surveyName) {
        File tFile =
            FileAccess.getFileObject(TexManager.surveyRoot, surveyName, "text", "template.tex");
        if (tFile.exists()) {
            return tFile;
        } else {
            return FileAccess.getFileObject(TexManager.configRoot, "tex", "template.tex");
        }
    }

    /**
     * Creates a tex file based on the template file and the survey done with this interview.
     * 
     * @param qDoc
     * @param additionalTexLines
     * @return the created file (null on error)
     */
    private static synchronized File createTexFile(InterviewDocument qDoc, String surveyName, List<String> additionalTexLines) {

        // An empty line list is refused, so createPdf on a routing with no screens yields null and
        // no file is written.
        if (StringTools.nullOrEmpty(surveyName) || (additionalTexLines == null) || (additionalTexLines.isEmpty())) {
            return null;
        }

        // the new file is created in the config directory
        File newFile = FileAccess.getFileObject(configRoot, "tex", surveyName + "_" + new Date().getTime() + ".tex");

        // populated file content
        try (BufferedReader br = FileTools.getUTF8BufferedReader(getTemplateFile(surveyName))) {

            // The output is rewritten from the start and encoded as UTF-8 to match the template
            // reader, and every line written here ends with CRLF.
            try (OutputStreamWriter fw =
                new OutputStreamWriter(new FileOutputStream(newFile, false), StandardCharsets.UTF_8)) {
                String line;

                while ((line = br.readLine()) != null) {
                    // Markers are matched on the trimmed, lower-cased line, so "@Question(q1)"
                    // with indentation is recognised too; text around a @question or @screen
                    // marker on the same line is not copied.
                    String trimmedLowerCaseString = line.trim().toLowerCase();
                    if (trimmedLowerCaseString.equals("@questionnaire")) {
                        // The whole line is replaced by the rendered screens joined with CRLF, and
                        // no separator follows the last one.
                        fw.write(String.join("\r\n", additionalTexLines));
                    } else {
                        if (trimmedLowerCaseString.startsWith("@question(")) {
                            fw.write(addQuestion(line, qDoc));
                            fw.write("\r\n");
                        } else {
                            if (trimmedLowerCaseString.startsWith("@screen(")) {
                                // Unlike the question branch, no CRLF is appended here, so the
                                // next template line continues directly after the screen block.
                                fw.write(addScreen(line, qDoc));
                            } else {
                                fw.write(solveInserts(line, qDoc) + "\r\n");
                            }
                        }
                    }
                }

                return newFile;
            }

        } catch (Exception e) {
            // Any read, write or rendering failure drops the partly written file, so callers see
            // only null and never a truncated .tex.
            e.printStackTrace();
            FileTools.deleteIfExist(newFile, ra, surveyName);
        }
        return null;
    }

    private static String solveInserts(String line, InterviewDocument qDoc) {
        Pattern insertPattern = Pattern.compile("@insert\\(([^\\)]*)\\)");
        Matcher insertMatcher = insertPattern.matcher(line);
        StringBuffer newLine = new StringBuffer(line.length());
        while (insertMatcher.find()) {
            // The name cannot contain ')', since the pattern stops at the first closing
            // parenthesis.
            String thisGroup = insertMatcher.group(1).trim();
            // Starts as the raw name, so a known question whose type or part count fits no case
            // below is printed as its name, e.g. "q1.5" for an open question.
            String replacement = thisGroup;
            if (thisGroup.endsWith(".open")) {
                // open number field or textfield
                NamedVariable v = qDoc.getVariable(thisGroup);
                if (v != null) {
                    replacement = toTexSymbols(v.getText());
                } else {
                    replacement = UNKNOWN;
                }
            } else {
                String[] name = thisGroup.split("\\.");
                Question q = qDoc.getQuestion(name[0]);
                if (q != null) {

                    // Parts that are absent, or that parseInt turns into its null default, stay
                    // null, and every case below checks what it needs before use.
                    Integer item = null;
                    Integer rowOrValueCode = null;
                    Integer columnCode = null;

                    // a check box or radio button
                    if (name.length >= 2) {
                        item = ParserTools.parseInt(name[1], null);
                    }

                    if (name.length >= 3) {
                        rowOrValueCode = ParserTools.parseInt(name[2], null);
                    }

                    if (name.length >= 4) {
                        columnCode = ParserTools.parseInt(name[3], null);
                    }

                    switch (q.getType()) {
                        case OPENQ:
                            // "@insert(q1)" on an open question prints its answer text with LaTeX
                            // escapes.
                            if (name.length == 1) {
                                replacement = toTexSymbols(((OpenQ) q).getText());
                            }
                            break;
                        case MULTIQ:
                        case SINGLEQ:
                            // "@insert(q2.3)" draws a checked box or radio button when the answer
                            // equals code 3, and an empty one otherwise.
                            if ((name.length == 2) && (item != null)) {
                                boolean checked = ((AnswerableQ) q).getVariable().valueEqualTo(new ValueHolder(item.intValue()));
                                if (q.getType() == QTYPE.MULTIQ) {
                                    replacement = String.format("\\includegraphics[align=c,width=3mm]{%s}", getCheckbox(checked));
                                } else {
                                    replacement = String.format("\\includegraphics[align=c,width=3mm]{%s}", getRadiobutton(checked));
                                }
                                break;
                            }
                            break;
                        case NUMQ:
                            if ((name.length == 2) && (item != null)) {
                                // "@insert(q3.2)" reads the variable "q3.2"; it prints nothing
                                // when the value is missing and otherwise formats the value with
                                // that code's label format.
                                NamedVariable var = qDoc.getVariable(String.format("%s.%d", name[0], item));
                                if (var != null) {
                                    ValueHolder vh = var.getValueHolder();
                                    replacement = "";
                                    if (vh.isNotMissing()) {
                                        ValueLabel label = ((NumQ) q).labels().getValueLabelMap().get(item);
                                        replacement = "" + vh.getValue();
                                        if (label != null) {
                                            OpenNumFormat format = label.numFormat();
                                            replacement = format.getFormat().format(vh.getValue());
                                            // The configured no-answer value is shown as the
                                            // interview's no-answer label instead of as a number.
                                            if (format.isAcceptNA() && (vh.getValue() == format.getNaVal())) {
                                                replacement = convert(qDoc.getNoAnswerLabel());
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            break;
                        case MULTIGRIDQ:
                        case SINGLEGRIDQ:
                            if ((name.length == 4) && (item != null) && (rowOrValueCode != null) && (columnCode != null)) {
                                NamedVariable var = qDoc.getVariable(String.format("%s.%d.%d", name[0], item, rowOrValueCode));
                                if (var != null) {
                                    boolean checked = var.valueEqualTo(new ValueHolder(columnCode.intValue()));
                                    if (q.getType() == QTYPE.MULTIGRIDQ) {
                                        replacement = String.format("\\includegraphics[align=c,width=3mm]{%s}", getCheckbox(checked));
                                    } else {
                                        replacement = String.format("\\includegraphics[align=c,width=3mm]{%s}", getRadiobutton(checked));
                                    }
                                }
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    NamedVariable variable = qDoc.getVariable(thisGroup);
                    if (variable != null) {
                        replacement = toTexSymbols(variable.getText());
                    } else {
                        replacement = UNKNOWN;
                    }
                }
            }
            // quoteReplacement is required because replacements carry backslashes
            // (\includegraphics, \symbol), which appendReplacement would otherwise read as escapes
            // or group references.
            insertMatcher.appendReplacement(newLine, Matcher.quoteReplacement(replacement));
        }
        insertMatcher.appendTail(newLine);
        return newLine.toString();
    }

    private static String addQuestion(String line, InterviewDocument qDoc) {
        Pattern questionPattern = Pattern.compile("@question\\(([^\\)]*)\\)");
        Matcher questionMatcher = questionPattern.matcher(line);
        if (questionMatcher.find()) {
            String qName = questionMatcher.group(1).trim();
            Question q = qDoc.getQuestion(qName);
            if (q != null) {
                return questionToTex(q).toString();
            }
        }
        return UNKNOWN;
    }

    /**
     * Same lookup as addQuestion but for a screen; an unvisited screen gives an empty string, not
     * UNKNOWN.
     */
    private static String addScreen(String line, InterviewDocument qDoc) {
        Pattern screenPattern = Pattern.compile("@screen\\(([^\\)]*)\\)");
        Matcher screenMatcher = screenPattern.matcher(line);
        if (screenMatcher.find()) {
            String sName = screenMatcher.group(1).trim();
            QScreen screen = qDoc.getScreen(sName);
            if (screen != null) {
                return getTexFromScreen(screen, qDoc);
            }
        }
        return UNKNOWN;
    }

    /**
     * Makes a report-like document out of the latex template
     * 
     * @param qDoc
     * @param additionalTexLines
     * @return the created file (null on error)
     */
    public static File runTex(InterviewDocument qDoc, List<String> additionalTexLines) {

        // The survey name picks the template and prefixes the generated file name as
        // "<surveyName>_<milliseconds>.tex".
        String surveyName = qDoc.getSurveyName();
        File texFile = createTexFile(qDoc, surveyName, additionalTexLines);

        if (Objects.isNull(texFile)) {
            return null;
        }

        // lualatex writes its outputs next to the .tex file under the same base name, so the
        // sibling names are derived before the run.
        File pdfFile = new File(texFile.getAbsolutePath().replaceAll(latexFileEndingRegex, ".pdf"));
        File logFile = new File(texFile.getAbsolutePath().replaceAll(latexFileEndingRegex, ".log"));
        File auxFile = new File(texFile.getAbsolutePath().replaceAll(latexFileEndingRegex, ".aux"));

        // The output directory is the one that holds the .tex file, i.e. the config tex directory.
        boolean success = runLuaLatex(texFile, texFile.getParentFile());

        // delete intermediate files
        FileTools.deleteIfExist(texFile, ra, surveyName);
        // The .tex, .log and .aux files are deleted whatever the outcome; only the PDF is kept and
        // returned.
        FileTools.deleteIfExist(logFile, ra, surveyName);
        FileTools.deleteIfExist(auxFile, ra, surveyName);

        return success ? pdfFile : null;
    }

    /**
     * Compiles the file with lualatex and reports only whether the process finished within 45
     * seconds; the exit code is not examined.
     */
    private static boolean runLuaLatex(File texFile, File targetDir) {
        if ((texFile == null) || (targetDir == null) || !texFile.exists()) {
            return false;
        }

        if (!targetDir.exists() && !targetDir.mkdirs()) {
            return false;
        }

        try {
            // Batch mode stops lualatex from waiting for terminal input on errors, which would
            // otherwise hold it until the timeout.
            ProcessBuilder pb = new ProcessBuilder("lualatex",
                "-output-directory=" + targetDir.getAbsolutePath(),
                "-interaction=batchmode",
                texFile.getAbsolutePath());
            pb.directory(targetDir);

            Process process = pb.start();
            // Both output streams are drained on their own threads so the child cannot block once
            // its pipe buffers fill.
            new StreamGobbler(process.getErrorStream(), "ERROR").start();
            new StreamGobbler(process.getInputStream(), "OUTPUT").start();

            boolean finished = process.waitFor(45, TimeUnit.SECONDS);
            if (!finished) {
                // A run that exceeds the limit is killed and counted as failed.
                process.destroy();
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * makes tex markup out of plaintext from editor
     * 
     * @param text The string to convert.
     * @return The converted string.
     */
    public static String convert(String text) {
        // Line breaks become \newline; see the overload for the \\ form.
        return convert(text, false);
    }

    /**
     * makes tex markup out of plaintext from editor
     *
     * @param text The string to convert
     * @param useDoubleBackslash the \newline isn't recognized as linebreak by some environments
     * @return The converted string.
     */
    public static String convert(String text, boolean useDoubleBackslash) {

        if (StringTools.nullOrEmpty(text)) {
            return "";
        }

        // The text is parsed as an HTML body fragment, and only the body's children are converted,
        // so the added html and head wrappers never reach the output.
        Document doc = Jsoup.parseBodyFragment(text);
        doc.outputSettings().charset("UTF-8");
        doc.outputSettings().escapeMode(Entities.EscapeMode.xhtml);

        Element body = doc.body();
        StringBuilder sb = new StringBuilder();

        for (Node node : body.childNodes()) {
            sb.append(convert(node, useDoubleBackslash));
        }

        String result = sb.toString();
        // A leading line feed, escaped by toTexSymbols as "\symbol{10}" (11 characters), is
        // removed so the block does not open with an empty line.
        if (result.startsWith("\\symbol{10}")) {
            result = result.substring(11);
        }
        return result;
    }

    private static String convert(Node node, boolean useDoubleBackslash) {
        return convert(node, useDoubleBackslash, false);
    }

    /**
     * Recursively turns one jsoup node into LaTeX. insideFormatting is true only for direct
     * children of a bold or underline element, so "<b><i>x</i></b>" gives "\hl{x}" rather than
     * nested wrappers.
     */
    private static String convert(Node node, boolean useDoubleBackslash, boolean insideFormatting) {
        if (node == null) {
            return "";
        }

        if (node instanceof TextNode) {
            // The entity replacements undo any escaped markup left in the text before it is
            // escaped again for LaTeX.
            String content = ((TextNode) node)
                .text()
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&apos;", "'");
            return toTexSymbols(content);
        }

        String name = node.nodeName();

        boolean bold = name.equals("b") || name.equals("strong") || name.equals("emph");
        boolean underline = name.equals("i") || name.equals("u");

        StringBuilder sb = new StringBuilder();

        for (Node n : node.childNodes()) {
            // Children carrying a pdfIgnore attribute are left out, so editor content can be
            // hidden from the PDF.
            if (!n.hasAttr("pdfIgnore")) {
                sb.append(convert(n, useDoubleBackslash, bold || underline));
            }
        }

        if (bold && !insideFormatting) {
            return String.format("\\hl{%s}", sb);
        }

        if (underline && !insideFormatting) {
            return String.format("\\ul{%s}", sb);
        }

        if (name.equals("br")) {
            // \mbox{} before the break gives LaTeX something to break after, so a br at the start
            // of a paragraph or several in a row are not rejected as having no line to end.
            return useDoubleBackslash ? "\\mbox{}\\\\ " : "\\mbox{}\\newline ";
        }

        if (name.equals("img")) {

            // The src attribute is resolved against the server root. An image whose file does not
            // exist or lies outside the server root is dropped.
            File f = FileAccess.getFileObject(serverRoot, node.attr("src"));
            // Both paths are made absolute and normalised first, so a src with "../" that leaves
            // the server root fails the startsWith check.
            boolean insideRoot = f.toPath().toAbsolutePath().normalize()
                .startsWith(new File(serverRoot).toPath().toAbsolutePath().normalize());

            if (insideRoot && f.exists()) {
                // Separators are turned into forward slashes so the path is usable inside LaTeX on
                // any platform.
                String fileName = FilenameUtils.normalize(f.getAbsolutePath(), true);

                // Width in millimetres is taken from the pdfSize attribute, with 5 mm as the
                // default.
                int width = ParserTools.parseInt(node.attr("pdfSize"), 5);
                // The base name is wrapped in braces so dots inside it are not read as the
                // extension, e.g. "/srv/img/a.b.png" becomes "{/srv/img/a.b}.png".
                return String.format("\\includegraphics[align=c,width=%dmm]{{%s}.%s}", width,
                    FilenameUtils.removeExtension(fileName), FilenameUtils.getExtension(fileName));
            }
            return "";
        }

        // Any other element, such as p, span or div, contributes only its converted children and
        // no markup of its own.
        return sb.toString();
    }

    /**
     * Converts Unicode characters, "ø" as example, to textCharacters, that are processible by latex.
     * 
     * @param text The text to convert
     * @return The text with latex symbols for all characters that are not directly representable
     */
    private static String toTexSymbols(String text) {
        // Null or empty input gives an empty string rather than null.
        if (StringTools.nullOrEmpty(text)) {
            return "";
        }

        StringBuilder resultBuilder = new StringBuilder();
        for (char character : text.toCharArray()) {
            // Characters outside the allowed set are written by character code, e.g. "ø" becomes
            // "\symbol{248}" and "&" becomes "\symbol{38}", which also keeps LaTeX specials such
            // as &, %, $ and backslash from acting as commands.
            if (validTexSymbols.contains(character)) {
                resultBuilder.append(character);
            } else {
                resultBuilder.append(String.format("\\symbol{%d}", (int) character));
            }
        }
        return resultBuilder.toString();
    }

    /**
     * returns checked or nonchecked radiobutton (for use in tex-document)
     * 
     * @param checked
     * @return
     */
    public static String getRadiobutton(boolean checked) {
        return "img/".concat(checked ? RADIOBUTTON_C : RADIOBUTTON);
    }

    /**
     * returns checked or nonchecked checkbox (for use in tex-document)
     * 
     * @param checked
     * @return
     */
    public static String getCheckbox(boolean checked) {
        return "img/".concat(checked ? CHECKBOX_C : CHECKBOX);
    }

    /**
     * goes through all screens and question objects, that are asked in interview. All other, non-visited questions won't be added.
     * 
     * @param qDoc
     * @return
     */
    public static File createPdf(InterviewDocument qDoc) {
        // One entry is added per screen, including empty strings for unvisited screens, so
        // createTexFile receives a non-empty list whenever the routing has at least one screen.
        List<String> texScreens = new ArrayList<>();
        for (QScreen qs : qDoc.getRouting().getScreens().values()) {
            // initialize the screen before rendering it
            try {
                // A screen whose initialisation throws is still rendered with whatever state it
                // has.
                qs.initShow(false, SCREENRENDERREASON.other);
            } catch (Exception e) {
                e.printStackTrace();
            }
            texScreens.add(getTexFromScreen(qs, qDoc));
        }
        return runTex(qDoc, texScreens);
    }

    private static String getTexFromScreen(QScreen qs, InterviewDocument qDoc) {
        StringJoiner sj = new StringJoiner("\r\n");
        // Unvisited screens give an empty string, so only the screens the respondent saw appear in
        // the PDF.
        if (!qs.isVisited()) {
            return sj.toString();
        }
        // Wrapping the whole screen in this environment keeps a screen's text and questions on one
        // page where the template defines it that way.
        sj.add("\\begin{absolutelynopagebreak}");
        sj.add("\\vspace{10pt}");
        // Help texts are printed only when the interview places them in the title; otherwise just
        // the screen text and questions appear.
        boolean headerIncluded = qDoc.getHelptextPosition() == HELPTEXT_POSITION.title;
        if (headerIncluded) {
            addSection(sj, "qhelptext", qs.getPreHelptext());
        }

        sj.merge(text2Tex(qs));

        if (headerIncluded) {
            addSection(sj, "qhelptext", qs.getPostHelptext());
        }

        for (Question q : qs.getQuestionList()) {
            // Only visited questions of a visited screen are rendered.
            if (q.isVisited()) {
                sj.merge(questionToTex(q));
            }
        }
        sj.add("\\vspace{10pt}");
        sj.add("\\hrule");
        sj.add("\\end{absolutelynopagebreak}");
        return sj.toString();
    }

    /**
     * Skips null or empty help texts, so no empty environment is emitted.
     */
    private static void addSection(StringJoiner sj, String secType, TextEntity texte) {
        if (texte != null && StringTools.notNullOrEmpty(texte.toString())) {
            addSection(sj, secType, texte.toString());
        }
    }

    /**
     * combines a given html text with the latex-section-tag
     * 
     * @param sj The string joiner.
     * @param secType The section type.
     * @param htmlText The html text.
     */
    private static void addSection(StringJoiner sj, String secType, String htmlText) {
        // Adds a begin/end pair of the named environment around the converted HTML, followed by an
        // empty line that ends the paragraph.
        sj.add("\\begin{" + secType + "}");
        sj.add(convert(htmlText));
        sj.add("\\end{" + secType + "}");
        sj.add("");
    }

    private static StringJoiner questionToTex(Question q) {
        // The help text position is read from the question's own interview, so no document needs
        // to be passed in.
        InterviewDocument qDoc = q.getInterview();
        StringJoiner sj = new StringJoiner("\r\n");
        boolean headerIncluded = qDoc.getHelptextPosition() == HELPTEXT_POSITION.title;

        if (headerIncluded) {
            addSection(sj, "qhelptext", q.getPreHelptext());
        }

        addSection(sj, "qtitle", q.getTitle());

        if (headerIncluded) {
            addSection(sj, "qhelptext", q.getPostHelptext());
        }

        QTYPE type = q.getType();
        switch (type) {
            case OPENQ:
                sj.merge(openQToTex((OpenQ) q));
                break;
            case MULTIQ:
            case SINGLEQ:
                sj.merge(labeledQToTex((LabeledQ) q, type));
                break;
            case NUMQ:
                sj.merge(numQToTex((NumQ) q));
                break;
            case MULTIGRIDQ:
            case SINGLEGRIDQ:
                // The grid converter returns a list of lines, which is joined here into one entry
                // of the joiner.
                sj.add(String.join("\r\n", gridQToTex((GridQ) q)));
                break;
            default:
                break;
        }
        return sj;
    }

    private static StringJoiner text2Tex(QScreen qs) {
        StringJoiner sj = new StringJoiner("\r\n");
        String text = qs.getQText();
        if (StringTools.nullOrEmpty(text)) {
            return sj;
        }
        sj.add("\\begin{qtext}");
        sj.add(convert(text));
        sj.add("\\end{qtext}");
        sj.add("");
        return sj;
    }

    /**
     * Multiple choice answers are stored as an array, so the box is checked when the array holds
     * the label's code; for single choice the stored value is compared with the code directly.
     */
    private static String getButton(NamedVariable v, QTYPE qType, ValueLabel vl) {
        if (qType == QTYPE.MULTIQ) {
            return getCheckbox((((QArray) v).valueEqualTo(new ValueHolder(vl.code()))));
        }
        ValueHolder vh = v.getValueHolder();
        return getRadiobutton(vl.code() == vh.getValue());
    }

    private static StringJoiner labeledQToTex(LabeledQ q, QTYPE qType) {
        StringJoiner sj = new StringJoiner("\r\n");
        sj.add("\\begin{small}");
        sj.add("\\arrayrulecolor{colBorder}");
        // Two columns: a 7 mm centred column for the answer image and a stretching column for the
        // label text.
        sj.add("\\begin{tabularx}{\\linewidth}{|C{7mm}X|}");
        sj.add(HLINE);

        // Value labels become answer rows and text labels become full-width rows; any other label
        // type is skipped.
        for (LabelEntity l : q.getLabels().getChildren(true)) {
            if (l instanceof ValueLabel) {
                ValueLabel vl = (ValueLabel) l;
                String checkBoxPath = getButton(q.getVariable(), qType, vl);
                String inputField = "";

                boolean inputAdded = vl.hasInputField();
                if (inputAdded) {
                    // The open answer is read from the variable named by getOpenName for this
                    // code; an empty answer is shown as "-" so the field is never blank.
                    String openAnswer = convert(q.getInterview().getVariable(q.getOpenName(vl.code())).getText());
                    openAnswer = openAnswer.isEmpty() ? "-" : openAnswer;
                    inputField = "\\qopenlabel{" + openAnswer + "}";
                }
                sj.add(String.format(
                    "  \\includegraphics[align=c,width=3mm]{%s} & %s %s\\\\ ",
                    checkBoxPath,
                    convert(vl.text()),
                    inputField));
                sj.add(HLINE);
            } else {
                if (l instanceof TextLabel) {
                    String text = convert(((TextLabel) l).text());
                    // The text label spans both columns, with its width computed in LaTeX as the
                    // line width minus 2 mm.
                    sj.add(String.format("  \\multicolumn{2}{|L{\\the\\dimexpr \\linewidth - 2mm \\relax}|}{\\qtextlabel{%s}}\\\\",
                        text));
                    sj.add(HLINE);
                }
            }
        }
        sj.add("\\end{tabularx}");
        sj.add("\\end{small}");
        sj.add("");
        return sj;
    }

    private static StringJoiner openQToTex(OpenQ q) {
        StringJoiner sj = new StringJoiner("\r\n");
        // The answer text is converted from HTML like any editor text, so markup in the answer is
        // rendered rather than printed.
        sj.add("\\qopenfield{" + convert(q.getText()) + "}");
        sj.add("");
        return sj;
    }

    private static StringJoiner numQToTex(NumQ q) {
        StringJoiner sj = new StringJoiner("\r\n");
        sj.add("\\begin{small}");
        sj.add("\\arrayrulecolor{colBorder}");
        // Label text takes 70% of the line width, and the entered value sits in the remaining
        // stretching column.
        sj.add("\\begin{tabularx}{\\linewidth}{|L{0.7\\linewidth}X|}");
        sj.add(HLINE);

        for (LabelEntity l : q.getLabels().getChildren(true)) {
            if (l instanceof ValueLabel) {
                ValueLabel vl = (ValueLabel) l;
                // Input markers are matched in any letter case: "Age @INPUT years" becomes "Age [
                // ] years", and "@open" is removed entirely.
                String text = vl
                    .text()
                    .replaceAll("\\@[iI][nN][pP][uU][tT]", "[ ]")
                    .replaceAll("\\@[oO][pP][eE][nN]", "")
                    .trim();
                String inputField = "";
                boolean inputAdded = vl.hasInputField();
                if (inputAdded) {
                    String openAnswer = convert(q.getInterview().getVariable(q.getOpenName(vl.code())).getText());
                    openAnswer = openAnswer.isEmpty() ? "-" : openAnswer;
                    inputField = "\\qopenlabel{" + openAnswer + "}";
                }
                // Each value label has its own variable named "<question>.<code>", e.g. "q3.2" for
                // code 2.
                ValueHolder value = q.getVariables().get(q.getName() + "." + vl.code()).getValueHolder();
                String valueString = "";
                // A missing value leaves the number field empty; a present one uses the label's
                // number format, and the no-answer value shows the interview's no-answer label.
                if (value.isNotMissing()) {
                    OpenNumFormat format = vl.numFormat();
                    valueString = format.getFormat().format(value.getValue());
                    if (format.isAcceptNA() && (value.getValue() == format.getNaVal())) {
                        valueString = convert(q.getInterview().getNoAnswerLabel());
                    }
                }
                sj.add(String.format("  %s %s & \\qnuminput{%s}\\\\", convert(text), inputField, valueString));
                sj.add(HLINE);
            } else {
                if (l instanceof TextLabel) {
                    String text = ((TextLabel) l).text();
                    sj.add(String.format("  \\multicolumn{2}{|L{\\the\\dimexpr \\linewidth - 2mm \\relax}|}{\\qtextlabel{%s}}\\\\",
                        convert(text)));
                    sj.add(HLINE);
                }
            }
        }
        sj.add("\\end{tabularx}");
        sj.add("\\end{small}");
        sj.add("");
        return sj;
    }

    private static List<String> gridQToTex(GridQ q) {
        GridMatrix matrix = q.getMatrix(false);
        GridMatrixTexConverter gmtConv = new GridMatrixTexConverter();
        // The converter's lines are copied into a new list so an empty trailing line can be
        // appended after the grid.
        List<String> result = new ArrayList<>(gmtConv.convert(matrix, q.getInterview(), q.isTransposed()));
        result.add("");
        return result;
    }

}
