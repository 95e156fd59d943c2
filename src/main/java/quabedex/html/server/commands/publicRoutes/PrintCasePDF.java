/*
 * Handles a request that renders one stored case as a PDF and sends it as the response. It checks
 * and decrypts the survey and lfd parameters, then uses an interview frame already open for that
 * case or builds a new one from the stored data and runs its startup. The interview document goes
 * to TexManager, which produces a file that is streamed to the client and then deleted. Each
 * failure is written to the survey log and answered with an error page.
 */
package quabedex.html.server.commands.publicRoutes;

import de.jalvivan.tex.TexManager;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.StringTools;
import quabedex.base.misc.Utils;
import quabedex.html.RequestUtils;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.html.server.SurveysManager;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.JavaSession;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

/**
 * Creates a PDF of a case and streams it to the client.
 *
 * <p>
 * <tt>printcasepdf?survey=<name>&amp;lfd=<number></tt> +
 * PDF-Output
 */
@Route("printcasepdf")
public class PrintCasePDF extends ServletCommand {

    @Override
    public void process(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final String surveyName = request.getParameter("survey"),
                     lfdParam = request.getParameter("lfd");
        // Both parameters must be non-empty; otherwise a plain-text message is written and no PDF
        // is attempted.
        if( StringTools.anyNullOrEmpty(surveyName,lfdParam) ) {
            response.getWriter().write("Invalid request: Bad parameter survey or lfd.");
            return;
        }

        // On this route the lfd must always arrive encrypted; a null result means it could not be
        // decrypted.
        final String lfd = Utils.decryptLfd(lfdParam);
        if( lfd == null ) {
            response.getWriter().write("Invalid request: Bad lfd encryption.");
            return;
        }
        
        final JavaSession session = JavaSession.from(request);
        
        final var qRequest = new QServletRequest(request);
        final var params = new RequestParams(qRequest);
        
        // A frame that is already open for this case is rendered as it is, so load and startup are
        // skipped.
        HTMLMainFrame frame = SurveysManager.findByLfd(surveyName,lfd);
        if( frame == null ) {
            final InterviewDataObject data = this.server.getFileAccess().getData(surveyName, lfd);
            if( data == null ) {
                response.getWriter().write("Case not existing or in use.");
                return;
            }
            // The stored defines string is tokenized, and each token's text becomes one entry of
            // the array passed to createSurvey.
            final Token[] tokens = Token.split(data.getDefines());
            final String[] defines = new String[tokens.length];
            for( int i = 0; i < tokens.length; i++ )
                defines[i] = tokens[i].getText();
            
            // A new frame is built for the stored respondent ID and whitelist, with the decrypted
            // lfd.
            frame = this.server.createSurvey(request, surveyName, data.getRespID(), lfd, session, defines, data.getWhitelist(), false,false);
            try {
                // Startup runs only after the stored data has been loaded into the new frame.
                frame.load(data, params, true, false);
                frame.getInterviewDocument().performStartup(qRequest, false, false);
            }
            catch(final Exception ex) {
                // On failure the new frame's document is still used, both for the survey log entry
                // and for the localized print-PDF error text.
                final InterviewDocument interviewDocument = frame.getInterviewDocument();
                this.server.getFileAccess().addSurveyLog(LOGLEVEL.ERROR, interviewDocument, "Couldn't create PDF");
                this.server.getAppContext().toErrResponse(response.getWriter(), interviewDocument, 
                    interviewDocument.getTextEntities().getPrintPdfMsg().toString());
                return;
            }
        }
        final InterviewDocument interviewDocument = frame.getInterviewDocument();
        final File file = TexManager.createPdf(interviewDocument);
        // A null or missing file counts as a failed render and takes the error branch below.
        if( file != null && file.exists()) {      
            try {
                RequestUtils.streamFileTo(response, file, file.getName());
            }
            finally {
                // Deleting in finally removes the generated file even when streaming throws.
                file.delete();
            }
        }
        else {
            this.server.getFileAccess().addSurveyLog(LOGLEVEL.ERROR, interviewDocument, "Couldn't create PDF");
            this.server.getAppContext().toErrResponse(response.getWriter(), interviewDocument, 
                    interviewDocument.getTextEntities().getPrintPdfMsg().toString());
        }
    }
    
}
