/*
 * Renders a numeric question as a client-side widget. When createInput is set, _addToForm collects
 * the question's name, title, help texts, button images and one entry per label line into a
 * NumQContent. It serialises that object to JSON and emits a script calling gNumQ.create, followed
 * by QDot.dbSel settings when a download file is configured. When createInput is false, _addToBody
 * writes a script that calls addLabelOpenInitJs and fills each value label's input with its stored
 * value. Both methods address the same inputs by the name pattern qname_code plus "n";
 * _addToHeader writes nothing.
 */
package quabedex.html.qview.graphical;

import java.util.ArrayList;
import java.util.LinkedList;

import quabedex.base.StringList;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.json.model.NumQContent;
import quabedex.base.json.model.NumQLabel;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLNumQ;
import quabedex.html.qview.HTMLProperties;
import quabedex.html.qview.NumLabelLines;
import quabedex.html.qview.NumQLabelLine;
import quabedex.html.qview.NumQTextLabel;
import quabedex.html.qview.NumQValueLabel;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.NumQInputEntity;
import quabedex.interview.helpers.OpenNumFormat;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.questions.NumQ;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.variables.Variable;

public class HTMLGNumQ extends HTMLNumQ {

  public HTMLGNumQ(NumQ aQuestion, QScreenProperties aProps) {
    super(aQuestion, aProps);
  }

