package quabedex.interview.variables;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.util.Map;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * Named variable whose value comes from a compute definition. It either wraps an assignable
 * variable, which reads and writes pass through to, or wraps a non-assignable statement, which
 * makes it read-only after init.
 */
public class ComputeVar extends NamedVariable implements IValueHolderAssignable {
	private boolean readOnly;
	private Token[] defTok;
/*
 * labels for this compute statement
 */
	private LabelGroup labels;
	
	// Variable object we assign to
	private IValueHolderAssignable variable;
	
	
     // parsed statement that is not assignable; may be null
	private Variable complexStatement;
	
	/**
	 * Guards init so the definition is parsed at most once; both constructors start with it false.
	 */
	private boolean initialised;

	
	/**
	 * create ComputeVar of name, with definition in tok
	 * @param name
	 * @param reader
	 * @param tok
	 * @param interview
	 * @throws Exception
	 */
	public ComputeVar(String name, IQdotScriptReader reader, Token[] tok, InterviewDocument interview) throws Exception {
		super(name, interview);
		defTok = tok;
		asciiFormat = null;
		type = Variable.VARTYPE.COMPUTE;
		ApplicationContext ctx = interview.getApplicationContext();
		// Consumes the option lines that follow the definition. The first unrecognised line is
		// pushed back so the caller's parser sees it.
		VARLOOP:
		while ((reader != null) && reader.hasMore()) {
			// Lines without tokens leave done true and are skipped without ending the loop.
			boolean done = true;
			Token[] tk;
			if (((tk = reader.getTokens().getTokenArray()) != null) && (tk.length > 0)) {
				SCRIPT_COMMAND i;
				i = SCRIPT_COMMAND.find(tk[0].toLowerCase());
				switch(i) {
				case labels:
					QTemplate.Companion.checkForMultipleDefinition(ctx, i, labels);
					labels = ParserTools.parseLabels(tk, name, interview);
					// CATI address variables keep no labels; the parsed group is dropped after the
					// error is reported.
					if (isCatiAddressVar()) {
						labels = null;
						ctx.syntaxErrorOnDebug(String.format("labels not allowed at CATI address variable [%s]", name));
					}
					break;
				case exporttext:
					QTemplate.Companion.checkForMultipleDefinition(ctx, i, getExportText());
					setExportText(ParserTools.getStringParam(tk,ctx));
					break;
				case exporttitle:
					QTemplate.Companion.checkForMultipleDefinition(ctx, i, getExportTitle());
					setExportTitle(ParserTools.getStringParam(tk,ctx));
					break;
				case json:
					QTemplate.Companion.checkForMultipleDefinition(ctx, i, getJson());
					String s = ParserTools.getStringParam(tk,ctx);
					setJson(s);
					// The json text is only checked here: invalid content logs a warning but stays
					// stored.
					try {
						StringTools.fromJson(s, Map.class);
					} catch(Exception e) {
						ctx.warningOnDebug("Invalid Json content: " + s);
					}
					break;
				default:
					done =  false;
				}
			}
			if (!done) {
				reader.pushback();
				break VARLOOP;
			}
		}
	}

	/** 
	 * simplified ComputeVar without defTok<br>
	 * initializedVar must not be null - ComputeVar needs a value
	 * @param name
	 * @param initializedVar
	 * @param interview
	 */
	public ComputeVar(String name, IValueHolderAssignable initializedVar, InterviewDocument interview) {
		super(name, interview);
		variable = initializedVar;
		complexStatement = null;
		asciiFormat = null;
		initialised = false;
		type = Variable.VARTYPE.COMPUTE;
	}
	/**
	 * clear this variable (if not readonly) 
	 */
	@Override
	public void clear() {
		// Read-only variables, meaning those with a complex statement after init, ignore clear.
		if (readOnly) {
			return;
		}
		setValueHolder(ValueHolder.createWithMissing());
	}
	/**
	 * get the ValueHolder involved <br>
	 * if this ComputeVar has been instantiated by a ComplexStatement , return 
	 * valueholder from statement - otherwise the return the variable's valueholder
	 * @return
	 */
	@Override
	public ValueHolder getValueHolder() {
		if (complexStatement != null) {
			return complexStatement.getValueHolder();
		} else {
			return new ValueHolder(variable.getValueHolder());
		}
	}
	/**
	 * return printed format of value <br>
	 * if this ComputeVar has a ValueLabel matching its ValueHolder - return that value<br>
	 * else return getValueHolder()
	 */
	@Override
	public String getText() {
		ValueLabel lbl = null;
		ValueHolder hold = getValueHolder();
		if (labels != null) {
			lbl = labels.findValueLabel(hold);
		}
		return lbl == null? super.getText() : lbl.text();
	}
	/**
	 * set the ValueHolder of this variable<br> if read only, do nothing
	 * @param newHolder
	 */
	@Override
	public void setValueHolder(ValueHolder newHolder) {
		if (readOnly) {
			return;
		}
		// Without a wrapped variable the write is dropped; a complex statement never receives
		// values.
		if (variable != null) {
			variable.setValueHolder(newHolder);
		}
	}

	
	public void setLabels(LabelGroup grp) {
		labels = grp;
	}

