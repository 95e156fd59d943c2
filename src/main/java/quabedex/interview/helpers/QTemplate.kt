/*
 * Builds the settings of one interview question or screen from statements that an
 * IQdotScriptReader has already split into tokens. The constructor stores its context and then
 * pulls statements from the reader until one is not recognised. Each statement goes through
 * dispatchCommand, which matches on the lower-cased first token and writes one field. When a
 * statement is rejected, the reader is pushed back so the caller can parse it. Any active
 * set-filters are then merged into the filter condition. After construction, renderers and the
 * interview read the collected values through the getters.
 */
package quabedex.interview.helpers

import java.lang.reflect.Type
import java.util.LinkedList
import java.util.Locale
import quabedex.base.ApplicationContext
import quabedex.base.ExportText
import quabedex.base.ParserTools
import quabedex.base.Resources
import quabedex.base.StringList
import quabedex.base.configurations.ConfigStuff
import quabedex.base.enums.QTYPE
import quabedex.base.enums.SCRIPT_COMMAND
import quabedex.base.enums.TEXTFIELD
import quabedex.base.interfaces.IQdotScriptReader
import quabedex.base.interfaces.IResourceAccess
import quabedex.base.json.model.Datalist
import quabedex.base.misc.StringTools
import quabedex.html.server.RequestParams
import quabedex.interview.InterviewDocument
import quabedex.interview.assertions.Assertion
import quabedex.interview.assertions.ConditionalAssertion
import quabedex.interview.chapter.Chapter
import quabedex.interview.conditions.ConditionNode
import quabedex.interview.conditions.FilterConditionNode
import quabedex.interview.conditions.RestrictConditionNode
import quabedex.interview.labelentities.LabelGroup
import quabedex.interview.qactions.QActionBlock
import quabedex.interview.screens.QScreenProperties
import quabedex.tokenizer.tokens.Tok
import quabedex.tokenizer.tokens.Token
import quabedex.tokenizer.tokens.conductors.ITokenConductor
import quabedex.tokenizer.tokens.conductors.LineTokenConductor

/**
 * All parsing happens inside the constructor, so a fully built instance already holds every
 * property its script defined. Properties that were never given keep their null, false or zero
 * defaults. Exceptions from the reader or from label and action parsing pass out of the
 * constructor.
 */
class QTemplate @Throws(Exception::class) constructor(name: String, qtype: QTYPE, qDotScriptReader: IQdotScriptReader, interviewDocument: InterviewDocument, screenProperties: QScreenProperties? = null, defaultNoMissing: Boolean = false, assertionOwner: Int, multiExportLimit: Int) {
    /**
     * A null value means no fileviolation statement was read, and fileViolationMsg then falls back
     * to a resource text.
     */
    private var _fileViolationMsg: String? = null
    /**
     * A null value means unset, and maxfilesize then reports 256.
     */
    private var _maxfilesize: Int? = null
    /**
     * This stays null until the first valid extension is read. Each entry is stored lower case
     * with a leading dot.
     */
    private var _extensions: MutableList<String>? = null
    private val name: String
    private val qtype: QTYPE
    var surveyName: String
    private val multiExportLimit: Int
    private val appContext: ApplicationContext
    private val interviewDocument: InterviewDocument

    //ScreenText,Labels,Items,ItemRestrict,Filter,AddLabels,HTMLLabels,GridLbHeader,GridLbFooter
    private var screenText: String? = null
    private var labels: LabelGroup? = null
    private var addLabels: LabelGroup? = null
    /**
     * Keys are the start label values from insertlabels statements. Later statements add entries,
     * and a start value that is already taken is refused.
     */
    var insertLabels: MutableMap<Int, LabelGroup>
        private set
    private var shareLabels: String? = null
    private var htmlLabels: LabelGroup? = null
    private var flt: FilterConditionNode? = null
    private var gridLabelHeader: StringList? = null
    private var gridLabelFooter: StringList? = null
    /**
     * Holds the tokens found inside the parentheses of a gridlabelrestrict statement.
     */
    private var gridLabelRestrict: Array<Token>? = null
    var gridopennomissing = false

    //RepeatLB,OverSizeArray,NoMissing,Assertions
    private var showMaxLabels = 0
    private var bipolar = false
    private var format: OpenNumFormat? = null
    private var random = false
    private var srandom = false
    private var transpose = false
    var postEditable = false
        private set
    var multipleErrors: Boolean = false
        private set
    private var repeatGridAnchor = false
    private var restrict: RestrictConditionNode? = null
    private var preAssertActBlk: QActionBlock? = null
    private var initActionBlock: QActionBlock? = null
    private var backActionBlock: QActionBlock? = null
    private var continueActionBlock: QActionBlock? = null
    val screenProperties: QScreenProperties? //display properties for screen
    val assertions: LinkedList<Assertion>
    /**
     * Shared by assert and if statements, so their generated names count up together from 1:
     * Q1_assrt_1, Q1_assrt_2, and so on.
     */
    private var assertCount = 1
    /**
     * Numbers each parsed gridlabels group, which gives the second one the id prefix name_gl2. It
     * only advances when parsing returned a group.
     */
    private var gridLabelCounter = 1
    private val gridLabels: LinkedList<LabelGroup>
    private var nomissing = false
    private var sortOrder: String? = null
    private var sortID: String? = null

