/*
 * Matches a regular expression against an external file and writes the matches into a target
 * variable. init splits the parameters into groups with Token.split. It needs at least four
 * groups, and the first token must be of type 2 and name the occurrence. The next three groups
 * give the target variable, the file name and the regex. An optional fifth group gives the
 * encoding. File name, regex and encoding are text lists, resolved anew on each perform. perform
 * reads the file through the resource access and stores the first, the last or all matches.
 */
package quabedex.base.qactions;

import java.io.File;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.Resources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.interfaces.IQAction;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

/**
 * Reads the results of a regular expression on an external file into a target variable.<br />
 * The first parameter selects whether the first, the last or all results are taken; all results are joined line by line.
 */
class File2TextAction implements IQAction {

    private Variable target;
    private TextEntity encoding;
    private TextEntity file;
    private TextEntity regex;
    private OCCURENCE occ;
    private final Token[] defTokens;
    private final InterviewDocument interview;

    File2TextAction(Token[] defTokens, final InterviewDocument vs) {
        this.defTokens = defTokens;
        this.interview = vs;
    }

    @Override
    public void init(final InterviewDocument vs) {

        final ApplicationContext app = vs.getApplicationContext();

        String er = "File2Text(): ";
        List<Token[]> lt = Token.split(defTokens, 7, 5);
        // Fewer than four groups, or a first token of another type, leave target null, and perform
        // then returns at once.
        if (lt.size() >= 4 && defTokens[0].getType()==2 ) {
          try {           
            // The name is lowercased, so "First" or "FIRST" selects first; an unknown word falls
            // back to all and is reported.
            occ = OCCURENCE.valueOf(defTokens[0].getText().toLowerCase());
          } catch (Exception e) {
            //default is all
            occ = OCCURENCE.all;
            app.syntaxErrorOnDebug(er+"First parameter invalid");
          }
            Token[] t0 = lt.get(1);
            Token[] t1 = lt.get(2);
            Token[] t2 = lt.get(3);
            target = ComputeParser.parse(t0, vs);
            // File name and regex must each be a single token; a longer group leaves the field
            // null, which is reported below and makes perform do nothing.
            if (t1.length == 1) {
                this.file = new QTextList("", t1[0].getText(), vs);
                this.file.initVar(vs);
            }
            if (t2.length == 1) {
                this.regex = new QTextList("", t2[0].getText(), vs);
                this.regex.initVar(vs);
            }
            if (target == null || file == null || regex == null) {
                vs.getApplicationContext().syntaxErrorOnDebug("invalid File2Text() command " + Token.getString(defTokens));
            }
            // Only a fifth group sets the encoding; with six or more groups no encoding is taken
            // and the extra groups are ignored.
            if (lt.size() == 5) {
                Token[] t3 = lt.get(4);
                if (t3.length == 1) {
                    this.encoding = new QTextList("", t3[0].getText(), vs);
                    this.encoding.initVar(vs);
                }

            }
        } else {
            app.syntaxErrorOnDebug(er + Resources.texts.get("ERR_SC_MISS_PARAM"));
        }
    }

    @Override
    public void perform() {
        if (target == null || file == null || regex == null) {
            return;
        }
        IResourceAccess ra = interview.getRessourceAccess();
        String regString = regex.toString();
        File externalFile = new File(file.toString());
        // A null encoding is passed on when none was given.
        List<String> res = ra.readExternal(externalFile, regString, encoding == null ? null : encoding.toString());
        // A null result means the read failed; it is logged and the target keeps its old value.
        if (res == null) {
            ra.addSurveyLog(LOGLEVEL.ERROR, interview, "File2Text(): Error reading external file: " + externalFile.getAbsolutePath());
            return;
        }
        // No matches clears the target, so a value from an earlier run does not remain.
        if (res.isEmpty()) {
            target.clear();
            return;
        }
        if (occ == OCCURENCE.first) {
          target.setText(res.get(0));
          return;
        }
        if (occ == OCCURENCE.last) {
          target.setText(res.get(res.size() - 1));
          return;
      }
        // With all, each match is followed by a newline; for example, matches "a" and "b" give
        // "a\nb\n", including the trailing newline.
        StringBuilder sb = new StringBuilder();
        for (String s : res) {
            sb.append(s);
            sb.append('\n');
        }
        target.setText(sb.toString());

    }
}
