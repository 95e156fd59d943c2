package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import quabedex.base.StringList;
import quabedex.html.qview.HTMLTools;
import quabedex.interview.helpers.ValueHolder;

/**
 * helper class for single-choice questions
 */
class HTMLGSingleQJSHelper extends HTMLGJSHelper {

    private boolean submit;
    private int submitDelay;
    
    private String markChecked;
    
	HTMLGSingleQJSHelper(String qn,
						 String postfix,
						 String mediaPath,
						 HashMap<Integer, String> button_checked, HashMap<Integer, String> button_unchecked,
						 HashMap<Integer, String> button_inactive,
						 HashMap<Integer, String> button_preview,
						 int minNumAnswers
			){

		this.qn = qn;
		this.internalVarname = qn;
		this.postfix = postfix;

		this.mediaPath = mediaPath;

		this.button_checked = button_checked;
		this.button_unchecked = button_unchecked;

		this.button_inactive = button_inactive;

		this.button_preview = button_preview;

        this.minNumAnswers = minNumAnswers;
        
		// While this is empty, no extra handler line is emitted on click.
		this.jsHandler = "";
		
	    // Each question on the page needs its own click function, so the name carries qn; addBody
	    // and addBodyGrid call it by this name.
	    this.markChecked = "markChecked" + "_" + this.qn;
	    
		init();
	}
	
    /**
     * generates the hidden input field. Single question, so the input value is a number
     * @return a correctly built hidden input tag (with name, content, internal variable name)
     */
    public String getHiddenInput(ValueHolder vh){
        
        String name = qn + postfix;
        
        // A missing value gives an empty attribute. A value of 2.0 is written as "2".
        String val = (!vh.isMissing()) ? "" + (int)vh.getValue() : "";
        
        return String.format("<input qvariable qtype=\"single\" varname=\"%s\" type=\"hidden\" name=\"%s\" id=\"%s\" value=\"%s\">",
		                     internalVarname, name, name, val);
    
    }
	
	/**
	 * This must be called before addBody, because the flags are read while the script is
	 * generated. addBodyGrid does not use them.
	 */
	public void setAutoSubmit(boolean submit, int submitDelay){
		
		this.submit = submit;
		this.submitDelay = submitDelay;
	}
	
