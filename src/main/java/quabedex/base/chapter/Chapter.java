/*
 * Holds a chapter's optional name and its label, and provides one shared Gson that writes a
 * Chapter as its label string through ChapterSerializer.
 */
package quabedex.base.chapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Chapter {
    private String name;
    private String label;

    /**
     * Built on first use by getGson and reused afterwards.
     */
    private static Gson gson;

    public Chapter(String label) {
        this(null, label);
    }

    public Chapter(String name, String label) {
        this.name = name;
        this.label = label;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Two null names match, exactly one null name never matches, and otherwise names are compared
     * ignoring case.
     */
    public boolean hasName(String name) {
        if (!(this.name == null ^ name == null))
            return this.name == null && name == null || this.name.equalsIgnoreCase(name);
        else
            return false;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public static Gson getGson() {
        if (gson == null) {
            final GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Chapter.class, new ChapterSerializer());
            gson = builder.create();
        }
        return gson;
    }

    public String toString() {return label;}
}