    //CSS,operational
    private var css: String? = null
    private var javascript: String? = null
    private var json: String? = null
    private var datalist: Datalist? = null
    var openCoords: Boolean = false //coordinates; OpenQ only
        private set
    var coBrowsingShow: Boolean = true
    var maxNumCoords: Int = 30
        private set
    /**
     * Holds chapter labels copied by setChapter, in the same order as the chapter list it was
     * given.
     */
    private var chapter: Array<String?>? = null
    private var oversize = 0
    private var label: String? = null
    private var labelrepeat = 0
    /**
     * Collects the key and value pairs from srcreplace statements.
     */
    private val replaceParams: RequestParams
    var jsHandler: String? = null
        private set

    //alpha texts
    private var qtext: String? = null
    private var title: String? = null
    var exportText: ExportText? = null
        private set
    var exportTitle: ExportText? = null
        private set
    private var anchorText: String? = null
    private var htmlPre: String? = null
    private var htmlPost: String? = null
    private var htmlPreText: String? = null
    private var htmlPostText: String? = null
    private var preHelptext: String? = null
    private var postHelptext: String? = null
    private var preInterviewerHelptext: String? = null
    private var postInterviewerHelptext: String? = null
    private var src1: StringList? = null
    private var src2: StringList? = null
    private var src3: StringList? = null
    private var src4: StringList? = null

    fun getQtype(): QTYPE {
        return qtype
    }

    fun getInterviewDocument(): InterviewDocument {
        return interviewDocument
    }

    fun getChapter(): Array<String?>? {
        return chapter
    }

    /**
     * Keeps only each chapter's label. A null or empty list clears the array instead of storing a
     * zero-length one.
     */
    fun setChapter(chapter: List<Chapter>?) {
        if (chapter.isNullOrEmpty()) this.chapter = null else {
            this.chapter = arrayOfNulls(chapter.size)
            for (i in chapter.indices) {
                this.chapter!![i] = chapter[i].label
            }
        }
    }

    /**
     * Falls back to 256 when no maxfilesize statement was accepted.
     */
    val maxfilesize: Int
        get() = if (_maxfilesize == null) 256 else _maxfilesize!!

    /**
     * Returns a fresh empty list when no extension was accepted, so callers need not handle null.
     */
    val extensions: List<String>
        get() {
            return (if (_extensions == null) LinkedList() else _extensions)!!
        }

    /**
     * Falls back to the TXT_FILE_VIOLATION resource text when the script gave no message.
     */
    val fileViolationMsg: String
        get() {
            return if (_fileViolationMsg == null) Resources.getResourceString("TXT_FILE_VIOLATION") else _fileViolationMsg!!
        }

    /**
     * Lets checks read as tokens.have(Assignment) by handing the token array to the given check
     * object.
     */
    fun Array<Token>.have(other: TokenArrayCheck): Boolean {
        return other.check(this)
    }

