package quabedex.base.questions;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.QComponent;
import quabedex.base.QTemplate;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.enums.GRIDERRORTYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.grid.GridAnchorCell;
import quabedex.base.grid.GridCell;
import quabedex.base.grid.GridColumnType;
import quabedex.base.grid.GridFooterCell;
import quabedex.base.grid.GridHeaderCell;
import quabedex.base.grid.GridIgnoreCell;
import quabedex.base.grid.GridInputCell;
import quabedex.base.grid.GridItemTextCell;
import quabedex.base.grid.GridLabelTextCell;
import quabedex.base.grid.GridMatrix;
import quabedex.base.grid.GridSpacingCell;
import quabedex.base.interfaces.IScriptCreator;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.labelentities.LabelEntity;
import quabedex.base.labelentities.LabelGroup;
import quabedex.base.labelentities.ValueLabel;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.base.variables.named.SingleValueVariable;
import quabedex.tokenizer.QSkriptTokenizer;
import quabedex.tokenizer.tokens.Token;

/**
 * Implementation of the Grid question type
 * 
 */
public abstract class GridQ extends LabeledQ implements IScriptCreator {
  /**
   * Column # in interview matrix of the first column of the grid
   */
  protected int startCol;

  /**
   * Label groups in display order. Restrictions, header and footer texts are matched to them by
   * position.
   */
  public LinkedList<LabelGroup> labelGroups;
  /**
   * Survey this question belongs to.
   */
  protected String surveyName;
  /**
   * if true then this grid is bipolar
   */
  protected boolean bipolar;
  /**
   * Transpose grid
   */
  private boolean transpose;
  /**
   * Number of item labels to repeat the anchor labels
   */
  protected int labelrepeat;
  /**
   * If true then the anchor text is repeated together with the grid labels.
   */
  protected boolean repeatGridAnchor;
  /**
   * Grid error type
   */
  protected GRIDERRORTYPE gridErrorType;
  /**
   * Stays null when the template defines no anchor text.
   */
  protected TextEntity anchorText;
  /**
   * The restriction at index i applies to the label group at index i. Groups beyond the end of
   * this list get no restriction.
   */
  protected LinkedList<ConditionNode> labelRestrict;
  /**
   * A list of the text bits of the grid footer, one for each label group.
   */
  protected LinkedList<TextEntity> gridLabelFooter;
  /**
   * Stays null when the template defines no header. Otherwise it holds one entry per label group.
   */
  protected LinkedList<TextEntity> gridLabelHeader;
  /**
   * Holds one "shown" variable per value label that existed at construction.
   */
  protected LinkedList<Variable> shownVarList;

  /**
   * Constructor for a grid question
   * 
   * @param template QTemplate on interview.
   * @exception Exception when the question has wrong definition
   */
  GridQ(QTemplate template) throws Exception {
    super(template, false);
    labelGroups = template.gridLabels();
    this.surveyName = template.getSurveyName();
    this.bipolar = template.bipolar();
    this.transpose = template.transpose();
    this.labelrepeat = template.labelrepeat();
    this.repeatGridAnchor = template.repeatGridAnchor();
    gridErrorType = interview.getGridErrorType();
    anchorText = null;
    String text = template.anchorText();
    if (text != null) {
      // The anchor text entity is named "grid_<name>_anchor". Footer and header entities are
      // numbered from 1, e.g. "<name>_f_1", "<name>_h_2".
      anchorText = interview.createTextEntity("grid_" + getName() + "_anchor", text);
    }
    this.labelRestrict = new LinkedList<ConditionNode>();
    Token[] t = template.gridLabelRestrict();
    if (t != null) {
      for (Token tokens : t) {
        String cnd = tokens.getText();
        QSkriptTokenizer qt = new QSkriptTokenizer(cnd, null);
        ConditionNode cn = new ConditionNode(qt.getTokenArray());
        cn.setRestrictNode(true);
        labelRestrict.add(cn);
      }
    }
    this.gridLabelFooter = null;
    StringList footLab = template.gridLabelFooter();
    if (footLab != null) {
      this.gridLabelFooter = new LinkedList<TextEntity>();
      footLab.reset();
      int cnt = 1;
      while (footLab.hasNext()) {
        TextEntity tag = interview.createTextEntity(getName() + "_f_" + cnt, footLab.next());
        gridLabelFooter.add(tag);
        cnt++;
      }
    }
    this.gridLabelHeader = null;
    StringList headLab = template.gridLabelHeader();
    if (headLab != null) {
      this.gridLabelHeader = new LinkedList<TextEntity>();
      headLab.reset();
      int cnt = 1;
      while (headLab.hasNext()) {
        TextEntity tag = interview.createTextEntity(getName() + "_h_" + cnt, headLab.next());
        gridLabelHeader.add(tag);
        cnt++;
      }
    }
    this.shownVarList = new LinkedList<Variable>();
    if (labels != null) {
      for (ValueLabel l : labels.getValueLabelList()) {
        // Each value label gets a variable named by getShownVarName and registered with the
        // interview, so setValidLabels can later find it by name.
        NamedVariable var = new SingleValueVariable(getShownVarName(l.code()), interview);
        var.setValue(new ValueHolder());
        var.setAsciiFormat(null);
        interview.addVariable(var);
        shownVarList.add(var);
      }
    }
    initOpenVars();
  }

