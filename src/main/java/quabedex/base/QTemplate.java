/*
 * Parses the script commands that make up one question or screen definition and keeps the parsed
 * values for later use. The constructor reads one token line at a time from the reader and maps
 * its first token to a SCRIPT_COMMAND. The matching case either stores a value and marks the line
 * as consumed, or leaves it unconsumed. The first unconsumed line is pushed back to the reader and
 * parsing stops, so the enclosing parser sees it next. After the loop, the definition's own filter
 * is combined with any active set filters, and the accessors expose the results, some with
 * defaults applied.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import quabedex.base.assertions.Assertion;
import quabedex.base.assertions.ConditionalAssertion;
import quabedex.base.chapter.Chapter;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.enums.TEXTFIELD;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.Datalist;
import quabedex.base.labelentities.LabelGroup;
import quabedex.base.misc.StringTools;
import quabedex.base.qactions.QActionBlock;
import quabedex.tokenizer.TokenizerException;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

/**
 *<pre>
 * 
 * Baseline class to establish question/screen properties
 * -------------------------------------------------------
 * Reads the script commands of a question or screen
 * definition until a command is found that does not
 * belong to it; that command is pushed back to the reader.
 * </pre>
*/
public class QTemplate {
	/**
	 * Numbering for generated assertion names, starting at 1 and shared by assert and if lines,
	 * e.g. "q1_assrt_1", "q1_assrt_2". It advances even when the line is rejected, so names can
	 * skip numbers.
	 */
	private int assertCount = 1;
	private InterviewDocument interview;
	private String name;
	private QTYPE type;
	private ApplicationContext appContext;
	private String surveyName;
	private LinkedList<Assertion> assertions;
	private QScreenProperties screenProperties;
	/**
	 * nomissing starts from the constructor argument and can be overridden by a nomissing command;
	 * gridopennomissing is only set through its setter.
	 */
	private boolean nomissing, gridopennomissing;
	/**
	 * Taken from the constructor only; no script command changes it.
	 */
	private int multiexportlimit;
		
	/**
	 * One LabelGroup per accepted gridlabels command, kept in script order.
	 */
	private LinkedList<LabelGroup> gridLabels;
	/**
	 * TreeMap keyed by start value, so iteration runs in ascending order; each insertlabels
	 * command replaces the whole map, and it stays null if the command never appears.
	 */
	private Map<Integer, LabelGroup> insertLabels;
	/**
	 * Filled by srcreplace lines; repeated keys are all passed to add.
	 */
	private RequestParams replaceParams; // key/value pairs given by srcreplace
	/**
	 * glcount is the suffix for gridlabels group names and advances only when a group was parsed;
	 * maxNumCoords keeps its default of 30 unless a coordinates command gives a valid count.
	 */
	private int glcount, maxNumCoords;
	private String jsHandler;
	private String anchorText;
	/**
	 * Each block comes from its own *actionblock command and may be parsed even for a screen,
	 * where only an error is reported.
	 */
	private QActionBlock initActionBlock, preAssertionActionBlock, continueActionBlock, backActionBlock;
	private String sortOrder, sortID;
	
	/**
	 * Set by both restrict and griditemrestrict; a later line of either kind replaces the earlier
	 * node.
	 */
	private ConditionNode restrict;
	
	/**
	 * These flags are set only by the bare command with no arguments; a form with arguments is not
	 * consumed.
	 */
	private boolean repeatGridAnchor, multipleErrors, postEditable, transpose, srandom, random;
	private OpenNumFormat format;
	private boolean bipolar;
	
	/**
	 * Stays 0 unless a showmaxlabels command sets it.
	 */
	private int showMaxLabels;
	private List<String> extensions;
	/**
	 * Null means no maxfilesize was given; getMaxfilesize then returns 256.
	 */
	private Integer maxfilesize;
	private String fileViolationMsg;

	private boolean openCoords;
	private int oversize;
	private int labelrepeat;
	/**
	 * Raw tokens of the brace group from gridlabelrestrict, kept unparsed.
	 */
	private Token[] gridLabelRestrict;