    //false -> pushback last statement
    private fun dispatchCommand(command: SCRIPT_COMMAND, tokens: Array<Token>, resourceAccess: IResourceAccess, assertionOwner: Int): Boolean {
        // Every accepted branch leaves this false. Branches that find the wrong shape set it, or
        // return false straight away, so that initializeFromReader stops and hands the statement
        // back. Some branches report a problem in debug mode but still consume the statement.
        var repushBack = false
        when (command) {
            // Reports a second definition through checkForMultipleDefinition in debug mode, then
            // overwrites the earlier value anyway; the same pattern holds for the other checked
            // commands.
            SCRIPT_COMMAND.text -> {
                checkForMultipleDefinition(appContext, command, qtext)
                qtext = Token.getStringParam(tokens, appContext)
            }
            SCRIPT_COMMAND.title -> {
                checkForMultipleDefinition(appContext, command, title)
                title = Token.getStringParam(tokens, appContext)
            }
            // Unlike exporttitle, this branch has no repeat-definition check. For a custom text
            // type it registers a text entity named name plus _exporttext, for example
            // Q1_exporttext.
            SCRIPT_COMMAND.exporttext -> {
                exportText = ExportText.getInstance(tokens, appContext)
                if (exportText != null) {
                    if (exportText!!.texttype == TEXTFIELD.custom) {
                        exportText!!.setCustomTextEntity(interviewDocument.textEntities.createTextEntity(name + "_exporttext",
                                exportText?.customText))
                    }
                }
            }
            SCRIPT_COMMAND.exporttitle -> {
                checkForMultipleDefinition(appContext, command, exportTitle)
                exportTitle = ExportText.getInstance(tokens, appContext)
                if (exportTitle != null) {
                    if (exportTitle!!.texttype == TEXTFIELD.custom) {
                        exportTitle!!.setCustomTextEntity(interviewDocument.textEntities.createTextEntity(name + "_exporttitle",
                                exportTitle?.customText))
                    }
                }
            }
            SCRIPT_COMMAND.css -> {
                checkForMultipleDefinition(appContext, command, css)
                css = ParserTools.getStringParam(tokens, appContext)
            }
            SCRIPT_COMMAND.javascript -> {
                checkForMultipleDefinition(appContext, command, javascript)
                javascript = ParserTools.getStringParam(tokens, appContext)
            }
            // The text is parsed as a JSON map only to validate it. Invalid content is still
            // stored, and it draws a warning only in debug mode.
            SCRIPT_COMMAND.json -> {
                checkForMultipleDefinition(appContext, command, json)
                json = ParserTools.getStringParam(tokens, appContext)
                try {
                    StringTools.fromJson<Map<*, *>>(json, Map::class.java as Type)
                } catch (e: Exception) {
                    if (appContext.debug()) appContext.warning("Invalid Json content: $json")
                }
            }
            // Applies only to QTYPE.NUMQ. For any other type the statement is consumed with a
            // debug warning and nothing is stored.
            SCRIPT_COMMAND.datalist -> {
                if (qtype != QTYPE.NUMQ) {
                    appContext.warningOnDebug("datalist is applicable to GNumQ only")
                } else {
                    checkForMultipleDefinition(appContext, command, datalist)
                    val spec = ParserTools.getStringParam(tokens, appContext)
                    try {
                        // If parsing throws, datalist keeps its earlier value. The file it names
                        // is checked through resourceAccess only in debug mode and only when
                        // parsing succeeded.
                        datalist = StringTools.fromJson(spec, Datalist::class.java)
                    } catch (e: Exception) {
                        if (appContext.debug()) {
                            appContext.syntaxError("Invalid datalist syntax: $spec")
                        }
                    }
                    if (datalist != null) {
                        if (appContext.debug()) {
                            resourceAccess.validateDatalist(appContext, surveyName, datalist?.file)
                        }
                    }
                }
            }
            SCRIPT_COMMAND.screentext -> screenText = Token.getStringParam(tokens, appContext)
            // labels and griditems write the same field, so whichever comes later replaces the
            // other.
            SCRIPT_COMMAND.labels -> {
                checkForMultipleDefinition(appContext, command, labels)
                labels = ParserTools.parseLabels(tokens, name, interviewDocument)
                if (labels != null) labels!!.setSortID(name)
            }
            SCRIPT_COMMAND.addlabels -> {
                addLabels = ParserTools.parseLabels(tokens, name, interviewDocument)
                if (addLabels != null) addLabels!!.setSortID(name)
            }
            SCRIPT_COMMAND.insertlabels -> return parseInsertLabels(tokens)
            SCRIPT_COMMAND.sharelabels -> shareLabels = Token.getStringParam(tokens, appContext)
            SCRIPT_COMMAND.htmllabels -> {
                htmlLabels = ParserTools.parseLabels(tokens, name, name + "_html_", interviewDocument)
                if (htmlLabels != null) htmlLabels!!.setSortID(name)
            }
            SCRIPT_COMMAND.assert_ -> {
                // The name is taken and the counter advanced before the size check. An assert with
                // two or fewer tokens therefore still uses up a number before it is handed back.
                val statementName = name + "_assrt_" + assertCount
                assertCount++
                if (tokens.size > 2) assertions.add(Assertion(statementName, Token.copyRight(tokens, 0), interviewDocument, assertionOwner, name, Assertion.TYPE_STANDARD)) else repushBack = true
            }
            SCRIPT_COMMAND.if_ -> {
                // A conditional assert is accepted only when there are more than four tokens and
                // the third token is assert. Any other if statement goes back to the caller.
                val statementName = name + "_assrt_" + assertCount
                assertCount++
                if (tokens.size > 4 && tokens[2].equalsIgnoreCase("assert")) assertions.add(ConditionalAssertion(statementName, tokens, interviewDocument,
                        assertionOwner, name, Assertion.TYPE_STANDARD)) else repushBack = true
            }
            // When the document uses set-filters only, a filter statement is reported in debug
            // mode but still consumed, so reading carries on.
            SCRIPT_COMMAND.flt -> if (interviewDocument.isSetFilterOnly) {
                if (appContext.debug()) appContext.syntaxError("screen/question " + name + ": " +
                        Resources.getResourceString("ERR_SETFILTERONLY"))
            } else if (tokens.have(Assignment)) {
                // This branch is reached only when the second token is an assignment. The filter
                // is built from the whole token array.
                checkForMultipleDefinition(appContext, command, flt)
                flt = FilterConditionNode(tokens)
            } else repushBack = true
            SCRIPT_COMMAND.src1 -> src1 = resourceAccess.getTextResource(surveyName, Token.getStringParam(tokens, appContext))
            SCRIPT_COMMAND.src2 -> src2 = resourceAccess.getTextResource(surveyName, Token.getStringParam(tokens, appContext))
            SCRIPT_COMMAND.src3 -> src3 = resourceAccess.getTextResource(surveyName, Token.getStringParam(tokens, appContext))
            SCRIPT_COMMAND.src4 -> src4 = resourceAccess.getTextResource(surveyName, Token.getStringParam(tokens, appContext))
            SCRIPT_COMMAND.htmlpretext -> {
                checkForMultipleDefinition(appContext, command, htmlPreText)
                htmlPreText = Token.getStringParam(tokens, appContext)
            }
            SCRIPT_COMMAND.htmlposttext -> {
                checkForMultipleDefinition(appContext, command, htmlPostText)
                htmlPostText = Token.getStringParam(tokens, appContext)
            }
            SCRIPT_COMMAND.prehelptext -> {
                checkForMultipleDefinition(appContext, command, preHelptext)
                preHelptext = Token.getStringParam(tokens, appContext)
            }
            SCRIPT_COMMAND.posthelptext -> {
                checkForMultipleDefinition(appContext, command, postHelptext)
                postHelptext = Token.getStringParam(tokens, appContext)
            }
            SCRIPT_COMMAND.preinterviewerhelptext -> {
                checkForMultipleDefinition(appContext, command, preInterviewerHelptext)
                preInterviewerHelptext = Token.getStringParam(tokens, appContext)
            }
            SCRIPT_COMMAND.postinterviewerhelptext -> {
                checkForMultipleDefinition(appContext, command, postInterviewerHelptext)
                postInterviewerHelptext = Token.getStringParam(tokens, appContext)
            }
            // Accepts only the form command = ( … ). The texts of the tokens inside the
            // parentheses are joined with the platform line separator into one StringList. The
            // final have call repeats a check that has already passed, so it returns true.
            SCRIPT_COMMAND.gridlabelfooter -> {
                if (!tokens.have(AssignmentWithParenthesis)) return false
                gridLabelFooter = StringList(tokens[2].toArray().joinToString(System.lineSeparator()) { it.text })
                return tokens.have(AssignmentWithParenthesis)
            }
            SCRIPT_COMMAND.gridlabelheader -> {
                if (!tokens.have(AssignmentWithParenthesis)) return false
                gridLabelHeader = StringList(tokens[2].toArray().joinToString(System.lineSeparator()) { it.text })
                return tokens.have(AssignmentWithParenthesis)
            }
            SCRIPT_COMMAND.srcreplace -> {
                // Needs exactly command, key, =, value; for example srcreplace A = B adds A with
                // the value B.
                if (tokens.size != 4 || tokens[2].typeTok != Tok.ASSIGN) return false
                replaceParams.add(tokens[1].text, tokens[3].text)
            }
            SCRIPT_COMMAND.label -> label = Token.getStringParam(tokens, appContext)
            SCRIPT_COMMAND.htmlprelabels -> {
                checkForMultipleDefinition(appContext, command, htmlPre)
                htmlPre = Token.getStringParam(tokens, appContext)
            }
            SCRIPT_COMMAND.htmlpostlabels -> {
                checkForMultipleDefinition(appContext, command, htmlPost)
                htmlPost = Token.getStringParam(tokens, appContext)
            }
            SCRIPT_COMMAND.gridlabels -> {
                // Each call appends another group rather than replacing the last one. The group's
                // id prefix comes from gridLabelCounter.
                val grlb = ParserTools.parseLabels(tokens, name, name + "_gl" + gridLabelCounter, interviewDocument)
                if (grlb != null) {
                    gridLabels.add(grlb)
                    gridLabelCounter++
                }
            }
            SCRIPT_COMMAND.griditems -> {
                checkForMultipleDefinition(appContext, command, labels)
                labels = ParserTools.parseItems(tokens, name, interviewDocument)
            }
            // Needs exactly three tokens that pass Token.checkTypes against ASSIGN and PARENTHESES
            // from index 1, and stores the tokens inside the parentheses. Any other shape is
            // handed back.
            SCRIPT_COMMAND.gridlabelrestrict -> if (tokens.size == 3 && Token.checkTypes(1, tokens, Tok.ASSIGN, Tok.PARENTHESES)) gridLabelRestrict = tokens[2].toArray() else repushBack = true
            SCRIPT_COMMAND.labelrepeat -> labelrepeat = ParserTools.parseInt(Token.getStringParam(tokens, appContext))
            // Accepts only a parenthesised single integer, for example oversizearray (5) sets
            // oversize to 5. Anything else is handed back.
            SCRIPT_COMMAND.oversizearray -> if (tokens.size == 2 && tokens[1].isParentheses) {
                val paramint = tokens[1].toArray()
                if (paramint.size == 1 && (paramint[0].isInt)) {
                    oversize = paramint[0].toInt()
                } else repushBack = true
            } else repushBack = true
            // For OpenQ, the flag is set even when no valid count follows. In that case
            // maxNumCoords stays at its default of 30. For other types the statement is consumed
            // with a debug error.
            SCRIPT_COMMAND.coordinates -> if (qtype == QTYPE.OPENQ) {
                openCoords = true
                if (tokens.size == 2 && tokens[1].isParentheses) {
                    val paramint = tokens[1].toArray()
                    if (paramint.size == 1 && (paramint[0].isInt)) {
                        maxNumCoords = paramint[0].toInt()
                    }
                }
            } else appContext.syntaxErrorOnDebug("coordinates works with OpenQ only")
            SCRIPT_COMMAND.maxfilesize -> {
                checkForMultipleDefinition(appContext, command, _maxfilesize)
                // Requires an upload question and the exact token types TEXT, ASSIGN, INTEGER. The
                // repeat check above runs before this test, whatever the type.
                if (qtype == QTYPE.UPLOADQ && Token.checkTypes(tokens, Tok.TEXT, Tok.ASSIGN, Tok.INTEGER)) {
                    _maxfilesize = tokens[2].toInt()
                } else {
                    repushBack = true
                }
            }
            // A second extensions statement appends to the existing list rather than replacing it.
            SCRIPT_COMMAND.extensions -> {
                checkForMultipleDefinition(appContext, command, _extensions)
                if (qtype == QTYPE.UPLOADQ && Token.checkTypes(tokens, Tok.TEXT, Tok.ASSIGN, Tok.QUOTE)) {
                    // The quoted text is lower-cased and split on single whitespace characters.
                    // For example, "PDF docx" yields pdf and docx, which are stored as .pdf and
                    // .docx.
                    val ext = tokens[2].text.lowercase(Locale.getDefault()).split("\\s".toRegex()).toTypedArray()
                    for (s in ext) {
                        // Only letters a to z are accepted, so an entry such as tar.gz or mp3 is
                        // reported in debug mode and skipped.
                        if (s.matches("^[a-z]+$".toRegex())) {
                            if (_extensions == null) _extensions = LinkedList()
                            _extensions?.add(".$s")
                        } else appContext.syntaxErrorOnDebug("invalid extension: $s")
                    }
                } else {
                    repushBack = true
                }
            }
            // Outside upload questions the statement is handed back to the caller, not stored.
            SCRIPT_COMMAND.fileviolation -> {
                checkForMultipleDefinition(appContext, command, _fileViolationMsg)
                if (qtype == QTYPE.UPLOADQ) {
                    _fileViolationMsg = Token.getStringParam(tokens, appContext)
                } else {
                    repushBack = true
                }
            }
            SCRIPT_COMMAND.showmaxlabels -> showMaxLabels = ParserTools.parseInt(Token.getStringParam(tokens, appContext))
            // The bare command turns nomissing on. With a parameter, the yes or no value decides,
            // overriding the default set in init.
            SCRIPT_COMMAND.nomissing -> nomissing = if ((tokens.size == 1)) true else ParserTools.getYesNoParam(tokens, appContext)
            // The flag is set before the size check. A statement with extra tokens therefore still
            // sets it and also ends reading; the same holds for random, srandom, transpose,
            // posteditable, showallerrors and repeatgridanchor.
            SCRIPT_COMMAND.bipolar -> {
                if (tokens.size != 1) repushBack = true
                bipolar = true
            }
            SCRIPT_COMMAND.format -> {
                if (tokens.size != 2) return false
                // This local name shadows the class field name, so the error message shows the
                // format name, not the question name.
                val name = tokens[1].text
                val numFormat = interviewDocument.getNumFormat(name)
                if (numFormat != null) format = numFormat else {
                    appContext.syntaxErrorOnDebug("OpenNumFormat $name undefined")
                }
            }
            SCRIPT_COMMAND.random -> {
                random = true
                if (tokens.size != 1) repushBack = true
            }
            SCRIPT_COMMAND.srandom -> {
                srandom = true
                if (tokens.size != 1) repushBack = true
            }
            SCRIPT_COMMAND.jshandler -> {
                checkForMultipleDefinition(appContext, command, jsHandler)
                jsHandler = ParserTools.getStringParam(tokens, appContext)
            }
            SCRIPT_COMMAND.transpose -> {
                transpose = true
                if (tokens.size != 1) repushBack = true
            }
            SCRIPT_COMMAND.posteditable -> {
                postEditable = true
                if (tokens.size != 1) repushBack = true
            }
            SCRIPT_COMMAND.showallerrors -> {
                multipleErrors = true
                if (tokens.size != 1) repushBack = true
            }
            SCRIPT_COMMAND.repeatgridanchor -> {
                repeatGridAnchor = true
                if (tokens.size != 1) repushBack = true
            }
            // Both commands write the same field, so the later one wins. A null string parameter
            // hands the statement back.
            SCRIPT_COMMAND.restrict, SCRIPT_COMMAND.griditemrestrict -> {
                val stm = Token.getStringParam(tokens, appContext)
                if (stm != null) {
                    restrict = RestrictConditionNode(stm)
                    restrict!!.setRestrictNode(true)
                } else repushBack = true
            }
            SCRIPT_COMMAND.sortid -> sortID = Token.getStringParam(tokens, appContext)
            SCRIPT_COMMAND.sortorder -> sortOrder = Token.getStringParam(tokens, appContext)
            // On a screen this is only reported in debug mode; the block is still parsed and
            // stored. A null parse result hands the statement back, and the same holds for the
            // three action blocks below.
            SCRIPT_COMMAND.backactionblock -> {
                if (qtype == QTYPE.SCREEN) appContext.syntaxErrorOnDebug("BackActionBlock is not allowed at screen [$name]")
                checkForMultipleDefinition(appContext, command, backActionBlock)
                backActionBlock = QActionBlock.parseActionBlock(tokens, interviewDocument)
                if (backActionBlock == null) repushBack = true
            }
            SCRIPT_COMMAND.continueactionblock -> {
                if (qtype == QTYPE.SCREEN) appContext.syntaxErrorOnDebug("ContinueActionBlock is not allowed at screen [$name]")
                checkForMultipleDefinition(appContext, command, continueActionBlock)
                continueActionBlock = QActionBlock.parseActionBlock(tokens, interviewDocument)
                if (continueActionBlock == null) repushBack = true
            }
            SCRIPT_COMMAND.preassertionactionblock -> {
                if (qtype == QTYPE.SCREEN) appContext.syntaxErrorOnDebug("PreAssertionActionBlock is not allowed at screen [$name]")
                checkForMultipleDefinition(appContext, command, preAssertActBlk)
                preAssertActBlk = QActionBlock.parseActionBlock(tokens, interviewDocument)
                if (preAssertActBlk == null) repushBack = true
            }
            SCRIPT_COMMAND.initactionblock -> {
                if (qtype == QTYPE.SCREEN) appContext.syntaxErrorOnDebug("InitActionBlock is not allowed at screen [$name]")
                checkForMultipleDefinition(appContext, command, initActionBlock)
                initActionBlock = QActionBlock.parseActionBlock(tokens, interviewDocument)
                if (initActionBlock == null) repushBack = true
            }
            SCRIPT_COMMAND.anchortext -> {
                checkForMultipleDefinition(appContext, command, anchorText)
                anchorText = Token.getStringParam(tokens, appContext)
            }
            SCRIPT_COMMAND.cobrowsingshow -> coBrowsingShow = ParserTools.getYesNoParam(tokens, appContext)
            else -> repushBack = true //the caller will parse this entry
        }
        // Turns the pushback flag into the accept or reject result that initializeFromReader
        // expects.
        return !repushBack
    }

