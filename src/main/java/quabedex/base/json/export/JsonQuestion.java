/*
 * Exports one question as shown on a given screen. The constructor copies texts, grid settings and
 * restrictions depending on which interfaces the question implements. addQuestionSpecificContent
 * then adds the current answers and the label lists for the question's type. Texts are flattened
 * to one line and trimmed. Most optional settings are stored as null rather than false, zero or
 * empty. Help texts are copied only when the screen's interview enables them. Label lists are
 * built through JsonLabelgroup.toList, which handles the recursion into nested groups.
 */
package quabedex.base.json.export;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.interfaces.ISortableSource;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLProperties;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.questions.AnswerableQ;
import quabedex.interview.questions.GridQ;
import quabedex.interview.questions.LabeledQ;
import quabedex.interview.questions.MultiQ;
import quabedex.interview.questions.NumQ;
import quabedex.interview.questions.Question;
import quabedex.interview.questions.SingleQ;
import quabedex.interview.screens.QScreen;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.interview.variables.named.SingleValueVariable;
import quabedex.interview.variables.named.TextVar;

public class JsonQuestion extends JsonQElement
{

    private String css;
    /**
     * Being a primitive, this holds false rather than null when the question is not screen-random.
     */
    private boolean srandom;

    /**
     * Sets only the name; type and all content stay unset.
     */
    public JsonQuestion(String name, boolean resolve)
    {
        super(name, resolve);
    }

    /**
     * The base constructor runs first and fills the name, sort id, JSON, filter and assertions.
     * type is then taken from the question and must be set before addQuestionSpecificContent,
     * which switches on it.
     */
    public JsonQuestion(Question q, QScreen screen, boolean resolve)
    {
        super(q, resolve);
        type = q.getType();
        // Unlike the HTML texts below, a blank css stays "" rather than becoming null.
        css = (q.getCss() == null)? null : q.getCss().getText(resolve).replaceAll("[\\r\\n]+", " ").trim();
        srandom = q.isScreenRandom();
        if(q instanceof LabeledQ)
        {
            LabeledQ qq = (LabeledQ) q;
            ISortableSource sr = qq.labels().getSortSrc();
            if(sr != null)
            {
                sortTemplate = sr.getName();
            }
            // A restrict condition is exported only for labeled questions.
            ConditionNode node = qq.getRestrict();
            if(node != null) restrict = node.getJsonExportString();
        }
        if(q instanceof AnswerableQ)
        {
            // noMissing is boxed as it is, so it holds false as well as true.
            noMissing = ((AnswerableQ) q).isNoMissing();
        }
        if(q instanceof NumQ)
        {
            noAnswerLabel = ((NumQ)q).getNoAnswerLabel();
        }

        if(q instanceof GridQ)
        {
            GridQ qq = (GridQ) q;
            anchor = (qq.getAnchor() == null)? null : qq.getAnchor().getText(resolve).replaceAll("[\\r\\n]+", " ").trim();
            List<TextEntity> list = qq.getLabelHeader();
            // Headers and footers are built only when the source list is non-empty. A null entry
            // becomes "", so each entry keeps its position.
            if((list != null) && !list.isEmpty())
            {
                header = new LinkedList<>();
                for(TextEntity e : list)
                {
                    header.add((e == null)? "": e.getText(resolve).replaceAll("[\\r\\n]+", " ").trim());
                }
            }
            list = qq.getLabelFooter();
            if((list != null) && !list.isEmpty())
            {
                footer = new LinkedList<>();
                for(TextEntity e : list)
                {
                    footer.add((e == null)? "": e.getText(resolve).replaceAll("[\\r\\n]+", " ").trim());
                }
            }
            isTransposed = qq.isTransposed()? true: null;
            isBipolar = qq.bipolar()? true:null;
            // A repeat count of 0 or below is dropped. For example, 3 is kept and 0 becomes null.
            labelRepeat = (qq.getLabelRepeat() > 0)? qq.getLabelRepeat() : null;
            anchorRepeat = qq.repeatGridAnchor()? true: null;
            // labelRestrict() must not return null here. Null conditions inside it are skipped, so
            // the exported list can be shorter than the source.
            if(!qq.labelRestrict().isEmpty())
            {
                gridLabelRestrict = new LinkedList<>();
                for(ConditionNode node: qq.labelRestrict())
                {
                    if(node != null)
                    {
                        gridLabelRestrict.add(node.getJsonExportString());
                    }
                }
            }
        }
        text = q.getQText() == null? null:q.getQText().getText(resolve).replaceAll("[\\r\\n]+", " ").trim();
        title = (q.getTitle() == null)?null : q.getTitle().getText(resolve).replaceAll("[\\r\\n]+", " ").trim();
        // Help texts stay null unless this screen's interview enables them; interviewer help texts
        // have their own switch.
        if(screen.interview().showHelptext())
        {
            preHelptext = (q.getPreHelptext() == null)? null : q.getPreHelptext().getText(resolve).replaceAll("[\\r\\n]+", " ").trim();
            postHelptext = (q.getPostHelptext() == null)? null : q.getPostHelptext().getText(resolve).replaceAll("[\\r\\n]+", " ").trim();
        }
        if(screen.interview().showInterviewerHelptext())
        {
            preInterviewerHelptext = (q.getPreInterviewerHelptext() == null)? null : q.getPreInterviewerHelptext().getText(resolve).replaceAll("[\\r\\n]+", " ").trim();
            postInterviewerHelptext = (q.getPostInterviewerHelptext() == null)? null : q.getPostInterviewerHelptext().getText(resolve).replaceAll("[\\r\\n]+", " ").trim();
        }
        // htmlPreText and htmlPostText are called without a null check, so they must return a
        // string. A blank result becomes null two lines below.
        htmlPreText = q.htmlPreText(resolve).replaceAll("[\\r\\n]+", " ").trim();
        htmlPostText = q.htmlPostText(resolve).replaceAll("[\\r\\n]+", " ").trim();
        if(htmlPreText.length() == 0) htmlPreText = null;
        if(htmlPostText.length() == 0) htmlPostText = null;
        // Runs last, after type has been set above.
        addQuestionSpecificContent(q, resolve);
    }

