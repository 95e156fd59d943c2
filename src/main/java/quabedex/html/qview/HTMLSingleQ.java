/*
 * Renders a single-choice question as HTML in one of three layouts picked from the properties:
 * radio buttons with label cells, a two-row grid, or a drop-down. It also reads the chosen code
 * back from the request. The header gets three JavaScript helpers whose names contain the question
 * name, so several such questions can share one page. _addToForm stores the layout in the format
 * field before its createInput check, and _addToBody reads that field, so the form must be built
 * before the body script. The radios and the drop-down all post under the question name plus "s",
 * which _captureData reads back.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.StringList;
import quabedex.base.misc.StringTools;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.TextLabel;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.questions.SingleQ;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;

class HTMLSingleQ extends HTMLQView {

  /**
   * Layout code, one of SINGLEQ_STANDARD, SINGLEQ_TABLE or SINGLEQ_SELECT; it stays at its default
   * until _addToForm has run once.
   */
  private int format;

  //names of the generated javascript helper functions, @see _addToHeader()
  private final String jsSetColor,jsCheck,jsSubmit;

  public HTMLSingleQ(SingleQ q, QScreenProperties qOptions, InterviewDocument qScreen) {
    super(q, (HTMLProperties) qOptions);
    this.propertyVersion=qOptions.getCurrentVersion();
    final HTMLProperties props=(HTMLProperties)properties;

    // Example: a question named q1 gets __setColor_q1, __check_q1 and __checks_q1, and these must
    // match the functions _addToHeader writes.
    jsSetColor="__setColor_"+this.question.getName();
    jsCheck="__check_"+this.question.getName();
    jsSubmit="__checks_"+this.question.getName();
  } //public HTMLSingleQ()

  /**
   * read all data for this question from the request parameters.
   * sets the value of this question (one value)
   *
   * @param requestParams the request parameters
   * @param qScreen the screen
   */
  @Override
  protected void _captureData(RequestParams requestParams, InterviewDocument qScreen) {
    final SingleQ q = (SingleQ)question;

    // The question is cleared first, so an empty or absent parameter leaves it with no value and
    // also skips the open-answer capture below.
    q.clear();

    // The code is parsed as a double, so a non-numeric posted value throws NumberFormatException.
    String hvalue=requestParams.getValue(question.getName()+"s");
    if (StringTools.nullOrEmpty(hvalue)) return;
        else q.setValue(new ValueHolder(Double.parseDouble(hvalue)));

    //open answer to label?
    captureOpenData(requestParams,q.labels(), question.getName(),qScreen);
  } //protected void _captureData()

  /**
   * add some helper functions to the document header
   * @param header the document header
   */
  @Override
  public void _addToHeader(StringList header) {
    // Paints both cells of a label, the button cell and its text cell, so hover highlighting
    // covers the whole entry.
    header.add("function "+jsSetColor+"(zelle1, zelle2, farbe)");
    header.add("{");
    header.add("   document.getElementById(zelle1).style.backgroundColor=farbe;");
    header.add("   document.getElementById(zelle2).style.backgroundColor=farbe;");
    header.add("}");
    header.add("function "+jsCheck+"(zelle)");
    header.add("{");
    header.add("   document.getElementById(zelle).checked=true;");
    header.add("}");
    // Used when singleQSubmit is on: checks the radio and then submits the page's first form at
    // once.
    header.add("function "+jsSubmit+"(zelle)");
    header.add("{");
    header.add("   document.getElementById(zelle).checked=true;");
    header.add("   submitForm(document.forms[0]);");
    header.add("}");
  } //public void _addToHeader()

  /**
   * adds the question in html-format to stringList 'form'
   * @param form target of output data
   * @param qScreen the screen
   */
  @Override
  protected void _addToForm(StringList form, boolean showStatus, boolean showSideBar,InterviewDocument qScreen) {
    final HTMLProperties props=(HTMLProperties)properties;
    // Read before the createInput check so that _addToBody sees the current layout even when no
    // input is rendered.
    format=props.singleQFormat(propertyVersion);

    if (!createInput) return;

    String fname=question.getName();

    // The stored value is cast to int below and compared with each label code to pre-select the
    // matching entry.
    Variable v2=qScreen.getVariable(question.getName());
    ValueHolder val=v2.getValueHolder();

    String jscript = question.getJsHandler();
    // A question-specific handler is appended to each generated onClick after the helper call,
    // separated by "; ".
    if (jscript != null) jscript = "; " + jscript; else jscript = "";


    final SingleQ q = (SingleQ)question;

    //calculate visible labels
    LinkedList<LabelEntity> labels=q.labels().getList(qScreen.ignoreFilter(),q.maxLabelNum());

    StringList bgColors=props.gridBGColors(propertyVersion);
    // Rewound so that every rendering starts with the first color.
    if (bgColors!=null) bgColors.reset();

    //show label values also if keyboard is active
    boolean showLabelValues =(props.showLabelValues(propertyVersion)) || qScreen.keyboard();
    int openLength=props.openFieldSize(propertyVersion);
    boolean singleQSubmit=props.singleQSubmit(propertyVersion);
    String highlightColor=props.highlightColor(propertyVersion);
    boolean spanMode=props.labelSpan(propertyVersion);

    // All three layout branches share this iterator, but a format matches only one branch, so it
    // is consumed once.
    Iterator<LabelEntity> iter=labels.iterator();
    LabelEntity label;

    //default: select buttons
    if (format==HTMLProperties.SINGLEQ_STANDARD) {
      StringList layoutBuffer=new StringList();

      //add question-title
      super.addTitle(form,(HTMLProperties)properties);

      //naming for ids: id_qname+labelNumber
      String idPrefix="id_"+question.getName();
      String bgColor="";

      // Each label yields one layoutBuffer entry of two table cells, button then text, which
      // createTable arranges into rows.
      while (iter.hasNext()) {
        String bgColor2="";

        if (bgColors!=null) {
          //read next backgroundcolor from list
          if (!bgColors.hasNext()) bgColors.reset();
          // Colors cycle: with two colors and three labels, the entries get the first, the second,
          // then the first color again.
          bgColor=bgColors.next();
          bgColor2=" bgcolor="+bgColor;
        }

        label=iter.next();
        //process normal valueLabels
        if (label.getType()==LabelEntity.VALUE) {
          ValueLabel l=(ValueLabel)label;
          String ltext=(showLabelValues) ? "("+l.code()+") "+l.text() : l.text();
          //values of ids for js changing the background color of cells
          int labelNum=l.code();
          // For question q1 and code 3 the ids are 'id_q13' for the button cell, 'id_q13_2' for
          // the text cell and 'b_id_q13' for the radio. The quotes belong to the strings so they
          // drop straight into attributes and JS calls.
          String lNumColor="'"+idPrefix+labelNum+"'";
          String lNumColor2="'"+idPrefix+labelNum+"_2'";
          String idCode="'b_"+idPrefix+labelNum+"'";
          String inputTag="<input type=\"radio\" name=\""+fname+"s\" "+"value=\""+l.code();
          inputTag+="\" id="+idCode;

          if (l.code()==(int)val.getValue()) inputTag+=" checked";

          if (singleQSubmit) {
            // Without highlighting the cells get no onClick, so the radio itself submits; with
            // highlighting the cell handlers below do it.
            if (!highlight) inputTag+=" onClick=\"submitForm(document.forms[0])\"";
          }
          // Closes the button cell so the text cell can follow in the same buffer entry.
          inputTag+=" >"+"</td>";

          String callback="";
          // With highlighting, a click on either cell calls __checks (check and submit) when
          // singleQSubmit is on, else __check. Mouse-out restores this label's own background
          // color.
          String onClick=(singleQSubmit) ? jsSubmit : jsCheck;
          String idStr3="";

          if (highlight) {
            callback="onMouseOver=\""+jsSetColor+"("+lNumColor+", "+lNumColor2+", '"+highlightColor+"')\" onMouseOut=\""+jsSetColor+"("+lNumColor+", "+lNumColor2+", '"+bgColor+"')\" onClick=\""+onClick+"("+idCode+")"+jscript+"\"";
            idStr3="id="+lNumColor2+" "+callback;
          }

          inputTag+="<td "+bgColor2+" "+idStr3+"><label for="+idCode+">";
          inputTag+=((showLabelValues) ? "("+l.code()+") " : "")+getLabelText(l,openLength,spanMode,"");
          inputTag+="</label></td>";

          layoutBuffer.add("<td align=\"center\""+bgColor2+" "+callback+" id="+lNumColor+">"+inputTag);

        } else {
          //process text-label
          if (label.getType()==LabelEntity.TEXT) {
            String spantag="";
            String spantagend="";
            if (spanMode) {
              spantag="<span class=\"tltext\">";spantagend="</span>";
            }

            String ltext=spantag+((TextLabel)label).text()+spantagend;
            // A text label also fills two cells, an empty one and the text, so it lines up with
            // the button and text columns of value labels.
            layoutBuffer.add("<td"+bgColor2+">&nbsp;</td><td"+bgColor2+">"+ltext+"</td>");
          }
        } //if label.getType()==TEXT_LABEL
      } //while iter.hasNext()

      int maxLabelsPerCol=props.maxLabelsPerCol(propertyVersion);
      int cellpadding=props.singleMultiCellpadding(propertyVersion);
      int cellspacing=props.singleMultiCellspacing(propertyVersion);
      int qWidth=props.singleMultiButtonColWidth(propertyVersion);
      int tWidth=props.singleMultiTableWidth(propertyVersion);
      String trClass=props.singleMultiTrClass(propertyVersion);

      String wstring="";
      // A table width of 0 or less omits the width attribute, and the same holds for the button
      // column width below.
      if (tWidth>0) wstring=" width=\""+tWidth+"%\"";
      form.add("<table"+ wstring+ " border=\"0\" " + "cellpadding=\"" + cellpadding + "\" cellspacing=\"" + cellspacing + "\">");
      if (qWidth>0) form.add("<colgroup><col width=\""+qWidth+"\"><col></colgroup>");
      HTMLTools.createTable(form,maxLabelsPerCol,layoutBuffer,trClass,labels,2);
      form.add("</table>");
    } else if (format==HTMLProperties.SINGLEQ_TABLE) {
      // Grid layout: one row of label texts and one row of radios, with one column per value
      // label; text labels are skipped.
      final boolean labelsFirst=props.singleQTableLabelsFirst(propertyVersion);

      String idPrefix="id_"+question.getName();
      String bgColor="";

      form.add("<table border=0 cellpadding=0 cellspacing=0>");
      form.add("<colgroup>");

      String groupName=question.getName()+"s";
      // Only the first grid color is read, so every cell in this layout shares one background.
      StringList gridBGColors=props.gridBGColors(propertyVersion); gridBGColors.reset();
      bgColor=gridBGColors.next();
      TextEntity tx = q.getTitle();
      String title=(tx!=null) ? tx.toString() : "";


      // The first column, of width gridItemWidth, holds the title in the button row and an empty
      // cell in the label row; each value label adds a column of gridButtonWidth.
      StringBuilder colTags=new StringBuilder("<col width="+props.gridItemWidth(propertyVersion)+">");
      StringBuilder labels2=new StringBuilder("<tr><td bgcolor="+bgColor+"></td>");
      StringBuilder buttons=new StringBuilder("<tr><td bgcolor="+bgColor+">"+title+"</td>");
      int colWidth=props.gridButtonWidth(propertyVersion);

      while (iter.hasNext()) {
        label=iter.next();
        if (!(label.getType()==LabelEntity.VALUE)) continue;
        ValueLabel l=(ValueLabel)label;

        String checked="";
        if (l.code()==(int)val.getValue()) checked=" checked";

        // For q1 and code 3 the ids are id_q1_3, id_q1_3_2 and id_q1_3_b; here onClick always uses
        // __check, never the submit helper.
        String cidPrefix=idPrefix+"_"+l.code();
        String cid=cidPrefix;
        String cid2=cidPrefix+"_2";
        String cid3=cidPrefix+"_b";
        String callback="";
        if (highlight) callback="onMouseOver=\""+jsSetColor+"('"+cid+"', '"+cid2+"', '"+highlightColor+"')\" onMouseOut=\""+jsSetColor+"('"+cid+"', '"+cid2+"', '"+bgColor+"')\" onClick=\""+jsCheck+"('"+cid3+"')"+jscript+"\"";

        colTags.append("<col width=").append(colWidth).append(">");
        labels2.append("\n<td bgcolor=").append(bgColor).append(" align=center id='").append(cid2).append("' ").append(callback).append(">").append(l.text()).append("</td>");
        buttons.append("\n<td bgcolor=").append(bgColor).append(" align=center id=\"").append(cid).append("\" ").append(callback).append("><input type=radio name=").append(groupName).append(" id=\"").append(cid3).append("\" value=").append(l.code()).append(checked).append("></td>");
      } //while iter.hasNext()

      colTags.append("</colgroup>"); labels2.append("</tr>"); buttons.append("\n</tr>");

      // When labelsFirst is false the two rows are swapped, so the buttons row is written first.
      if (!labelsFirst) { String dummy=labels2.toString();labels2=new StringBuilder(buttons.toString()); buttons=new StringBuilder(dummy); }

      form.add(colTags.toString());
      form.add(labels2.toString());
      form.add(buttons.toString());

      form.add("</table>");
    } //if (format==SINGLE_SELECT_TABLE)


    if (format==HTMLProperties.SINGLEQ_SELECT) {

      String further=props.singleQSelectStyle(propertyVersion);
      // A non-empty style from the properties becomes an inline style attribute.
      if (further.length()>0) further=" style='"+further+"'";
      super.addTitle(form,(HTMLProperties)properties);
      form.add("<SELECT NAME='"+fname+"s'"+further+">");
      while (iter.hasNext()) {
        label=iter.next();
        if (!(label.getType()==LabelEntity.VALUE)) continue;
        ValueLabel l=(ValueLabel)label;
        String ltext=(showLabelValues) ? "("+l.code()+") "+l.text() : l.text();
        String selected="";
        if (l.code()==(int)val.getValue()) selected=" selected";
        form.add("<OPTION VALUE=\""+l.code()+"\""+selected+">"+ltext);
      }
      form.add("</SELECT>");
    } //if format==SINGLEQ_SELECT


  } //_addToForm()

  /**
   * adds some initial javascript to form
   * @param qScreen the screen
   * @param form target of output data
   * @see addLabelOpenInitJs()
   */
  @Override
  public void _addToBody(InterviewDocument qScreen, StringList form) {
    // Runs only when no input controls were built, and then restores the stored answer by script.
    if (createInput) return;

    form.add("<script type='text/javascript'>");
    Variable v2=qScreen.getVariable(question.getName());
    // Without a variable the script block is still written, just empty.
    if (v2!=null) {
      //init open field
      addLabelOpenInitJs(form);


      ValueHolder val=v2.getValueHolder();
      if (val.isNotMissing()) {
        int value=(int)val.getValue();

        // STANDARD checks the radio named b_id plus question name plus value; for q1 and value 3
        // that is b_id_q13. The grid layout gets no restore step here.
        if (format==HTMLProperties.SINGLEQ_STANDARD) {
          String idPrefix="id_"+question.getName();
          String colId="'b_"+idPrefix+value+"'";
          String command="document.getElementById("+colId+").checked=true;";
          form.add(jsTryCatch(command));
        } else if (format==HTMLProperties.SINGLEQ_SELECT) {
          String groupName=question.getName()+"s";
          // Sets the drop-down through a form named test and the field name plus "s".
          String command="document.test."+groupName+".value="+value+";";
          form.add(jsTryCatch(command));
        } //if format==SINGLEQ_SELECT
      } //if val.isNotMissing
    } //if v2 != null


    form.add("</script>");
  } //addToBody()

} //class HTMLSingleQ