    /**
     * reads already tokenized lines
     */
    @Throws(Exception::class)
    private fun initializeFromReader(scriptReader: IQdotScriptReader, assertionOwner: Int, resourceAccess: IResourceAccess) {
        // Runs through the reader until it is exhausted or until the first statement that
        // dispatchCommand rejects. It pushes that statement back so the enclosing parser sees it
        // next.
        var commandString: String
        var tokens: ITokenConductor
        var commandTokens: Array<Token>?
        while (scriptReader.hasMore()) {
            tokens = scriptReader.tokens!!
            commandTokens = tokens.tokenArray
            // Blank or empty statements are skipped, so they never end the loop.
            if (commandTokens.isNullOrEmpty()) continue
            // Lower-casing makes command names case-insensitive before they are looked up in the
            // document's command table.
            commandString = commandTokens[0].toLowerCase()
            val command: SCRIPT_COMMAND = InterviewDocument.getCommandBy(commandString)
            // Returning right after pushback leaves the reader positioned on the rejected
            // statement for the caller.
            if (!dispatchCommand(command, commandTokens, resourceAccess, assertionOwner)) {
                scriptReader.pushback()
                return
            }
            // In debug mode, line-based conductors print each accepted property for script
            // checking.
            if (appContext.debug() && tokens is LineTokenConductor) {
                tokens.showScriptCheckInfo(appContext, "... property: ", false)
            }
        }
    }

