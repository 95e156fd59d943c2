/*
 * Writes a JSON snapshot of selected variables into a file in a survey's resources. init builds
 * text entities for the survey and the file name, and resolves each token's text to a named
 * variable. perform creates one DataEntity per variable holding its name and value string,
 * serialises the object with StringTools.toJson, and writes it as UTF-8.
 */
package quabedex.interview.qactions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.StringList;
import quabedex.base.interfaces.IQAction;
import quabedex.base.json.JSonRawDataObject;
import quabedex.base.misc.StringTools;
import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class WriteJsonAction implements IQAction {

	private InterviewDocument interview;
	private final String _survey;
	private final String fn;
	private TextEntity filename;
	private TextEntity survey;
	private Token[] qt;
	private List<NamedVariable> vars;

	WriteJsonAction(String id, String fn, Token[] qt) {
		this._survey = id;
		this.fn=fn;
		this.qt=qt;
	}

	@Override
	public void perform() {
		JSonRawDataObject obj = new JSonRawDataObject();
		for(NamedVariable v: vars) {
			DataEntity d = new DataEntity();
			d.setName(v.getName());
			d.setValue(v.getValueString());
			obj.getVariables().add(d);
		}
		StringList l = new StringList();
		l.add(StringTools.toJson(obj, true));
		// Both the survey and the file name are converted to strings at write time.
		interview.getRessourceAccess().writeFileToSurvey(survey.toString(),filename.toString() , l, "UTF-8");
	}
	
	@Override
	public void init(InterviewDocument interview) {
		// qt is cleared after the first init, so later calls are skipped.
		if (qt == null)
			return;
		this.interview= interview;
		filename = QTextList.create(null, fn, interview);
		filename.initVar(this.interview);
		survey = QTextList.create(null, _survey, this.interview);
		survey.initVar(this.interview);
		vars = new LinkedList<>();
		// Names that resolve to no variable are dropped, so the file lists only the variables that
		// were found, in token order.
		for(Token t : qt) {
			 NamedVariable v = this.interview.getVariable(t.getText());
			 if (v != null)
				 vars.add(v);
		}
		qt = null;
	}
}
