package quabedex.base.json.export;

/**
 * One cell of the screen layout in the JSON export: the name of the question shown there and how
 * many columns and rows it spans.
 */
public class JsonScreenElement {
    private String name;
    private int colspan;
    private int rowspan;

    public JsonScreenElement(String name, int colspan, int rowspan) {
        this.name = name;
        this.colspan = colspan;
        this.rowspan = rowspan;
    }
}