    //true, if a label group was found/parsed
    private fun parseInsertLabels(tokens: Array<Token>): Boolean {
        // Expects insertlabels = start (labels) start (labels) …, so at least four tokens are
        // needed. Groups are gathered in newInserts and merged only after the whole scan. The
        // result is true only if at least one group was built; otherwise initializeFromReader
        // hands the statement back.
        var has = false
        if (tokens.have(Assignment) && tokens.size > 3) {
            val newInserts: MutableMap<Int, LabelGroup> = LinkedHashMap()
            var labelIdentifier: Token? = null
            // Each token is looked at together with the token before it, which is kept in
            // labelIdentifier. For insertlabels = 3 (a b) 7 (c), the pairs 3 and (a b), then 7 and
            // (c), become groups keyed 3 and 7. When (a b) becomes labelIdentifier, the token 7 is
            // not taken as a label value.
            for (tok: Token in tokens.drop(2)) {
                // A pair is only tried when the previous token is a TEXT token whose text is a
                // valid integer.
                if (null != labelIdentifier && labelIdentifier.isTextAndInt()) {
                    val value = ParserTools.parseInt(labelIdentifier.text)
                    // A start value that an earlier insertlabels statement already used is
                    // rejected. Scanning then goes on with the next token.
                    if (insertLabels.containsKey(value)) {
                        if (interviewDocument.applicationContext.debug()) interviewDocument.applicationContext.syntaxError("error in insertLabels: duplicate start label value: $value")
                        labelIdentifier = tok
                        continue
                    } else if (tok.typeTok == Tok.PARENTHESES) {
                        // The duplicate check above looks only at insertLabels from earlier
                        // statements. Within one statement, a repeated start value replaces the
                        // earlier entry in newInserts.
                        newInserts[value] = LabelGroup(name, tok.toArray(), name, interviewDocument, null, false)
                        has = true
                    } else {
                        if (interviewDocument.applicationContext.debug()) interviewDocument.applicationContext.syntaxError(
                                "$name: invalid insertLabels statement")
                        labelIdentifier = tok
                        continue
                    }
                }
                // This is reached after a stored group or when no pair applied. It moves the scan
                // forward by one token.
                labelIdentifier = tok
            }
            // New groups are added in the order they were parsed, because both maps are
            // LinkedHashMaps.
            insertLabels.putAll(newInserts)
        }
        return has
    }

