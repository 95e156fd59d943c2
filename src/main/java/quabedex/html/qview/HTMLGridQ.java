/*
 * Base for grid question views: it reads posted answers back into the GridQ, writes JavaScript
 * helpers for each question into the page header, and emits body script that re-checks the stored
 * answers. Field names consist of the question name, the label code, the 1-based group index and a
 * suffix chosen by isMulti. Capture and body output must build names in that same layout to find
 * each other's fields.
 */
package quabedex.html.qview;

import java.util.LinkedList;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.questions.GridQ;
import quabedex.interview.screens.QScreenProperties;

abstract class HTMLGridQ extends HTMLQView{

  protected String jsCheckSingle;
  protected String jsSingleCheck;
  protected HTMLProperties htmlProperties;
  protected String jsSetColor;
  protected String jsCheck;

  public HTMLGridQ(GridQ q,QScreenProperties props,InterviewDocument qc){
    super(q,(HTMLProperties) props);
    htmlProperties = (HTMLProperties) props;
    // The question name is appended to the helper function names so several grids on one page do
    // not clash.
    jsSetColor = "__setcolor_"+question.getName();
    jsCheck = "__check_"+question.getName();
  }

  @Override
  protected void _captureData(RequestParams htmlRequest,InterviewDocument qc){
    // The values are cleared first, so any box not posted back ends up unset.
    String suffix = isMulti() ? HTMLTools.MGQ_POSTFIX : HTMLTools.SGQ_POSTFIX;
    GridQ gq = (GridQ) question;
    // alle aktuellen daten loeschen
    gq.clearValues();
    LinkedList<ValueLabel> labs = gq.labels().getValueLabelList();
    // schleife ueber alle elemente
    int gcount = gq.labelGroups.size();
    // Reads every value under each name prefix and stores each one that parses as an int; other
    // values are skipped. For example, group 2, code 3 reads prefix q5_3_2 plus the suffix.
    for(int j = 1;j <= gcount;j++)
      for(ValueLabel vlab : labs){
        int vcode = vlab.code();
        String key = createKeyString(question.getName(),j,vcode,suffix);
        StringList sl = htmlRequest.getPrefixValueList(key);
        sl.reset();
        while(sl.hasNext()){
          String sval = sl.next();
          if(ParserTools.isValidInt(sval)){
            gq.setValue(j,vcode,new ValueHolder(ParserTools.parseInt(sval)));
          }
        }
      }
    captureOpenData(htmlRequest,((GridQ) question).labels(),question.getName(),qc);
  }

  @Override
  public void _addToHeader(StringList html_header){
    html_header.add("function "+jsSetColor+"(zelle, farbe)");
    html_header.add("{");
    html_header.add("   document.getElementById(zelle).style.backgroundColor=farbe;");
    html_header.add("}");
    // The single variant only checks an enabled cell, while the multi variant toggles an enabled
    // box and then calls the function named by jsCheckSingle.
    if(!isMulti()){
      html_header.add("function "+jsCheck+"(zelle)");
      html_header.add("{");
      html_header.add("   cell=document.getElementById(zelle);");
      html_header.add("   if(!cell.disabled)");
      html_header.add("      cell.checked=true;");
      html_header.add("}");
    }
    else{
      html_header.add("function "+jsCheck+"(zelle)");
      html_header.add("{");
      html_header.add("   box=document.getElementById(zelle);");
      html_header.add("   if(box.disabled==false)");
      html_header.add("   {");
      html_header.add("      if(box.checked==false)");
      html_header.add("      {");
      html_header.add("         box.checked=true;");
      html_header.add("      }");
      html_header.add("      else if(box.checked==true)");
      html_header.add("      {");
      html_header.add("         box.checked=false;");
      html_header.add("      }");
      html_header.add("      "+jsCheckSingle+"();");
      html_header.add("   }");
      html_header.add("}");
    }
  }

  /**
   * The code comes before the group index, so qname q5, j 2 and code 3 give q5_3_2 followed by the
   * suffix.
   */
  public String createKeyString(String qname,int j,int code,String suffix){
    return qname+"_"+code+"_"+j+suffix;
  }

  @Override
  public void _addToBody(InterviewDocument qc,StringList out){
    // When createInput is set, no restoring script is written.
    if(createInput)
      return;
    String suffix = isMulti() ? HTMLTools.MGQ_POSTFIX : HTMLTools.SGQ_POSTFIX;
    out.add("<script type='text/javascript'>");
    addLabelOpenInitJs(out);
    int gl = 0;
    LabelGroup g = ((GridQ) question).labels();
    for(LabelGroup labelGroup : ((GridQ) question).gridLabels()){
      gl++;
      LinkedList<ValueLabel> lab1 = labelGroup.getValueLabelList();
      for(ValueLabel vl : g.getValueLabelList()){
        int vc = vl.code();
        for(ValueLabel vl1 : lab1){
          int vc1 = vl1.code();
          if(((GridQ) question).hasValue(gl,vc,new ValueHolder(vc1))){
            String key = question.getName()+"_"+vc+"_"+gl+suffix;
            // The stored column code is turned into its position in the group's value list, which
            // indexes the element array with that name.
            String js = "document.test."+key+"["+labelGroup.getValueIndex(vc1)+"].checked=true;";
            out.add(jsTryCatch(js));
          }
        }
      }
    }
    out.add("</script>");
  }

  public boolean isMulti(){
    return false;
  }
}
