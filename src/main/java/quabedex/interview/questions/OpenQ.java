/*
 * Free-text question whose answer lives in a single TextVar created by initStuff, which also adds
 * an optional no-missing assertion. In coordinate mode the variable holds a counter plus x/y
 * pairs, and the matching export names are registered. createScript mirrors the two modes.
 * Coordinate mode emits a counter column followed by one x and one y column per pair, while plain
 * mode emits a single open-text definition. Reporting returns the stored text.
 */
package quabedex.interview.questions;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.DATATYPE;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.interfaces.IScriptCreator;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JOpenAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.interview.variables.named.TextVar;

public class OpenQ extends AnswerableQ implements IScriptCreator {

	private boolean openCoords;
	private int maxNumCoords;

	public OpenQ(QTemplate template) {
		super(template);

		// These must be set before initStuff, which reads them through isOpenCoords and
		// getMaxNumCoords.
		openCoords = template.getOpenCoords();
		maxNumCoords = template.getMaxNumCoords();

		view = interview.getApplicationContext().createOpenQView(this, template.getScreenProperties());

		initStuff(template);

		// In post-edit mode "opens", every open question except UploadQ instances becomes
		// post-editable.
		if (interview.getPostEditMode() == POSTEDIT.opens && !(this instanceof UploadQ)) {
			postEditable = true;
		}
	}

	public boolean isOpenCoords() {
		return openCoords;
	}

	public int getMaxNumCoords() {
		return maxNumCoords;
	}

	@Override
	public void clear() {
		variable.clear();
	}

	@Override
	public GtcIncludeMeta createScript(VarIncSettings varIncSettings, StringList scriptlines, Colmap colmap, String varName, String prefix, boolean bUseFilter) {
		TextEntity help = getExportText();
		TextEntity te;
		GtcIncludeMeta varMeta = new GtcIncludeMeta();
		if (isOpenCoords()) {
			// Example: start column 100, width 4 and 5 values give the counter at 100, p1.x at
			// 104, p1.y at 108, p2.x at 112 and p2.y at 116.
			int y = 4;
			ColmapEntry col = colmap.get(varName);
			if (col == null) {
				// Coordinate mode returns null rather than empty metadata when the variable has no
				// column-map entry.
				return null;
			}
			int colstart = col.getStartColumn();
			int colwidth = col.getWidthPerValue();
			int columns = col.getNumValues();
			scriptlines.add(String.format("%sSingleQ %s = %d %d;", prefix, getExportName(varName + ".counter"),
			    colstart, colwidth));
			if (help != null) {
				te = help;
				scriptlines.add(String.format("%stext=\"%s\";", prefix, ParserTools.removeInvalidChars(te.toString())));
			}
			if ((te = getExportTitle()) != null) {
				scriptlines.add(String.format("%stitle=\"%s\";", prefix, ParserTools.removeInvalidChars(te.toString())));
			}
			// x and y columns follow the counter in steps of 4
			for (int i = 1; i <= columns / 2; i++) {
				String newVarName = varName + ".p" + i + ".x";
				String exportVarName = getExportName(newVarName);
				scriptlines.add(String.format("%sSingleQ %s = %d %d;", prefix, exportVarName, colstart + y,
				    colwidth));
				y += 4;
				newVarName = varName + ".p" + i + ".y";
				exportVarName = getExportName(newVarName);
				scriptlines.add(String.format("%sSingleQ %s = %d %d;", prefix, exportVarName,
				    colstart + y, colwidth));
				y += 4;
				varMeta.getFormeans().add(getExportName(String.format("%s.p%d.x", varName, i)));
				varMeta.getFormeans().add(getExportName(String.format("%s.p%d.y", varName, i)));
				varMeta.getChaptervars().put(getExportName(String.format("%s.p%d.x", varName, i)), this.getChapter());
				varMeta.getChaptervars().put(getExportName(String.format("%s.p%d.y", varName, i)), this.getChapter());
			}
		}
		else {
			NamedVariable.addOpnDef2VarIncScript(scriptlines, prefix, getExportName(varName), varMeta, this.getChapter());
			if (help != null) {
				te = help;
				scriptlines.add(String.format("%stext=\"%s\";", prefix, ParserTools.removeInvalidChars(te.toString())));
			}
			if ((te = getExportTitle()) != null) {
				scriptlines.add(String.format("%stitle=\"%s\";", prefix, ParserTools.removeInvalidChars(te.toString())));
			}
		}
		return varMeta;
	}

	@Override
	public JQuestion getReportDefinition() {
		JQuestion jq = super.getReportDefinition();
		jq.setType("open");
		return jq;
	}

	@Override
	public void getReportData(List<JAnswer> al) {
		JOpenAnswer oa = new JOpenAnswer();
		oa.setQuestionName(getName());
		oa.setText(variable.getText());
		al.add(oa);
	}

	/**
	 * Does nothing here.
	 */
	@Override
	public void setLabelOrder(String order, ApplicationContext aC) {
	}

	@Override
	List<TextEntity> getQuestionSpecificTextEntities() {
		return new LinkedList<TextEntity>();
	}

	protected void initStuff(QTemplate template) {
		String varName = getName();

		// Requires num(<name>) to be at least 1 with the template's alert text, and the assertion
		// is placed at the front of the assertion list.
		if (template.nomissing()) {
			String expression = "num(" + varName + ") ge 1 " + "\"" + template.missingAlertMessage() + "\"";
			assertions.addFirst(new Assertion(varName + "_assrt_nomiss", expression, interview, Assertion.OWNER_QUESTION, varName, Assertion.TYPE_NOMISSING));
		}

		variable = new TextVar(varName, interview);

		if (isOpenCoords()) {
			int pairs = getMaxNumCoords();

			// Example: 3 coordinate pairs give 7 values, a counter plus three x and three y
			// values, and the loop below runs 3 times.
			int cols = pairs * 2 + 1;
			// The per-value width of 4 matches the step of 4 that createScript uses between
			// coordinate columns.
			variable.setAsciiFormat(new AsciiFormatDescriptor(cols, 4, "plot", DATATYPE.m));
			interview.getVars().addVariable(variable);
			interview.addExportVarname(varName + ".counter");
			for (int i = 1; i <= cols / 2; i++) {
				interview.addExportVarname(String.format("%s.p%d.x", varName, i));
				interview.addExportVarname(String.format("%s.p%d.y", varName, i));
			}
		}
		else {
			interview.getVars().addVariable(variable, true);
		}
		// Routes this variable's export script through createScript.
		variable.setScriptCreator(this);
	}

	public String getText() {
		return variable.getText();
	}

	public void setText(String text) {
		variable.setText(text);
	}

}
