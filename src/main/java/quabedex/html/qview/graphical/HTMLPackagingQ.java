/*
 * Renders a multi-choice question as a packaging builder: answer labels are split into numbered
 * groups placed around a central image area. Clicking a label shows that item's image on its
 * group's layer and stores its code in a hidden input. _addToForm must run first: it parses the
 * pg_* screen properties, builds the PackageItem list and the JS helper, and sets the fields that
 * _addToHeader and _addToBody later read. _captureData reads the hidden inputs back into the
 * question. isValid rejects a selection that combines a label marked single with any other choice.
 */
package quabedex.html.qview.graphical;

import java.util.Collections;
import java.util.LinkedList;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLProperties;
import quabedex.html.qview.HTMLQView;
import quabedex.html.qview.HTMLTools;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.assertions.AssertionResultEntity;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.questions.MultiQ;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.TextEntity;

/**
 * View for multi-questions with images as answer options.
 */
public class HTMLPackagingQ extends HTMLQView {
  /**
   * Question, name and media folder are cached by _addToForm; _addToBody reuses them, so it
   * depends on _addToForm having run.
   */
  private MultiQ mq;
  private String name;
  private String mediaPath;
  /**
   * Created in _addToForm; _addToHeader calls it, so it is null until the form has been built.
   */
  private HTMLPackagingQJSHelper jsHelper;
  /**
   * Holds one entry per value label, filled by _addToForm and read again by _addToBody;
   * getFirstGroupByOrientation marks entries as inserted while the layout is written.
   */
  private LinkedList<PackageItem> pItems;

  /**
   * CSS display values given to a group's label container, chosen by getVisibilityForGroup.
   */
  final private String DISP_INL_BLOCK = "display:inline-block;";
  final private String DISP_NONE = "display:none;";

  /**
   * Orientation keys; they must equal the strings stored during property parsing, since group
   * lookups compare with equals.
   */
  final private String OR_LEFT = "left";
  final private String OR_RIGHT = "right";
  final private String OR_TOP = "top";
  final private String OR_BOTTOM = "bottom";

  public HTMLPackagingQ(MultiQ q, QScreenProperties properties, InterviewDocument parent) {
    super(q, (HTMLProperties) properties);
    pItems = new LinkedList<>();
  }

  /**
   * Runs the inherited checks first and stops if they already failed. It then walks the value
   * labels in order, counting selected ones; markAnswers turns on once a selected label is flagged
   * single. It fails as soon as both hold, whichever comes first. Example: codes 1 and 2 selected,
   * 2 single: at 2 markAnswers is true and hits is 2, so the result gets the invalid-single
   * message.
   */
  @Override
  public void isValid(AssertionResult result, int assertType) {
    super.isValid(result, assertType);
    if (!result.isValid()) {
      return;
    }
    boolean markAnswers = false;
    int hits = 0;
    for (ValueLabel valueLabel : ((MultiQ) question).labels().getValueLabelList()) {
      if (((MultiQ) question).hasValue(new ValueHolder(valueLabel.code()))) {
        if (valueLabel.isSingle()) {
          markAnswers = true;
        }
        ++hits;
        if (markAnswers && hits > 1) {
          String message = ((MultiQ) question).invalidSingleMsg();
          result.setValid(false);
          result.entities.add(new AssertionResultEntity(message, Assertion.OWNER_QUESTION, question.getName()));
          return;
        }
      }
    }
  }

  /**
   * Clears previous answers, then for each value label reads the hidden input named by entityName
   * (e.g. q5_3m). It adds the parsed integer only when that parameter is non-empty, since an empty
   * value marks an unchosen label. Open-text answers are captured afterwards by captureOpenData.
   */
  @Override
  protected void _captureData(final RequestParams httpReq, InterviewDocument doc) {
    question.clear();
    LabelGroup labels = ((MultiQ) question).labels();
    String qName = question.getName();
    for (ValueLabel valueLabel : labels.getValueLabelList()) {
      String response = httpReq.getValue(entityName(qName, valueLabel.code()));
      if (StringTools.notNullOrEmpty(response)) {
        ((MultiQ) question).addValue(new ValueHolder(ParserTools.parseInt(response)));
      }
    }
    captureOpenData(httpReq, labels, qName, doc);
  } // _captureData

  /**
   * Only works after _addToForm has created jsHelper and registered its input groups.
   */
  @Override
  public void _addToHeader(StringList target) {
    jsHelper.addHeader(target);
  }