  @Override
  public void clear() {
    // Only the "shown" variables are reset here. Answer values are not touched.
    for (Variable v : shownVarList) {
      v.clear();
    }
  }

  @Override
  public void init_show(SCREENRENDERREASON r) throws Exception {
    super.init_show(r);
    // Every shown flag is emptied first, so that only labels displayed on this render end up
    // marked with 1.0.
    for (Variable v : shownVarList) {
      ((SingleValueVariable) v).setValue(new ValueHolder());
    }
    Iterator<ConditionNode> res = labelRestrict.iterator();
    // Restrictions are paired with groups by position. When restrictions run out, a null
    // restriction is passed.
    for (LabelGroup g : labelGroups) {
      g.order();
      ConditionNode rstr;
      if (res.hasNext()) {
        rstr = res.next();
        rstr.init(interview);
      } else {
        rstr = null;
      }
      g.handleRestrict(rstr);
    }
    setValidLabels(labels.getList(interview.ignoreFilter(), super.showMaxLabels));
  }

  /**
   * Marks every value label of the given list as shown, including the value
   * labels contained in label groups.
   */
  public void setValidLabels(LinkedList<LabelEntity> el) {
    LinkedList<ValueLabel> vl = new LinkedList<ValueLabel>();
    for (LabelEntity l : el) {
      // Type 2 entries are cast to ValueLabel and type 1 entries to LabelGroup. Any other type is
      // ignored.
      if (l.getType() == 2) {
        vl.add((ValueLabel) l);
      } else if (l.getType() == 1) {
        vl.addAll(((LabelGroup) l).getValueLabelList());
      }
    }
    for (ValueLabel l : vl) {
      String vname = getShownVarName(l.code());
      interview.getVariable(vname).setValue(new ValueHolder(1.0));
    }
  }

  /**
   * For code 3 on question q1 this gives "shown_q1_3".
   */
  protected String getShownVarName(int code) {
    return "shown_" + getName() + "_" + code;
  }

  @Override
  public void setLanguage(QTemplate t, ApplicationContext app) {
    // The template must supply at least as many label groups as this question has. Otherwise
    // next() throws NoSuchElementException.
    Iterator<LabelGroup> it = t.gridLabels().iterator();
    for (LabelGroup g : labelGroups) {
      g.copyText(it.next());
    }
    super.setLanguage(t, app);
  }

  @Override
  public int setCol(int startCol) {
    // The answer columns are the item count times the summed column lengths of all groups.
    // Example: 4 items and groups of lengths 5 and 3 give startCol + 32.
    this.startCol = startCol;
    int out = startCol;
    int size = labels.getValueLabelList().size();
    for (int cnt = 0; cnt < size; cnt++) {
      for (LabelGroup g : labelGroups) {
        out += g.colLen();
      }
    }
    return out;
  }

  /**
   * Returns the name of a single grid cell, used to uniquely identify the cell
   * in a variable set.
   * 
   * @param varName Variable name
   * @param labelIX Label number
   * @param itemNum Item number
   * @return the name of the grid cell.
   */
  public static String getGridVarName(String varName, int labelIX, int itemNum) {
    // For ("q1", 2, 5) this gives "q1.2.5".
    return varName + "." + labelIX + "." + itemNum;
  }

