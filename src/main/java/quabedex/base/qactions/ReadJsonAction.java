/*
 * Loads a JSON file into the interview. init builds a text entity from the name given to the
 * constructor. perform resolves that entity to a path, reads the file as UTF-8 when it exists, and
 * passes the whole content to the interview's JSON parser.
 */
package quabedex.base.qactions;

import java.io.File;

import quabedex.base.InterviewDocument;
import quabedex.base.StringList;
import quabedex.base.interfaces.IQAction;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;

class ReadJsonAction implements IQAction {

	/**
	 * Resolved again on each perform, so a name built from variables follows their current values;
	 * it is null until init runs.
	 */
	protected TextEntity filename;
	protected InterviewDocument interview;
	protected String fn;

	ReadJsonAction(String name) {
		fn = name;
	}

	public void perform() {
		try {
			String basicname = filename.toString();
			StringList data;
			// A missing file is skipped without notice, and read or parse failures are only
			// printed.
			if (new File(basicname).exists()) {
				data = new StringList();
				data.loadFromFile(basicname, "UTF-8");
				interview.parseJsonString(data.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void init(InterviewDocument vs) {
		this.interview = vs;
		this.filename = new QTextList(null, fn, interview);
		filename.initVar(interview);

	}

}