	@Override
	public void setTranslatable(boolean flag) {
		super.setTranslatable(flag);
		if (labels != null) {
			for (TextEntity te: labels.getTextEntities()) {
				te.setToLrs(flag);
			}
		}
	}

	/**
	 * create CSV cell for this compute var
	 */
	@Override
	public String[] getCSVCells(String dataString) {
		String[] tar = {""};
		ValueHolder value = new ValueHolder(dataString);
		if (value.isNotMissing()) {
			tar[0] = "" + floatToDataFormat.format(value.getValue());
		}
		return tar;
	}
	
	/**
	 * return defstring of this compute var
	 */
	public String getDefString() {
		if (complexStatement != null) {
			return complexStatement.getDeclaration();
		}
		return variable.getDeclaration();	
	}
	

	
	@Override
	public AsciiFormatDescriptor getDefaultAsciiFormat() {
		return new AsciiFormatDescriptor(1,20,"#.######");
	}

	/**
	 * get LabelGroup of this ComputeVar
	 * @return may be null
	 */
	public LabelGroup labels() {
		return labels;
	}

	
	@Override
	public boolean valueEqualTo(ValueHolder vh) {
		if (complexStatement != null) {
			return complexStatement.valueEqualTo(vh);
		}
		return variable.valueEqualTo(vh);
	}

	@Override
	public boolean isAssignable() {
		if (complexStatement != null) {
			return complexStatement.isAssignable();
		}
		return variable.isAssignable();
	}


	@Override
	public String getValueString() {
		return getValueHolder().dataString();
	}

	
	// set the value for this compute statement

	@Override
	public void setStringValue(String newValue) {
		if (readOnly)
			return;
		variable.setStringValue(newValue);
	}

	/**
	 * Parsing is deferred to init, when all other variables can be assumed initialised.
	 */
	@Override
	public void init() {
		if (!initialised) {
			initialised = true;
			if (defTok != null) {
				Variable statement = ComputeParser.parse(defTok,interview);
				if (statement != null) {
					// An assignable result becomes the write target; anything else is only read
					// through complexStatement.
					if (statement instanceof IValueHolderAssignable) {
						variable = (IValueHolderAssignable) statement;
					} else {
						complexStatement = statement;
					}
				} 
				// Tokens are released once parsed; the initialised flag keeps them from being
				// needed again.
				defTok = null; //->gc
			}
			if (complexStatement != null) {
				complexStatement.init();
				// From here on, clear, setValueHolder and setStringValue are no-ops for this
				// variable.
				readOnly = true;
			}
		}
		
	}

	@Override
	public GtcIncludeMeta createExportedInc(Colmap cm,StringList sl) {
		ColmapEntry ce = cm.get(name);
		// Variables absent from the column map are not exported; null tells the caller to skip
		// them.
		if (ce == null) {
			return null;
		}
		int scol = ce.getStartColumn();
		int wpv = ce.getWidthPerValue();
		sl.add("");
		String localName = interview.getExportName(name);
		// Written under the export name, not the internal name; start column and width come from
		// the colmap entry.
		sl.add(String.format("SingleQ %s = %d %d;", localName, scol, wpv));
		if (exportText != null) {
			sl.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(exportText.toString())));
		}
		if (exportTitle != null) {
			sl.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(exportTitle.toString())));
		}
		if (labels != null) {
			sl.add("labels=");
			labels.createGESSScript(sl,"");
			sl.add(";");
		}

		GtcIncludeMeta gim = new GtcIncludeMeta();
		gim.getChaptervars().put(localName, chapter);
		// Labelled variables are tabulated as counts with a header; unlabelled ones only as means.
		if (labels != null) {
			gim.getForheader().add(localName);
			gim.getForcounts().add(localName);
		} else {
			gim.getFormeans().add(localName);
		}

		return gim;

		
	}
}
