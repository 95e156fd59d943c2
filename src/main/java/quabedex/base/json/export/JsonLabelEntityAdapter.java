/*
 * Gson deserializer that restores the abstract label type. It checks which keys the JSON object
 * holds and then lets the context deserialize it as the chosen concrete class. A labelvalue key
 * wins over labelgroup.
 */
package quabedex.base.json.export;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class JsonLabelEntityAdapter implements JsonDeserializer<JsonLabelEntity>
{

    @Override
    public JsonLabelEntity deserialize(JsonElement jsonElement, Type t, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jo = jsonElement.getAsJsonObject();
        Class clazz;
        // pick the concrete subclass from the fields present
        if(jo.has("labelvalue"))
        {
            clazz = JsonValueLabel.class;
        }
        else
        {
            if(jo.has("labelgroup"))
            {
                clazz = JsonLabelgroup.class;
            } else
            {
                // Objects with neither key must carry a boolean splitcolumn: true selects the
                // split class and false the text label. If the key is absent, get returns null and
                // the call throws.
                clazz = jo.get("splitcolumn").getAsBoolean() ? JsonLabelSplit.class : JsonTextLabel.class;
            }
        }
        return context.deserialize(jsonElement, clazz);
    }
}