  /**
   * Gives list of labelgroups that contains the values of the grid
   * 
   * @return labelGroups
   */
  public LinkedList<LabelGroup> gridLabels() {
    return labelGroups;
  }

  public String getGridItem(ValueHolder vh) {
    ValueLabel l = labels.findValueLabel(vh);
    // Returns an empty string when no label matches the value.
    return (l != null) ? l.text() : "";
  }

  /**
   * Returns list of LabelEntities for one grouprow
   * 
   * @param groupNumber Number of groups (starting with 1) we want labels for
   * @return LabelGroup for a groupnumber.
   */
  public LabelGroup getGridLabels(int groupNumber) {
    // groupNumber is 1-based. A number past the last group yields null.
    if (groupNumber > labelGroups.size()) {
      return null;
    }
    return labelGroups.get(groupNumber - 1);
  }

  /**
   * Returns the name of the survey the grid belongs to.
   * 
   * @return String containing name of the survey.
   */
  public String surveyName() {
    return surveyName;
  }

  /**
   * Returns the number of columns of a label group.
   * 
   * @param groupNumber number of the label group, starting with 1.
   * @return int
   */
  public int getMaxLabel(int groupNumber) {
    // groupNumber is 1-based, as in getGridLabels.
    return labelGroups.get(groupNumber - 1).colLen();
  }

  /**
   * Is the grid bipolar
   * 
   * @return bipolar is the grid bipolar
   */
  public boolean bipolar() {
    return bipolar;
  }

  @Override
  public boolean fltCondition() {
    // True only if some group, after its positional restriction is applied, still has a value
    // label whose filter is absent or passes. A grid without groups is false.
    if (!super.fltCondition()) {
      return false;
    } else if ((labelGroups == null) || (labelGroups.size() == 0)) {
      return false;
    } else {
      for (int cnt = 0; cnt < labelGroups.size(); cnt++) {
        LabelGroup labels = labelGroups.get(cnt);
        ConditionNode g = null;
        if ((labelRestrict != null) && (cnt < labelRestrict.size())) {
          g = labelRestrict.get(cnt);
        }
        labels.handleRestrict(g);
        List<LabelEntity> labellist = labels.getList(interview.ignoreFilter(), super.showMaxLabels);
        for (LabelEntity lb : labellist) {
          if (lb instanceof ValueLabel) {
            if ((lb.getFlt() == null) || lb.getFlt().fltValue()) {
              return true;
            }
          }
        }
      }
      return false;
    }
  }

  /**
   * Is the grid transposed.
   * 
   * @return <code>true</code> if the grid is transposed.
   */
  public boolean isTransposed() {
    return transpose;
  }

  /**
   * Get the text of the header of the grid.
   * 
   * @return {@link List} of the text bits components that contain the grid
   *         header.
   */
  public List<TextEntity> getLabelHeader() {
    return gridLabelHeader;
  }

  /**
   * Get the text of the footer of the grid.
   * 
   * @return {@link List} of the text bits components that contain the footer.
   */
  public List<TextEntity> getLabelFooter() {
    return gridLabelFooter;
  }

  /**
   * Get the list of labels for the header of the grid.
   * 
   * @return the labels for the grid header.
   */
  public StringList gridLabelHeader() {
    // Returns null when no header is defined. Otherwise it builds a new list on each call.
    StringList out;
    if (gridLabelHeader != null) {
      out = new StringList();
      for (TextEntity s : gridLabelHeader) {
        out.add(s.toString());
      }
    } else {
      out = null;
    }
    return out;
  }

  /**
   * And the footer labels which describe the grid labels.
   * 
   * @return footer list.
   */
  public StringList gridLabelFooter() {
    StringList out;
    if (gridLabelFooter != null) {
      out = new StringList();
      for (TextEntity s : gridLabelFooter) {
        out.add(s.toString());
      }
    } else {
      out = null;
    }
    return out;
  }

  /**
   * Shuffle the labels in this grid according to the scramble specification of
   * the {@link #labels} and the labelGroups.
   */
  @Override
  public void shuffleLabels() {
    super.shuffleLabels();
    for (LabelGroup lb : labelGroups) {
      lb.shuffle();
    }
  }