	/**
	 * Written by both the labels and griditems commands, so defining both triggers the
	 * multiple-definition check.
	 */
	private LabelGroup labels;
	private String htmlPost, htmlPre, label, postInterviewerHelptext, preInterviewerHelptext, postHelptext, 
	preHelptext, htmlPostText, htmlPreText;
	private StringList gridLabelHeader,  gridLabelFooter;
	/**
	 * Text resources loaded per survey through the resource access; a later srcN line of the same
	 * number replaces the earlier one.
	 */
	private StringList src4, src3, src2, src1;
	/**
	 * The definition's own filter; once parsing ends, it may be replaced by a combination with the
	 * active set filters.
	 */
	private ConditionNode flt;
	private LabelGroup htmlLabels;
	private String shareLabels;
	private LabelGroup addLabels;
	private String screenText, json, javascript, css;
	private Datalist datalist;
	
	/** export text and export title */
	private ExportText exportText, exportTitle;
	/** question text and title */
	private String qtext, title;

	/**
	 * Labels of the chapters passed to setChapter, in list order; null when there are none.
	 */
	private String[] chapter;

	/**
	 * Parses the whole definition during construction, so the reader must be positioned just after
	 * the question or screen header. The parameter i is passed unchanged to every Assertion and
	 * ConditionalAssertion, and nomiss gives the starting value of nomissing.
	 */
	public QTemplate(String name, QTYPE type, IQdotScriptReader reader,
			InterviewDocument interviewDocument,
			QScreenProperties properties, boolean nomiss, int i,
			int multiexportlimit) throws Exception {
		TokenConductor tokenConductor;
		this.interview = interviewDocument;
		this.name = name;
		this.type = type;
		this.appContext = interview.getApplicationContext();
		// Used for the src1 to src4 text resources and for checking a datalist file.
		IResourceAccess ressourceAccess = interview.mainframe.getRessourceAccess();
		this.surveyName = interview.getSurveyName();
		this.assertions = new LinkedList<Assertion>();
		this.screenProperties = properties;
		this.nomissing = nomiss;
		this.multiexportlimit = multiexportlimit;
		gridLabels = new LinkedList<LabelGroup>();
		replaceParams = new RequestParams();
		// Grid label groups are numbered from 1, e.g. "q1_gl1".
		glcount = 1;			
		maxNumCoords = 30;
		
		// Each pass handles one command line; the loop ends when the reader is exhausted or a line
		// is not consumed.
		while(reader.hasMore()){
			boolean done = false;
			Token[] tokens = null;
			// On a TokenizerException, tokens stays null and the error is reported only in debug
			// mode. The line is then neither handled nor pushed back, so parsing continues with
			// the next line.
			try {
				tokenConductor = reader.getTokens();
				tokens = tokenConductor.getTokenArray();
			} catch (TokenizerException e) {				
				if (appContext.debug()) {
					appContext.syntaxError(String.format("question definition %s: %s", this.name, e.getMessage()));
				}
			}
			// Empty or failed lines are skipped without ending the definition.
			if (tokens != null && tokens.length > 0) {
				String command = tokens[0].toLowerCase();
				SCRIPT_COMMAND scriptCommand = InterviewDocument.getCommandBy(command);
				switch (scriptCommand) {
				case text:
					// The check runs before the assignment, so it only reports an existing value;
					// the new value still replaces it.
					checkForMultipleDefinition(appContext, command, this.qtext);
					qtext = ParserTools.getStringParam(tokens, appContext);
					done = true; break;
				case title:
					checkForMultipleDefinition(appContext, command, this.title);
					title = ParserTools.getStringParam(tokens, appContext);
					done = true; break;
				case exporttext:
					// A custom export text registers a text entity named after the question, e.g.
					// "q1_exporttext" for question q1.
					exportText = ExportText.getInstance(tokens, appContext);
					if(exportText != null && exportText.getTexttype() == TEXTFIELD.custom) {
						exportText.setCustomTextEntity(interview.createTextEntity(name + "_exporttext", exportText.getCustomText()));
					}
					done = true; break;
				case exporttitle:
					checkForMultipleDefinition(appContext, command, this.exportTitle); 
					exportTitle = ExportText.getInstance(tokens, appContext);
					if(exportTitle != null && exportTitle.getTexttype() == TEXTFIELD.custom) {
						exportTitle.setCustomTextEntity(interview.createTextEntity(name + "_exporttitle", exportTitle.getCustomText()));
					}
					done = true; break;
				case css:
					checkForMultipleDefinition(appContext, command, this.css);
					css = ParserTools.getStringParam(tokens, appContext);
					done = true; break;
				case javascript:
					checkForMultipleDefinition(appContext, command, this.javascript);
					javascript = ParserTools.getStringParam(tokens, appContext);
					done = true; break;
				case json:
					checkForMultipleDefinition(appContext, command, this.json);
					json = ParserTools.getStringParam(tokens, appContext);
					// The JSON is parsed into a Map only to detect errors. The raw string is
					// stored even when it is invalid, and a warning appears only in debug mode.
					try {
						StringTools.fromJson(json, Map.class);						
					} catch (Exception e) { 
						if(appContext.debug()) appContext.warning("Invalid Json content: "+json);
					}
					done = true; break;
				case datalist:
					// For any type other than numq, the line is consumed with a warning so that it
					// does not end the definition.
					if(this.type != QTYPE.numq) {
						appContext.warningOnDebug("datalist is applicable to GNumQ only");
						done = true;
						break;
					} 
					checkForMultipleDefinition(appContext, command, this.datalist);
					String datalistStr = ParserTools.getStringParam(tokens, appContext);
					// A parse failure leaves datalist unchanged. The referenced file is checked
					// only in debug mode and only when a datalist exists.
					try {
						datalist = StringTools.fromJson(datalistStr, Datalist.class);
					} catch (Exception e) {
						if(appContext.debug()) {
							appContext.syntaxError("Invalid datalist syntax: "+datalistStr);
						}
					}
					if(datalist != null && appContext.debug()) {
						ressourceAccess.validateDatalist(appContext, surveyName, datalist.getFile());
					}					
					done = true; break;
				case screentext:
					screenText = ParserTools.getStringParam(tokens, appContext);
					done = true; break;
				case labels:									
					checkForMultipleDefinition(appContext, command, this.labels);
					// The sort ID of the parsed group is set to the question name; a null result
					// is still consumed.
					labels = ParserTools.parseLabels(tokens, this.name, interview);
					if (labels != null)
						labels.setSortID(this.name);
					done = true; break;
				case addlabels:
					addLabels = ParserTools.parseLabels(tokens, this.name, interview);
					if (addLabels != null)
						addLabels.setSortID(this.name);
					done = true; break;
				case insertlabels:
					// parseInsertLabels decides whether the line counts as consumed; a false
					// result pushes it back and ends the definition.
					done = parseInsertLabels(tokens); 
					break;
				case sharelabels:
					shareLabels = ParserTools.getStringParam(tokens, appContext);
					done = true; break;
				case htmllabels:
					htmlLabels = ParserTools.parseLabels(tokens, this.name, this.name + "_html_", interview);
					if (htmlLabels != null)
						htmlLabels.setSortID(this.name);
					done = true; break;
				case assert_:						
					String assertName = this.name + "_assrt_" + this.assertCount;
					this.assertCount++;
					// Assertions need more than two tokens. A shorter assert line is not consumed
					// and ends the definition, although it still used up an assertion number.
					if (tokens.length > 2) {
						Token[] ifTokens = Token.copyRight(tokens, 0);
						assertions.add(new Assertion(assertName, ifTokens, interview, i, this.name, 2));
						done = true;
					}
					break;
				case if_:
					String conditionalAssert = this.name + "_assrt_" + assertCount;
					assertCount++;
					// Only an "if ... assert ..." form with more than four tokens becomes a
					// conditional assertion. Any other if line is pushed back so the surrounding
					// script parser can handle it.
					if (tokens.length > 4 && tokens[2].toLowerCase().equals("assert")) {
						assertions.add(new ConditionalAssertion(conditionalAssert,tokens,interview,i,this.name, 2)) ;						
						done = true;
					}
					break;
				case flt:
					// In set-filter-only mode, the line is consumed and ignored, with an error in
					// debug mode. Otherwise the second token must have type 8 and more than two
					// tokens must be present, or the line is pushed back.
					if (interview().isSetFilterOnly()) {
						if (appContext.debug()) {
							appContext.syntaxError("screen/question " + name + ": "
									+ Resources.texts.get("ERR_SETFILTERONLY"));
						}
						done = true;
					} else {
						if (tokens.length > 2 && tokens[1].getType() == 8) {
							checkForMultipleDefinition(appContext, command, this.flt);	
							this.flt = new ConditionNode(tokens);
							done = true;
						}
					}
					break;
				case src1:
					// src1 to src4 load the named text resource for the current survey.
					src1 = ressourceAccess.getTextRessource(surveyName, ParserTools.getStringParam(tokens, appContext));
					done = true;
					break;
				case src2:src2 = ressourceAccess.getTextRessource(surveyName, ParserTools.getStringParam(tokens, appContext));
					done = true;
					break;
				case src3:src3 = ressourceAccess.getTextRessource(surveyName, ParserTools.getStringParam(tokens, appContext));
					done = true;
					break;
				case src4:src4 = ressourceAccess.getTextRessource(surveyName, ParserTools.getStringParam(tokens, appContext));
					done = true;
					break;
				case htmlpretext:
					checkForMultipleDefinition(appContext, command, this.htmlPreText);
					htmlPreText = ParserTools.getStringParam(tokens, appContext);
					done = true; break;
				case htmlposttext:
					checkForMultipleDefinition(appContext, command, this.htmlPostText);
					htmlPostText = ParserTools.getStringParam(tokens, appContext);
					done = true; break;
				case prehelptext:
					checkForMultipleDefinition(appContext, command, this.preHelptext);
					this.preHelptext = ParserTools.getStringParam(tokens, appContext);
					done = true; break;
				case posthelptext:
					checkForMultipleDefinition(appContext, command, this.postHelptext);
					this.postHelptext = ParserTools.getStringParam(tokens, appContext);
					done = true; break;
				case preinterviewerhelptext:
					checkForMultipleDefinition(appContext, command, this.preInterviewerHelptext);
					this.preInterviewerHelptext = ParserTools.getStringParam(tokens, appContext);
					done = true; break;
				case postinterviewerhelptext:
					checkForMultipleDefinition(appContext, command, this.postInterviewerHelptext);
					this.postInterviewerHelptext = ParserTools.getStringParam(tokens, appContext);
					done = true; break;
				case gridlabelfooter:
					// Requires exactly three tokens, the second of type 8 and the third a type-4
					// group cast to TokenConductor. Each inner token's text becomes one footer
					// entry, and a new list replaces any earlier one.
					if (tokens.length == 3 && tokens[1].getType() == 8	&& tokens[2].getType() == 4) {
						tokenConductor = (TokenConductor) tokens[2];
						Token[] gridlabelTokens = tokenConductor.getTokenArray();
						this.gridLabelFooter = new StringList();
						for (Token t : gridlabelTokens)
							this.gridLabelFooter.add(t.getText());
						done = true;
					}
					break;
				case gridlabelheader:
					if (tokens.length == 3 && tokens[1].getType() == 8	&& tokens[2].getType() == 4) {
						tokenConductor = (TokenConductor) tokens[2];
						Token[] gridlabelTokens = tokenConductor.getTokenArray();
						this.gridLabelHeader = new StringList();
						for (Token t : gridlabelTokens) {
							this.gridLabelHeader.add(t.getText());
						}
						done = true;
					}
					break;
					
				case srcreplace: 
					// Requires exactly four tokens with the third of type 8. The text of tokens[1]
					// becomes the key and the text of tokens[3] the value. Any other shape ends
					// the definition.
					if (tokens.length != 4	|| tokens[2].getType()!=8) 
						break;
					String key = tokens[1].getText();
					String value = tokens[3].getText();
					replaceParams.add(key, value);
					done = true; 
					break;								
				case label:
					this.label = ParserTools.getStringParam(tokens, appContext);
					done = true;
					break;
				case htmlprelabels:
					checkForMultipleDefinition(appContext, command, this.htmlPre);
					this.htmlPre =  ParserTools.getStringParam(tokens, appContext);
					done=true;	
					break;						
				case htmlpostlabels:
					checkForMultipleDefinition(appContext, command, this.htmlPost);
					this.htmlPost =  ParserTools.getStringParam(tokens, appContext);
					done=true;	
					break;	
				case gridlabels:
					LabelGroup newSet;
					// Groups are named with an increasing suffix, e.g. "q1_gl1" then "q1_gl2". A
					// null result is still consumed but does not advance the counter.
					newSet = ParserTools.parseLabels(tokens, this.name, this.name+"_gl"+this.glcount, interview);
					if(newSet!=null){
						gridLabels.add(newSet);
						glcount++;
					}
					done = true;
					break;
				case griditems:
					// griditems writes the same field as labels, so either order of the two
					// commands is reported as a redefinition.
					checkForMultipleDefinition(appContext, command, this.labels);
					this.labels = ParserTools.parseItems(tokens, this.name, interview);
					done = true;
					break;
				case gridlabelrestrict:
					if (tokens.length == 3 && tokens[1].getType() == 8 && tokens[2].getType() == 4) {
						tokenConductor = (TokenConductor)tokens[2];
						gridLabelRestrict = tokenConductor.getTokenArray();
						done = true; 	
					}
					break;
				case labelrepeat:
					String valueStr = ParserTools.getStringParam(tokens, appContext);
					// The value is read as a string parameter and then converted with parseInt.
					labelrepeat = ParserTools.parseInt(valueStr);
					done = true;
					break;
				case oversizearray: 
					// Accepted only as two tokens whose second is a group holding one valid
					// integer; any other shape is pushed back.
					if (tokens.length == 2 && tokens[1].getType() == 4) {						
						tokenConductor = (TokenConductor)tokens[1];
						Token[] t = tokenConductor.getTokenArray();
						if (t.length == 1 && ParserTools.isValidInt(t[0].getText())) {
							oversize = ParserTools.parseInt(t[0].getText());
							done = true;
						}
					}
					break;
				case coordinates:
					// For any type but openq, the line is consumed with an error. For openq,
					// coordinates are enabled even when the count is missing or invalid, and then
					// the default of 30 remains.
					if(this.type != QTYPE.openq) {
						appContext.syntaxErrorOnDebug("coordinates works with OpenQ only");
						done = true;
						break;
					}
					openCoords = true;
					if (tokens.length == 2 && tokens[1].getType() == 4) {						
						tokenConductor = (TokenConductor)tokens[1];
						Token[] t = tokenConductor.getTokenArray();
						if (t.length == 1 && ParserTools.isValidInt(t[0].getText())) {
							maxNumCoords = ParserTools.parseInt(t[0].getText());
						}
					}
					done = true; 
					break;
				case maxfilesize:
					// The redefinition check runs before the type check. The size must come from
					// tokens[2] as a valid integer in an uploadq definition, or the line is pushed
					// back.
					checkForMultipleDefinition(appContext, command, this.maxfilesize);
					if(this.type == QTYPE.uploadq && Token.checkTypes(tokens, 2, 8, 2)) {
						String fileSizeLimitStr = tokens[2].getText();
						if(ParserTools.isValidInt(fileSizeLimitStr)){
							maxfilesize = ParserTools.parseInt(fileSizeLimitStr);
							done = true;	
						}
					}
					break;
				case extensions:
					checkForMultipleDefinition(appContext, command, this.extensions);
					if(this.type == QTYPE.uploadq && Token.checkTypes(tokens, 2, 8, 3)) {
						// The text is lowercased and split on whitespace. Each part made only of
						// the letters a-z is stored with a leading dot, e.g. "PDF jpg" gives
						// ".pdf" and ".jpg". Other parts, such as "tar.gz", are reported and
						// dropped. A later extensions line appends to the same list.
						String[] exts = tokens[2].getText().toLowerCase().split("\\s");
						String tmp;
						for (String ext : exts) {
							tmp = ext;
							if(tmp.matches("^[a-z]+$")){
								if(extensions == null) extensions = new LinkedList<String>();
								extensions.add("."+tmp);
							} else {
								appContext.syntaxErrorOnDebug("invalid extension: "+tmp);
							}
						}
						done = true;	
					}
					break;
				case fileviolation:
					checkForMultipleDefinition(appContext, command, this.fileViolationMsg);
					// Only uploadq definitions accept a file violation message; otherwise the line
					// ends the definition.
					if(this.type == QTYPE.uploadq){
						this.fileViolationMsg = ParserTools.getStringParam(tokens, appContext);
						done = true;
					}
					break;
				case showmaxlabels:
					valueStr = ParserTools.getStringParam(tokens, appContext);
					showMaxLabels = ParserTools.parseInt(valueStr);
					done = true;
					break;
				case nomissing:
					// The bare command means true; with an argument, the value is parsed with
					// getBooleanValue.
					if (tokens.length == 1) {
						nomissing = true;
					} else {
						nomissing = ParserTools.getBooleanValue(ParserTools.getStringParam(tokens, appContext), appContext);
					}
					done = true; break;
				case bipolar:
					if (tokens.length == 1) {
						bipolar = true;
						done = true; break;
					} 
					break;
				case format:
					// The format is looked up by name in the interview document. An unknown name
					// is reported but the line is still consumed, leaving format unchanged.
					if (tokens.length == 2) {							
						String formatName = tokens[1].getText();
						OpenNumFormat f = interview.getNumFormat(formatName);
						if (f != null) {
							format = f;
							done = true;
						} else {
							appContext.syntaxErrorOnDebug("OpenNumFormat "+ formatName + " undefined");
							done = true;
						}
					}
					break;
				case random:
					if (tokens.length == 1) {
						random = true;
						done = true; break;
					}
					break;
				case srandom:
					if (tokens.length == 1) {
						srandom = true;
						done = true; break;
					} 
					break;
				case transpose:
					if (tokens.length == 1) {
						transpose = true;
						done = true; break;
					}
					break;
				case posteditable:
					if (tokens.length == 1) {
						postEditable = true;
						done = true; break;
					}
					break;
				case showallerrors:
					if (tokens.length == 1) {
						multipleErrors = true;
						done = true; break;
					}
					break;
				case repeatgridanchor:
					if (tokens.length == 1) {
						repeatGridAnchor = true;
						done = true; break;
					}
					break;
				case restrict:
				case griditemrestrict:					
					// The statement string is turned into a ConditionNode flagged as a restrict
					// node; a missing parameter leaves the line unconsumed.
					String restrictStmt = ParserTools.getStringParam(tokens, appContext);
					if (restrictStmt != null) {
						restrict = new ConditionNode(restrictStmt);
						restrict.setRestrictNode(true);
						done = true; break;
					} 
					break;				
				case sortid:
					this.sortID = ParserTools.getStringParam(tokens, appContext);
					done = true; 
					break;
				case sortorder:
					this.sortOrder = ParserTools.getStringParam(tokens, appContext);
					done = true; 
					break;
				case backactionblock:
					// For a screen, only an error is reported; the block is still parsed. Because
					// the assignment happens inside the condition, a null parse result replaces an
					// earlier block with null and ends the definition.
					if(type == QTYPE.screen) 
						appContext.syntaxErrorOnDebug("BackActionBlock is not allowed at screen ["+name+"]");
					checkForMultipleDefinition(appContext, command, this.backActionBlock);
					if((backActionBlock = ParserTools.parseActionBlock(tokens, interview)) != null) {
						done = true;
					}
					break;
				case continueactionblock:
					if(type == QTYPE.screen) 
						appContext.syntaxErrorOnDebug("ContinueActionBlock is not allowed at screen ["+name+"]");
					checkForMultipleDefinition(appContext, command, this.continueActionBlock);
					if((continueActionBlock = ParserTools.parseActionBlock(tokens, interview)) != null) {
						done = true;
					}
					break;
				case preassertionactionblock:
					if(type == QTYPE.screen) 
						appContext.syntaxErrorOnDebug("PreAssertionActionBlock is not allowed at screen ["+name+"]");
					checkForMultipleDefinition(appContext, command, this.preAssertionActionBlock);
					if((preAssertionActionBlock = ParserTools.parseActionBlock(tokens, interview)) != null) {
						done = true;
					}
					break;
				case initactionblock:
					if(type == QTYPE.screen) 
						appContext.syntaxErrorOnDebug("InitActionBlock is not allowed at screen ["+name+"]");
					checkForMultipleDefinition(appContext, command, this.initActionBlock);
					if((initActionBlock = ParserTools.parseActionBlock(tokens, interview)) != null) {
						done = true;
					}
					break;
				case anchortext:
					checkForMultipleDefinition(appContext, command, this.anchorText);
					this.anchorText = ParserTools.getStringParam(tokens, appContext);
					done = true;
					break;
				case jshandler:
					checkForMultipleDefinition(appContext, command, this.jsHandler);
					this.jsHandler = ParserTools.getStringParam(tokens, appContext);
					done = true;
					break;
				// Commands without a case here are never consumed, so they mark the end of this
				// definition.
				default:
					
				}			
				// Pushing the line back lets the enclosing parser read it again. The break leaves
				// the while loop, because the switch has already ended.
				if(!done){ 
					reader.pushback();
					break;
				} else {
					appContext.printlnOnDebug
						("   command:" + command);
				}
			}
		}
		// With active set filters, the own filter is initialised first and then combined with the
		// stack through SetFilter.getCondition. Without an own filter, getCondition receives null
		// alongside the stack.
		LinkedList<SetFilter> sfStack = interview.getSfStack();
		if(!sfStack.isEmpty()){ // combine the own filter with the active set filters
			if(flt != null) { flt.init(interview); }
			flt = SetFilter.getCondition(sfStack, flt);
		}
	}
	
