/*
 * Renders an interview screen as JSON and handles next and back requests sent by a JSON client.
 * Both request paths first check that the posted "qname" matches this screen and that "_rpass"
 * equals the interview's random ID. A name mismatch re-renders this screen with a navigation error
 * through postInvalidMessage and showQ. A failed pass check only logs and closes the writer. After
 * both checks, the next request captures the data and proceeds, while the back request calls back.
 */
package quabedex.renderer.json;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import quabedex.base.ApplicationContext;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.export.JsonScreen;
import quabedex.base.misc.StringTools;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.assertions.AssertionResultEntity;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.questions.Question;
import quabedex.interview.screens.QScreen;
import quabedex.interview.screens.QScreenProperties;
import quabedex.tokenizer.tokens.Token;

public class JSONQScreen extends QScreen {

	/**
	 * Taken from the owner document in both constructors; used for proceeding and for logging.
	 */
	private ApplicationContext appContext;

	public JSONQScreen(Question q, InterviewDocument owner) {
		super(q, owner);
		appContext = owner.getApplicationContext();
	}

	public JSONQScreen(String name, QTemplate template, Token[] body, Map<String, Question> actions,
			InterviewDocument owner, IResourceAccess repository, QScreenProperties properties) {
		super(name, template, body, actions, owner, properties);
		appContext = owner.getApplicationContext();
	}

	@Override
	public void postInvalidMessage(AssertionResult ar, PrintWriter out) throws Exception {
		// Non-exit failures redisplay this screen with the errors; exit failures hand control to
		// the document's abort.
		if (!ar.exit) {
			showQ(out, ar, SCREENRENDERREASON.error, null);
		} else {
			owner.abort(out, ar);
		}
	}

	@Override
	public void showQ(PrintWriter out, AssertionResult ar, SCREENRENDERREASON srr, ValueHolder vh) throws Exception {
		// The superclass runs first, before the JSON is built, so any state it sets up can appear
		// in the output.
		super.showQ(out, ar, srr, vh);
		boolean inividualError = properties.individualErrors(propertyVersion);
		JsonScreen screen = new JsonScreen(this, false);
		screen.addRendererContent(this, false);
		content.setNotFlt();
		if (ar != null) {
			// With individual errors enabled only this screen's own messages are listed; otherwise
			// all owners' messages are.
			List<AssertionResultEntity> listPerValue = ar.getEntityList(inividualError ? Assertion.OWNER_SCREEN : Assertion.OWNER_ALL, name);

			for (AssertionResultEntity ae : listPerValue) {
				screen.addErrorMessage(ae.msg);
			}
		}
		String json = StringTools.toJson(screen);
		out.write(json);
	}

	private boolean checkScreenName(String rNameScreen, PrintWriter out, QServletRequest servletAccess)
			throws Exception {
		boolean screenok = name.equals(rNameScreen);
		// The mismatch case reuses the normal error path, so the client gets this screen again
		// with the browser navigation message.
		if (!screenok) { // answer from wrong screen !
			AssertionResult ar = new AssertionResult();
			ar.setValid(false);
			ar.exit = false;
			ar.entities.add(new AssertionResultEntity(interview().getTextEntities().getBrowserNavMsg()
					.getText(false), Assertion.OWNER_QUESTION, name));
			postInvalidMessage(ar, out);
		}
		return screenok;
	}

	@Override
	public void setPBar() {
		pbar.setCurrent(pbarCounter);
	}

	@Override
	public void triggerNext(PrintWriter writer, RequestParams params, QServletRequest servletAccess) throws Exception {
		// The superclass and the progress bar update run before any validation, even for requests
		// that are rejected later.
		super.triggerNext(writer, params, servletAccess);
		setPBar();
		String screenname = params.getValue("qname");
		if (checkScreenName(screenname, writer, servletAccess)) {
			String requestRandomPass = params.getValue("_rpass");
			// Data is captured before proceed, so proceed sees the new answers.
			if (interview.getRandomID().equals(requestRandomPass)) {
				captureData(params);
				proceed(writer, appContext, servletAccess);
			} else {
				appContext.println("\n-- random pass check failed --");
				// A failed pass check gets no JSON body; the stream is simply closed, and any
				// close failure is only logged.
				try {
					writer.close();
				} catch (Exception e) {
					appContext.println(e);
				}
			}
		}
	}

	/**
	 * called each time the back button is requested. The client json code must
	 * fill in the name of this screen in the parameter "qname" and the
	 * interview's random pass in "_rpass". If both checks are ok, the call is
	 * forwarded to back()
	 */
	@Override
	public void triggerBack(PrintWriter writer, RequestParams params, QServletRequest servletAccess) throws Exception {
		String screenName = params.getValue("qname");
		if (checkScreenName(screenName, writer, servletAccess)) {
			String requestRandomPass = params.getValue("_rpass");
			// Unlike triggerNext, back does no data capture and no progress bar update.
			if (interview.getRandomID().equals(requestRandomPass)) {
				back(writer, servletAccess);
			} else {
				appContext.println("\n-- random check failed --");
				try {
					writer.close();
				} catch (Exception e) {
					appContext.println(e);
				}
			}
		}
	}
}
