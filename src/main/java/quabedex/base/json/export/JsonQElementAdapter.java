/*
 * Gson deserializer that restores the abstract element type from its "type" string and lets the
 * context deserialize the object as the matching concrete class.
 */
package quabedex.base.json.export;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

import quabedex.base.enums.QTYPE;

// picks the concrete JsonQElement subclass from the "type" field
public class JsonQElementAdapter implements JsonDeserializer<JsonQElement>
{

    @Override
    public JsonQElement deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jo = jsonElement.getAsJsonObject();
        // The type field must be present, must be a JSON primitive and must name a QTYPE constant
        // exactly. valueOf is case-sensitive, so "screen" in lower case throws
        // IllegalArgumentException.
        String tp = ((JsonPrimitive) jo.get("type")).getAsString();
        Class clazz;
        // COMPUTE, ARRAY and GROUP become variables, and BLOCK and SCREEN get their own classes.
        // Every other type, such as SINGLEQ, is read as a question.
        switch(QTYPE.valueOf(tp))
        {
            case COMPUTE:
            case ARRAY:
            case GROUP:
                clazz = JsonVariable.class;
                break;
            case BLOCK:
                clazz = JsonBlock.class;
                break;
            case SCREEN:
                clazz = JsonScreen.class;
                break;
            default:
                clazz = JsonQuestion.class;
                break;
        }
        return context.deserialize(jsonElement, clazz);

    }
}
