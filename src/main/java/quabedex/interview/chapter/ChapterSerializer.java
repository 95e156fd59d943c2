/*
 * Tells Gson to write a Chapter as a single JSON string holding its toString value, which is its
 * label.
 */
package quabedex.interview.chapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ChapterSerializer implements JsonSerializer<Chapter> {

    public JsonElement serialize(Chapter chapter, Type type,
            JsonSerializationContext context) {

        return new JsonPrimitive(chapter.toString());
    }
}
