/*
 * Holds one answer item of a graphical package: group, label value, position after shuffling,
 * orientation, visibility, an inserted flag, and display text from which an embedded @target(...)
 * image reference is split off. The constructor sends the text through setText, so the image
 * reference is extracted at creation as well as on later updates. compareTo sorts by group and
 * then by shuffled position.
 */
package quabedex.html.qview.graphical;

class PackageItem implements Comparable<PackageItem> {
    private String targetImg;
    private String text;
    private int group;
    private int labelValue;
    private int shuffeledPos;
    private String orientation;
    private String visibility;
    private boolean inserted;

    public PackageItem(int group, String orientation, String visibility,
            String text, int labelValue, int shuffeledPos, boolean inserted) {
        super();
        this.group = group;
        this.labelValue = labelValue;
        this.shuffeledPos = shuffeledPos;
        // Goes through setText rather than assigning the field, so targetImg is set here too; a
        // null text makes toLowerCase throw a NullPointerException.
        setText(text);
        this.orientation = orientation;
        this.visibility = visibility;
        this.inserted = inserted;
    }

    public boolean isInserted() {
        return inserted;
    }

    public void setInserted(boolean inserted) {
        this.inserted = inserted;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getLabelValue() {
        return labelValue;
    }

    public void setLabelValue(int labelValue) {
        this.labelValue = labelValue;
    }

    public int getShuffeledPos() {
        return shuffeledPos;
    }

    public void setShuffeledPos(int shuffeledPos) {
        this.shuffeledPos = shuffeledPos;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        String img = "";
        // The marker is found case-insensitively, and the index found in the lowercased copy is
        // applied to the original text; example: "Pick one @target(img/a.png)" gives subText
        // "@target(img/a.png)", img "img/a.png" and text "Pick one".
        if (text.toLowerCase().contains("@target")) {
            /*
             * Extract the image url
             */
            String subText = text.substring(
                    text.toLowerCase().indexOf("@target"));
            // Cuts at the first ')' after the marker, so the image path itself can't contain a
            // closing parenthesis.
            subText = subText.substring(0, subText.indexOf(')') + 1);
            img = subText.substring("@target(".length(), subText.length() - 1);
            text = text.replace(subText, "").trim();
        }
        this.text = text;
        this.targetImg = img;
    }

    public String getTargetImg() {
        return targetImg;
    }

    public void setTargetImg(String targetImg) {
        this.targetImg = targetImg;
    }

    @Override
    public String toString() {
        return String.format("Grp:%02d  Or:%8s  Vi:%8s  LV:%2d  ShPos:%2d  %s",
                group, orientation, visibility, labelValue, shuffeledPos, text);
    }

    @Override
    public int compareTo(PackageItem other) {
        // Ascending by group first; shuffled position decides only within the same group, and 0 is
        // returned only when both are equal.
        if (other.group < group) {
            return 1;
        }

        if (other.group == group) {
            if (other.shuffeledPos < shuffeledPos) {
                return 1;
            } else if (other.shuffeledPos == shuffeledPos) {
                return 0;
            } else {
                return -1;
            }
        }
        return -1;
    }
}
