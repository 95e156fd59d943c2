/*
 * Runs a JavaScript snippet. init wraps the code of the single string token in a run() function
 * that starts with an empty save object and returns it, builds a text entity from that, and in
 * debug mode has the platform check it. perform hands the entity to the platform's script runner.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.Resources;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.PlatformSpecTools;
import quabedex.base.textentries.QTextList;
import quabedex.tokenizer.tokens.Token;

class ScriptAction implements IQAction {

	private static final String sPre="function run(){ var save = {};";
	private static final String sPost="return save; };";

	private final InterviewDocument vs;
	private final Token[] defTokens;
	private QTextList qtl=null;

	ScriptAction(Token[] defTokens, InterviewDocument vs) {
		this.vs = vs;
		this.defTokens = defTokens;
	}

	public void init(InterviewDocument vs) {
		ApplicationContext ctx = vs.getApplicationContext();

		if (defTokens.length != 1 || defTokens[0].getType() != 3) {
			ctx.syntaxErrorOnDebug("script: " + Resources.texts.get("ERR_SC_MISS_PARAM"));
			return;
		}
		String code = defTokens[0].getText();
		// E.g. code "save.x=1;" becomes "function run(){ var save = {};save.x=1;return save; };".
		qtl=new QTextList("", sPre+code+sPost, vs, true);
		qtl.initVar(vs);
		if(ctx.debug())
			PlatformSpecTools.getInstance().checkJSScript(qtl, ctx);
	}

	public void perform() {
		// qtl is null when init rejected the parameters, so nothing runs.
		if(qtl==null)
			return;
		PlatformSpecTools pl=PlatformSpecTools.getInstance();
		pl.runJsScript(vs, qtl);
		
	}

}
