/*
 * Common base of the exported questionnaire elements. Each constructor takes one kind of interview
 * object and copies its name and, where the source has them, its sort id, filter, assertions and
 * attached JSON into nullable fields; type-specific fields are left to subclasses. Constructors
 * that read attached JSON flatten newlines, trim it and pass it to setJson. Those with a filter
 * finish with init. Equality and hashing rest on the name alone, so elements with the same name
 * count as one in sets and maps.
 */
package quabedex.base.json.export;

import com.google.gson.JsonSyntaxException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.QTYPE;
import quabedex.base.misc.StringTools;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.questions.Question;
import quabedex.interview.quotas.QuotaVar;
import quabedex.interview.routing.RoutingNode;
import quabedex.interview.screens.QScreen;
import quabedex.interview.variables.named.NamedVariable;

public abstract class JsonQElement
{

    protected String name;
    protected String sortId;
    protected QTYPE type;
    protected Boolean postEditable;

    protected String filter;

    // text-based entities
    protected String text;
    protected String title;
    protected String preHelptext;
    protected String postHelptext;
    protected String preInterviewerHelptext;
    protected String postInterviewerHelptext;
    protected String htmlPreText;
    protected String htmlPostText;

    // assertions
    protected List<JsonAssert> assertions;
    // labelentities
    protected String sortTemplate;
    protected List<String> gridLabelRestrict;
    protected List<JsonLabelEntity> items;
    protected List<JsonLabelEntity> labels;
    protected List<List<JsonLabelEntity>> gridLabelGroups;

    protected List<String> header;
    protected List<String> footer;
    protected String anchor;
    protected Boolean isBipolar;
    protected Boolean isRandom;
    protected Boolean isTransposed;
    protected Integer labelRepeat;
    protected Boolean anchorRepeat;
    protected Integer size;
    protected String noAnswerLabel;
    protected Boolean noMissing;

    protected Integer maxRows;

    protected Map<String, Object> json;
    protected Boolean jsonError;
    protected String jsonString; // raw json text, kept when parsing fails

    protected String restrict;
    protected Map<String, String> openvalues;
    protected Map<String, List<Double>> values;

    protected String initial;

    /**
     * Sets only the name; resolve is not used, and every other field stays null.
     */
    public JsonQElement(String name, boolean resolve)
    {
        this.name = name;
    }

    /**
     * Named variables contribute only a name and JSON; no filter, sort id or assertions are read.
     */
    public JsonQElement(NamedVariable nv, boolean resolve)
    {
        name = nv.getName();
        setJson(nv.json(resolve).replaceAll("[\\r\\n]+", " ").trim());
    }

    /**
     * Quota variables contribute a filter but no JSON or assertions, so sortId stays null before
     * init checks it.
     */
    public JsonQElement(QuotaVar qv, boolean resolve)
    {
        name = qv.getName();
        init(qv.flt(), null, resolve);
    }

    public JsonQElement(RoutingNode node, boolean resolve)
    {
        name = node.getName();
        sortId = node.getSortID();
        // Final routing nodes are typed as screens and all others as blocks, matching the split
        // JsonBlock makes over its children.
        type = node.isFinal() ? QTYPE.SCREEN : QTYPE.BLOCK;
        List<Assertion> asserts = node.getAsserts();
        setJson(node.json(resolve).replaceAll("[\\r\\n]+", " ").trim());
        init(node.getFlt(), asserts, resolve);
    }

    public JsonQElement(QScreen screen, boolean resolve)
    {
        name = screen.getName();
        sortId = screen.sortID();
        type = QTYPE.SCREEN;
        List<Assertion> asserts = screen.getAsserts();
        setJson(screen.json(resolve).replaceAll("[\\r\\n]+", " ").trim());
        init(screen.getFlt(), asserts, resolve);
    }

    public JsonQElement(Question q, boolean resolve)
    {
        name = q.getName();
        sortId = q.getSortId();
        List<Assertion> asserts = q.getAsserts();
        setJson(q.json(resolve).replaceAll("[\\r\\n]+", " ").trim());
        // postEditable is either true or null, never false.
        if(q.isPostEditable()) postEditable = true;
        init(q.flt(), asserts, resolve);
    }

    /**
     * Must run after sortId is assigned, because it turns a blank sort id into null. It also
     * exports the filter and wraps the assertions.
     */
    private void init(ConditionNode f, List<Assertion> asserts, boolean resolve)
    {
        if(f != null) filter = f.getJsonExportString();
        if((sortId == null) || (sortId.trim().length() == 0)) sortId = null;
        if(asserts != null)
            for(Assertion a : asserts)
            {
                // Assertions flagged noMissing are left out. If none exist or all are skipped,
                // assertions stays null rather than becoming an empty list.
                if(!a.isNoMissing())
                {
                    if(assertions == null) assertions = new LinkedList<>();
                    assertions.add(new JsonAssert(a, resolve));
                }
            }
    }

    private void setJson(String jsonString)
    {
        // An empty string leaves json, jsonError and jsonString null. On a parse error, jsonError
        // is true, json is null and the raw text is kept.
        if(jsonString.length() > 0)
        {
            try
            {
                json = StringTools.fromJson(jsonString, Map.class);
            }
            catch(JsonSyntaxException e1)
            {
                jsonError = true;
                this.jsonString = jsonString;
            }
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof is false for null, so no element equals null.
        if(!(o instanceof JsonQElement)) return false;
        JsonQElement other = (JsonQElement) o;
        // Both names must be non-null and equal. The concrete subclass is not compared, so a block
        // and a screen with the same name are equal.
        return (name != null) && (other.name != null) && other.name.equals(name);
    }

    @Override
    public int hashCode()
    {
        // A null name hashes to 0, and equal names give equal hashes, as equals requires.
        return (name == null) ? 0 : name.hashCode();
    }
}