  @Override
  public void initConditions() {
    super.initConditions();
    for (LabelGroup g : labelGroups) {
      g.initConditions(interview);
    }
    if (labelRestrict != null) {
      for (ConditionNode n : labelRestrict) {
        n.init(interview);
      }
    }
  }

  /**
   * Get the number of items after which the grid labels are repeated.
   * 
   * @return Integer with the number.
   */
  public int getLabelRepeat() {
    return labelrepeat;
  }

  public LinkedList<ConditionNode> labelRestrict() {
    return labelRestrict;
  }

  @Override
  public void addComponents(LinkedList<QComponent> list) {
    super.addComponents(list);
    for (LabelGroup g : labelGroups) {
      g.addComponents(list);
    }
  }

  public String getAnchorText() {
    return (anchorText != null) ? anchorText.toString() : null;
  }

  public TextEntity getAnchor() {
    return anchorText;
  }

  /**
   * Column 0 holds the optional anchor. The groups' labels start at column 1, with one spacing
   * column between groups but none after the last.
   */
  private void addGridLabels(List<GridCell> l, int row, String anchor) {
    l.add(new GridColumnType(2, row, 1));
    if (anchor != null) {
      l.add(new GridAnchorCell(0, row, anchor, 1));
    }
    int col = 1;
    Iterator<LabelGroup> it = labelGroups.iterator();
    while (it.hasNext()) {
      LabelGroup lb = it.next();
      for (LabelEntity le : lb.getList(interview.ignoreFilter(), Integer.MAX_VALUE)) {
        boolean valueLabel = (le.getType() == 2);
        l.add(new GridLabelTextCell(col, row, le.text.toString(), valueLabel));
        l.add(new GridColumnType(1, col, 2));
        col++;
      }
      if (it.hasNext()) {
        l.add(new GridSpacingCell(col, row));
        l.add(new GridColumnType(1, col, 3));
        col++;
      }
    }
  }