  /**
   * Works in four stages: parse the pg_* properties, write one hidden input per value label, and
   * assign labels to numbered groups, registering each group's input names with the JS helper.
   * Last, it emits a table with top rows, then a middle row of left groups, centre image area and
   * right groups, then bottom rows.
   */
  @Override
  protected void _addToForm(final StringList target, boolean editable, boolean paging, InterviewDocument doc) {
    this.mq = (MultiQ) question;
    this.name = question.getName();
    // Both the corpus image and each item's target image are addressed relative to this
    // survey-specific folder.
    mediaPath = "./media/" + doc.getMainframe().getSurveyName() + "/";
    // valueLabels holds every value label, while labels is the filtered and limited list actually
    // shown; findLabelPos compares the two.
    LinkedList<ValueLabel> valueLabels = mq.labels().getValueLabelList();
    LinkedList<LabelEntity> labels = mq.labels().getList(doc.ignoreFilter(), mq.maxLabelNum());
    HTMLProperties p = (HTMLProperties) question.getScreenProperties();
    int v = question.getPropertyVersion();
    // pg_grouping is a space-separated list of group sizes, e.g. "2 3" puts the first two labels
    // in group 1 and the next three in group 2.
    String groupingS = p.getProperty("pg_grouping", v);
    int[] grouping = null;
    if(groupingS != null){
      String[] groupingSA = groupingS.trim().split(" ");
      grouping = new int[groupingSA.length];
      for (int i = 0; i < groupingSA.length; i++) {
        grouping[i] = ParserTools.parseInt(groupingSA[i].trim());
      }
    }
    // One orientation per group in pg_grouping order; any unrecognised word becomes left.
    String orientationS = p.getProperty("pg_orientations", v);
    String[] orientation = null;
    if(orientationS != null){
      String[] orientationSA = orientationS.trim().split(" ");
      orientation = new String[orientationSA.length];
      for (int i = 0; i < orientationSA.length; i++) {
        switch(orientationSA[i].trim().toLowerCase()){
          case "top":
            orientation[i] = "top";
            break;
          case "right":
            orientation[i] = "right";
            break;
          case "bottom":
            orientation[i] = "bottom";
            break;
          default:
            orientation[i] = "left";
        }
      }
    }
    // Per-group visibility; only the word hidden, in any case, hides a group, and everything else
    // is visible.
    String visibilityS = p.getProperty("pg_visibility", v);
    String[] visibility = null;
    if(visibilityS != null){
      String[] visibilitySA = visibilityS.trim().split(" ");
      visibility = new String[visibilitySA.length];
      for (int i = 0; i < visibilitySA.length; i++) {
        if(visibilitySA[i].trim().equalsIgnoreCase("hidden")){
          visibility[i] = "hidden";
        }
        else{
          visibility[i] = "visible";
        }
      }
    }
    // Optional menu captions, one per group; groups beyond this list get a generated caption.
    String[] pgGroupNames = null;
    String pgGroupNamesS = p.getProperty("pg_group_names", v);
    if(pgGroupNamesS != null){
      String[] pgGroupNamesSA = pgGroupNamesS.trim().split(" ");
      pgGroupNames = new String[pgGroupNamesSA.length];
      System.arraycopy(pgGroupNamesSA, 0, pgGroupNames, 0, pgGroupNamesSA.length);
    }
    // Optional background image shown beneath all group layers.
    String corpus = p.getProperty("pg_corpus", v);
    boolean corpusExists = false;
    if(corpus != null){
      corpus = corpus.trim();
      corpusExists = true;
    }
    // Size of each image layer in pixels, defaulting to 300 by 300 with a 10 pixel padding around
    // it.
    int width = ParserTools.parseInt(p.getProperty("pg_width", v), 300);
    int height = ParserTools.parseInt(p.getProperty("pg_height", v), 300);
    int corpusPadding = ParserTools.parseInt(p.getProperty("pg_corpus_padding", v), 10);
    // Fade-in duration passed into the generated JavaScript.
    int fading = ParserTools.parseInt(p.getProperty("pg_fading", v));
    String pgVisibilityMenuS = p.getProperty("pg_visibility_menu", v);
    boolean showGroupMenu = false;
    if(pgVisibilityMenuS != null && pgVisibilityMenuS.toLowerCase().trim().equals("yes")){
      showGroupMenu = true;
    }
    // Menu position; unknown values keep the default top.
    String pgVisibilityMenuOrientationS = p.getProperty("pg_visibility_menu_orientation", v);
    String pgVisibilityMenuOrientation = "top";
    if(pgVisibilityMenuOrientationS != null){
      switch(pgVisibilityMenuOrientationS.trim().toLowerCase()){
        case "left":
          pgVisibilityMenuOrientation = "left";
          break;
        case "right":
          pgVisibilityMenuOrientation = "right";
          break;
        case "bottom":
        pgVisibilityMenuOrientation = "bottom";
          break;
        default:
      }
    }
    target.add("  <div>");
    int value;
    // The hidden inputs carry the answer: the value is the code when selected and empty otherwise,
    // and the name matches entityName so _captureData can read it back.
    for(ValueLabel vl: valueLabels){
      value = vl.code();
      if(mq.hasValue(new ValueHolder(value))){
        target.add("    <input qvariable qtype=\"multi\" varname=\"" + this.name + "\" label=\"" + value + "\" type=\"hidden\" name=\"" + this.name + "_" + value + "m\" value=\"" + value + "\">");
      }
      else{
        target.add("    <input qvariable qtype=\"multi\" varname=\"" + this.name + "\" label=\"" + value + "\" type=\"hidden\" name=\"" + this.name + "_" + value + "m\" value=\"\">");
      }
    }
    target.add("  </div>");
    // j ends up as the number of groups
    int j=0, groupItemsLeft = 0;
    String orientationCurrent = null;
    String visibilityCurrent = null;
    // Gives each label a 1-based group number j. When the current group is used up, the next
    // pg_grouping entry is taken, and a size of 0 skips that group number. Once the list runs out,
    // or no grouping is set, groupItemsLeft becomes -1 and keeps decreasing, so all remaining
    // labels land in one final visible, left group. Example: "2 0 3" with 6 labels gives groups
    // 1,1,3,3,3,4 and j ends at 4.
    for(ValueLabel vl: valueLabels){
      if(groupItemsLeft == 0){
        if(grouping != null){
          while(groupItemsLeft == 0){
            if(grouping.length > j){
              groupItemsLeft = grouping[j];
              if(orientation != null && orientation.length > j){
                orientationCurrent = orientation[j];
              }
              else{
                orientationCurrent = OR_LEFT;
              }
              if(visibility != null && visibility.length > j){
                visibilityCurrent = visibility[j];
              }
              else{
                visibilityCurrent = "visible";
              }
            }
            else{
              groupItemsLeft = -1;
            }
            ++j;
          }
        }
        else{
          ++j;
          groupItemsLeft = -1;
        }
      }
      // Overrides any per-group settings for the catch-all group.
      if(groupItemsLeft == -1){
        visibilityCurrent = "visible";
        orientationCurrent = OR_LEFT;
      }
      value = vl.code();
      // Position in the shown list, or -1 when the label is filtered out; such items are skipped
      // when labels are rendered.
      int shuffeledPos = findLabelPos(labels,vl);
      pItems.add(new PackageItem(j,orientationCurrent, visibilityCurrent, vl.text(), value, shuffeledPos, false));
      --groupItemsLeft;
    }
    // The loops below treat items of one group as adjacent and in ascending group order, so they
    // depend on this ordering.
    Collections.sort(pItems);
    jsHelper = new HTMLPackagingQJSHelper(this.name, fading);
    StringList inputNames = new StringList();
    int groupsAdded = 0;
    // Builds one list of hidden input names per group and hands the lists to the helper in group
    // order, so list k becomes the JavaScript array for group k.
    for(int i=0; i < pItems.size();){
      // Group numbers without items get an empty list so that later lists keep their position.
      while(groupsAdded + 1 < pItems.get(i).getGroup()){
        jsHelper.addInputGroup(new StringList());
        ++groupsAdded;
      }
      inputNames.add(this.name + "_" + pItems.get(i).getLabelValue() + "m");
      // A list is closed at the last item or when the next item belongs to another group.
      if(i+1 == pItems.size()){
        jsHelper.addInputGroup(inputNames);
        ++groupsAdded;
      }
      else if(pItems.get(i).getGroup() != pItems.get(i+1).getGroup()){
        jsHelper.addInputGroup(inputNames);
        ++groupsAdded;
        inputNames = new StringList();
      }
      ++i;
    }
    if (p.writeTitle(v)) {
      TextEntity te = mq.getTitle();
      String title = "";
      if (te != null) {
        title = te.toString();
      }
      if (title.length() > 0) { 
        target.add("  " + HTMLTools.htmlSurroundWith(HTMLTools.HTMLTag.SPAN, title, HTMLTools.CSSClass.QTITLE) + "<br>\n");
      }
    }
    String htmlGroupMenu = "";
    // The menu has one clickable entry per group number 1..j, empty groups included; each entry
    // calls the generated _fade function for its group.
    if(showGroupMenu){
      htmlGroupMenu = htmlGroupMenu.concat("<div class=\"" + this.name + "_menu\">\n");
      for(int i=0; i < j; ++i){
        htmlGroupMenu = htmlGroupMenu.concat("<div class=\"" + this.name + "_menu_item\" style=\"cursor:pointer;\" onclick=\"javascript:" + this.name + "_fade(" + (i+1) + ");\">");
        if(pgGroupNames != null){
          if(pgGroupNames.length > i){
            htmlGroupMenu = htmlGroupMenu.concat(pgGroupNames[i]);
          }
          else{
            htmlGroupMenu = htmlGroupMenu.concat("Gruppe " + (i+1));
          }
        }
        else{
          htmlGroupMenu = htmlGroupMenu.concat("Gruppe " + (i+1));
        }
        htmlGroupMenu = htmlGroupMenu.concat("</div>\n");
      }
      htmlGroupMenu = htmlGroupMenu.concat("</div>");
    }
    // The column count covers the left groups, the centre cell and the right groups, plus one when
    // the menu sits beside them; top and bottom rows use it as colspan. Example: two left groups,
    // one right and a left menu give 2+1+1+1 = 5.
    int numGroupsLeft = getNumGroupsWithOrientation(pItems, OR_LEFT);
    int numGroupsRight = getNumGroupsWithOrientation(pItems, OR_RIGHT);
    int numGroupsTop = getNumGroupsWithOrientation(pItems, OR_TOP);
    int numGroupsBottom = getNumGroupsWithOrientation(pItems, OR_BOTTOM);
    int numColumns = numGroupsLeft + 1 + numGroupsRight;
    if(showGroupMenu && (pgVisibilityMenuOrientation.equals(OR_LEFT) || pgVisibilityMenuOrientation.equals(OR_RIGHT))){
      ++numColumns;
    }
    target.add("<table style=\"width:100%; border-collapse:collapse; text-align:center;\" border=\"0\">");
    if(showGroupMenu && pgVisibilityMenuOrientation.equals(OR_TOP)){
      target.add("  <tr>");
      target.add("    <td colspan=\"" + numColumns + "\">");
      target.add("      " + htmlGroupMenu);
      target.add("    </td>");
      target.add("  </tr>");
    } 
    //top group
    for(int i=0; i < numGroupsTop; ++i){
      target.add("  <tr>");
      // Each call returns the next unrendered group with this orientation and marks its items
      // inserted, so repeated calls walk through the groups in order.
      LinkedList<PackageItem> itemList = getFirstGroupByOrientation(OR_TOP);
      // An empty list, where all items were filtered out, yields display:none and group number 0.
      String visibility1 = getVisibilityForGroup(itemList);
      int jsGroup = getGroupNum(itemList);
      target.add("    <td colspan=\"" + numColumns + "\" class=\"" + this.name + "_top_groups\">");
      target.add("      <div id=\"" + this.name + "_div_group_" + jsGroup + "\" style=\"position:relative; " + visibility1 + "\">");
      for(PackageItem pi: itemList){
        // Clicking a label shows its image on its group's layer and writes its code into its
        // hidden input.
        target.add("        <div class=\"" + this.name + "_labels_group_" + pi.getGroup() + "\" style=\"position:relative; cursor:pointer; float:left;\" onclick=\"" +
          this.name + "_showPackageItem('" + this.name + "_group_" + pi.getGroup() + "', '" + mediaPath + pi.getTargetImg() +"', '" + this.name + "_" + pi.getLabelValue() +
          "m', " + pi.getLabelValue() + ", " + pi.getGroup() + ")\">" + pi.getText() + "</div>");
      }
      target.add("      </div>");
      target.add("    </td>");
      target.add("  </tr>");
    }
    target.add("  <tr>");
    if(showGroupMenu && pgVisibilityMenuOrientation.equals(OR_LEFT)){
      target.add("    <td>");
      target.add("      " + htmlGroupMenu);
      target.add("    </td>");
    }
    //left group
    for(int i=0; i < numGroupsLeft; ++i){
      LinkedList<PackageItem> itemList = getFirstGroupByOrientation(OR_LEFT);
      String visibility1 = getVisibilityForGroup(itemList);
      int jsGroup = getGroupNum(itemList);
      target.add("    <td class=\"" + this.name + "_left_groups\">");
      target.add("      <div id=\"" + this.name + "_div_group_" + jsGroup + "\" style=\"position:relative; " + visibility1 + "\">");
      for(PackageItem pi: itemList){
        target.add("        <div class=\"" + this.name + "_labels_group_" + pi.getGroup() + "\" style=\"position:relative; cursor:pointer;\" onclick=\"" +
          this.name + "_showPackageItem('" + this.name + "_group_" + pi.getGroup() + "', '" + mediaPath + pi.getTargetImg() +"', '" + this.name + "_" + pi.getLabelValue() +
          "m', " + pi.getLabelValue() + ", " + pi.getGroup() + ")\">" + pi.getText() + "</div>");
      }
      target.add("      </div>");
      target.add("    </td>");
    }
    //center corpus
    target.add("    <td>");
    // The outer box adds padding on both sides, e.g. 300 wide with padding 10 becomes 320px.
    target.add("      <div align=\"center\" style=\"position:relative; margin:0px auto 0px; width:" + (width + 2 * corpusPadding) + "px; height:" + (height + (2 * corpusPadding)) +"px;\">");
    if(corpusExists){
      target.add("        <div id=\"" + this.name + "_corpus\" style=\"position:absolute; top:" + corpusPadding + "px; left:" + corpusPadding + "px; width:" + width +
        "px; height:" + height + "px; background:url(" + mediaPath + corpus + ") center no-repeat; z-index:9;\"></div>");
    }
    // Writes one absolutely positioned layer per group number, stacked above the corpus (z-index
    // 9) with later groups on top (10, 11, ...); _showPackageItem draws into these by id.
    for(int i=0; i < j; ++i){
      target.add("        <div id=\"" + this.name + "_group_" + (i+1) + "\" style=\"position:absolute; top:" + corpusPadding + "px; left:" + corpusPadding + "px; width:" + width +
        "px; height:" + height + "px; background:center no-repeat; z-index:" + (10 + i)+ ";\"></div>");
    }
    target.add("      </div>");
    target.add("    </td>");
    //right group
    for(int i=0; i < numGroupsRight; ++i){
      LinkedList<PackageItem> itemList = getFirstGroupByOrientation(OR_RIGHT);
      String visibility1 = getVisibilityForGroup(itemList);
      int jsGroup = getGroupNum(itemList);
      target.add("    <td class=\"" + this.name + "_right_groups\">");
      target.add("      <div id=\"" + this.name + "_div_group_" + jsGroup + "\" style=\"position:relative; " + visibility1 + "\">");
      for(PackageItem pi: itemList){
        target.add("        <div class=\"" + this.name + "_labels_group_" + pi.getGroup() + "\" style=\"position:relative; cursor:pointer;\" onclick=\"" +
          this.name + "_showPackageItem('" + this.name + "_group_" + pi.getGroup() + "', '" + mediaPath + pi.getTargetImg() +"', '" + this.name + "_" + pi.getLabelValue() +
          "m', " + pi.getLabelValue() + ", " + pi.getGroup() + ")\">" + pi.getText() + "</div>");
      }
      target.add("      </div>");
      target.add("    </td>");
    }
    if(showGroupMenu && pgVisibilityMenuOrientation.equals(OR_RIGHT)){
      target.add("    <td>");
      target.add("      " + htmlGroupMenu);
      target.add("    </td>");
    }
    target.add("  </tr>");
    if(showGroupMenu && pgVisibilityMenuOrientation.equals(OR_BOTTOM)){
      target.add("  <tr>");
      target.add("    <td colspan=\"" + numColumns + "\">");
      target.add("      " + htmlGroupMenu);
      target.add("    </td>");
      target.add("  </tr>");
    } 
    //bottom group
    for(int i=0; i < numGroupsBottom; ++i){
      target.add("  <tr>");
      LinkedList<PackageItem> itemList = getFirstGroupByOrientation(OR_BOTTOM);
      String visibility1 = getVisibilityForGroup(itemList);
      int jsGroup = getGroupNum(itemList);
      target.add("    <td colspan=\"" + numColumns + "\" class=\"" + this.name + "_bottom_groups\">");
      target.add("      <div id=\"" + this.name + "_div_group_" + jsGroup + "\" style=\"position:relative; " + visibility1 + "\">");
      for(PackageItem pi: itemList){
        target.add("      <div class=\"" + this.name + "_labels_group_" + pi.getGroup() + "\" style=\"position:relative; cursor:pointer; float:left;\" onclick=\"" +
          this.name + "_showPackageItem('" + this.name + "_group_" + pi.getGroup() + "', '" + mediaPath + pi.getTargetImg() +"', '" + this.name + "_" + pi.getLabelValue() +
          "m', " + pi.getLabelValue() + ", " + pi.getGroup() + ")\">" + pi.getText() + "</div>");
      }
      target.add("      </div>");
      target.add("    </td>");
      target.add("  </tr>");
    }
    target.add("</table>");

  } // _addToForm

