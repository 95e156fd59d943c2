/*
 * Turns the lines of a string list into a character stream for the tokenizer. Lines pass through a
 * Preprocessor given the defined macros. Empty lines and lines starting with // after trimming are
 * skipped, and each remaining line is returned character by character followed by a line feed.
 * line, pos and max track the current line; valid turns false once the source runs out, after
 * which every read returns 65535.
 */
package quabedex.base.filesystem;

import java.util.ArrayList;

import quabedex.base.ApplicationContext;
import quabedex.base.StringList;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.linesources.ILineSource;
import quabedex.base.linesources.Preprocessor;
import quabedex.base.linesources.StringListLineSource;
import quabedex.tokenizer.IQReader;

/**
 * a compound character stream built from a String list
 */
public class LineSourceCharacterStream implements IQReader {
    private static final char CARRIAGE_RETURN = 0x0D;
    private static final char LINE_FEED = 0x0A;

    private final ApplicationContext applicationContext;
    private final ILineSource lineSource;
    /**
     * False once the line source returns null; readNextCharValue then no longer touches line.
     */
    private boolean valid;
    private String line;
    private int max, pos;

    public LineSourceCharacterStream(
            String filename, StringList sl,
            String surveyName, IResourceAccess ra,
            ApplicationContext applicationContext,
            String[] definedMacros) {
        this.applicationContext = applicationContext;
        StringListLineSource lss = new StringListLineSource(filename, sl, surveyName, ra, applicationContext);
        this.lineSource = new Preprocessor(lss, definedMacros);
        resetCharStream();
    }

    /**
     * Clears the position and loads the first usable line; the constructor calls this so the
     * stream is ready at once.
     */
    public void resetCharStream() {
        line = null;
        pos = max = 0;
        valid = false;
        handleNextLine();
    }

    private void handleNextLine() {
        valid = false;
        for (; ; ) {
            line = lineSource.getNextLine();
            if (line == null) {
                break; // no more non-empty non-comment lines!
            }
            if (line.isEmpty()) {
                // must not emit empty lines
            } else if (line.trim().startsWith("//")) {
                // must not emit comments
            } else {
                // found good line
                line += LINE_FEED;
                valid = true;
                pos = 0;
                // max is the index of the appended line feed: "ab" becomes "ab\n" with max 2, so
                // a, b and the line feed are returned before the next line is fetched.
                max = line.length() - 1;
                break;
            }
        }
    }

    @Override
    public int readNextCharValue() {
        if (!valid) {
            // no more data, just return EOF
            return 65535;
        }

        // retrieve next char
        char result = line.charAt(pos);

        // skip pointer
        movePointer();

        return result;
    }

    @Override
    public String getFilenameOrNull() {
        return lineSource == null ? null : lineSource.getActualFilenameOrNull();
    }

    @Override
    public Integer getLineNumber() {
        return lineSource == null ? 0 : lineSource.getLineNumber();
    }

    @Override
    public ArrayList<String> getMessages() {
        return lineSource.getMessages();
    }

    @Override
    public void addMessageTest(String message) {
        lineSource.addMessage(message);
    }

    @Override
    public ApplicationContext getAppContext() {
        return applicationContext;
    }

    /**
     * Advances within the line until the line feed at max has been returned, then loads the next
     * line, which may set valid to false.
     */
    private void movePointer() {
        if (pos < max)
            ++pos;
        else {
            // need a new line
            handleNextLine();
        }
    }
}
