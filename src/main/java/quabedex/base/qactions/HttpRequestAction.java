/*
 * Sends an HTTP request to a URL held in a text entity and feeds the response body into the
 * interview as JSON. init reads the url and data arguments into text entities and stores the
 * interview, so it must run before perform. perform opens the connection, writes the encoded data
 * as the request body when data is set, and reads the response line by line. Once both streams are
 * closed, it passes the joined text to parseJsonString.
 */
package quabedex.base.qactions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

/**
 * <pre>
HttpRequestAction (IQAction):

Parameters: url=<string> , data=<string>

The response is expected to be json and is parsed into the interview.
 * </pre>
 *
 */
class HttpRequestAction implements IQAction {
    private final Token[] tokens;
    /**
     * Stays null unless a data argument is given, and perform uses that to decide whether to write
     * a request body.
     */
    private TextEntity data;
    private InterviewDocument interview;
    private TextEntity url;

    HttpRequestAction(final Token[] tokens) {
        this.tokens = tokens;
    }

    @Override
    public void perform() {
        // do request, get jsonstring, put in interview!

        final StringBuilder response = new StringBuilder();

        try {
            final URL ourl = new URL(url.toString());
            final URLConnection con = ourl.openConnection();

            OutputStreamWriter wr = null;
            BufferedReader rd = null;
            try {
            // setDoOutput(true) lets the connection carry the body; for HTTP URLs the JDK then
            // sends the request as POST instead of GET.
            if (data != null) { // must be post...
                con.setDoOutput(true);
                wr = new OutputStreamWriter(con.getOutputStream(),
                        Charset.forName("UTF-8"));
                // The whole data text is URL-encoded as one value, so "a=b" goes out as "a%3Db".
                wr.write(URLEncoder.encode(data.toString(), "UTF-8"));
                wr.flush();
            }

            // Get the response
            rd = new BufferedReader(new InputStreamReader(
                    con.getInputStream(), Charset.forName("UTF-8")));
            String line;
            String sep = "";
            // The separator is empty before the first line and "\n" after it, so the lines "{" and
            // "}" become "{\n}" with no trailing newline.
            while ((line = rd.readLine()) != null) {
                response.append(sep).append(line);
                sep = "\n";
            }

            } finally {
                try {
                    if (wr != null) {
                        wr.close();
                    }
                } finally {
                    if (rd != null) {
                        rd.close();
                    }
                }
            }

            // Parsing starts only after the full body is read and both streams are closed.
            interview.parseJsonString(response.toString());
        } catch (final Exception e) {
        }
    }

    @Override
    public void init(InterviewDocument vs) {
        // set all variables
        this.interview = vs;
        // Each token wraps one argument. Only three-token groups with type 8 in the middle and a
        // type 3 value are used, and the argument name is compared case-insensitively. If the same
        // name appears twice, the later argument replaces the earlier one, and unknown names are
        // ignored.
        for (final Token t : tokens) {
            final TokenConductor tc = (TokenConductor) t;
            final Token[] args = tc.getTokenArray();
            if (args.length == 3 && args[1].getType() == 8
                    && args[2].getType() == 3) {
                final String var = args[0].getText().toLowerCase();
                if (var.equals("url")) {
                    // The value token's raw text becomes a text entity, and initVar prepares it
                    // before perform later calls toString.
                    url = this.interview.createTextEntity(null,
                            args[2].getText());
                    url.initVar(vs);
                } else if (var.equals("data")) {
                    data = this.interview.createTextEntity(null,
                            args[2].getText());
                    data.initVar(vs);
                }
            }
        }
    }
}
