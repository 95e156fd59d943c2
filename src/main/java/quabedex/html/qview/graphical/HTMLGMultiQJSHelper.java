/*
 * Builds the HTML hidden inputs and the per-question JavaScript for a multiple-answer graphical
 * question, where clickable button images toggle between checked, unchecked and inactive pictures.
 * Callers register buttons with addSingleImageId and addOrderedImageId, then call addHeader to
 * emit the shared arrays and the toggle functions, then addBody or addBodyGrid to wire click and
 * hover handlers and run the startup function. The generated functions share a few page-level
 * counters: the number checked, a running check-order counter and a flag telling whether an
 * exclusive "single" button is set. "Single" buttons exclude the normal ones, either by clearing
 * them ('deselect') or by greying them out ('deactivate').
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringJoiner;

import quabedex.base.StringList;
import quabedex.html.qview.HTMLTools;

class HTMLGMultiQJSHelper extends HTMLGJSHelper {

    /**
     * Names of the generated JavaScript functions and variables; each is set in the constructor to
     * a fixed prefix plus the question name.
     */
    private String javascriptSingleMode, activateAll, check, checkedCounter, checkSingle, checkValue, deactivateAll, handleDeactivateMode, handleMaxNumAnswers,
                   orderedLValues, orderedImgIdArr, singleIsChecked;
    /**
     * Upper limit on checked normal buttons; Integer.MAX_VALUE means no limit, and then no
     * limit-handling script is emitted.
     */
    private int maxNumAnswers;

    /**
     * Buttons in the order in which startup replays their checked state; only the ordered arrays
     * read by the generated init function use this list.
     */
    private LinkedList<LabelSet> orderedLabelSets;

    /**
     * Stores the layout inputs, starts with an empty extra click handler, and then derives the
     * per-question script names.
     */
    HTMLGMultiQJSHelper(String qn, String postfix, String mediaPath, HashMap<Integer, String> button_checked,
                        HashMap<Integer, String> button_unchecked, HashMap<Integer, String> button_inactive,
                        HashMap<Integer, String> button_preview, String javascriptSingleMode, int minNumAnswers, int maxNumAnswers) {
        this.qn = qn;
        this.internalVarname = qn;
        this.postfix = postfix;
        this.mediaPath = mediaPath;
        this.button_checked = button_checked;
        this.button_unchecked = button_unchecked;
        this.button_inactive = button_inactive;
        this.button_preview = button_preview;
        this.javascriptSingleMode = javascriptSingleMode;
        this.minNumAnswers = minNumAnswers;
        this.maxNumAnswers = maxNumAnswers;
        this.jsHandler = "";
        this.orderedLabelSets = new LinkedList<>();

        // Runs the inherited init() before the names below are built from qn.
        this.init();                                 // call init()

        // Adding qn to every generated name keeps the global functions and variables of several
        // questions on one page apart.
        activateAll = "activateAll_" + this.qn;
        check = "check_" + this.qn;
        checkedCounter = "checkedCounter_" + this.qn;
        checkSingle = "checkSingle_" + this.qn;
        checkValue = "checkValue_" + this.qn;
        deactivateAll = "deactivateAll_" + this.qn;
        handleDeactivateMode = "handleDeactivateMode_" + this.qn;
        handleMaxNumAnswers = "handleMaxNumAnswers_" + this.qn;
        orderedImgIdArr = "orderedImgIdArr_" + this.qn;
        orderedLValues = "orderedLValues_" + this.qn;
        singleIsChecked = "singleIsChecked_" + this.qn;
    }

    /**
     * Builds the hidden field that the script updates; for qn "q1", postfix "_x" and label 3 the
     * name is "q1_x3" in long form or "q1_3_x" in short form. The id "hl_" plus the image id is
     * what the script uses to find the field for a button.
     */
    public String getHiddenInput(int label, boolean checked, String imgId, boolean useLongName){
        String name = (useLongName ? (qn+postfix+label) : (qn+"_"+label+postfix));
        String id = "hl_" + imgId;
        // A checked button starts with its label as value and an unchecked one with an empty
        // string; the script later tests for the empty string to find unchecked buttons.
        String val = (checked ? "" + label : "");
        return  "<input type=\"hidden\" qvariable qtype=\"multi\" varname=\"" + this.internalVarname + "\" label=\"" + label + "\" name=\"" + name +
                "\" id=\"" + id +"\" value=\"" + val +"\">";
    }

    /**
     * Adds the button only to the replay order, not to the main button lists; the entry is always
     * NORMAL.
     */
    public void addOrderedImageId(String id, int value, boolean checked){
        orderedLabelSets.add(new LabelSet(value, id, LabelType.NORMAL, checked));
    }

    /**
     * Registers a button as exclusive, so the script routes its clicks to the single-button
     * handler.
     */
    public void addSingleImageId(String id, int value, boolean checked){
        addImageId(id, value, checked, LabelType.SINGLE);
    }

    //method is called for the header of the js-code
    public void addHeader(StringList sl){

        // Takes the current value of the page counter n as this question's slot in
        // minValuesReached and advances n for the next question.
        sl.add("    var " + id + " = n++;");
        // With no minimum the question counts as complete from the start; otherwise it stays
        // incomplete until the minimum handler runs.
        if(minNumAnswers == 0)
            sl.add("    minValuesReached[" + id + "] = true;");
        else
            sl.add("    minValuesReached[" + id + "] = false;");

        sl.add("");
        sl.add("    var " + bcArr + " = [];");
        sl.add("    var " + bucArr + " = [];");
        sl.add("    var " + biaArr + " = [];");

        // Publishes the three image arrays under the question name so shared QDot code can reach
        // them.
        sl.add(String.format("    QDot.buttons.checked[\"%s\"] = %s;", qn, bcArr));
        sl.add(String.format("    QDot.buttons.unchecked[\"%s\"] = %s;", qn, bucArr));
        sl.add(String.format("    QDot.buttons.inactive[\"%s\"] = %s;", qn, biaArr));

        addButtonImages(button_checked, HTMLGDefault.DEF_BUTTON_CHECKED, sl, bcArr);
        addButtonImages(button_unchecked, HTMLGDefault.DEF_BUTTON_UNCHECKED, sl, bucArr);
        addButtonImages(button_inactive, HTMLGDefault.DEF_BUTTON_INACTIVE, sl, biaArr);

        StringJoiner imgIdValues = new StringJoiner(",", "    var " + imgIdArr + " = [", "];");
        StringJoiner labelValues = new StringJoiner(",", "    var " + lValues + " = [", "];");
        StringJoiner imgIdValuesOrdered = new StringJoiner(",", "    var " + orderedImgIdArr + " = [", "];");
        StringJoiner labelValuesOrdered = new StringJoiner(",", "    var " + orderedLValues + " = [", "];");
        StringJoiner imgIdValuesSglValue = new StringJoiner(",", "    var " + sglImgIdArr + " = [", "];");
        StringJoiner labelValuesSglValue = new StringJoiner(",", "    var " + slValues + " = [", "];");
        StringJoiner imgIdValuesAll = new StringJoiner(",", "    var " + allValues + " = [", "];");
        StringJoiner labelValuesAll = new StringJoiner(",", "    var " + allButtonIDs + " = [", "];");
        StringJoiner isCheckedAll = new StringJoiner(",", "    var " + bChecked + " = [", "];");

        // Every registered button goes into the three "all" arrays at the same index (image id,
        // label, initial checked flag); NORMAL and SINGLE buttons are also split into their own id
        // and label arrays, whose indexes stay paired.
        for(LabelSet set : this.labelSets){
            labelValuesAll.add("'" + set.img + "'");
            imgIdValuesAll.add("'" + set.val + "'");
            isCheckedAll.add(String.valueOf(set.checked));

            switch(set.type){
                case NORMAL:
                    imgIdValues.add("'" + set.img + "'");
                    labelValues.add("'" + set.val + "'");
                    break;
                case SINGLE:
                    imgIdValuesSglValue.add("'" + set.img + "'");
                    labelValuesSglValue.add("'" + set.val + "'");
                    break;
                default:
            }
        }

        // The ordered arrays are filled only from orderedLabelSets, so buttons added only through
        // addSingleImageId never appear there.
        for(LabelSet set : this.orderedLabelSets){
            imgIdValuesOrdered.add("'" + set.img + "'");
            labelValuesOrdered.add("'" + set.val + "'");
        }

        sl.add(imgIdValues.toString());
        sl.add(labelValues.toString());
        sl.add(imgIdValuesOrdered.toString());
        sl.add(labelValuesOrdered.toString());
        sl.add(imgIdValuesSglValue.toString());
        sl.add(labelValuesSglValue.toString());
        sl.add(imgIdValuesAll.toString());
        sl.add(labelValuesAll.toString());
        sl.add(isCheckedAll.toString());
        sl.add("    var " + singleIsChecked + " = 0;");
        sl.add("    var " + numChecked + " = 0;");
        sl.add("    var " + checkedCounter + " = 0;");
        // Any value other than "deselect" selects deactivate mode; a null value throws a
        // NullPointerException here.
        if(javascriptSingleMode.equals("deselect")){
            sl.add("    var " + mode + " = 'deselect';");
        }else{
            sl.add("    var " + mode + " = 'deactivate';");
        }


        sl.add("");
        // Toggles one button by comparing its current picture with the checked and unchecked
        // images for its label; the label indexes the image arrays.
        sl.add("    function " + check + "(imgId, val){");
        sl.add("      var b = document.getElementById(imgId);");
        sl.add("      if(b.src == "+bucArr+"[val].src){");
        sl.add("        b.src = "+bcArr+"[val].src;");
        sl.add("        b.setAttribute('checked', '');");
        sl.add("        "+numChecked+"++;");
        sl.add("        "+checkedCounter+"++;");
        // The field receives the running counter instead of the label, so it records check order:
        // the first button checked gets 1, the next 2. The counter is never decreased, so values
        // keep rising after unchecks.
        sl.add("        document.getElementById(\"hl_\"+imgId).value = " + checkedCounter + ";");
        sl.add("      }else if(document.getElementById(imgId).src == "+bcArr+"[val].src){");
        sl.add("        b.src = "+bucArr+"[val].src;");
        sl.add("        b.removeAttribute('checked');");
        sl.add("        document.getElementById(\"hl_\"+imgId).value = \"\";");
        sl.add("        "+numChecked+"--;");
        // A button showing the inactive image, or any other picture, is left alone, which is how
        // inactive buttons ignore clicks.
        sl.add("      }else{ // not activated");
        sl.add("        ;");
        sl.add("      }");

        // The limit handlers are only called when a limit exists, matching the conditions under
        // which their functions are emitted below.
        if(minNumAnswers != 0)
            sl.add("      "+handleMinNumAnswers+"();");
        if(maxNumAnswers != Integer.MAX_VALUE)
            sl.add("      "+handleMaxNumAnswers+"();");
        sl.add("    }");
        sl.add("");

        // Entry point for normal buttons; in deselect mode every single button is reset first, and
        // numChecked drops for each one that was checked so the count stays right before the
        // toggle.
        sl.add("    function "+checkValue+"(imgId, val){");
        sl.add("      if("+mode+" == 'deselect'){");
        sl.add("        " + singleIsChecked + " = 0;");
        sl.add("        for(var i=0; i<"+sglImgIdArr+".length; i++){");
        sl.add("          var b = document.getElementById("+sglImgIdArr+"[i]);");
        sl.add("          if(b.src == "+bcArr+"["+slValues+"[i]].src)");
        sl.add("            "+numChecked+"--;");
        sl.add("          b.src = "+bucArr+"["+slValues+"[i]].src;");
        sl.add("          b.removeAttribute('checked');");
        sl.add("          document.getElementById(\"hl_\"+"+sglImgIdArr+"[i]).value = \"\";");
        sl.add("        }");
        sl.add("        "+check+"(imgId, val);");
        sl.add("      }else{");
        sl.add("        "+check+"(imgId, val);");
        sl.add("        "+handleDeactivateMode+"();");
        sl.add("      }");
        sl.add("    }");
        sl.add("");
        // Entry point for exclusive buttons; clicks on a button showing the inactive image are
        // ignored.
        sl.add("    function "+checkSingle+"(imgId, val){");
        sl.add("      var b = document.getElementById(imgId);");
        sl.add("      if(b.src != "+biaArr+"[val].src){");
        sl.add("        if(" + singleIsChecked + " == 1){");
        sl.add("          if(b.src == "+bcArr+"[val].src){");
        // Clicking the already checked single button resets everything, then toggles it on and off
        // again, leaving it unchecked with numChecked at 0 while still running the limit handlers.
        sl.add("            "+ activateAll +"();");
        sl.add("            "+ check +"(imgId, val);");
        sl.add("            "+ check +"(imgId, val);");
        sl.add("          }else{");
        // Another single button was checked: activateAll clears it and the flag, so the flag is
        // set again before this one is checked.
        sl.add("            "+ activateAll +"();");
        sl.add("            "+ singleIsChecked +" = 1;");
        sl.add("            "+ check +"(imgId, val);");
        sl.add("          }");
        // No single was checked: the other buttons are either cleared or greyed out, depending on
        // the mode.
        sl.add("        }else{"); // sglcbx wasn't checked until now
        sl.add("          if("+mode+" == 'deselect')");
        sl.add("            "+ activateAll +"();");
        sl.add("          else");
        sl.add("            "+ deactivateAll +"();");
        // Forcing the unchecked picture first makes the following check() see an unchecked button
        // and switch it on, even after deactivateAll set the inactive picture.
        sl.add("          b.src = "+bucArr+"[val].src;");
        sl.add("          b.removeAttribute('checked');");
        sl.add("          "+ singleIsChecked +" = 1;");
        sl.add("          "+ check +"(imgId, val);");
        sl.add("        }");
        sl.add("      }");
        sl.add("    }");
        sl.add("");
        // Greys out every normal and single button and clears their fields and the counters; the
        // check-order counter is kept.
        sl.add("    function "+deactivateAll+"(){");
        sl.add("      "+singleIsChecked+" = 0;");
        sl.add("      "+numChecked+" = 0;");
        sl.add("      for(var i=0; i<"+imgIdArr+".length; i++){");
        sl.add("        var b = document.getElementById("+imgIdArr+"[i]);"); // normal cbx
        sl.add("        b.src = "+biaArr+"["+lValues+"[i]].src;");
        sl.add("        b.removeAttribute('checked');");
        sl.add("        document.getElementById(\"hl_\"+"+imgIdArr+"[i]).value = \"\";");
        sl.add("      }");
        sl.add("      for(var i=0; i<"+sglImgIdArr+".length; i++){");
        sl.add("        var b = document.getElementById("+sglImgIdArr+"[i]);"); // single cbx
        sl.add("        b.src = "+biaArr+"["+slValues+"[i]].src;");
        sl.add("        b.removeAttribute('checked');");
        sl.add("        document.getElementById(\"hl_\"+"+sglImgIdArr+"[i]).value = \"\";");
        sl.add("      }");
        sl.add("    }");
        sl.add("");

        // Buttons carrying the QDot deactivated class keep their picture and value, although both
        // counters are still reset to 0.
        sl.add("    function "+activateAll+"(){"); // resets all buttons that are not deactivated to unchecked
        sl.add("      "+singleIsChecked+" = 0;");
        sl.add("      "+numChecked+" = 0;");
        sl.add("      for(var i=0; i<"+imgIdArr+".length; i++){");
        sl.add("        var b = document.getElementById("+imgIdArr+"[i]);"); // normal cbx
        sl.add("        if(!$(b).hasClass(QDot.buttons.cssDeactivated)){");
        sl.add("          b.src = "+bucArr+"["+lValues+"[i]].src;");
        sl.add("          b.removeAttribute('checked');");
        sl.add("          document.getElementById(\"hl_\"+"+imgIdArr+"[i]).value = \"\";");
        sl.add("        }");
        sl.add("      }");
        sl.add("      for(var i=0; i<"+sglImgIdArr+".length; i++){");
        sl.add("        var b = document.getElementById("+sglImgIdArr+"[i]);"); // single cbx
        sl.add("        if(!$(b).hasClass(QDot.buttons.cssDeactivated)){");
        sl.add("          b.src = "+bucArr+"["+slValues+"[i]].src;");
        sl.add("          b.removeAttribute('checked');");
        sl.add("          document.getElementById(\"hl_\"+"+sglImgIdArr+"[i]).value = \"\";");
        sl.add("        }");
        sl.add("      }");
        sl.add("    }");
        sl.add("");
        // Used in deactivate mode after a normal toggle: with something checked and no single
        // among it, all singles turn inactive; with nothing checked, all singles become clickable
        // (unchecked) again.
        sl.add("    function "+handleDeactivateMode+"(){");
        sl.add("      var count = 0;");
        sl.add("      if("+numChecked+" > 0){");
        sl.add("        for(var i=0; i<"+sglImgIdArr+".length; i++){");
        sl.add("          if(document.getElementById("+sglImgIdArr+"[i]).src == "+bcArr+"["+slValues+"[i]].src)");
        sl.add("            count++;");
        sl.add("        }");
        sl.add("        if(count == 0){");
        sl.add("          for(var i=0; i<"+sglImgIdArr+".length; i++){");
        sl.add("            var b = document.getElementById("+sglImgIdArr+"[i]);");
        sl.add("            b.src = "+biaArr+"["+slValues+"[i]].src;");
        sl.add("            b.removeAttribute('checked');");
        sl.add("          }");
        sl.add("        }");
        sl.add("      }else{");
        sl.add("        for(var i=0; i<"+sglImgIdArr+".length; i++){");
        sl.add("          var b = document.getElementById("+sglImgIdArr+"[i]);");
        sl.add("          b.src = "+bucArr+"["+slValues+"[i]].src;");
        sl.add("          b.removeAttribute('checked');");
        sl.add("        }");
        sl.add("      }");
        sl.add("    }");
        sl.add("");

        // function init();
        sl.add("    function "+init+"(){");
        // A single button shown as checked at load is reset by activateAll and then checked again
        // through checkSingle, so the mode-specific greying is applied; its stored field value is
        // passed on as the label.
        sl.add("      for(var i=0; i<"+sglImgIdArr+".length; i++){");
        sl.add("        if(document.getElementById("+sglImgIdArr+"[i]).src == "+bcArr+"["+slValues+"[i]].src){");
        sl.add("          "+numChecked+"++;");
        sl.add("          "+singleIsChecked+" = 1;");
        sl.add("          sval = document.getElementById(\"hl_\"+"+sglImgIdArr+"[i]).value;");
        sl.add("          "+activateAll+"();");
        sl.add("          "+checkSingle+"("+sglImgIdArr+"[i], sval);");
        sl.add("        }");
        sl.add("      }");
        // Only when no single is checked are the normal buttons restored, in the stored order.
        sl.add("      if("+singleIsChecked+" == 0){");
        sl.add("        for(var i=0; i<"+orderedImgIdArr+".length; i++){");
        sl.add("          if(document.getElementById("+orderedImgIdArr+"[i]).src == "+bcArr+"["+orderedLValues+"[i]].src){");
        sl.add("            "+numChecked+"++;");
        sl.add("            val = document.getElementById(\"hl_\"+"+orderedImgIdArr+"[i]).value;") ;
        // Two toggles (off, then on) leave the button checked but give it a new check-order value,
        // so the values are renumbered in replay order; with the explicit increment above,
        // numChecked rises by 1 per button.
        sl.add("            "+checkValue+"("+orderedImgIdArr+"[i], val);");
        sl.add("            "+checkValue+"("+orderedImgIdArr+"[i], val);");
        sl.add("          }");
        sl.add("        }");
        sl.add("      }");
        sl.add("    }");
        sl.add("");

        // A checked single button always satisfies the minimum; otherwise, e.g. with a minimum of
        // 2, one checked button leaves the question incomplete and two complete it.
        if(minNumAnswers != 0){
            sl.add("    function "+handleMinNumAnswers+"(){");
            sl.add("      if("+singleIsChecked+"){");
            sl.add("        minValuesReached["+id+"] = true;");
            sl.add("      }else{");
            sl.add("        if("+numChecked+" >= "+minNumAnswers+"){");
            sl.add("          minValuesReached["+id+"] = true;");
            sl.add("        }else{");
            sl.add("          minValuesReached["+id+"] = false;");
            sl.add("        }");
            sl.add("      }");
            sl.add("      handleContinueButton();");
            sl.add("    }");
            sl.add("");
        }

            // Above the limit, normal buttons with an empty field are greyed out, so check()
            // ignores them. Example with a maximum of 2: the second check greys the rest, and
            // unchecking one brings them back to unchecked. A checked single button skips this.
            if(maxNumAnswers != Integer.MAX_VALUE) {
                sl.add("    function " + handleMaxNumAnswers + "(){");
                sl.add("      if(" + singleIsChecked + "){");
                sl.add("        ;");
                sl.add("      }else{");
                sl.add("        if(" + numChecked + " < " + maxNumAnswers + "){");
                sl.add("          for(var i=0; i<" + imgIdArr + ".length; i++){");
                sl.add("            if(document.getElementById(\"hl_\"+" + imgIdArr + "[i]).value == \"\"){");
                sl.add("              var b = document.getElementById(" + imgIdArr + "[i]);");
                sl.add("              b.src = " + bucArr + "[" + lValues + "[i]].src;");
                sl.add("              b.removeAttribute('checked');");
                sl.add("            }");
                sl.add("          }");
                sl.add("        }else{");
                sl.add("          for(var i=0; i<" + imgIdArr + ".length; i++){");
                sl.add("            if(document.getElementById(\"hl_\"+" + imgIdArr + "[i]).value == \"\"){");
                sl.add("              var b = document.getElementById(" + imgIdArr + "[i]);");
                sl.add("              b.src = " + biaArr + "[" + lValues + "[i]].src;");
                sl.add("              b.removeAttribute('checked');");
                sl.add("            }");
                sl.add("          }");
                sl.add("        }");
                sl.add("      }");
                sl.add("    }");
                sl.add("");
            }

        // The minimum state is evaluated before init replays the saved checks, and again by each
        // check() during the replay.
        sl.add("    function "+startup+"(){");
        if(minNumAnswers != 0)
            sl.add("      "+handleMinNumAnswers+"();");
        sl.add("      "+init+"();");
        sl.add("    }");
    }

    /**
     * Emits one image per map entry under its integer key; a null value falls back to the default
     * image, any other value is prefixed with mediaPath. Map order does not matter because each
     * entry is written to its own index.
     */
    private void addButtonImages(HashMap<Integer, String> button_status_map, String default_img_path, StringList sl, String array){
        Iterator it = button_status_map.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry entry = (Map.Entry) it.next();
            String img_path = (entry.getValue() == null ? default_img_path : mediaPath + (String) entry.getValue());
            sl.add("    " + array + "[" + entry.getKey() + "] = QDot.buttons.createImage('" + img_path + "');");
        }
    }

    // open labels is called by a button
    public void addBody(StringList sl){
        // Emits the list-layout script: sets the initial pictures, adds row classes and hover
        // highlighting, binds the click handler and finally calls the startup function.
        sl.add("  <script type=\"text/javascript\">");

        // init buttons
        sl.add("    for(var i=0; i<"+allButtonIDs+".length; i++){");
        // Each button's picture is set from the "all" arrays at the same index: its label picks
        // the image and its flag picks checked or unchecked.
        sl.add("      var idx = "+allValues+"[i];");
        sl.add("      var c = "+bChecked+"[i];");
        sl.add("      var bSrc = c?"+bcArr+"[idx].src:"+bucArr+"[idx].src;");
        sl.add("      var $b = jQuery(\"#\"+"+allButtonIDs+"[i]).attr('src', bSrc);");
        sl.add("      if(c) $b.attr('checked', '');");
        sl.add("    }");



        // add row-classes for layout
        if(numRowClasses > 0){
            // Row classes cycle through 1 to numRowClasses; with 3 classes, buttons 0, 1, 2 and 3
            // get suffixes 1, 2, 3 and 1.
            sl.add("    for(var i=0; i<" + allButtonIDs + ".length; i++){");
            // add rowclass to all elements in the line
            sl.add("      jQuery('[name=\"id_" + qn + "' +" + allValues + "[i]+ '\"]').addClass(\"" +
                    HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QROWCLASS) + "\"+(i%" + numRowClasses +"+1));");
            sl.add("    }");
        }



        // add hover;
        sl.add("    jQuery('." + qn + "." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QBUTTONCELL) + "').each( function(index){");
        // Elements sharing a cell's name form one answer row; open-text cells are excluded so
        // typing into them neither highlights nor toggles.
        sl.add("      var checkables = jQuery('[name=\"'+jQuery(this).attr(\"name\")+'\"]').filter('."+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.CHECKABLE)+"').not('."+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QOPENCELL)+"');");
        sl.add("      var equalNames = jQuery('[name=\"'+jQuery(this).attr(\"name\")+'\"]').not('."+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QOPENCELL)+"');");
        sl.add("      jQuery.each(equalNames, function() {");
        sl.add("        jQuery(this).mouseover( function(){");
        sl.add("          jQuery('[name=\"'+jQuery(this).attr(\"name\")+'\"]').addClass(\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QHIGHLIGHT) + "\");");
        sl.add("        }).mouseout( function(){");
        sl.add("          jQuery('[name=\"'+jQuery(this).attr(\"name\")+'\"]').removeClass(\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QHIGHLIGHT) + "\");");
        sl.add("        });");
        sl.add("      });");



        // If any element in the row is marked checkable, only those take clicks; otherwise every
        // element of the row does.
        sl.add("      if(checkables.length > 0){ equalNames = checkables; }");
        sl.add("      jQuery.each(equalNames, function() {");
        sl.add("        jQuery(this)."+mouseEvent+"( function(){");
        // The button id and label come from the element name; for qn "q1" and name "id_q13" the
        // button id is "id_q1_bi3" and the label "3".
        sl.add("          var bid = jQuery(this).attr(\"name\").replace('id_"+qn+"', 'id_"+qn+"_bi');");
        sl.add("          var $button = $('#'+bid);");
        // Buttons carrying the qbuttondeactivated class ignore clicks before any state changes.
        sl.add("          if($button.hasClass('qbuttondeactivated')) return;");
        sl.add("          var label = jQuery(this).attr(\"name\").replace('id_" + qn + "', '');");
        // Membership in the single-button id array decides which toggle function handles the
        // click.
        sl.add("          if(jQuery.inArray(bid, "+sglImgIdArr+") >= 0){");
        sl.add("            "+checkSingle+"(bid, label);"); // callback
        sl.add("          }else{");
        sl.add("            "+checkValue+"(bid, label);"); // callback
        sl.add("          }");
        // The optional open-label call and the extra jsHandler code run after every processed
        // click.
        if(autoOpenLabel)
            sl.add("          QDot.openlabels.onButton('" + qn + "', 'multiq');");
        if(jsHandler.length() > 0)
            sl.add("          "+jsHandler);
        sl.add("        });");
        sl.add("      });");
        sl.add("    });"); // end .each


        // Preview images are preloaded and shown on hover over the matching button id; entries
        // with a null value are skipped.
        if (!button_preview.isEmpty()){
            sl.add("    var " + bprArr +" = new Array();");
            for(Integer i: button_preview.keySet()){
                String preview_name = (button_preview.get(i) == null ? null : mediaPath + button_preview.get(i));
                if(preview_name != null){
                    sl.add("    " + bprArr + "[" + i + "] = new Image(); " + bprArr + "[" + i + "].src = \"" + preview_name +"\";");
                    String id = "id_" + qn + "_bi" + i;
                    sl.add("    jQuery(\"#" + id + "\").mouseover(function(event) {");
                    sl.add("      mouseOverPreview(event, \"" + preview_name + "\");");
                    sl.add("    }).mouseout(function(){");
                    sl.add("      mouseOutPreview('mouseOverLayer');");
                    sl.add("    });");
                }
            }
        }
        if(autoOpenLabel)
            sl.add("    QDot.openlabels.init('" + qn + "', 'multiq');"); // init openlabels
        // The startup function is handed to HTMLGDefault, which builds the script line that runs
        // it.
        sl.add(HTMLGDefault.getStartupJS(startup));
        sl.add("  </script>");
    }

    /**
     * Grid-layout version of addBody: same initial pictures and click routing, but events are
     * bound to each button's parent cell and no open-label or row-class handling is emitted.
     */
    public void addBodyGrid(StringList sl){

        sl.add("  <script type=\"text/javascript\">");

        sl.add("    for(var i=0; i<"+allButtonIDs+".length; i++){");
        sl.add("      var idx = "+allValues+"[i];");
        sl.add("      var c = "+bChecked+"[i];");
        sl.add("      var bSrc = c?"+bcArr+"[idx].src:"+bucArr+"[idx].src;");
        sl.add("      var $b = jQuery(\"#\"+"+allButtonIDs+"[i]).attr('src', bSrc);");
        sl.add("      if(c) $b.attr('checked', '');");
        sl.add("    }");





        sl.add("    for(var i=0; i<" + allButtonIDs + ".length; i++){");
        sl.add("      jQuery(\"#\"+"+allButtonIDs+"[i]).parent()");
        sl.add("        .mouseover( function(){");
        sl.add("          jQuery(this).addClass(\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QHIGHLIGHT) + "\");");
        // In "row" mode hover also highlights the sibling cells, leaving out spacing, text-label,
        // text-item and header cells.
        if(gridHighlighting.equals("row")){
            sl.add("          jQuery(this).siblings().not('." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QGRIDSPACING) + ", ." +
                    HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTLABELCELL) + ", ." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTITEMCELL) +
                    ", ." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QGRIDHEADER) + "').addClass(\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QHIGHLIGHT) + "\");");
        }

        sl.add("        })");
        sl.add("        .mouseout( function(){");
        sl.add("          jQuery(this).removeClass(\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QHIGHLIGHT) + "\");");
        if(gridHighlighting.equals("row")){
            sl.add("          jQuery(this).siblings().not('." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QGRIDSPACING) + ", ." +
                    HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTLABELCELL) + ", ." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTITEMCELL) +
                    ", ." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QGRIDHEADER) + "').removeClass(\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QHIGHLIGHT) + "\");");
        }

        sl.add("        })");
        sl.add("        ."+mouseEvent+"( function(){");
        // The button is the image inside the clicked cell, and the label is the text after the
        // last underscore of its id.
        sl.add("          var bid = jQuery(this).children('img').attr(\"id\");");
        sl.add("          var $button = $('#'+bid);");
        sl.add("          if($button.hasClass('qbuttondeactivated')) return;");
        sl.add("          var label = bid.replace(/.*_/, '');");
        sl.add("          if(jQuery.inArray(bid, "+sglImgIdArr+") >= 0){");
        sl.add("            "+checkSingle+"(bid, label);"); // callback
        sl.add("          }else{");
        sl.add("            "+checkValue+"(bid, label);"); // callback
        sl.add("          }");
        if(jsHandler.length() > 0)
            sl.add("          "+jsHandler);
        sl.add("        }");
        sl.add("      );");
        sl.add("    }");
        sl.add(HTMLGDefault.getStartupJS(startup));
        sl.add("  </script>");

    }



}