	/**
	 * Reports a redefinition only in debug mode and only when currentValue is non-null. It never
	 * stops the caller from overwriting the value, and being static it can be called without an
	 * instance.
	 */
	public static void checkForMultipleDefinition(ApplicationContext ctx, String command, Object currentValue){
		if(ctx.debug() && currentValue != null){
			ctx.syntaxError(String.format("%s [%s]", Resources.texts.get("ERR_OVERRIDING_DEFINITIONS"), command));			
		}
	}
	
	public String missingAlertMessage(){
		// Delegates entirely to the interview document.
		return interview.missingAlertMessage();
	}
	
	/**
	 * inStart: [int] {inLabelgroup}
	 * @return false if an invalid entry was found
	 */
	private boolean parseInsertLabels(Token[] tokens) {
		// err starts true. When there are three or fewer tokens, or the second token is not of
		// type 8, no pairs are read and the map stays empty.
		boolean err = true;
		insertLabels = new TreeMap<Integer, LabelGroup>();
		if(tokens.length > 3 && tokens[1].getType() == 8) {			
			err = true;
			boolean found = false;
			// Reads integer/group pairs from index 2, stopping before the last token so that
			// tokens[i+1] always exists. For [insertlabels, x, 3, {..}, 7, {..}], i goes from 2 to
			// 4 to 6, giving entries for 3 and 7.
			for(int i = 2; i<tokens.length-1;){
				found = false;
				if(tokens[i].getType() == 2) { //integer
					String startVal = tokens[i].getText();
					if(ParserTools.isValidInt(startVal)){
						int val = ParserTools.parseInt(startVal);
						if(insertLabels.get(Integer.valueOf(startVal)) != null){
							if(interview.getApplicationContext().debug()){
								interview.getApplicationContext().syntaxError("error in insertLabels: duplicate start label value: "+val);
							}
							return err;
						}
						if(tokens[i+1].getType() == 4) { // {inLabelgroup}
							Token[] labelTokens = ((TokenConductor)tokens[i+1]).getTokenArray();
							// Each inserted group is built from the brace contents under this
							// question's name.
							LabelGroup lg = new LabelGroup(this.name, labelTokens, this.name, interview, null, false);
							insertLabels.put(val,  lg);
							i += 2;
							found = true;
						}
					}
				}
				// A position that is not an integer followed by a group is reported in debug mode
				// and stops parsing with false, which pushes the line back.
				if(!found) {
					if(interview.getApplicationContext().debug()){
						interview.getApplicationContext().syntaxError(name+": invalid insertLabels statement");
					}
					err = false;
					break;
				}
			}
		}
		return err;
	}
	
