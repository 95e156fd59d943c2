/*
 * Writes a Chapter as a plain JSON string of its toString value, which is its label, instead of an
 * object with its fields.
 */
package quabedex.base.chapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ChapterSerializer implements JsonSerializer<Chapter> {
    
    @Override
    public JsonElement serialize(final Chapter src, final Type typeOfSrc, final JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
    
}