    /**
     * Used to tell a start label value in insertlabels from other tokens. Only TEXT tokens count,
     * not integer-typed ones.
     */
    private fun Token.isTextAndInt(): Boolean {
        return typeTok == Tok.TEXT && ParserTools.isValidInt(this.text)
    }

    init {
        this.name = name
        this.qtype = qtype
        this.interviewDocument = interviewDocument
        this.screenProperties = screenProperties
        this.multiExportLimit = multiExportLimit
        // The context, the collections and replaceParams have to exist before initializeFromReader
        // runs, because dispatchCommand writes into all of them.
        appContext = interviewDocument.applicationContext
        surveyName = interviewDocument.surveyName
        assertions = LinkedList()
        insertLabels = LinkedHashMap()
        val resourceAccess = interviewDocument.ressourceAccess
        surveyName = interviewDocument.surveyName
        // The default is set before reading so that a nomissing statement in the script can
        // override it.
        nomissing = defaultNoMissing
        gridLabels = LinkedList()
        replaceParams = RequestParams()
        initializeFromReader(qDotScriptReader, assertionOwner, resourceAccess)
        val sfs = interviewDocument.sfStack
        // Set-filters are merged only when the document's set-filter stack holds entries. An
        // existing filter is initialised against the document first.
        if (sfs.isNotEmpty()) {
            if (flt != null) flt?.init(interviewDocument)
            // SetFilter.getCondition combines the stack with the filter parsed here, which may be
            // null, and the result replaces flt.
            flt = SetFilter.getCondition(sfs, flt) //add setfilters
        }
    }