	public String name(){ return name;}
	public String qtext(){ return qtext;}
	public String title(){ return title;}		
	/**
	 * Returns null when no css was given. Otherwise the JSON variant returns the raw text and
	 * other variants wrap it in a style element.
	 */
	public String css(){
		if(css == null) return null;
		return ConfigStuff.isJsonVersion() ? css : String.format("<style type='text/css'>%s</style>", css); 
	}
	public String javascript(){
		// Same rule as css: raw text for the JSON variant, otherwise a script element.
		if(javascript == null) return null;
		return ConfigStuff.isJsonVersion() ? javascript : String.format("<script type='text/javascript'>%s</script>", javascript); 
	}
	public String json(){ return json; }
	public Datalist datalist(){ return datalist; }
	public String screenText(){ return screenText;	}	
	public LabelGroup labels(){	return labels; }
	/**
	 * Returns the group from the addlabels command.
	 */
	public LabelGroup adLabels(){ return addLabels; }
	public ConditionNode flt(){ return flt; }
	public LinkedList<Assertion> getAssertions() { return assertions; }
	public String getSurveyName() { return surveyName; }
	public QTYPE getType() { return type;}			
	/**
	 * Returns the live list, so changes made by callers affect this template.
	 */
	public LinkedList<LabelGroup> gridLabels(){ return gridLabels; }
	public Map<Integer, LabelGroup> getInsertLabels() { return insertLabels; }
	public Token[] gridLabelRestrict(){ return gridLabelRestrict; }
	public boolean nomissing(){ return nomissing;}
	/**
	 * Only setGridopennomissing changes this value; no script command sets it.
	 */
	public boolean getGridopennomissing() { return gridopennomissing; }
	public void setGridopennomissing(boolean opennomiss) { this.gridopennomissing = opennomiss; }
	
