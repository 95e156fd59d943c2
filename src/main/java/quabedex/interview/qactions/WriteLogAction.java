/*
 * Appends a CSV line to a named log file. init checks that the tokens are a quoted file name
 * followed by comma and quote pairs, then builds text entities for the name and for each column.
 * perform runs only when the mainframe is licensed and writes the base log fields followed by the
 * column texts.
 */
package quabedex.interview.qactions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.ID_SOURCE;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

class WriteLogAction implements IQAction {
	private InterviewDocument interview;
	private Token[] token;
	private TextEntity filename;
	private List<TextEntity> columns;

	WriteLogAction(Token[] t) {
		token = t;
	}

	@Override
	public void init(InterviewDocument interview) {
		if (token == null)
			return;
		this.interview = interview;
		ApplicationContext appContext = interview.getApplicationContext();
		//  writeLogfile("test", <text>,<text>,..)
		Token[] t = token;
		int anz = t == null ? 0 : t.length;
		boolean err = false;
		// The valid shape is a quote followed by comma and quote pairs, so the count must be odd
		// and at least 3; "log","a","b" has 5 tokens, while 4 tokens fail.
		if (anz < 3 || anz % 2 == 0 || !token[0].isQuote())
			err = true;
		else {
			// Odd positions must be commas and even positions quotes; any mismatch flags an error.
			for (int i = 1; anz > i; i = i + 2)
				if (!token[i].isComma() || !token[i + 1].isQuote())
					err = true;
		}
		if (err) {
			appContext.syntaxErrorOnDebug("writeLogfile: Invalid syntax");
			return;
		}
		filename = QTextList.create(null, token[0].getText(), this.interview);
		filename.initVar(this.interview);
		columns = new LinkedList<>();
		// Columns come from even indices 2, 4 and so on, skipping the commas.
		for (int i = 2; i < anz; i = i + 2) {
			TextEntity pte = QTextList.create(null, token[i].getText(), this.interview);
			pte.initVar(this.interview);
			columns.add(pte);
		}
		token = null;
	}

	@Override
	public void perform() {
		// check license
		if(!interview.getMainframe().isLicensed())
			return;
		// columns stays null when init found a syntax error, so nothing is logged.
		if (columns == null)
			return;
		// The line starts with the fields from getCsvLogBase. It is written through database
		// access on a server version or when ids come from the database, otherwise through
		// resource access.
		List<String> csvLine = StringTools.getCsvLogBase(interview);
		for(TextEntity te: columns)
			csvLine.add(te.toString());
		// Im Server-Fall oder bei ID-Quelle Datenbank wird ueber den Datenbankzugriff geschrieben
		(ConfigStuff.isServerVersion() || (interview.getSettings().getIdSource() == ID_SOURCE.database)
				? interview.getDatabaseAccess()
				: interview.getRessourceAccess())
				.add2Logfile(interview.getSurveyName(), filename.toString(), csvLine);
	}
}