    fun missingAlertMessage(): String = interviewDocument.missingAlertMessage()

    fun name(): String {
        return name
    }

    fun qtext(): String? {
        return qtext
    }

    fun title(): String? {
        return title
    }

    /**
     * Outside the JSON version the text is wrapped, so body{} comes back as <style
     * type='text/css'>body{}</style>. In the JSON version the raw text is returned.
     */
    fun css(): String? {
        if (css == null) return null
        return if (ConfigStuff.isJsonVersion()) css else String.format("<style type='text/css'>%s</style>", css)
    }

    /**
     * Wrapped in a script tag unless the JSON version is active, in the same way as css().
     */
    fun javascript(): String? {
        if (javascript == null) return null
        return if (ConfigStuff.isJsonVersion()) javascript else String.format("<script type='text/javascript'>%s</script>", javascript)
    }

    fun json(): String? {
        return json
    }

    fun datalist(): Datalist? {
        return datalist
    }

    fun screenText(): String? {
        return screenText
    }

    /**
     * Holds whichever of labels or griditems came later.
     */
    fun labels(): LabelGroup? {
        return labels
    }

    fun adLabels(): LabelGroup? {
        return addLabels
    }

    fun flt(): ConditionNode? {
        return flt
    }

    /**
     * Returns the list object itself, so changes made by a caller are seen by this template.
     */
    fun gridLabels(): LinkedList<LabelGroup> {
        return gridLabels
    }