	public ConditionNode restrict() { return restrict;	}
	public String sortID() { return sortID;	}
	
	public InterviewDocument interview() {return interview; }
	public String sortOrder() {	return sortOrder; }		
	public int labelrepeat(){ return labelrepeat; }
	public boolean bipolar() { return bipolar; }
	public OpenNumFormat format() { return format; }			
	public boolean random() { return random;}
	public boolean srandom() { return srandom;}
	public boolean transpose() {return transpose; }
	public StringList src1(){return src1;}
	public StringList src2(){return src2;}
	public StringList src3(){return src3;}
	public StringList src4(){return src4;}	
	public String label(){return this.label;}
	public String htmlPre(){ return this.htmlPre;}
	public String htmlPost(){ return this.htmlPost;}
	public String htmlPreText(){ return this.htmlPreText;	}
	public String preHelptext() {return this.preHelptext;}
	public String postHelptext() {return this.postHelptext;}
	public String preInterviewerHelptext() {return this.preInterviewerHelptext;}
	public String postInterviewerHelptext() {return this.postInterviewerHelptext;}
	public String htmlPostText(){	return this.htmlPostText; }	
	public LabelGroup htmlLabels() { return htmlLabels; }
	public RequestParams replaceParams(){ return replaceParams;}
	public int showMaxLabels(){	return showMaxLabels; }
	public InterviewDocument getInterviewDocument(){ return interview; }
	public StringList gridLabelFooter() { return this.gridLabelFooter; }	
	public StringList gridLabelHeader() { return this.gridLabelHeader; }	
	public String anchorText() {return this.anchorText;}
	public boolean isOpenCoords() { return openCoords; }
	/**
	 * The count from the coordinates command, or 30 when none was valid.
	 */
	public int getMaxNumCoords() { return maxNumCoords; }
	