	/**
	 * adds a string list with wrapped javascript to the head section of an HTML page
	 * method closely related to addBody()! both methods reference variables of each other
	 * which must be named identically.
	 *
	 * @param list string list to wrap javascript code in
	 */
	@Deprecated
	public void addHeader(StringList list){

        // The counter n must already be declared on the page. Each question takes the next slot in
        // minValuesReached.
        list.add("    var " + id + " = n++;");
        if (minNumAnswers > 0)
            list.add("    minValuesReached[" + id + "] = false;");
        else
            list.add("    minValuesReached[" + id + "] = true;");


		list.add("    var " + bcArr + " = [];");
		list.add("    var " + bucArr + " = [];");
		list.add("    var " + biaArr + " = [];");

        // The arrays are registered under the question name so QDot.buttons code can find them by
        // qn.
        list.add(String.format("    QDot.buttons.checked[\"%s\"] = %s;", qn, bcArr));
        list.add(String.format("    QDot.buttons.unchecked[\"%s\"] = %s;", qn, bucArr));
        list.add(String.format("    QDot.buttons.inactive[\"%s\"] = %s;", qn, biaArr));

		// The arrays declared above must exist before these entries are assigned.
		addButtonImages(button_checked, HTMLGDefault.DEF_BUTTON_CHECKED, list, bcArr);
		addButtonImages(button_unchecked, HTMLGDefault.DEF_BUTTON_UNCHECKED, list, bucArr);
		addButtonImages(button_inactive, HTMLGDefault.DEF_BUTTON_INACTIVE, list, biaArr);

		StringJoiner sjImg = new StringJoiner(",", "    var " + imgIdArr + " = [", "];");
		StringJoiner sjVal = new StringJoiner(",", "    var " + lValues + " = [", "];");
		StringJoiner sjBCh = new StringJoiner(",", "    var " + bChecked + " = [", "];");
		
		// Only NORMAL label sets are written, so index i means the same option in imgIdArr,
		// lValues and bChecked.
		for(LabelSet ls : labelSets){
            if(ls.type == LabelType.NORMAL) {
                sjImg.add("'" + ls.img + "'");
                sjVal.add("'" + ls.val + "'");
                sjBCh.add(String.valueOf(ls.checked));
            }
        }
		
		list.add(sjImg.toString());
		list.add(sjVal.toString());
		list.add(sjBCh.toString());

		
		//add function for marking checked buttons
        list.add("    function " + markChecked +  "(imgId, val){");
        list.add("      var button = document.getElementById(imgId);");
		list.add("      var hInp = document.getElementById(\"" + qn + postfix + "\")");
		// Clicking a button that already shows the checked image unchecks it, so a single question
		// can be left unanswered again.
		list.add("      var uncheck = button.src == " + bcArr + "[val].src;");

		// this for loop is necessary to reset unfitting imgs
        list.add("      for(var i=0; i<" + imgIdArr + ".length; i++){");
        list.add("        var b = document.getElementById(" + imgIdArr + "[i]);");
		// Deactivated buttons keep their current image and checked state.
		list.add("        if(!$(b).hasClass(QDot.buttons.cssDeactivated)){");
		list.add("          b.src = " + bucArr + "[" + lValues + "[i]].src;");
		list.add("          b.removeAttribute('checked');");
        list.add("        }");
        list.add("      }");


        // not necessary but it doesn't hurt to be sure (will be set to true if button is pressed)
        if (minNumAnswers > 0)
            list.add("      minValuesReached[" + id + "] = false;");
		
		// check the clicked button unless it was already checked
        list.add("      hInp.value = '';");
		list.add("      if(!uncheck){");
        list.add("        button.src = " + bcArr + "[val].src;");
        list.add("        button.setAttribute('checked', '');");
        list.add("        hInp.value = val;");
        // This is set only when a button ends up checked. With minNumAnswers 0 it stays true from
        // the header.
        list.add("        minValuesReached[" + id + "] = true;");
		list.add("      }");
        // The continue button state is recomputed after every click, check or uncheck.
        list.add("      handleContinueButton();");
		list.add("    }");

        list.add("");
        list.add("    function " + init + "(){");
        list.add("      for(var i=0; i<" + imgIdArr + ".length; i++){");
        list.add("        try{");
        // An error, e.g. a missing image element or no checked image for that value, skips only
        // that entry.
        list.add("          if(document.getElementById(" + imgIdArr + "[i]).src == " + bcArr + "[" + lValues + "[i]].src){");
        list.add("            minValuesReached[" + id + "] = true;");
        list.add("          }");
        list.add("        }catch(e){}");
        list.add("      }");
        list.add("    }");

        list.add("");
        list.add("    function " + startup + "(){");
        list.add("      " + init + "();");
        list.add("    }");

	}
	
	private void addButtonImages(HashMap<Integer, String> src_array, String defaultSrc, StringList list, String arrayName){
        // A null entry uses the default image path, which gets no mediaPath prefix.
        for(Map.Entry<Integer, String> e : src_array.entrySet()){
            String src = (e.getValue() == null) ?
                    defaultSrc :
                    mediaPath + e.getValue();
            list.add("    " + arrayName + "[" + e.getKey() + "] = QDot.buttons.createImage('" + src + "');");
        }
    }
	
