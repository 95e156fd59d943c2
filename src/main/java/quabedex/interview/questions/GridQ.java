/*
 * Grid question whose rows are the question's labels and whose columns come from one or more label
 * groups. The constructor turns template data into header and footer text entities, one restrict
 * condition per group position, and one "shown" variable per value label, starting at 0. Before
 * display, initShow resets the shown variables, applies each restrict node to the group at the
 * same position, and setValidLabels sets to 1 the shown variables of labels still visible.
 * getMatrix lays out anchor, header, repeated label rows, footer and item rows with input cells as
 * grid cells, then sizes, fills and optionally transposes the matrix. Subclasses supply answer
 * access through getNum, hasValue and setValue, keyed by a 1-based group index and the row code.
 */
package quabedex.interview.questions;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.StringList;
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
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.conditions.RestrictConditionNode;
import quabedex.interview.helpers.QComponent;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.SingleValueVariable;
import quabedex.tokenizer.tokens.Token;

public abstract class GridQ  extends LabeledQ implements IScriptCreator 
{
  /**
   * Column where this grid starts, recorded by setCol.
   */
  protected  int  startCol;
  /**
   * Column groups in display order; position i pairs with labelRestrict entry i and with template
   * group i in setLanguage.
   */
  public  LinkedList<LabelGroup> labelGroups;   
  protected boolean bipolar;
  private boolean transpose;
  /**
   * Number of item rows between repeated label rows in getMatrix; 0 or less gives a single label
   * row.
   */
  protected  int    labelrepeat;
  protected  boolean repeatGridAnchor;
  protected GRIDERRORTYPE gridErrorType;  
  /**
   * One restrict node per group position; groups past the end of this list get no restriction.
   */
  protected LinkedList<RestrictConditionNode> labelRestrict;
  protected LinkedList<TextEntity> gridLabelFooter;
  protected LinkedList<TextEntity> gridLabelHeader;
  /**
   * The shown variables created in the constructor, one per value label of the question.
   */
  protected LinkedList<Variable> shownVarList;
  protected TextEntity            anchorText;
  
  
  GridQ (QTemplate t) throws Exception
  {
    super (t, false);
    labelGroups=t.gridLabels ();
    surveyName = t.getSurveyName();
    bipolar=t.bipolar ();
    transpose=t.transpose();
    labelrepeat=t.labelrepeat ();  
    repeatGridAnchor = t.repeatGridAnchor();
    gridErrorType = interview.getGridErrorType();
    anchorText = null;
  
    // The anchor text entity is named "grid_<name>_anchor" and stays null when the template gives
    // no anchor.
    String an = t.anchorText (); 
     
    if (an != null)
      anchorText = interview.getTextEntities().createTextEntity("grid_"+ getName()  +"_anchor", an);
    
    
    labelRestrict = new LinkedList<> ();
    Token []a = t.gridLabelRestrict ();
    
    if (a != null)
      for (Token token : a)
      {
        // Each token becomes its own restrict node, so the token's position decides which label
        // group it restricts.
        RestrictConditionNode cNode = new RestrictConditionNode (new Token[] {token});
        cNode.setRestrictNode (true);
        labelRestrict.add (cNode);
      }

    gridLabelFooter=null;
    StringList gl = t.gridLabelFooter ();
  
    if (gl != null)
    {
      gridLabelFooter  = new LinkedList<> ();
      // Entries are numbered from 1, so for question "q1" the footer texts are named q1_f_1,
      // q1_f_2 and so on; headers use _h_ the same way.
      int index=1;
      gl.reset ();
      
      while (gl.hasNext ())
      {
        gridLabelFooter.add (interview.getTextEntities().createTextEntity(getName () +"_f_" + index, gl.next ()));
        index++;
      }
    }  
    
    gridLabelHeader=null; 
    gl = t.gridLabelHeader ();
    
    if (gl != null)
    {
      gridLabelHeader  = new LinkedList<> ();
      int index=1;
      gl.reset ();
      
      while (gl.hasNext ())
      {
        gridLabelHeader.add (interview.getTextEntities().createTextEntity(getName () + "_h_" + index, gl.next ()));
        index++;
      }
    }
    
    // Each value label gets a shown variable named by getShownVarName, e.g. shown_q1_3 for code 3,
    // registered with the interview and starting at 0.
    shownVarList = new LinkedList<> ();
    if (labels != null)
    {
      for (ValueLabel vl : labels.getValueLabelList ())
      {
        String shownVarName = getShownVarName (vl.code ());
        SingleValueVariable shownVar = new SingleValueVariable (shownVarName, interview);
        
        shownVar.setValueHolder (new ValueHolder (0d));
        shownVar.setAsciiFormat (null);
        interview.addVariable (shownVar);
        shownVarList.add(shownVar);
      }
    }
     
    initOpenVars ();
  }
  