  public GridMatrix getMatrix(boolean showError) {

    // The second argument is true only for MultiGridQ instances.
    GridMatrix gm = new GridMatrix(getName(), (this instanceof MultiGridQ));

    List<GridCell> glist = new LinkedList<>();

    String anchor = (anchorText != null) ? anchorText.toString() : "";
    StringList headerLabels = gridLabelHeader();
    StringList footerLabels = gridLabelFooter();

    int row = 0;
    // --------------------------------------------------
    // add anchor at row 0 spanning header, label and footer rows
    // --------------------------------------------------

    if (anchorText != null) {
      // The anchor spans the label row plus the header and footer rows when present. With both
      // present it spans 3 rows.
      int cnt = (headerLabels != null) ? 2 : 1;
      cnt = (footerLabels != null) ? cnt + 1 : cnt;
      glist.add(new GridAnchorCell(0, row, anchor, cnt));
    }

    // --------------------------------------------------
    // make row 0 for grid header (if exist)
    // --------------------------------------------------
    if (headerLabels != null) {
      glist.add(new GridColumnType(2, row, 1));
      headerLabels.reset();
      Iterator<LabelGroup> lIt = labelGroups.iterator();
      int colNum = 1;
      while (lIt.hasNext()) {
        LabelGroup lb = lIt.next();
        // A span counts every entry of the group, not only value labels, without the usual label
        // limit.
        int span = lb.getList(interview.ignoreFilter(), Integer.MAX_VALUE).size();
        String s = headerLabels.next();
        GridHeaderCell cell = new GridHeaderCell(colNum, row, s, span);
        glist.add(cell);
        // Columns covered by the header's span get ignore cells. Example: span 5 at column 1 uses
        // columns 1 to 5, the spacing column is 6, and the next group starts at 7.
        for (int cnt = colNum + 1; cnt < colNum + span; cnt++) {
          GridIgnoreCell ic = new GridIgnoreCell(cnt, row);
          glist.add(ic);
        }
        colNum = colNum + span;
        if (lIt.hasNext()) {
          GridSpacingCell empty = new GridSpacingCell(colNum++, row);
          glist.add(empty);
        }
      }
      row++;
    }

    // --------------------------------------------------
    // make next rows for grid anchor and grid labels
    // --------------------------------------------------
    int repCnt = 0;
    Iterator<LabelEntity> it = labels.getList(interview.ignoreFilter(), maxLabelNum()).iterator();
    boolean firstRow = true;
    boolean firstCol = true;
    boolean firstBipolarCol = true;
    while (it.hasNext()) {
      LabelEntity label = it.next();
      int type = label.getType();
      // Only value labels (type 2) and item headers (type 3) produce rows. Other entries are
      // skipped.
      if ((type == 3) || (type == 2)) {

        if (repCnt == 0) {
          String f;
          if (repeatGridAnchor) {
            f = anchor;
          } else {
            f = null;
          }

          // On the first label row the anchor is never repeated, because the spanning anchor cell
          // already covers it.
          if (firstRow) {
            // If a header row exists, the first label row sits inside the anchor's span, so column
            // 0 gets an ignore cell. Without a header, the label row is row 0 itself.
            if ((anchorText != null) && (headerLabels != null)) {
              GridIgnoreCell empty = new GridIgnoreCell(0, row);
              glist.add(empty);
            }
            f = null;
          }

          addGridLabels(glist, row, f);

          row++;
          if (firstRow) {
            // The footer row follows only the first label row, never the repeated ones.
            if (footerLabels != null) {
              glist.add(new GridColumnType(2, row, 1));
              if (anchorText != null) {
                GridIgnoreCell empty = new GridIgnoreCell(0, row);
                glist.add(empty);
              }
              footerLabels.reset();
              Iterator<LabelGroup> lIt = labelGroups.iterator();
              int colNum = 1;
              while (lIt.hasNext()) {
                LabelGroup lb = lIt.next();
                int span = lb.getList(interview.ignoreFilter(), Integer.MAX_VALUE).size();
                String s = footerLabels.next();

                GridFooterCell cell = new GridFooterCell(colNum, row, s, span);
                glist.add(cell);
                for (int cnt = colNum + 1; cnt < colNum + span; cnt++) {
                  GridIgnoreCell ic = new GridIgnoreCell(cnt, row);
                  glist.add(ic);
                }
                colNum = colNum + span;
                if (lIt.hasNext()) {
                  GridSpacingCell empty = new GridSpacingCell(colNum++, row);
                  glist.add(empty);
                }
              }
              row++;
            }
            firstRow = false;
          }
        }
        repCnt++;
        // A label row is emitted before every labelrepeat items. With 3, that is before items 1, 4
        // and 7. A value of 0 or less never resets repCnt, so labels appear once.
        if (repCnt == labelrepeat) {
          repCnt = 0;
        }

        String item = label.text();
        if (firstCol) {
          firstCol = false;
          glist.add(new GridColumnType(1, 0, 1));
        }
        ValueLabel vItem = null;
        Integer itemCode = null;
        String itemOpen = null;
        boolean itemHeader = false;

        if (label.getType() == 2) {
          vItem = ((ValueLabel) label);
          itemCode = vItem.code();
          if (vItem.hasInputField()) {
            itemOpen = getOpenName(itemCode);
          }
        } else if (label.getType() == 3) {
          itemHeader = true;
        }

        String item2 = "";
        if (bipolar) {
          // In bipolar grids the text is split at the first '|'. "cold|hot" shows "cold" on the
          // left and "hot" on the right. Without '|' the right side is empty.
          int p = item.indexOf('|');
          if (p > -1) {
            item2 = item.substring(p + 1);
            item = item.substring(0, p);
          }
        }
        glist.add(new GridColumnType(2, row, 2));
        glist.add(new GridItemTextCell(0, row, item, itemOpen, itemCode, false));

        Iterator<LabelGroup> groupIterator = labelGroups.iterator();
        int groupIndex = 0;
        int col = 1;
        while (groupIterator.hasNext()) {
          groupIndex++;
          // Opens one input list per group for each item row.
          gm.newInputList();
          LabelGroup group = groupIterator.next();
          List<LabelEntity> elf = group.getList(interview.ignoreFilter(), Integer.MAX_VALUE);
          int widest = 0;
          for (LabelEntity e : elf) {
            if (e.getType() == 2) {
              ValueLabel l = (ValueLabel) e;
              int code = l.code();
              if (code > widest) {
                widest = code;
              }
            }
          }
          // Input cells are sized to the digit count of the group's largest code. A largest code
          // of 10 gives a width of 2.
          int stringWidest = ("" + widest).length();
          for (LabelEntity e : elf) {
            // Item header rows get plain cells in every column, so their columns stay aligned with
            // the value rows.
            if (itemHeader) {
              glist.add(new GridCell(col++, row));
            } else if (e.getType() == 2) {
              ValueLabel l = (ValueLabel) e;
              GridInputCell gc = new GridInputCell(col++, row);
              gc.maxLabelLength = stringWidest;
              gc.itemVal = itemCode;
              gc.labelVal = l.code();
              gc.labelGroupIndex = groupIndex;
              gc.single = (l.single);
              // Reached only for value-label items, so vItem is set here. A count of zero or less
              // marks the cell as an error when showError is set.
              gc.error = showError && (getNum(groupIndex, vItem.code()) <= 0);
              gc.checked = hasValue(groupIndex, vItem.code(), new ValueHolder(l.code()));
              glist.add(gc);
              gm.addInputCell(gc);
            } else if (e.getType() == 3) {
              glist.add(new GridCell(col++, row));
            }
          }
          if (groupIterator.hasNext()) {
            GridSpacingCell empty = new GridSpacingCell(col++, row);
            glist.add(empty);
          }
        }
        if (bipolar) {
          if (firstBipolarCol) {
            firstBipolarCol = false;
            // The right-hand bipolar text goes in the column after the last group.
            glist.add(new GridColumnType(1, col, 1));
          }
          if (!itemHeader) {
            glist.add(new GridItemTextCell(col, row, item2, null, itemCode, true));
          }
        }
        row++;
      }
    }

    // --------------------------------------------------
    // find the maximum element
    // --------------------------------------------------

    int maxx = 0, maxy = 0;
    for (GridCell c : glist) {
      // Cells of type 10 do not count toward the matrix size.
      if (c.type == 10) {
        continue;
      }
      if (c.x > maxx) {
        maxx = c.x;
      }
      if (c.y > maxy) {
        maxy = c.y;
      }
    }

    gm.init(maxx, maxy);

    for (GridCell c : glist) {
      gm.putCell(c);
    }
    // The matrix is filled in its normal orientation first and only transposed afterwards.
    gm.fill();
    if (transpose) {
      gm.transpose();
    }
    return gm;
  }