  /**
   * Emits a script that replays the click for every already-selected item, so stored answers show
   * their images again on page load; it relies on the fields and pItems filled by _addToForm.
   */
  @Override
  public void _addToBody(final InterviewDocument rootDocument, StringList target) {
    target.add("<script type=\"text/javascript\">");
    for(PackageItem pi: pItems){
      if(mq.hasValue(new ValueHolder(pi.getLabelValue()))){
        target.add(name + "_showPackageItem('" + name + "_group_" + pi.getGroup() + "', '" + mediaPath + pi.getTargetImg() +"', '" +
            name + "_" + pi.getLabelValue() + "m', " + pi.getLabelValue() + ", " + pi.getGroup() + ")");
      }
    }
    target.add("</script>");
  }

  /**
   * Returns the index of the matching value label in the shown list, taking the last match, or -1
   * if it is not shown.
   */
  private int findLabelPos(LinkedList<LabelEntity> le, ValueLabel vl){
    int pos = -1;
    for (int i = 0; i < le.size(); i++) {
      if(le.get(i).getType() == LabelEntity.VALUE && ((ValueLabel)le.get(i)).code() == vl.code()){
        pos = i;
      }
    }
    return pos;
  }
  /**
   * Counts group starts whose first item has the orientation. A group start is a change of group
   * number, so items of one group must be adjacent.
   */
  private int getNumGroupsWithOrientation(LinkedList<PackageItem> pItems,String orientation){
    int num = 0;
    int curGroup = -1;
    for(PackageItem pi: pItems){
      if(pi.getGroup() != curGroup){
        curGroup = pi.getGroup();
        if(pi.getOrientation().equals(orientation)){
          ++num;
        }
      }
    }
    return num;
  }
  /**
   * Collects the first group that has unrendered, shown items with the orientation, marks those
   * items inserted and returns them; other groups are left for later calls.
   */
  private LinkedList<PackageItem> getFirstGroupByOrientation(String orientation){
    int jgroup = -1;
    boolean groupStarted = false;
    LinkedList<PackageItem> itemList = new LinkedList<>();
    for(PackageItem pi: pItems){
      if(pi.getOrientation().equals(orientation) && !pi.isInserted() && pi.getShuffeledPos() >= 0){
        if(!groupStarted){
          jgroup = pi.getGroup();
          groupStarted = true;
        }
        if(jgroup == pi.getGroup()){
          itemList.add(pi);
          pi.setInserted(true);
        }
      }
    }
    return itemList;
  }
  /**
   * Hidden only when the first item says hidden; an empty list also maps to display:none.
   */
  private String getVisibilityForGroup(LinkedList<PackageItem> out){
    return out.size() > 0 && !out.getFirst().getVisibility().equals("hidden") ? DISP_INL_BLOCK : DISP_NONE;
  }
  private int getGroupNum(LinkedList<PackageItem> out){
    return out.size() > 0 ? out.getFirst().getGroup() : 0; 
  }
  /**
   * Uses the same naming scheme as the hidden inputs written by _addToForm.
   */
  private String entityName(String questionName, int valueCode){
    return questionName + "_" + valueCode + "m";
  }

}
