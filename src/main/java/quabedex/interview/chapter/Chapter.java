/*
 * Holds a chapter's name and display label, and serializes it to JSON as just its label string.
 * The shared Gson instance is built on first use with ChapterSerializer registered.
 */
package quabedex.interview.chapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Chapter {

    private String name;
    private String label;

    private static Gson gson = null;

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
     * Compares names case-insensitively. Two null names match, but a null name never matches a
     * non-null one.
     */
    public boolean hasName(String name) {
        if( this.name == null ^ name == null ) {
            return false;
        }
        else if( this.name != null && !this.name.equalsIgnoreCase(name) ) {
            return false;
        }
        return true;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Built lazily once and reused for all later calls.
     */
    public static Gson getGson() {
        if( gson == null ) {
            GsonBuilder gb = new GsonBuilder();

            gb.registerTypeAdapter(Chapter.class, new ChapterSerializer());
            gson = gb.create();
        }

        return gson;
    }

    @Override
    public String toString() {
        return label;
    }

}
