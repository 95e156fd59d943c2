package quabedex.base.json.model;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;

/**
 * One entry of a datalist (JSON file in the survey's text folder), e.g.
 * {"label": 12, "text": "Berlin", "state": "BE", "zip": ["10115", "10117"]}.
 * Besides label and text an entry has any further attributes, a single value or a list of values.
 * The values are kept as read, so the entry is written back unchanged.
 */
public class ListData extends LinkedHashMap<String, JsonElement> {

	private static final long serialVersionUID = 1L;

	/** The label (code) of the entry, null if it has none or it is no number. */
	public Integer getLabel() {
		String label = get("label");
		if (label == null)
			return null;
		try {
			return (int) Double.parseDouble(label);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The text of the entry, "" if it has none. */
	public String getText() {
		String text = get("text");
		return text == null ? "" : text;
	}

	/** A single valued attribute (name without regard to case), null if absent or a list. */
	public String get(String key) {
		JsonElement value = find(key);
		if (value == null || !value.isJsonPrimitive())
			return null;
		return value.getAsString();
	}

	/** A list valued attribute (name without regard to case), null if absent or no list. */
	public List<String> getSet(String key) {
		JsonElement value = find(key);
		if (value == null || !value.isJsonArray())
			return null;
		List<String> result = new LinkedList<>();
		for (JsonElement e : value.getAsJsonArray())
			result.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
		return result;
	}

	private JsonElement find(String key) {
		if (containsKey(key))
			return super.get(key);
		for (Map.Entry<String, JsonElement> entry : entrySet()) {
			if (entry.getKey().equalsIgnoreCase(key))
				return entry.getValue();
		}
		return null;
	}
}
