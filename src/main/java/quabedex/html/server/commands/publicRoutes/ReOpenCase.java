/*
 * Opens a stored case and writes its current screen as HTML, in read-only mode for this route. The
 * revive route uses the same reOpenCase method with readOnly false. A plain lfd is accepted only
 * when login parameters authenticate; otherwise it must be encrypted. A server-side lock on the
 * survey and lfd is held for the whole operation. The frame is built from stored data, or under
 * WebCATI looked up among open frames, and can be moved to a requested screen. In read-write mode
 * the finish code, quotas and ID state are reset before routing renders the page.
 */
package quabedex.html.server.commands.publicRoutes;

import de.jalvivan.q.webcati.APIAccess;
import de.jalvivan.q.webcati.exceptions.CatiRequestFailedException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Resources;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;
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
import quabedex.html.server.login.LoginID;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.interview.routing.RoutingNode;

/**
 * Reopen an existing case in read-only mode.
 *
 * <p>
 * <tt>startreadonly?survey=<name>&amp;lfd=<number></tt> +
 * HTML-Output
 */
@Route("startreadonly")
public class ReOpenCase extends ServletCommand {

    @Override
    public void process(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // The read-only route passes true, which skips the revive steps and clears the progress
        // bar instead.
        reOpenCase(request,response.getWriter(),true);
    }

    /**
     * readOnly selects between viewing a case and reviving it; everything is written to the given
     * writer, and errors never propagate to the caller.
     */
    protected void reOpenCase(final HttpServletRequest request, final PrintWriter writer, final boolean readOnly) {

        final String surveyName = request.getParameter("survey"),
                     atScreen = request.getParameter("atscreen");
        String lfd = request.getParameter("lfd");

        if( StringTools.anyNullOrEmpty(surveyName,lfd) ) {
            writer.write("Invalid request: Bad parameter survey or lfd.");
            return;
        }

        final IResourceAccess resource = this.server.getFileAccess();
        // Valid lcompany/lname/lpass parameters allow a plain lfd; without them the lfd must
        // decrypt, or the request is refused.
        if( LoginID.getLoginViaParameter(request, "lcompany", "lname", "lpass", resource) == null ) {
            /*
             * Without a login the lfd has to be passed encrypted.
             */
            lfd = Utils.decryptLfd(lfd);
            if( lfd == null ) {
                writer.write("Invalid request: Bad lfd encryption.");
                return;
            }
        }

        final JavaSession session = JavaSession.from(request);

        try {

            // The outer finally releases this lock on every exit, including the early returns
            // inside the inner try.
            this.server.lockSession(surveyName, lfd);

            HTMLMainFrame frame = null;

            try {

                /*
                 * Check access rights
                 */
                final List<String> errorMessages = new LinkedList<>();
                // In read-only mode checkReadOnlyLfd yields the lfd the frame will carry, or null
                // after adding reasons to errorMessages. Each reason is then written out and
                // nothing is opened. In read-write mode the request lfd is used unchanged.
                final String nlfd = !readOnly ? lfd : this.server.checkReadOnlyLfd(surveyName, lfd, errorMessages);
                if( nlfd == null ) {
                    for( final String msg : errorMessages )
                        writer.write(msg);
                    return;
                }

                final var qRequest = new QServletRequest(request);
                final var params = new RequestParams(qRequest);

                /*
                 * Check if the requested data is still on the server
                 */

                final InterviewDataObject data = resource.getData(surveyName, lfd);
                // Data is fetched with the request lfd, while the frame is created with nlfd.
                if( data != null ) {
                    // Defines are stored as one space-separated string.
                    final String[] defines = data.getDefines().split(" ");
                    final String whitelist = data.getWhitelist();
                    final String respId = data.getRespID();
                    frame = this.server.createSurvey(request, surveyName, respId, nlfd, session, defines, whitelist, readOnly, true);
                    frame.load(data, params);
                    RequestUtils.readDataFile(params, frame, this.server.getPresetDataDir());
                    // Set after load and the preset data file, so the frame ends up with nlfd.
                    frame.setLfd(nlfd);
                }
                else if( ConfigStuff.isWebCati() )
                    frame = SurveysManager.findByLfdAndTouch(surveyName, nlfd, session);

                // Neither stored data nor a WebCATI frame was found. The response is delayed by
                // one second before returning, and the lock is released afterwards.
                if( frame == null ) {
                    writer.write("Couldn't enter case: No data found.");
                    Thread.sleep(1000);
                    return;
                }

                final InterviewDocument interviewDocument = frame.getInterviewDocument();
                interviewDocument.setInPostEditMode(false);
                RoutingNode routing = interviewDocument.getRouting();

                /*
                 * optionally jump to the requested screen
                 */
                if( StringTools.notNullOrEmpty(atScreen) ) {
                    // routing starts at the document's root and is narrowed to the requested
                    // screen's node only when find returns one.
                    try {
                        /*
                         * if the screen can't be resolved, the position stays unchanged
                         */
                        interviewDocument.getScreen(atScreen);
                        frame.setCurrentQuestion(atScreen);
                        interviewDocument.setCurrentScreen(atScreen);
                        final RoutingNode rs = routing.find(atScreen);
                        if( rs != null )
                            routing = rs;
                    }
                    catch(final Exception ex) {
                    }
                }
                /*
                 * revive case, when in readWrite mode
                 */
                if( !readOnly ) {
                    // Revival resets the finish code, counts the revival and logs it. The quotas
                    // the case had counted are returned and then cleared, so a later revive cannot
                    // decrement them again. The respondent ID is marked active.
                    routing.reviveFinishcode();
                    interviewDocument.incRevivals();
                    interviewDocument.writeLog(LOGLEVEL.INFO, "Case revived");
                    resource.quotaDec(surveyName, interviewDocument.getCQuota().toArray(new String[0]));
                    interviewDocument.clearCQuota();
                    resource.changeIDState(surveyName, interviewDocument.getMainframe().getRespID(), IDSTATE.active);

                    // set progress bar
                    interviewDocument.pBarProperties().dec();
                }
                else
                    interviewDocument.clearPBar();

                /*
                 * perform the startup event
                 */
                interviewDocument.performStartup(qRequest, true, !readOnly);
                // Renders HTML starting from the chosen routing node, which is the requested
                // screen's node when one was resolved.
                routing.perform(writer, null, true, this.server.getAppContext(), qRequest);
            }
            catch(final CatiRequestFailedException ex) {
                // CATI failures carry their own interview and HTML. That HTML is sent as the error
                // page, and the failure is logged both in the interview and through APIAccess.
                final InterviewDocument interview = ex.getInterview();
                this.server.getAppContext().toErrResponse(writer, interview, ex.getHtmlOutput());
                interview.writeErrorLog(ex.getMessage());
                APIAccess.logNoticeListCreate(ex);
            }
            catch(final Exception ex) {
                // Any other failure gets a generic survey log entry and a message to the client,
                // with a timestamp and stack trace printed to the console.
                resource.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Unexpected exception occured during SurveyServer.reOpenCase(). See application server console logs for details.");
                writer.write("Couldn't enter case: Unexpected error.");
                System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
                ex.printStackTrace();
            }

        }
        finally {
            // Unlocks with the same lfd that was locked, not nlfd, so the pair always matches.
            this.server.unlockSession(surveyName, lfd);
        }
    }
}