  @Override
  public void clear()
  {
    // Only the shown variables are cleared here.
    for (Variable v : shownVarList)
      v.clear();
  }
  
  @Override
  public void initShow (SCREENRENDERREASON screenrenderreason) throws Exception
  {
    super.initShow (screenrenderreason);
    
    // Every shown variable goes back to 0 first, so a label filtered out since the last display no
    // longer reads 1.
    for (Variable v : shownVarList)
      ((SingleValueVariable) v).setValueHolder(new ValueHolder (0d));
    
    // Restrict nodes are consumed in step with the groups; once they run out, handleRestrict is
    // passed null for the remaining groups.
    Iterator<RestrictConditionNode> rit = labelRestrict.iterator();
    
    for (LabelGroup lg : labelGroups)
    {
      lg.order();
      
      ConditionNode cNode;
      if (rit.hasNext ())
      {
        cNode = rit.next();
        cNode.init (interview);
      }
      else
        cNode = null;
      
      lg.handleRestrict(cNode);
    }
        
    // The visible row labels, after filtering and capped at showMaxLabels, decide which shown
    // variables become 1.
    LinkedList<LabelEntity> ll = labels.getList(interview.ignoreFilter(), showMaxLabels);
    
    setValidLabels(ll); 
  }
 
  /**
   * Flattens the list into value labels, taking nested group members too, and sets the shown
   * variable of each to 1; relies on the shown variables registered in the constructor for each
   * code.
   */
  public void setValidLabels (LinkedList<LabelEntity> labelList)
  {
    LinkedList<ValueLabel> valueLabelList = new LinkedList<> ();
    
    for (LabelEntity le : labelList)
    {
      // type 2: value label, type 1: label group
      if (le.getType() == LabelEntity.VALUE)  
        valueLabelList.add((ValueLabel) le);
      else if (le.getType() == LabelEntity.GROUP)  
        valueLabelList.addAll (((LabelGroup)le).getValueLabelList ());
    } 
     
    for (ValueLabel label : valueLabelList)
    {
      String shownVarName = getShownVarName (label.code ());
      SingleValueVariable shownVar = interview.getSingleValueVariable(shownVarName);
      shownVar.setValueHolder (new ValueHolder(1d)); 
    }
  }

  protected String getShownVarName (int code)
  {
    return "shown_" +getName () + "_" + code;
  }
  
  @Override
  public void setLanguage(QTemplate template, ApplicationContext cc)
  {
    // Walks the template's groups in step with this question's groups; the template needs at least
    // as many groups or next() throws NoSuchElementException.
    Iterator<LabelGroup> lit = template.gridLabels ().iterator();
    
    for (LabelGroup lg : labelGroups)
    {
      LabelGroup templateLg = lit.next();
      lg.copyText (templateLg);
    }
    
    super.setLanguage(template, cc);
  }
  
  /**
   * Returns the first column after this grid: every value-label row adds the column length of all
   * groups. With 3 value labels, groups of length 5 and 2 and col 10, the result is 10 + 3 * 7 =
   * 31.
   */
  public int setCol (int col)
  {
    startCol=col;
    int q = labels.getValueLabelList ().size ();

    for (int i = 0; i < q; i++)
      for (LabelGroup group : labelGroups)
        col += group.colLen ();

    return col;
  }
 
  public abstract int getNum (int group, int code);
  
  public abstract boolean hasValue(int group, int code, ValueHolder val);
  
  public void clearValues (){ }
  
  public abstract void setValue (int group, int code, ValueHolder val);
  