	/**
	 * adds a string list with wrapped javascript to the body section of an HTML page
     * method closely related to addHeader()! both methods reference variables of each other
     * which must be named identically.
     *
	 * @param list string list to wrap javascript code in
	 */
	public void addBody(StringList list){

		list.add("  <script type=\"text/javascript\">");

        // initialize checked buttons (on reentering the page)
        list.add("    for(var i=0; i<" + imgIdArr + ".length; i++){");
        list.add("      var idx = " + lValues + "[i];");
        list.add("      var c = " + bChecked + "[i];");
        // Image arrays are indexed by the label value, not by position i.
        list.add("      var bSrc = c?" + bcArr + "[idx].src:" + bucArr + "[idx].src;");
        list.add("      var $b = jQuery(\"#\"+" + imgIdArr + "[i]).attr('src', bSrc);");
        list.add("      if(c) $b.attr('checked', ''); ");
        list.add("    }");

		// row classes for alternating row styles
		if(numRowClasses > 0){
            list.add("    for(var i=0; i<" + lValues + ".length; i++){");
            list.add("      $('[name=\"id_" + qn + "' +" + lValues + "[i]+ '\"]').addClass(\"" +
                    HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QROWCLASS) + "\"+(i%" + numRowClasses + "+1));");
            list.add("    }");
		}
		
