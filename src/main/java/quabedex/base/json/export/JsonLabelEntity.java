/*
 * Base of the exported label forms. It copies text, filter and attached JSON from either a
 * substitution node or a label entity into nullable fields that subclasses extend with their own
 * type and flags. Both constructors flatten newlines to spaces and trim the JSON before handing it
 * to the shared init. JSON that fails to parse is kept as raw text and marked with an error flag
 * rather than dropped.
 */
package quabedex.base.json.export;

import com.google.gson.JsonSyntaxException;

import java.util.Map;

import quabedex.base.enums.LABELTYPE;
import quabedex.base.misc.StringTools;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.SubstitutionNode;

public abstract class JsonLabelEntity
{
    protected LABELTYPE type;
    protected String labeltext;
    protected Integer labelvalue;
    protected String displayValue;
    protected Boolean splitcolumn;
    protected Boolean isAlways;
    protected Boolean isRandom;
    protected Boolean isSingle;
    protected String sortId;
    protected Boolean jsonError;
    protected Map<String, Object> json;
    protected String jsonString; // raw json text, kept when parsing fails
    protected String filter;
    protected Boolean hasOpen;
    protected Boolean isElse;
    protected Integer maxLabelLength;
    protected String sortTemplate;
    protected JsonNumFormat numFormat;

    public JsonLabelEntity(SubstitutionNode node, boolean resolve)
    {
        init(node.getNodeText(), node.getFlt(), node.json(resolve).replaceAll("[\\r\\n]+", " ").trim(), resolve);
    }

    public JsonLabelEntity(LabelEntity entity, boolean resolve)
    {
        // A null entity leaves every field null, and the subclass constructor still runs on the
        // empty object.
        if(entity == null) return;
        init(entity.textEntity(), entity.getFlt(), entity.json(resolve).replaceAll("[\\r\\n]+", " ").trim(), resolve);
        // Flags are stored as true or null, never false, so only set flags carry a value.
        isAlways = entity.isAlways() ? true : null;
        isRandom = entity.isRandom() ? true : null;
        isSingle = entity.isSingle() ? true : null;
        sortId = entity.getSortID();
        // A blank sort id such as "  " is normalised to null.
        if((sortId == null) || sortId.trim().isEmpty()) sortId = null;
    }

    /**
     * Shared by both constructors. jsonString must not be null, because its length is read
     * directly.
     */
    private void init(TextEntity e, ConditionNode cnd, String jsonString, boolean resolve)
    {
        if(e != null)
        {
            String s = e.getText(resolve).replaceAll("[\\r\\n]+", " ").trim();
            // Text that is empty after flattening and trimming is stored as null.
            if(s.length() == 0) s = null;
            labeltext = s;
        }
        if(cnd != null) filter = cnd.getJsonExportString();
        // An empty JSON string leaves json, jsonError and jsonString all null.
        if(jsonString.length() > 0)
        {
            try
            {
                json = StringTools.fromJson(jsonString, Map.class);
            }
            catch(JsonSyntaxException e1)
            {
                // On a syntax error, json stays null and the raw text is kept in jsonString
                // instead.
                jsonError = true;
                this.jsonString = jsonString;
            }
        }
    }

}