  /**
   * E.g. prefix "q1", row 2, column 4 gives "q1.2.4".
   */
  public static String getGridVarName (String prefix, int rowcode, int colcode)
  {
    return prefix + "." + rowcode + "." + colcode;
  }

  public LinkedList<LabelGroup> gridLabels ()
  {
    return labelGroups;
  }

  /**
   * Returns the text of the row label with this code, or an empty string when no label matches.
   */
  public String getGridItem (ValueHolder code)
  {
    ValueLabel vlRow = labels.findValueLabel(code);
    
    if (vlRow != null)
      return vlRow.text();
    else
      return "";
  }

  /**
   * col is 1-based and must be at least 1; a value above the group count gives null.
   */
  public LabelGroup getGridLabels (int col)
  {
    if (col > labelGroups.size ())
      return null;

    return (labelGroups.get (col-1));
  }
  
  public String surveyName ()
  {
    return surveyName;
  }
  
  /**
   * group is 1-based, as in getGridLabels.
   */
  public int getMaxLabel (int group)
  {
    return labelGroups.get (group-1).colLen ();
  }
  
  public boolean bipolar ()
  {
    return bipolar;
  }

  /**
   * True only when the base filter passes and some group, after its restrict node is applied,
   * still lists a value label with no filter or a passing one. Calling this applies the restrict
   * nodes to the groups as a side effect.
   */
  @Override
  public boolean fltCondition ()
  {
    if (!super.fltCondition())
      return false;
    
    if (labelGroups == null || labelGroups.size () == 0)
      return false;
    else 
      for (int i=0; i < labelGroups.size();i++)
      {
        LabelGroup labelGroup = labelGroups.get(i);
        labelGroup.handleRestrict (labelRestrict != null && i < labelRestrict.size() ? labelRestrict.get (i) : null);
        
        for (LabelEntity labelEntity : labelGroup.getList (interview.ignoreFilter(), showMaxLabels))
          if (labelEntity instanceof ValueLabel)
            if (labelEntity.getFlt () == null || labelEntity.getFlt ().fltValue ())
              return true;
      }
       
    return false;
  }
  
  public boolean isTransposed ()
  {
    return transpose;
  }
  
  public List<TextEntity> getLabelHeader ()
  {
    return gridLabelHeader;
  }
  
  public List<TextEntity> getLabelFooter ()
  {
    return gridLabelFooter;
  }
  
  /**
   * Builds a fresh list of the header texts from the text entities on each call; null when the
   * question has no header.
   */
  public StringList gridLabelHeader ()
  {
    StringList sl;
    
    if (gridLabelHeader != null)
    {
      sl = new StringList ();
      
      for (TextEntity te : gridLabelHeader)
        sl.add(te.toString());
    }
    else
      sl=null;
 
    return sl;
  }
  
  public StringList gridLabelFooter ()
  {
    StringList sl;
    
    if (gridLabelFooter != null)
    {
      sl = new StringList ();
      
      for (TextEntity te : gridLabelFooter)
        sl.add(te.toString());
    }
    else
      sl=null;
 
    return sl;
  }
  
  @Override
  public void shuffleLabels ()
  {
    // Rows are shuffled by the superclass, and each group shuffles its own columns.
    super.shuffleLabels ();
    
    for (LabelGroup labelGroup : labelGroups) 
      labelGroup.shuffle ();
  }

  @Override
  public void initConditions ()
  {
    super.initConditions ();
    
    for(LabelGroup labelGroup : labelGroups) 
      labelGroup.initConditions (interview);
    
    // Restrict nodes are initialised along with the group conditions so they can be evaluated
    // later.
    if (labelRestrict != null)
      for(ConditionNode node : labelRestrict)
        node.init(interview);
  }
  
  public int getLabelRepeat ()
  {
    return labelrepeat;
  }
  
  public LinkedList<RestrictConditionNode> labelRestrict()
  {
    return labelRestrict;
  }
  
  @Override
  public void addComponents (LinkedList<QComponent> list)
  {
    super.addComponents (list);
    
    for (LabelGroup lg : labelGroups)
      lg.addComponents (list);
  }
  
  public String getAnchorText ()
  {
    if (anchorText != null)
      return anchorText.toString();
    
    return null;
  }
  