    fun gridLabelRestrict(): Array<Token>? {
        return gridLabelRestrict
    }

    fun nomissing(): Boolean {
        return nomissing
    }

    /**
     * Holds whichever of restrict or griditemrestrict came later.
     */
    fun restrict(): ConditionNode? {
        return restrict
    }

    fun sortID(): String? {
        return sortID
    }

    fun sortOrder(): String? {
        return sortOrder
    }

    fun labelrepeat(): Int {
        return labelrepeat
    }

    fun bipolar(): Boolean {
        return bipolar
    }

    fun format(): OpenNumFormat? {
        return format
    }

    fun random(): Boolean {
        return random
    }

    fun srandom(): Boolean {
        return srandom
    }

    fun transpose(): Boolean {
        return transpose
    }

    fun src1(): StringList? {
        return src1
    }

    fun src2(): StringList? {
        return src2
    }

    fun src3(): StringList? {
        return src3
    }

    fun src4(): StringList? {
        return src4
    }

    fun label(): String? {
        return label
    }

    fun htmlPre(): String? {
        return htmlPre
    }

    fun anchorText(): String? {
        return anchorText
    }

    fun htmlPost(): String? {
        return htmlPost
    }

    fun htmlPreText(): String? {
        return htmlPreText
    }

    fun preHelptext(): String? {
        return preHelptext
    }

    fun postHelptext(): String? {
        return postHelptext
    }

    fun preInterviewerHelptext(): String? {
        return preInterviewerHelptext
    }

    fun postInterviewerHelptext(): String? {
        return postInterviewerHelptext
    }

    fun htmlPostText(): String? {
        return htmlPostText
    }

    fun htmlLabels(): LabelGroup? {
        return htmlLabels
    }


    /**
     * Returns the collection itself, filled by srcreplace statements.
     */
    fun replaceParams(): RequestParams {
        return replaceParams
    }

    fun showMaxLabels(): Int {
        return showMaxLabels
    }

    fun gridLabelFooter(): StringList? {
        return gridLabelFooter
    }

    fun gridLabelHeader(): StringList? {
        return gridLabelHeader
    }

    fun getPreAssertActBlk(): QActionBlock? {
        return preAssertActBlk
    }

    fun getInitActionBlock(): QActionBlock? {
        return initActionBlock
    }

    fun getBackActionBlock(): QActionBlock? {
        return backActionBlock
    }

    fun repeatGridAnchor(): Boolean {
        return repeatGridAnchor
    }

    fun getContinueActionBlock(): QActionBlock? {
        return continueActionBlock
    }

    fun shareLabels(): String? {
        return shareLabels
    }

    fun oversize(): Int {
        return oversize
    }

    /**
     * Returns the limit passed to the constructor. No script statement changes it.
     */
    fun multiexportlimit(): Int = this.multiExportLimit

    companion object {
        /**
         * Reports an overriding definition only in debug mode and only when the earlier value is
         * non-null. It never stops parsing, and boolean flags are not passed through it.
         */
        fun checkForMultipleDefinition(ac: ApplicationContext, cmd: SCRIPT_COMMAND?, instance: Any?) {
            if (ac.debug()) {
                if (instance != null) {
                    val msg = String.format("%s [%s]", Resources.getResourceString("ERR_OVERRIDING_DEFINITIONS"), cmd)
                    ac.syntaxError(msg)
                }
            }
        }

        /**
         * Works in the same way as checkForMultipleDefinition but names the command with a plain
         * string.
         */
        fun checkForMultipleDefinitionOldVersionDoNotUse(ac: ApplicationContext, commandString: String?, instance: Any?) {
            if (ac.debug()) {
                if (instance != null) {
                    val s = String.format("%s [%s]", Resources.getResourceString("ERR_OVERRIDING_DEFINITIONS"), commandString)
                    ac.syntaxError(s)
                }
            }
        }
    }

    /**
     * A predicate on a whole token statement, used through the have extension.
     */
    interface TokenArrayCheck {
        fun check(array: Array<Token>): Boolean
    }

    /**
     * True when there are at least two tokens and the second is an assignment, as in name = ….
     */
    object Assignment : TokenArrayCheck {
        override fun check(array: Array<Token>) = array.size >= 2 && array[1].typeTok == Tok.ASSIGN
    }

    /**
     * Stricter than Assignment: there must be exactly three tokens, the second must be an
     * assignment and the third a parenthesised group.
     */
    object AssignmentWithParenthesis : TokenArrayCheck {
        override fun check(array: Array<Token>) = array.size == 3 && array[1].typeTok == Tok.ASSIGN && array[2].typeTok == Tok.PARENTHESES
    }
}