  @Override
  public JQuestion getReportDefinition() {
    JQuestion q = super.getReportDefinition();
    for (LabelGroup g : labelGroups) {
      q.getGridLabels().add(g.getReportDefinition());
    }
    return q;
  }

  /**
   * An accessor method for the boolean type property repeatGridAnchor.
   * 
   * @return the value of repeatGridAnchor.
   */
  public boolean repeatGridAnchor() {
    return repeatGridAnchor;
  }

  /**
   * An accessor method for the grid error type property.
   * 
   * @return the value of gridErrorType.
   */
  public GRIDERRORTYPE getGridErrorType() {
    return gridErrorType;
  }

  /**
   * Find the {@link TextEntity} components of this question.
   * 
   * @return a {@link List} containing all the found text entities.
   */
  @Override
  List<TextEntity> getQuestionSpecificTextEntities() {

    List<TextEntity> l = new LinkedList<TextEntity>();

    // Order of text entities: anchor, header, group texts, footer, then those of the superclass.
    add(anchorText, l);
    if (gridLabelHeader != null) {
      for (TextEntity e : gridLabelHeader) {
        add(e, l);
      }
    }
    if (labelGroups != null) {
      for (LabelGroup g : labelGroups) {
        for (TextEntity e : g.getTextEntities()) {
          add(e, l);
        }
      }
    }
    if (gridLabelFooter != null) {
      for (TextEntity e : gridLabelFooter) {
        add(e, l);
      }
    }
    l.addAll(super.getQuestionSpecificTextEntities());
    return l;
  }

  /**
   * Clear out the values from previous answer attempts. Does nothing here.
   */
  public void clearValues() {
  }

  /**
   * A result of zero or less marks the item's input cells as errors in getMatrix.
   */
  public abstract int getNum(int groupIndex, int itemIndex);

  public abstract boolean hasValue(int groupIndex, int itemIndex, ValueHolder hv);

  public abstract void setValue(int groupIndex, int itemIndex, ValueHolder hv);

}