  public TextEntity getAnchor ()
  {
    return (anchorText);
  }

  /**
   * Emits one label row: a row type entry, an optional anchor cell at column 0, then one label
   * cell per entry of each group with a column type 2 entry, and a spacing cell with column type 3
   * between groups. Groups of 3 and 2 labels fill columns 1 to 3, spacing at 4, then 5 and 6.
   */
  private void addGridLabels (List<GridCell> cList, int currentLine, String anchorGridText)
  {
    cList.add (new GridColumnType (GridMatrix.Y_ROW,        currentLine, 1));
    
    int col = 1;
    
    if (anchorGridText != null )
      cList.add (new GridAnchorCell (0, currentLine, anchorGridText, 1));
    
    Iterator<LabelGroup> iter = labelGroups.iterator();
    
    while (iter.hasNext())
    {
      LabelGroup group = iter.next();
      // Integer.MAX_VALUE means no cap, so every filtered entry of the group gets a column.
      LinkedList<LabelEntity> labels = group.getList (interview.ignoreFilter(),Integer.MAX_VALUE);
      
      for (LabelEntity labelEntity : labels)
      {
        // type 2: value label
        boolean open = labelEntity.getType () == LabelEntity.VALUE;
        cList.add (new GridLabelTextCell (col, currentLine, labelEntity.text.toString(), open));  
        cList.add (new GridColumnType (GridMatrix.X_COLUMN,        col, 2));
        ++col;
      }
      
      // nog een group erachter?
      if (iter.hasNext())
      {
        cList.add (new GridSpacingCell (col, currentLine));
        cList.add (new GridColumnType (GridMatrix.X_COLUMN,        col, 3));
        ++col;
      }
    }  
  }
  