  /**
   * Nothing is written unless createInput is true. Labels are added to the content in the order
   * NumLabelLines returns them, so the client sees split columns, text lines and value lines in
   * that same sequence.
   */
  @Override
  public void _addToForm(StringList aForm, boolean showSingleValue, boolean showAllMissings, InterviewDocument aDoc) {
    final NumQContent nqContent = new NumQContent();

    NumQ question = (NumQ) this.question;

    String qname = question.getName();
    String mediaPath = question.getMediaPath();

    if (createInput) {
      HTMLProperties htmlProps = (HTMLProperties) question.getScreenProperties();
      final int propIndex = question.getPropertyVersion();

      String imgChecked = htmlProps.getProperty(HTMLGDefault.UNSPECIFIED_BUTTON_CHECKED, propIndex);
      String imgUnchecked = htmlProps.getProperty(HTMLGDefault.UNSPECIFIED_BUTTON_UNCHECKED, propIndex);

      final int labelLines = htmlProps.labelOpenRows(propIndex);
      // Multi-row open fields take their width from labelOpenCols, single-row ones from
      // openFieldSize; for example, labelOpenRows of 3 uses labelOpenCols, while 1 uses
      // openFieldSize.
      final int openSize = labelLines > 1 ? htmlProps.labelOpenCols(propIndex) : htmlProps.openFieldSize(propIndex);

      nqContent.setQname(qname);
      if (question.getTitle() != null) {
        nqContent.setQtitle(question.getTitle().toString());
      }

      // check if helptext should be in the title-div
      if (aDoc.getHelptextPosition() == HELPTEXT_POSITION.title) {
        // Null help texts become empty strings and the others are trimmed. They are copied into
        // the content only when the document shows that kind of help, so a hidden kind leaves the
        // content field unset.
        String qHelpBefore = getPreHelptext() == null ? "" : getPreHelptext().toString().trim();
        String qHelpPreInterviewer = getPreInterviewerHelptext() == null ? "" : getPreInterviewerHelptext().toString().trim();
        String qHelpAfter = getPostHelptext() == null ? "" : getPostHelptext().toString().trim();
        String qHelpPostInterviewer = getPostInterviewerHelptext() == null ? "" : getPostInterviewerHelptext().toString().trim();

        if (aDoc.showHelptext()) {
          nqContent.setM_preHelptext(qHelpBefore);
          nqContent.setM_postHelptext(qHelpAfter);
        }

        if (aDoc.showInterviewerHelptext()) {
          nqContent.setM_preInterviewerHelptext(qHelpPreInterviewer);
          nqContent.setM_postInterviewerHelptext(qHelpPostInterviewer);
        }
      }

      nqContent.setNoAnswerLabel(question.getNoAnswerLabel());

      nqContent.setRowClasses(htmlProps.numRowClasses(propIndex));

      // A missing image property leaves the unspecified-button field unset instead of producing a
      // path made of mediaPath alone.
      if (imgChecked != null) {
        nqContent.setUnspecifiedChecked(mediaPath + imgChecked);
      }
      if (imgUnchecked != null) {
        nqContent.setUnspecifiedUnchecked(mediaPath + imgUnchecked);
      }

      // create the java-script for the labels
      LinkedList<LabelEntity> labelList = question.labels().getList(aDoc.ignoreFilter(), question.maxLabelNum());

      // NumLabelLines turns the flat label list into typed lines. Each line is a split column, a
      // text line or a value line, and only value lines are cast to NumQValueLabel.
      NumLabelLines numLines = new NumLabelLines(labelList);
      for (NumQLabelLine line : numLines.getLines()) {
        if (line.isSplitColumn()) {
          nqContent.addNumQLabel(NumQLabel.getSplitColumn());
        } else if (line.isText()) {
          NumQTextLabel textLabel = (NumQTextLabel) line;
          nqContent.addNumQLabel(new NumQLabel(textLabel.text(), false, true));
        } else {
          // normal line
          NumQValueLabel valLabel = (NumQValueLabel) line;
          ArrayList<String> labels = new ArrayList<>();
          labels.add(valLabel.left());
          labels.add(valLabel.right());

          OpenNumFormat numFormat = valLabel.numFormat();

          NumQLabel nql = new NumQLabel(labels, true, false);
          // The numeric input type is used only on Android and only for formats without decimals;
          // a format with decimals gets "text" even on Android.
          nql.setInpType(ConfigStuff.isAndroid() && !numFormat.hasDecimals() ? "number" : "text");
          // For question Q5 and code 2 this gives "Q5_2n", the same name _addToBody uses in its
          // jQuery selector, so both paths target one input.
          nql.setName(qname + "_" + valLabel.code() + "n");

          nql.setLabelcode(valLabel.code());
          if (valLabel.open()) {
            // The open text comes from the variable named by getOpenName for this code; if the
            // document has no such variable, an empty string is used.
            Variable oVar = aDoc.getVariable(question.getOpenName(valLabel.code()));
            nql.setHasOpen(true);
            nql.setLabelOpenRows(labelLines);
            nql.setLabelOpenCols(openSize);
            nql.setOpenText(oVar != null ? oVar.getText() : "");
          }

          // add existing data
          String inputName = getEntityName(qname, valLabel.code());
          // This assumes every value label has a NumQInputEntity under this name. After
          // checkValue, its valid flag decides the error marker.
          NumQInputEntity inputEntity = getInputEntities().get(inputName);
          inputEntity.checkValue(question.getValueHolder(valLabel.code()), numFormat);

          if (!inputEntity.valid) {
            nql.setHasError(true);
          }

          // The field is five characters wider than the format's maximum digits, so a four-digit
          // format gets size 9.
          nql.setSize(numFormat.getMaxDigits() + 5);
          String inputText = inputEntity.getText(numFormat);
          // A null or empty text leaves the value unset, so the client shows an empty field.
          if (inputText != null && inputText.length() > 0) {
            nql.setValue(inputText);
          }

          nql.setNaVal(numFormat.getNaVal());
          nql.setHasAbstention(numFormat.isAcceptNA());

          nqContent.addNumQLabel(nql);
        }

      }

      // The whole content goes into a single gNumQ.create call. Any dbSel settings follow in the
      // same script block, after the widget is created.
      String nqJson = StringTools.toJson(nqContent);

      aForm.add("<script type='text/javascript'>");
      aForm.add("  gNumQ.create(" + nqJson + ");");

      // The dbSel block is written only when a download file is set; getDlSimple chooses between
      // createSimple and create, both keyed by the question name.
      if (question.getDlFile() != null) {
        aForm.add("  QDot.dbSel.request.list = '" + question.getDlFile() + "';");
        aForm.add("  QDot.dbSel.request.minInput = " + question.getDlLimit() + ";");
        aForm.add("  QDot.dbSel.request.param = '" + question.getDlAttr() + "';");
        aForm.add("  QDot.dbSel.request.survey = '" + aDoc.getMainframe().getSurveyName() + "';");
        aForm.add("  QDot.dbSel.allowDuplicates = " + question.getDlDuplicates() + ";");
        aForm.add("  QDot.dbSel.matchFromLineStart = " + question.getDlMatchFromLineStart() + ";");
        aForm.add("  QDot.dbSel.txtInput = '" + question.getDlHead1() + "';");
        aForm.add("  QDot.dbSel.txtChoice = '" + question.getDlHead2() + "';");
        aForm.add("  QDot.dbSel.txtNoResult = '" + question.getDlNoResult() + "';");

        if (question.getDlSimple()) {
          aForm.add("  QDot.dbSel.createSimple('" + qname + "');");
        } else {
          aForm.add("  QDot.dbSel.create('" + qname + "');");
        }
      }

      aForm.add("</script>");
    }
  }

  @Override
  public void _addToBody(InterviewDocument aDoc, StringList aForm) {
    // This runs only when _addToForm produced no widget. It sets values on existing inputs through
    // jQuery using the qname_code plus "n" name, and a label whose format returns a null value
    // string is skipped.
    if (!createInput) {
      aForm.add("<script type='text/javascript'>");
      addLabelOpenInitJs(aForm);

      for (ValueLabel vLabel : ((NumQ) question).labels().getValueLabelList()) {
        OpenNumFormat format = vLabel.numFormat();
        String val = format.getValueString(((NumQ) question).getValueHolder(vLabel.code()));
        if (val != null) {
          String fname = question.getName() + "_" + vLabel.code() + "n";
          aForm.add("$('input[name=" + fname + "]').val('" + val + "');");
        }
      }
      aForm.add("</script>");
    }

  }

  @Override
  public void _addToHeader(StringList aForm) {
  }

}
