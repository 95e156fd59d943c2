/*
 * Builds a question whose answers come from a label group, which is either its own or borrowed
 * from another question, and extends that group with added and inserted labels, randomization and
 * sorting during construction. Each label with an input field gets a text variable registered with
 * the interview, optionally guarded by a generated assertion. Before display and during filtering,
 * the restrict condition is applied to both the value labels and the HTML labels. Condition setup,
 * language, shuffling, reporting and the variable and text-entity lists pass through to these
 * groups and variables after the base question's handling.
 */
package quabedex.interview.questions

import java.util.LinkedList

import quabedex.base.ApplicationContext
import quabedex.base.enums.POSTEDIT
import quabedex.base.enums.SCREENRENDERREASON
import quabedex.base.interfaces.ISortableSource
import quabedex.base.json.reporting.JQuestion
import quabedex.interview.assertions.Assertion
import quabedex.interview.conditions.ConditionNode
import quabedex.interview.helpers.QComponent
import quabedex.interview.helpers.QTemplate
import quabedex.interview.labelentities.LabelGroup
import quabedex.interview.labelentities.ValueLabel
import quabedex.interview.textentities.TextEntity
import quabedex.interview.variables.Variable
import quabedex.interview.variables.named.NamedVariable
import quabedex.interview.variables.named.TextVar
import quabedex.tokenizer.tokens.Token

/**
 * With initOpen false, no open variables are created here, so openVars stays null and postEditable
 * is computed as false during init.
 */
open class LabeledQ @JvmOverloads constructor(qTemplate: QTemplate, initOpen: Boolean = true) : AnswerableQ(qTemplate) {

    @JvmField
    val labels: LabelGroup?
    var mediaPath: String? = "./media/${getInterview().mainframe.surveyName}/"
    @JvmField
    protected var openVars: MutableList<NamedVariable>? = null
    private var htmlPre : TextEntity?
    private var htmlPost : TextEntity?
    val hTMLLabels: LabelGroup?
    var restrict: ConditionNode?
        protected set
    @JvmField
    protected var showMaxLabels : Int

    init {
        val ac = getInterview().applicationContext
        val shareTo = qTemplate.shareLabels()
        // Sharing is used only when the template defines no labels of its own. The borrowed group
        // is the other question's object itself, so the additions, inserts and random flag below
        // affect that question too.
        if (qTemplate.labels() == null && shareTo != null)
            labels = (getInterview().getQuestion(shareTo) as LabeledQ?)?.labels
        else labels = qTemplate.labels()
        // When no group results, a syntax error is reported in debug mode and every
        // label-dependent method below quietly does nothing.
        labels?.let { g ->
            val adLabels: LabelGroup? = qTemplate.adLabels()
            if (adLabels != null) g.addLabels(adLabels)
            g.insert(qTemplate.insertLabels, true)
            if (qTemplate.random())
                g.setRandom(true, true)
        } ?: ac.syntaxErrorOnDebug("Question ${name}: no labels defined")

        // Entities are named after the question, for example q1_htmlpre and q1_htmlpost.
        htmlPre = qTemplate.htmlPre()?.let { txt -> getInterview().textEntities.createTextEntity("${name}_htmlpre", txt) }
        htmlPost = qTemplate.htmlPost()?.let { txt -> getInterview().textEntities.createTextEntity("${name}_htmlpost", txt) }
        hTMLLabels = qTemplate.htmlLabels()

        restrict = qTemplate.restrict()
        // One sort order is applied to both groups so they stay aligned.
        qTemplate.sortOrder()?.let {
            labels?.setSortOrder(it)
            hTMLLabels?.setSortOrder(it)
        }

        showMaxLabels = qTemplate.showMaxLabels()
        if (initOpen) initOpenVars()

        // Post-editing requires the opens mode and at least one open variable; a null list counts
        // as empty.
        postEditable = getInterview().postEditMode == POSTEDIT.opens && !((openVars?.isEmpty() ?: true))

    }

    fun getLabels(): LabelGroup? = labels

    fun getOpenVars(): MutableList<NamedVariable>? = openVars

    fun initOpenVars() {

        labels?.valueLabelList?.forEach { label ->

            if (label.hasInputField()) {

                if (openVars == null) openVars = LinkedList()

                // For question q1 and label code 5 this gives q1.5.open.
                val openVarName = "$name.${label.code()}.open"

                val openVar = TextVar(openVarName, getInterview())
                openVar.type = Variable.VARTYPE.OPENLABEL
                openVar.setScriptCreator(null)
                getInterview().vars.addVariable(openVar, true)
                openVars?.add(openVar)
                // The interview's message template has @label replaced by the label text and
                // @value by its code.
                if (getInterview().createLabelOpenValidation()) {
                    val msg = getInterview().labelOpenMsg()
                            .replace("@label", label.text().toString())
                            .replace("@value", label.code().toString())
                    addOpenAutoAssertions(msg, openVarName, label.code())
                }

            }

        }

    }

