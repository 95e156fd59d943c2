/*
 * Opens another app with string parameters. init splits the tokens at type 7 into a package name
 * followed by key/value pairs and turns each part into a text entity. perform resolves them to
 * strings and calls the platform tool's openApp. The call is made only on Android; elsewhere init
 * warns and perform does nothing.
 */
package quabedex.base.qactions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.Resources;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.PlatformSpecTools;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;

class RunAppAction implements IQAction {

	private TextEntity pPath;
	private final Token[] defTokens;
	private final Map<TextEntity, TextEntity> params;

	RunAppAction(Token[] defTokens) {
		this.defTokens = defTokens;
		params = new HashMap<>();
	}

	public void init(InterviewDocument vs) {
		ApplicationContext ctx = vs.getApplicationContext();
		if (!ConfigStuff.isAndroid()) {
			ctx.warningOnDebug("RunApp(): Only working in Q. Android");
		}
		List<Token[]> args = Token.split(defTokens, 7);
		// An odd count is required, meaning the package plus whole pairs; e.g. 5 parts give the
		// package and two pairs. On failure pPath stays null, so perform does nothing.
		if (args.size() < 1 || args.size() % 2 != 1) {
			ctx.syntaxErrorOnDebug("RunApp(): " + Resources.texts.get("ERR_SC_MISS_PARAM"));
			return;
		}
		// Only the first token of each part is used; any further tokens in a part are ignored.
		pPath = new QTextList("", args.get(0)[0].getText(), vs);
		pPath.initVar(vs);
		for (int i = 1; i < args.size(); i += 2) {
			TextEntity key = new QTextList("", args.get(i)[0].getText(), vs);
			TextEntity val = new QTextList("", args.get(i + 1)[0].getText(), vs);
			key.initVar(vs);
			val.initVar(vs);
			params.put(key, val);
		}
		
	}

	public void perform() {
		if (ConfigStuff.isAndroid()) {
			if (pPath != null) {
				String packageName = pPath.toString();

				Map<String, String> easyMap = new HashMap<String, String>();
				// Values are resolved on each perform, so they reflect the current variables; keys
				// that resolve to the same string overwrite each other in easyMap.
				for (TextEntity key : params.keySet()) {
					TextEntity val = params.get(key);
					easyMap.put(key.toString(), val.toString());
				}
				PlatformSpecTools.getInstance().openApp(packageName, easyMap);
			}
		}

	}

}