  /**
   * Builds the cell layout row by row in currentLine, then sizes and fills the matrix. When
   * valRequired is set, input cells of a row with no counted answer in that group are flagged as
   * errors.
   */
  public GridMatrix getMatrix (boolean valRequired)
  {
    GridMatrix matrix =new GridMatrix (getName (), this instanceof MultiGridQ);
    List<GridCell> cList = new LinkedList<> ();

    String anchorTxt;

    if (anchorText != null)
      anchorTxt = anchorText.toString();
    else  
      anchorTxt = "";
    
    int currentLine=0;
    StringList head   = gridLabelHeader ();
    StringList footer = gridLabelFooter ();
    
    if (anchorText != null) // anchor spans the header and footer rows
    {
      // The anchor spans the rows above the first items: header row, first label row and footer
      // row, so with both header and footer it covers 3 rows.
      int size = 1;
      
      if (head != null)
        size++;
      
      if (footer != null)
        size++;
      
      cList.add (new GridAnchorCell (0, currentLine, anchorTxt, size));
    }
    
    // The header row gives each group one header cell spanning its column count plus ignore cells
    // for the covered columns, with the same spacing columns as addGridLabels; the header needs
    // one entry per group.
    if (head != null)
    {
      cList.add (new GridColumnType (GridMatrix.Y_ROW,        currentLine, 1));
      head.reset ();
      
      int col=1;
      Iterator<LabelGroup> lit = labelGroups.iterator();
    
      while (lit.hasNext())
      {
        LabelGroup group = lit.next();
        int size = group.getList (interview.ignoreFilter(), Integer.MAX_VALUE).size();
        String headTxt=head.next();
        cList.add(new GridHeaderCell (col, currentLine, headTxt, size));
        for (int j = 1; j < size; ++j) // ignores next columns...
          cList.add (new GridIgnoreCell(col + j, currentLine));
        col += size;
      
        // nog een group erachter?
      
        if (lit.hasNext())
        {
          cList.add (new GridSpacingCell (col, currentLine));
          ++col;
        }
      }
      
      ++currentLine;
    }
    
    // Rows come from the question's labels, capped at maxLabelNum().
    LinkedList<LabelEntity> fullList = labels.getList (interview.ignoreFilter(), maxLabelNum());
    
    int labelRepeat =0;
    
    Iterator<LabelEntity> eit = fullList.iterator();
    
    boolean first=true;
    boolean firstcol=true;
    boolean firstbi=true;
    
    while (eit.hasNext())
    {
      LabelEntity labelEntity = eit.next();
      
      int type = labelEntity.getType();
      
      // only value labels (type 2) and labels without input (type 3) become rows
      if (type != LabelEntity.TEXT && type != LabelEntity.VALUE)
        continue;
      
      // A label row is emitted whenever the counter is 0. With labelrepeat 3, label rows appear
      // before items 1, 4 and 7; with 1, before every item.
      if (labelRepeat == 0)
      {
        // Repeated label rows show the anchor text in column 0 only when repeatGridAnchor is set.
        String anchorGridText = repeatGridAnchor ? anchorTxt : null;
        
        if (first)
        {
          // On the first label row column 0 is already covered by the spanning anchor, so it gets
          // an ignore cell when a header sits above, and no extra anchor text.
          if (anchorText != null && head != null)
            cList.add (new GridIgnoreCell(0, currentLine));
          
          anchorGridText = null;
        }
        
        addGridLabels (cList, currentLine, anchorGridText);
        ++currentLine;
        
        if (first)
        {
          // The footer row directly follows the first label row and uses the header's layout, one
          // footer entry per group.
          if (footer != null) // footer row follows the first label row
          {
            cList.add (new GridColumnType (GridMatrix.Y_ROW,        currentLine, 1));
            
            if (anchorText != null)
              cList.add (new GridIgnoreCell(0, currentLine));
            
            footer.reset();
            int col=1;
            Iterator<LabelGroup> lit = labelGroups.iterator();
          
            while (lit.hasNext())
            {
              LabelGroup group = lit.next();
              int size = group.getList (interview.ignoreFilter(), Integer.MAX_VALUE).size();
              String footerStr = footer.next();
              
              cList.add(new GridFooterCell (col, currentLine, footerStr, size));
              for (int j = 1; j < size; ++j) // ignores next columns...
                cList.add (new GridIgnoreCell(col + j, currentLine));
              col += size;
            
              // nog een group erachter?
            
              if (lit.hasNext())
              {
                cList.add (new GridSpacingCell (col, currentLine));
                ++col;
              }
            }
            
            ++currentLine;
          }
          
          first=false;
        }
      }
      
      ++labelRepeat;
      
      if (labelRepeat == labelrepeat)
        labelRepeat=0;
      
      String anchorTxtItem = labelEntity.text();
      
      // Column 0, holding the item texts, gets its column type entry once.
      if (firstcol)
      {
        cList.add (new GridColumnType (GridMatrix.X_COLUMN,        0, 1));
        firstcol=false;
      }
      
      boolean openField=false;
      ValueLabel openLabel = null;
      Integer openCode = null;
      String openName = null;

      // Value labels give the row code and, when they have an input field, the open-text name;
      // text labels mark the row with openField and later fill it with plain cells.
      if (type == LabelEntity.VALUE)
      {
        openLabel = (ValueLabel) labelEntity;
        openCode = openLabel.code();

        if (openLabel.hasInputField ())
          openName = getOpenName (openCode);
      }
      else // type 3: row without input cells
        openField=true;
          
      String rightText = "";
      
      // Bipolar items split at the first '|': "Cold|Hot" shows "Cold" on the left and "Hot" on the
      // right; without '|' the right text stays empty.
      if (bipolar  )
      { 
        int index = anchorTxtItem.indexOf('|');
        
        if (index > -1)
        {
          rightText = anchorTxtItem.substring (index+1);
          anchorTxtItem = anchorTxtItem.substring (0,index);
        }
      }
            
      cList.add (new GridColumnType (GridMatrix.Y_ROW,        currentLine, 2));
      cList.add (new GridItemTextCell (0, currentLine, anchorTxtItem, openName, openCode, false));
      Iterator<LabelGroup> lgit = labelGroups.iterator();
      int col=1;
      int labelIndex=0;
      
      while (lgit.hasNext())
      {
        // labelIndex is the 1-based group index passed to getNum and hasValue, and each group
        // starts its own input list in the matrix.
        ++labelIndex;
        matrix.newInputList();
        LabelGroup lg=lgit.next();
        LinkedList<LabelEntity> ll = lg.getList (interview.ignoreFilter(), Integer.MAX_VALUE);
        
        // maxLen is the digit count of the group's highest value code, e.g. codes 1 to 12 give 2;
        // a group with no value labels gives 1.
        int maxCode=0;
        
        for (LabelEntity le :  ll)
          if (le.getType() == LabelEntity.VALUE)
          {
            int fm = ((ValueLabel) le).code();
            
            if (fm > maxCode)
              maxCode = fm;
          }
        
        String s="" + maxCode;
        
        int maxLen = s.length();
        
        for (LabelEntity le :  ll)
        {
          if (openField)
          {
            cList.add (new GridCell (col, currentLine));
            col++;
            continue;
          }
          
          if (le.getType() == LabelEntity.VALUE)
          {
            ValueLabel ivl = (ValueLabel) le;
            GridInputCell gic = new GridInputCell (col, currentLine);
            gic.maxLabelLength=maxLen;
            gic.itemVal=openCode;
            gic.labelVal=ivl.code();
            gic.labelGroupIndex=labelIndex;
            gic.single=ivl.isSingle();
            // The row is checked against the group's answers using this column's code as the
            // value.
            gic.error = valRequired && getNum(labelIndex, openLabel.code()) <=0;
            gic.checked = hasValue (labelIndex, openLabel.code(), new ValueHolder (ivl.code()));
            cList.add(gic);
            matrix.addInputCell(gic);
            col++;
          }
          else 
          if (le.getType() == LabelEntity.TEXT)
          {
            cList.add(new  GridCell (col, currentLine));
            col++;
          }
        }
         
        if (lgit.hasNext())
        {
          cList.add (new GridSpacingCell (col, currentLine));
          ++col;
        }
      }
      
      // Bipolar grids add a right-hand text column after the last group; its column type entry is
      // added once, and text-only rows get no right text cell.
      if (bipolar)
      {
        if (firstbi)
        {
          cList.add (new GridColumnType (GridMatrix.X_COLUMN,        col, 1));
          firstbi=false;
        }
        
        if (!openField)
          cList.add (new GridItemTextCell (col, currentLine, rightText, null, openCode, true));
      }
      
      ++currentLine;
    }
    
    int maxCol=0,maxRow=0;
    
    // Extent is taken from cell coordinates, skipping column type entries, so init receives the
    // highest column and row indexes used.
    for (GridCell cell : cList)
    {
      // column type entries do not count for the matrix size
      if (cell.type == GridCell.GC_COLUMNTYPE)
        continue;
      
      if (cell.x > maxCol)
        maxCol=cell.x;
      
      if (cell.y > maxRow)
        maxRow=cell.y;
    }
    // bepaal maxx, maxy
    
    matrix.init (maxCol,maxRow);
    
    for (GridCell cell : cList)
      matrix.putCell (cell);
    
    // Cells are filled before the optional transpose, so the transpose swaps the whole layout.
    matrix.fill ();
    if (transpose)
      matrix.transpose();
  
    return matrix;
  }
  