	public QActionBlock getPreAssertActBlk(){ return preAssertionActionBlock; }
	
	
	/**
	 * @return the initActionBlock
	 */
	public QActionBlock getInitActionBlock() { return initActionBlock; }
	
	/**
	 * @return the continueActionBlock
	 */
	public QActionBlock getContinueActionBlock() { return continueActionBlock; }

	/**
	 * @return the backActionBlock
	 */
	public QActionBlock getBackActionBlock() { return backActionBlock; }
	
	public QScreenProperties getScreenProperties() { return screenProperties; }
	public String getJsHandler() { return jsHandler; }
	public boolean getMultipleErrors() { return multipleErrors; }
		
	public boolean isPostEditable(){ return postEditable; }
	public boolean repeatGridAnchor() { return repeatGridAnchor; }

	public String shareLabels() { return shareLabels; }
	public int oversize() { return this.oversize; }
	
	public int multiexportlimit() { return this.multiexportlimit; }
	public ExportText getExportText() { return this.exportText; }
	public ExportText getExportTitle() { return this.exportTitle; }
		
	public String[] getChapter(){ return this.chapter; }
	/**
	 * Copies each chapter's label in list order; a null or empty list clears the array to null
	 * rather than leaving it empty.
	 */
	public void setChapter(List<Chapter> chapters){ 
		if(chapters != null && !chapters.isEmpty()) {
			this.chapter = new String[chapters.size()];
			for(int i = 0; i< chapters.size(); i++) {
				chapter[i] = chapters.get(i).getLabel();
			}
		} else {
			this.chapter = null;
		}
		
	}
	
	/** default-size is 256, can be modified with 'maxfilesize' */
	public int getMaxfilesize() { return maxfilesize == null? 256 : maxfilesize; }
	
	/** extensions that are allowed for the file-upload, can be modified using extensions */
	public List<String> getExtensions() { return extensions == null? new LinkedList<String>() : extensions; }
	
	/** message for a disallowed file; defaults to TXT_FILE_VIOLATION */
	public String getFileViolationMsg() { return fileViolationMsg == null ? Resources.texts.get("TXT_FILE_VIOLATION") : fileViolationMsg; }
	
}