    /**
     * Only the open texts are reset here; the base class clear is not called.
     */
    override fun clear() {
        openVars?.forEach { v -> v.clear() }
    }

    open fun addComponents(hlist: LinkedList<QComponent>) {
        labels?.addComponents(hlist)
    }

    override fun setLanguage(templ: QTemplate, appContext: ApplicationContext) {
        labels?.copyText(templ.labels())
        super.setLanguage(templ, appContext)
    }

    override fun initConditions() {
        super.initConditions()
        labels?.initConditions(getInterview())
        restrict?.init(getInterview())
        hTMLLabels?.initConditions(getInterview())
    }

    override fun setLabelOrder(s: String, appContext: ApplicationContext) {
        labels?.order = s
    }

    override fun shuffleLabels() {
        labels?.shuffle()
        hTMLLabels?.shuffle()
    }

    fun labels(): LabelGroup? = labels

    /**
     * True only when the base filter passes, labels exist and at least one value label among those
     * shown, capped by showMaxLabels, has no filter or a passing one.
     */
    override fun fltCondition(): Boolean {

        if (!super.fltCondition()) return false
        val l = labels ?: return false

        // Restrict is applied first so the list below reflects it.
        l.handleRestrict(restrict)

        for (lbl in l.getList(getInterview().ignoreFilter(), showMaxLabels)) {
            if (lbl is ValueLabel && (lbl.flt == null || lbl.flt.fltValue())) {
                return true
            }
        }

        return false

    }

    override fun getSortSrc(t: Array<Token>): ISortableSource? =
            labels?.getSortSrc(t)

    override fun getLabelOrder(): String? =
            labels?.order

    override fun hasRandomLabels(): Boolean = labels?.hasRandomLabels() ?: false

    open fun addOpenAutoAssertions(msg: String?, openName: String, label: Int) {
        // the open text must be filled exactly when its label is chosen
        val rule = "(strlen($openName) ge 1) xor (not(${label} in $name)) \"${msg}\""
        // For q1.5.open the assertion is named q1.5.open_qopnassrt and belongs to this question.
        val assName = "${openName}_qopnassrt"
        assertions.add(Assertion(assName, rule, getInterview(), Assertion.OWNER_QUESTION, name, Assertion.TYPE_STANDARD))
    }

    fun maxLabelNum() : Int = showMaxLabels

    /**
     * On every render, restrict is reapplied and the order recomputed for both groups.
     */
    @Throws(Exception::class)
    override fun initShow(reason: SCREENRENDERREASON) {

        super.initShow(reason)

        labels?.let { group ->

            group.handleRestrict(restrict)
            group.order()

        }

        hTMLLabels?.let { lg ->
            lg.handleRestrict(restrict)
            lg.order()
        }

    }

    /**
     * A missing entity yields an empty string, never null.
     */
    fun getHTMLPreLabels(defString: Boolean) : String? =
            htmlPre.let { if (it == null) "" else it.getText(defString) }

    fun getHTMLPostLabels(defString: Boolean) : String? =
            htmlPost.let { if (it == null) "" else it.getText(defString) }

    override fun getReportDefinition() : JQuestion {

        return super.getReportDefinition().also { jQ ->

            labels?.let { lvl -> jQ.labels.addAll(lvl.reportDefinition) }

        }

    }

    /**
     * Nothing happens if no variable exists under the name built for that label value.
     */
    fun setOpenData(lval: Int, s: String?) {
        (getInterview().getVariable(getOpenName(lval)))?.setText(s)
    }

    override fun getVarList(list: MutableList<NamedVariable>) {
        super.getVarList(list)
        openVars?.let { v -> list.addAll(v) }
    }

    /**
     * Entities are listed in display order: label texts, pre-HTML, HTML labels, then post-HTML.
     */
    override fun getQuestionSpecificTextEntities(): List<TextEntity> = LinkedList<TextEntity>()
            .apply { labels?.textEntities?.forEach { AnswerableQ.add(it, this) } }
            .apply { AnswerableQ.add(htmlPre, this) }
            .apply { hTMLLabels?.textEntities?.forEach { AnswerableQ.add(it, this) } }
            .apply { AnswerableQ.add(htmlPost, this) }


}