  @Override
  public JQuestion getReportDefinition ()
  {
    JQuestion jQuestion = super.getReportDefinition ();
    
    // Each group's report definition is appended to the question's grid labels in group order.
    for (LabelGroup group : labelGroups)
      jQuestion.getGridLabels ().add (group.getReportDefinition ());
    
    return jQuestion;
  }
  
  public boolean repeatGridAnchor()
  {
    return repeatGridAnchor;
  }
  
  public GRIDERRORTYPE getGridErrorType()
  {
    return gridErrorType;
  }
  
  @Override
  public List<TextEntity> getQuestionSpecificTextEntities()
  {
    // Texts are collected as anchor, headers, group texts and footers, then those of the
    // superclass.
    List<TextEntity> list = new LinkedList<> ();

    add (anchorText, list);
    
    if (this.gridLabelHeader != null)
      for (TextEntity textEntity : gridLabelHeader)
        add (textEntity, list);
    
    if (labelGroups != null)
      for (LabelGroup labelGroup : labelGroups)
        for (TextEntity textEntity : labelGroup.getTextEntities())
          add (textEntity, list);
    
    if (gridLabelFooter != null)
      for (TextEntity textEntity : gridLabelFooter)
        add (textEntity, list);

    list.addAll(super.getQuestionSpecificTextEntities());
    
    return list;
  }
}
