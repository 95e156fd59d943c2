/*
 * Posts a JSON body to a URL and parses the JSON response into the interview. init builds the URL
 * and body text entities from tokens 0 and 2. perform sends the body as UTF-8 with an explicit
 * content type and length, then reads the response lines joined by "\n". The joined text goes to
 * parseJsonString, exceptions are printed, and the finally block closes both streams.
 */
package quabedex.base.qactions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;

/**
 * <pre>
PostJsonAction (IQAction):

Parameters: url , data

The data is posted as json, the response is expected to be json and is parsed into the interview.
 * </pre>
 *
 */
class PostJsonAction implements IQAction {
    private final Token[] tokens;
    private TextEntity data;
    private InterviewDocument interview;
    private TextEntity url;

    PostJsonAction(final Token[] tokens) {
        this.tokens = tokens;
    }

    @Override
    public void perform() {
        // do request, get jsonstring, put in interview!

        final StringBuilder response = new StringBuilder();
        HttpURLConnection conn = null;
        DataOutputStream dataoutputstream = null;
        BufferedReader in = null;

        try {
            final String ourl = url.toString();
            final URL urla = new URL(ourl);

            conn = (HttpURLConnection) urla.openConnection();
            if (data != null) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "application/json; charset=utf8");
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                // Content-Length counts the bytes after UTF-8 encoding, not the characters, so "ü"
                // counts as 2.
                final byte[] authorizationBytes = data.toString().getBytes(
                        "UTF-8");
                final int postLen = authorizationBytes.length;
                conn.setRequestProperty("Content-Length",
                        Integer.toString(postLen));
                dataoutputstream = new DataOutputStream(
                        conn.getOutputStream());
                dataoutputstream.write(authorizationBytes, 0, postLen);
                // The output stream is closed once the body is written, before getInputStream
                // requests the response.
                dataoutputstream.close();
            }

            // Get the response
            in = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), Charset.forName("UTF-8")));
            String line;
            String sep = "";
            // The lines are joined with "\n" between them and no trailing newline, the same way
            // HttpRequestAction joins them.
            while ((line = in.readLine()) != null) {
                response.append(sep).append(line);
                sep = "\n";
            }

            // Parsing runs only after the whole response has been read; any exception before this
            // point skips it.
            interview.parseJsonString(response.toString());
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not prevent
            // closing the other.
            if (dataoutputstream != null) {
                try {
                    dataoutputstream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void init(InterviewDocument vs) {
        // set all variables
        this.interview = vs;

        // Only token positions 0 and 2 are read; the token at position 1 is not inspected.
        url = this.interview.createTextEntity(null, tokens[0].getText()); // url
        url.initVar(vs);

        data = this.interview.createTextEntity(null, tokens[2].getText()); // data
        data.initVar(vs);

    }
}
