/*
 * Supplies JSON-rendering screens to the interview and writes the finished page and error
 * responses as JSON. Both createQScreen overloads return JSONQScreen instances. showFinishedScreen
 * assembles a JsonScreen step by step: renderer content and finish code, an optional auto-forward,
 * joined assertion messages and the survey's "finished.msg" text. Only then is the result
 * serialized to the writer.
 */
package quabedex.renderer.json;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import quabedex.base.QPrintStream;
import quabedex.base.StringList;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.export.JsonScreen;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLApplicationContext;
import quabedex.html.qview.HTMLQScreen;
import quabedex.html.server.JsonRequestHandler;
import quabedex.interview.InterviewDocument;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.assertions.AssertionResultEntity;
import quabedex.interview.helpers.ForwardEntity;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.questions.Question;
import quabedex.interview.screens.QScreen;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

/**
 * render a json representation of the current screen
 */
public class JSONApplicationContext extends HTMLApplicationContext {

	public JSONApplicationContext(QPrintStream out) {
		super(out);
	}

	@Override
	public QScreen createQScreen(String name, QTemplate template, Token[] tokens, Map<String, Question> actions,
			InterviewDocument owner, IResourceAccess repository, QScreenProperties properties) {
		// The repository argument is accepted here but not passed on to JSONQScreen.
		return new JSONQScreen(name, template, tokens, actions, owner, repository, properties);
	}

	@Override
	public QScreen createQScreen(Question question, InterviewDocument owner) {
		return new JSONQScreen(question, owner);
	}

	@Override
	public void showFinishedScreen(PrintWriter writer, InterviewDocument doc, AssertionResult assertionResult,
			ValueHolder finishCode) throws Exception {
		String survey = doc.getSurveyName();
		IResourceAccess repository = doc.getRessourceAccess();
		// A screen built without a question serves only as the source of renderer content for the
		// finished page.
		HTMLQScreen qs = new HTMLQScreen(null, doc);
		JsonScreen screen = new JsonScreen(qs, false);

		try {
			screen.addRendererContent(qs, true);
			screen.setFinishCode(finishCode);
		} catch (Exception ex) {
			screen.addExceptionTrace(ex.getStackTrace());
		}

		ForwardEntity forw = doc.getValidForwardEntity();
		// Auto-forward is set only when the forward target has a non-empty href.
		if (forw != null && forw.href().length() > 0) {
			screen.setAutoforward(forw.getDelay());
			screen.setAutoforwardUrl(forw.href());
		}

		String errmsg = "";
		List<AssertionResultEntity> listPerValue;
		if (assertionResult != null && (listPerValue = assertionResult.getEntityList(Assertion.OWNER_ALL, null)) != null) {
			// Messages are joined with "<br>", e.g. "a" and "b" give "a<br>b"; a null entity list
			// adds nothing.
			for (AssertionResultEntity ae : listPerValue) {
				if (!errmsg.isEmpty()) {
					errmsg += "<br>";
				}
				errmsg += ae.msg;
			}
		}

		if (StringTools.notNullOrEmpty(errmsg)) {
			screen.addErrorMessage(errmsg);
		}

		StringList sl = repository.getTextResource(survey, "finished.msg");
		// A missing "finished.msg" resource yields an empty entity, and then no message is set.
		TextEntity te = doc.getTextEntities().createTextEntity("_finishedmsg", (sl != null) ? sl.toString() : "");
		// The entity is bound to the document before toString() is read.
		te.initVar(doc);
		String text = te.toString();
		if (StringTools.notNullOrEmpty(text)) {
			screen.setMessage(text);
		}

		String json = StringTools.toJson(screen);
		writer.write(json);
	}

	@Override
	public void toErrResponse(PrintWriter out, InterviewDocument doc, String message) {
		JsonRequestHandler.writeAsJson(out, new ResponseFrame(message));
	}
}