    /**
     * Fills values and openvalues from the question's variables, then the label lists and maxRows
     * according to the question type. A single-value variable adds a one-element list only when
     * its value is not missing. An array adds every element without a missing check, but only when
     * the array is non-empty. A text variable adds its answer only when that answer is non-empty.
     * Any other variable kind is printed to standard output and skipped.
     */
    public void addQuestionSpecificContent(Question q, boolean resolve)
    {
        QScreenProperties qsp = q.getScreenProperties();
        // Screen properties that are not HTMLProperties leave props null, which keeps maxRows null
        // below.
        HTMLProperties props = (qsp instanceof HTMLProperties)? (HTMLProperties) qsp : null;
        List<NamedVariable> vars = new LinkedList<>();
        // getVarList fills the list that is passed in.
        q.getVarList(vars);
        for(NamedVariable var: vars)
        {
            if(var instanceof SingleValueVariable)
            {
                ValueHolder value = var.getValueHolder();
                if(value.isNotMissing())
                {
                    List<Double> list = new LinkedList<>();
                    list.add(value.getValue());
                    addValues(var.getName(), list);
                }
            }
            else if(var instanceof QArray)
            {
                List<ValueHolder> list = ((QArray) var).getList();
                List<Double> vElements = new LinkedList<>();
                for(ValueHolder vh : list)
                {
                    vElements.add(vh.getValue());
                }
                if(!list.isEmpty())
                {
                    addValues(var.getName(), vElements);
                }
            }
            else if(var instanceof TextVar)
            {
                String answer = var.getText();
                if(StringTools.notNullOrEmpty(answer))
                  addOpenValues(var.getName(), answer);
            }
            else
            {
                System.out.println("unexpected vartype: "+var.getName()+" "+var.getClass());
            }
        }
        // Single, multi and numeric questions get labels plus a maxRows value from the HTML
        // properties. Grid questions get items and label groups but leave maxRows untouched. Other
        // types get neither.
        switch(type)
        {
            case SINGLEQ:
                SingleQ sq = (SingleQ) q;
                setRootLabelGroup(sq.labels(), resolve);
                maxRows = (props == null)? null : props.maxLabelsPerCol(sq.getPropertyVersion());
                break;

            case MULTIQ:
                MultiQ mq = (MultiQ) q;
                setRootLabelGroup(mq.labels(), resolve);
                maxRows = (props == null)? null : props.maxLabelsPerCol(mq.getPropertyVersion());
                break;

            case NUMQ:
                NumQ nq = (NumQ) q;
                setRootLabelGroup(nq.labels(), resolve);
                maxRows = (props == null)? null : props.maxLabelsPerCol(nq.getPropertyVersion());
                break;
            case SINGLEGRIDQ:
            case MULTIGRIDQ:
                GridQ gq = (GridQ) q;
                setGridItems(gq.labels(), resolve);
                setGridLabelGroups(gq.labelGroups, resolve);
                break;

            default:
                break;
        }
        // Integer.MAX_VALUE is not exported
        maxRows = ((maxRows == null) || (maxRows != Integer.MAX_VALUE))? maxRows : null;
    }

    /**
     * labels stays null when the group is null or has no children, and is reset to null when
     * toList adds nothing.
     */
    private void setRootLabelGroup(LabelGroup group, boolean resolve)
    {
        if((group != null) && (group.getChildCount() > 0))
        {
            labels = new LinkedList<>();
            JsonLabelgroup.toList(group, labels, resolve);
            if(labels.isEmpty()) labels = null;
        }
    }

    /**
     * Follows the same rule as labels, but fills items from the grid's main label group.
     */
    private void setGridItems(LabelGroup group, boolean resolve)
    {
        if((group != null) && (group.getChildCount() > 0))
        {
            items = new LinkedList<>();
            JsonLabelgroup.toList(group, items, resolve);
            if(items.isEmpty()) items = null;
        }
    }

    /**
     * Each sub-group becomes its own inner list, and groups that yield no entries are dropped.
     * Once any group is given, the outer list exists even if it ends up empty.
     */
    private void setGridLabelGroups(List<LabelGroup> groups, boolean resolve)
    {
        if((groups != null) && !groups.isEmpty())
        {
            gridLabelGroups = new LinkedList<>();
            for(LabelGroup sub : groups)
            {
                List<JsonLabelEntity> list = new LinkedList<>();
                JsonLabelgroup.toList(sub, list, resolve);
                if(!list.isEmpty()) gridLabelGroups.add(list);
            }
        }
    }

    /**
     * The map is created on first use, so it stays null until an answer arrives. A repeated
     * variable name overwrites the earlier entry.
     */
    private void addOpenValues(String name, String value)
    {
        if(openvalues == null) openvalues = new HashMap<>();
        openvalues.put(name, value);
    }

    /**
     * Works like addOpenValues: the map is created lazily, and a later list for the same name
     * replaces the earlier one.
     */
    private void addValues(String name, List<Double> value)
    {
        if(values == null) values = new HashMap<>();
        values.put(name, value);
    }

    public String getCss()
    {
        return css;
    }

    public void setCss(String css)
    {
        this.css = css;
    }

    public boolean isSrandom()
    {
        return srandom;
    }

    public void setSrandom(boolean srandom)
    {
        this.srandom = srandom;
    }

}