		// set handlers
        list.add("    $('." + qn + "." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QBUTTONCELL) + "').each( function(index){");
		list.add("      var allColumns = $('[name=\"'+$(this).attr(\"name\")+'\"]');");
		// is there any checkable tag in the column?
        list.add("      var checkables = allColumns.filter('." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.CHECKABLE) + "').not('."
                + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QOPENCELL) + "');");
		
        list.add("      var equalNames = allColumns.not('." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QOPENCELL) + "');");

		// create highlighting for all buttons (e.g. text cells)
        list.add("      $.each(equalNames, function() {");
        list.add("        var columns = $('[name=\"'+$(this).attr(\"name\")+'\"]');");
        list.add("        $(this).mouseover( function(){");
        list.add("          columns.addClass(\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QHIGHLIGHT) + "\");");
        list.add("        }).mouseout( function(){");
        list.add("          columns.removeClass(\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QHIGHLIGHT) + "\");");
        list.add("        });");
        list.add("      });");
		
		// if there are checkable elements, they are used for checking
		list.add("      if(checkables.length > 0){ equalNames = checkables; }");
		
        list.add("      $.each(equalNames, function() {");
        list.add("        $(this)." + mouseEvent + "( function(){");
        // The button id comes from the cell name, e.g. with qn "q5" the name "id_q53" gives
        // "id_q5_bi3", and the label below becomes "3".
        list.add("          var bid = $(this).attr(\"name\").replace('id_" + qn + "', 'id_" + qn + "_bi');");
		list.add("          var $button = $('#'+bid);");
		// A deactivated button ignores clicks and its value stays unchanged.
		list.add("          if($button.hasClass('qbuttondeactivated')) return;");
        list.add("          var label = $(this).attr(\"name\").replace('id_" + qn + "', '');");
        list.add("          " + markChecked +  "(bid, label);");
		if(autoOpenLabel){
            list.add("          QDot.openlabels.onButton('" + qn + "', 'singleq');");
        }
		if(jsHandler.length() > 0){
			list.add("          " + jsHandler);
		}
        // This is emitted inside the click handler after markChecked, so it sees the new value. It
        // only submits after a check, never after an uncheck, and it waits submitDelay
        // milliseconds.
        if(submit){
			list.add("      var hInp = document.getElementById(\"" + qn + postfix + "\")");
			list.add("      if(hInp.value.length > 0){");
			list.add("        setTimeout(function(){");
			list.add("          submitForm(document.forms[0]);");
			list.add("        }, " + submitDelay + ");");
			list.add("      }");
        }
		list.add("        });");
        list.add("      });");
        list.add("    });");

		// preview logic
        if(!button_preview.isEmpty()) {

            list.add("    var " + bprArr + " = new Array();");

            for(Integer buttonKey :button_preview.keySet()){
                String currPreview;
                if(button_preview.get(buttonKey) == null)
                    currPreview = null;
                else
                    currPreview = mediaPath + button_preview.get(buttonKey);

                // Entries without a preview image get no preview handlers.
                if(currPreview != null){

                    list.add("    " + bprArr + "[" + buttonKey + "] = new Image(); " + bprArr + "[" + buttonKey + "].src = \"" + currPreview + "\";");

                    String layerId = "id_" + qn + "_bi" + buttonKey;

                    list.add("    $(\"#" + layerId + "\").mouseover(function(event) {");
                    list.add("      mouseOverPreview(event, \"" + currPreview + "\");");
                    list.add("    }).mouseout(function(){");
                    list.add("      mouseOutPreview('mouseOverLayer');");
                    list.add("    });");

                }

            }

        }

        // open labels
		if(autoOpenLabel){
            list.add("    QDot.openlabels.init('" + qn + "', 'singleq');");
        }

        // there is always an onLoad - function to set the continue button status
        list.add(HTMLGDefault.getStartupJS(startup));

		list.add("  </script>");
	}

	/**
	 * adds a string list with wrapped javascript for single questions in a GRID presentation
	 * to the body section of an HTML page
     * method closely related to addHeader()! both methods reference variables of each other
     * which must be named identically.
	 *
	 * @param list string list to wrap javascript code in
	 */
	public void addBodyGrid(StringList list){
		
		list.add("  <script type=\"text/javascript\">");


        // initialize checked buttons (on reentering the page)
        list.add("    for(var i=0; i<" + imgIdArr + ".length; i++){");
        list.add("      var idx = " + lValues + "[i];");
        list.add("      var c = " + bChecked + "[i];");
        list.add("      var bSrc = c?" + bcArr + "[idx].src:" + bucArr + "[idx].src;");
        list.add("      var $b = jQuery(\"#\"+" + imgIdArr + "[i]).attr('src', bSrc);");
        list.add("      if(c){ $b.attr('checked', ''); }");

		// highlight the button cell (and optionally its row) on hover
        list.add("      jQuery(\"#\"+" + imgIdArr + "[i]).parent()");
        list.add("        .mouseover( function(){");
        list.add("          jQuery(this).addClass(\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QHIGHLIGHT) + "\");");
		
		// "row" highlights the sibling cells as well, but not spacing, label, item-text or header
		// cells.
		if(gridHighlighting.equals("row")) {
			list.add("          jQuery(this).siblings().not('." +
                     HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QGRIDSPACING)   + ", ." +
                     HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTLABELCELL) + ", ." +
                     HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTITEMCELL)  + ", ." +
                     HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QGRIDHEADER)    + "').addClass(\"" +
                     HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QHIGHLIGHT) + "\");");
		}
        list.add("        })");
        list.add("        .mouseout( function(){");
        list.add("          jQuery(this).removeClass(\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QHIGHLIGHT) + "\");");
		if(gridHighlighting.equals("row")) {
			list.add("          jQuery(this).siblings().not('." +
                     HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QGRIDSPACING)   + ", ." +
                     HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTLABELCELL) + ", ." +
                     HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTITEMCELL)  + ", ." +
                     HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QGRIDHEADER)    + "').removeClass(\"" +
                     HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QHIGHLIGHT) + "\");");
		}
        list.add("        })");
        list.add("        ." + mouseEvent + "( function(){");
        // The clicked element is the cell. Its image child carries the button id.
        list.add("          var bid = jQuery(this).children('img').attr(\"id\");");
		list.add("          var $button = $('#'+bid);");
		list.add("          if($button.hasClass('qbuttondeactivated')) return;");
        // The label is everything after the last underscore, since the match is greedy, e.g.
        // "id_q5_bi3" gives "3".
        list.add("          var label = bid.replace(/.*_/, '');");
        list.add("          " + markChecked +  "(bid, label);");
		if(jsHandler.length() > 0){
			list.add("          " + jsHandler);
		}
        list.add("        }");
        list.add("      );");
        list.add("    }");
		
        // on load - replacement
        list.add(HTMLGDefault.getStartupJS(startup));

        list.add("  </script>");
	}
}
