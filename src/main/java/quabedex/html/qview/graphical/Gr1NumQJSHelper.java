/*
 * Generates the JavaScript for a group of jQuery UI sliders whose values feed one shared sum and
 * rest display. The caller builds the helper, then calls addValueLabel, addStartpos, addStepSize
 * and addMissing once per slider in the same order, because addHeader reads index i from each of
 * these lists together. addHeader must run before addBody: it fills the JavaScript id arrays and
 * sets dcml, which addBody reads. Sliders work on integers: every value is multiplied by 10 to the
 * power of the decimal count and divided again for display.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedList;

import quabedex.base.StringList;
import quabedex.html.qview.HTMLTools;
import quabedex.interview.helpers.OpenNumFormat;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.ValueLabel;

/**
 * Die Klasse stellt sog. Gr1NumQJSHelper-Objekte bereit, die zur QHelper-,
 * JavaScripts- und HTML-Generierung fuer graphische Numerische Fragen 
 * vom Typen 1 verwendet werden. Die Konstruktion eines Gr1NumQJSHelper-Objektes
 * ist etwas umstaendlich.
 */
class Gr1NumQJSHelper{
        /**
         * Number of alternating row classes; at 0 or below, addBody adds no row classes.
         */
        private int numRowClasses;
        private boolean valuesOnSlider;
        private String qn;
		private String mode;
		/**
		 * Reference value for the rest, unscaled; when null, each slider uses its own scaled
		 * maximum instead.
		 */
		private Double restMinuend;
		private boolean highlightMin;
        /**
         * These four lists are parallel, one entry per slider, matched by index.
         */
        private LinkedList<ValueLabel> vlabels;
        private LinkedList<ValueHolder> startpos;
		private LinkedList<Double> stepSizes;
		private LinkedList <Boolean> missings;
        /**
         * Maps a label code to an image source; the code becomes the JavaScript array index.
         */
        private HashMap<Integer,String> button_checked; 
        private HashMap<Integer,String> button_unchecked;
        /**
         * Names of the generated JavaScript variables and functions, each suffixed with qn so that
         * several questions can share one page.
         */
        private String bcArr;
        private String bucArr;
        private String lock;
        private String sliderIDs;
        private String amountIDs;
        private String getSVal;
        private String setSVal;
        private String getSum;
        private String getRest;
        private String getIVal;
        private String setIVal;
        private String getSMinOpt;
        private String getSMaxOpt;
		/**
		 * Decimal count of the slider processed last; written in addHeader and read by addBody.
		 */
		private int dcml;

        /**
         * Generiert ein neues Gr1NumQJSHelper-Objekt.
		 * @param qn Fragename (fuer Ids innerhalb von Scripts und trotzdem keine Gleichheit von JS-Variablen).
		 * @param mode Fragemodus (modify, block oder sonstiger).
		 * @param restMinuend Bezugsgroesse fuer die Restberechnung oder <CODE>null</CODE>, wenn der Rest individuell berechnet werden soll.
		 * @param highlightMin <CODE>true</CODE>, wenn die Slider bis zu ihrem Stellvertreter markiert werden sollen, <CODE>false</CODE> ansonsten.
         * @param button_unchecked String-Map der Buttons im unchecked-Zustand, die bestimmten Labelwerten zugeordnet sind.
         * @param button_checked String-Map der Buttons im checked-Zustand, die bestimmten Labelwerten zugeordnet sind.
         */
	Gr1NumQJSHelper(String qn, String mode, Double restMinuend, boolean highlightMin, 
							HashMap<Integer,String> button_unchecked, HashMap<Integer,String> button_checked){
		this.qn=qn;
		this.mode=mode;		
		this.restMinuend = restMinuend;
		this.highlightMin = highlightMin;
		this.vlabels=new LinkedList<ValueLabel>();
		this.startpos=new LinkedList<ValueHolder>();
		this.stepSizes=new LinkedList<Double>();
		this.missings=new LinkedList<Boolean>();
                this.button_checked=button_checked;
                this.button_unchecked=button_unchecked;
                bcArr = "Button_Checked_"+qn;
                bucArr = "Button_Unchecked_"+qn;
                lock = "lock_"+qn;
                sliderIDs = "sliderIDs_"+qn;
                amountIDs = "amountIDs_"+qn;
                getSVal = "getSliderValue_"+qn;
                setSVal = "setSliderValue_"+qn;
                getSum = "getSum_"+qn;
                getRest = "getRest_"+qn;
                getIVal = "getInpValue_"+qn;
                setIVal = "setInpValue_"+qn;
                getSMinOpt = "getSliderMinOption_"+qn;
                getSMaxOpt = "getSliderMaxOption_"+qn;
				// Stays 0 until addHeader has run.
				dcml = 0;
	}

	/**
	 * Fuegt dem einzelnen Slider einen <CODE>ValueLabel</CODE> hinzu.
	 * @param vl Auszufuegendes <CODE>ValueLabel</CODE>.
	 */
	public void addValueLabel(ValueLabel vl){
		// Call order sets the slider order and must match the other add calls.
		this.vlabels.add(vl);
	}

	/**
	 * Setzt die Anzahl der Alternierungen innerhalb der Slider-Tabelle.
	 * @param numRowClasses Anzahl.
	 */
	public void setNumRowClasses(int numRowClasses){
		this.numRowClasses = numRowClasses;
	}

	/**
	 * Setzt das Minuend fuer die Restberechnung.
	 * @param restMinuend Das Minuend.
	 */
	public void setRestMinuend(double restMinuend){
		// Takes a primitive, so after this call the field is never null.
		this.restMinuend = restMinuend;
	}

	/**
	 * Macht die Ursprungswerte der einzelnen Slider bekannt.
	 * @param startpos Ursprungswert.
	 */
	public void addStartpos(ValueHolder startpos){
		// A null or missing entry makes the slider start at its minimum.
		this.startpos.add(startpos);
	}

	/**
	 * Fuegt die Sprungweiten der einzelnen Slider hinzu.
	 * @param stepSize Sprungweite.
	 */
	public void addStepSize(Double stepSize){
		// A null step leaves the slider without a step option and its range unrounded.
		this.stepSizes.add(stepSize);
	}

	/**
	 * Setzt, ob der Wert des jeweiligen Labels fehlt.
	 * @param missing <CODE>true</CODE>, wenn der Wert des jeweiligen Labels fehlt, <CODE>false</CODE> ansonsten.
	 */
	public void addMissing(Boolean missing){
		// A false entry makes the generated page mark the slider row as moved as soon as it loads.
		this.missings.add(missing);
	}

	/**
	 * Setzt, ob Werte direkt auf dem Slider visualisiert werden sollen.
	 * @param vosb <CODE>true</CODE>, wenn Werte direkt auf dem Slider visualisiert werden sollen, <CODE>false</CODE> sonst.
	 */
	public void showValuesOnSlider(boolean vosb){
		this.valuesOnSlider = vosb;
	}

	/**
	 * Liefert die Zeilen, die fuer den QHelper im <HEAD>-Bereich der HTML-Seite noetig sind. 
  	 * @param jsf Liste mit Teilen des generierten JavaScriptCodes.
	 * @param utf8mode Wird nicht verarbeitet.
 	 */
	public void addHeader(StringList jsf, boolean utf8mode){
	  	// Preloads the button images so that swapping them in the page needs only the cached src.
	  	jsf.add("    var "+bcArr+" = new Array();");
		jsf.add("    var "+bucArr+" = new Array();");
		for(Integer i: this.button_checked.keySet())
		{
		    jsf.add("    "+bcArr+"["+i+"] = new Image(); "+bcArr+"["+i+"].src = \""+this.button_checked.get(i)+"\";");
		}
		for(Integer i: this.button_unchecked.keySet())
		{
		    jsf.add("    "+bucArr+"["+i+"] = new Image(); "+bucArr+"["+i+"].src = \""+this.button_unchecked.get(i)+"\";");
		}
		// Shared by all modify-mode change handlers so they do not re-enter while other sliders
		// are set from script.
		jsf.add("  var "+lock+" = 0;");
		jsf.add("  var "+sliderIDs+" = new Array();");
	  	jsf.add("  var "+amountIDs+" = new Array();");
		// Values are rounded because sliders and inputs hold integers scaled by the factor.
		jsf.add("  function "+getSVal+"(slider){ return Math.round($(\"#\"+slider).slider(\"value\")); }");
		jsf.add("  function "+setSVal+"(slider, val){ $(\"#\"+slider).slider(\"option\", \"value\", val); }");
		jsf.add("  function "+getSMinOpt+"(slider){ return Math.round($(\"#\"+slider).slider(\"option\", \"min\")); }");
		jsf.add("  function "+getSMaxOpt+"(slider){ return Math.round($(\"#\"+slider).slider(\"option\", \"max\")); }");
		// Sum and rest are read from the shown element text and scaled back to integers.
		jsf.add("  function "+getSum+"(inpName, factor){ return Math.round($(\"[name=\"+inpName+\"]\").html()*factor); }");
		jsf.add("  function "+getRest+"(inpName, factor){ return Math.round($(\"[name=\"+inpName+\"]\").html()*factor); }");
		jsf.add("  function "+getIVal+"(inpName, factor){ return Math.round($(\"[name=\"+inpName+\"]\").val()*factor); }");
		// Writes val/factor with dcml decimals to the input, shows '?' in the Show fields when the
		// value is empty or equals naVal, and shifts sum and rest by the change. Example: factor
		// 10, dcml 1, old input 2.5, val 40: input becomes 4.0, diff 40-25=15, a sum of 3.0
		// becomes 4.5 and the rest falls by 1.5.
		jsf.add("  function "+setIVal+"(sliderId, inpName, val, naVal, factor, dcml, maxVal){");
		jsf.add("    var newValue = val;"); 
		jsf.add("    var max = (maxVal/factor).toFixed(dcml);");
		jsf.add("    var showValue = (newValue/factor).toFixed(dcml);");
		jsf.add("    var oldValue = "+getIVal+"(inpName, factor);");
		// The named input gets the numeric text; only the Show fields receive '?' for a missing
		// value.
		jsf.add("    $(\"[name=\"+inpName+\"]\").val(showValue);");
		jsf.add("    if(newValue.length == 0 || newValue == naVal){");
		jsf.add("      newValue = '?'");
		jsf.add("      showValue = '?'");
		jsf.add("    }");
		jsf.add("    if(oldValue.length == 0 || oldValue == naVal){");
		jsf.add("      oldValue = '?'");
		jsf.add("    }");
		jsf.add("    $(\"[name=\"+inpName+\"Show], [name=\"+inpName+\"ShowLeft]\").val(showValue);");
		if(this.valuesOnSlider)
			jsf.add("    $(\"#\"+sliderId).find(\".ui-slider-handle\").text(showValue);");
		// A missing value counts as 0 when computing the change.
		jsf.add("    if(newValue == '?') newValue = 0;");
		jsf.add("    if(oldValue == '?') oldValue = 0;");
		jsf.add("    var diff = newValue - oldValue;");
		jsf.add("    var oldSum = "+getSum+"(\""+qn+"_sum\", factor);");
		jsf.add("    var newSum = oldSum + diff;");
		jsf.add("    var oldRest = "+getRest+"(\""+qn+"_rest\", factor);");
		jsf.add("    var newRest = oldRest - diff;");
		jsf.add("    $(\"[name="+qn+"_sum]\").html((newSum/factor).toFixed(dcml));");
		jsf.add("    $(\"[name="+qn+"_rest]\").html((newRest/factor).toFixed(dcml));");
		jsf.add("  }");
		// First pass registers every slider id and amount id so that later handlers can iterate
		// over all of them; index 3 of the format params serves as the decimal count.
		int factor = 0;
		for(ValueLabel vl: vlabels){
			jsf.add(sliderIDs+".push(\""+qn+"_"+vl.code()+"_slider\");");
			jsf.add(amountIDs+".push(\""+qn+"_"+vl.code()+"n\");");
			factor = getFactor( dcml = vl.numFormat().getParams()[3]);
		}
	  	for(int i=0; i<vlabels.size(); i++){
			ValueLabel vl=vlabels.get(i);
			OpenNumFormat onf=vl.numFormat();
			// Recomputed per slider, so each slider uses its own decimal count.
			factor = getFactor( dcml = vl.numFormat().getParams()[3]);
			Double step=stepSizes.get(i);
			double min = onf.getMin();
			// The range is rounded up to a whole multiple of the step; min 0, max 10, step 3 gives
			// max 12.
			double max = min + validateValue(onf.getMax()-min, step);
			double factored_min = min * factor;
			double factored_max = max * factor;
			// The step is scaled too so it stays in the slider's integer units.
			if(step != null) step *= factor;
			boolean ok = onf.isAcceptNA();
			// Without NA support the NA value is NaN, written into the script as Number.NaN.
			double na = (ok ? onf.getNaVal() * factor : Double.NaN);
			String nanum = (ok ? String.valueOf(na) : "Number.NaN");
			boolean mi = missings.get(i);
			ValueHolder sp=startpos.get(i);
			double sp_val;
			// Start is the scaled stored value, or the minimum when the value is null, missing or
			// equal to the NA value.
			if(sp != null && !sp.isMissing()){
				if(!sp.valueIs(na)) sp_val = sp.getValue() * factor;
				else sp_val = factored_min;
			}else sp_val = factored_min;
			// Reference for the sum limit in scaled units.
			Double restMinuend = this.restMinuend == null ? factored_max : this.restMinuend * factor;
			
			// The same function text is emitted for every slider; its body does not depend on the
			// slider.
			jsf.add("  function "+qn+"_handleVisibilities(val){");
			jsf.add("    $(\".ui-slider-handle\", $(\"#"+qn+"_\"+val+\"_slider\")[0]).css(\"visibility\", \"visible\");");
		 	jsf.add("    if(document.getElementById(\""+qn+"_bi_\"+val) != undefined){");
		 	jsf.add("      document.getElementById(\""+qn+"_bi_\"+val).src = "+bucArr+"[val].src;");
			jsf.add("    }");
			jsf.add("  }");
			
			String sliderId = qn+"_"+vl.code()+"_slider";
			jsf.add("$(function(){");
			jsf.add("  $(\"#"+sliderId+"\").slider({");
			jsf.add("    animate:true,");
			if(this.highlightMin)
				jsf.add("    range:\"min\",");
			jsf.add("    min:"+factored_min+",");
			jsf.add("    max:"+factored_max+",");
			if(step != null)
				jsf.add("    step:"+step+",");
			jsf.add("    value:"+sp_val+",");
			// Updates the input and totals continuously while dragging.
			jsf.add("    slide: function(event, ui) {");
			jsf.add("      "+qn+"_handleVisibilities("+vl.code()+");");
			jsf.add("      "+setIVal+"(\""+qn+"_"+vl.code()+"_slider\", \""+qn+"_"+vl.code()+"n\", ui.value, "+nanum+", "+factor+", "+dcml+", "+factored_max+");");
			jsf.add("    },");
			jsf.add("    change: function(event, ui) {");
			// Block mode: after a change, a sum above the reference pulls this slider back by the
			// excess; reference 100 and sum 120 lower it by 20.
			if(this.mode.equalsIgnoreCase("block")){
				jsf.add("      "+qn+"_handleVisibilities("+vl.code()+");");
				jsf.add("      "+setIVal+"(\""+qn+"_"+vl.code()+"_slider\", \""+qn+"_"+vl.code()+"n\", ui.value, "+nanum+", "+factor+", "+dcml+", "+factored_max+");");
				jsf.add("      if("+getSum+"(\""+qn+"_sum\", "+factor+") > "+restMinuend+"){");
				jsf.add("        var newSlidVal = "+getSVal+"(\""+qn+"_"+vl.code()+"_slider\") - ("+getSum+"(\""+qn+"_sum\", "+factor+") - "+restMinuend+");");
				jsf.add("        "+setIVal+"(\""+qn+"_"+vl.code()+"_slider\", \""+qn+"_"+vl.code()+"n\", newSlidVal, "+nanum+", "+factor+", "+dcml+", "+factored_max+");");
				jsf.add("        "+setSVal+"(\""+qn+"_"+vl.code()+"_slider\", newSlidVal );");
				jsf.add("      }");
			}else if(this.mode.equalsIgnoreCase("modify")){
				jsf.add("      if("+lock+" == 0){");
				jsf.add("        "+lock+" = 1;");
				jsf.add("        "+qn+"_handleVisibilities("+vl.code()+");");
				jsf.add("        "+setIVal+"(\""+qn+"_"+vl.code()+"_slider\", \""+qn+"_"+vl.code()+"n\", ui.value, "+nanum+", "+factor+", "+dcml+", "+factored_max+");");
				jsf.add("        var minOptSum = 0;");
				jsf.add("        for(var i=0; i<"+sliderIDs+".length; i++){");
				jsf.add("          minOptSum += "+getSMinOpt+"("+sliderIDs+"[i]);");
				jsf.add("        }");
				// Gives up with an alert when there is at most one slider or when all minimums
				// plus this slider's span already exceed the reference.
				jsf.add("        if( ("+sliderIDs+".length <= 1) || (minOptSum + "+getSMaxOpt+"(\""+qn+"_"+vl.code()+"_slider\") - "+getSMinOpt+"(\""+qn+"_"+vl.code()+"_slider\")) > "+restMinuend+" ){");
				jsf.add("          alert(\"ACHTUNG: Keine sinnvollen Sliderrestriktionen!\");");
				jsf.add("          return;");
				jsf.add("        }");
				jsf.add("        if("+getSum+"(\""+qn+"_sum\", "+factor+") > "+restMinuend+"){");
				jsf.add("          var overhead = ("+getSum+"(\""+qn+"_sum\", "+factor+") - "+restMinuend+");");
				jsf.add("          var newSlidVals = new Array();");
				jsf.add("          for(var i=0; i<"+sliderIDs+".length; i++){");
				jsf.add("            newSlidVals[i] = "+getSVal+"("+sliderIDs+"[i]);");
				jsf.add("          }");
				// Lowers the other sliders above their minimum by one step each per round until
				// the excess is used up. Example: step 5, excess 12, two other sliders: first
				// round both drop 5 (excess 2), second round the first drops 5 more (excess -3).
				jsf.add("          while(overhead > 0){");
				jsf.add("            for(var i=0; i<"+sliderIDs+".length; i++){");
				jsf.add("              if((overhead > 0) && (newSlidVals[i] > "+getSMinOpt+"("+sliderIDs+"[i])) && ("+sliderIDs+"[i] != \""+qn+"_"+vl.code()+"_slider\")){");
				jsf.add("                newSlidVals[i] -= "+step+";");
				jsf.add("                overhead -= "+step+";");
				jsf.add("              }");
				jsf.add("            }");
				jsf.add("          }");
				jsf.add("          for(var i=0; i<"+sliderIDs+".length; i++){");
				jsf.add("            if("+sliderIDs+"[i] != \""+qn+"_"+vl.code()+"_slider\"){");
				jsf.add("              "+setSVal+"("+sliderIDs+"[i], newSlidVals[i]);");
				// Each adjusted slider's own amount input is updated, which also shifts sum and
				// rest by its change.
				jsf.add("              "+setIVal+"(\""+qn+"_"+vl.code()+"_slider\", "+amountIDs+"[i], newSlidVals[i], "+nanum+", "+factor+", "+dcml+", "+factored_max+");");
				jsf.add("            }");
				jsf.add("          }");
				jsf.add("        }");
				jsf.add("        "+lock+" = 0;");
				jsf.add("      };");
			}else{
				jsf.add("      "+qn+"_handleVisibilities("+vl.code()+");");
				jsf.add("      "+setIVal+"(\""+qn+"_"+vl.code()+"_slider\", \""+qn+"_"+vl.code()+"n\", ui.value, "+nanum+", "+factor+", "+dcml+", "+factored_max+");");
			}
			jsf.add("    }");
			jsf.add("  });");
			// A slider with a stored value is marked as moved when the page loads.
			if(!mi){
			    jsf.add("  $(\"#"+qn+"_"+vl.code()+"_slider\").parent().addClass(\""+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSLIDERMOVED)+"\");");
			    jsf.add("  $(\"#"+qn+"_"+vl.code()+"_slider\").parent().siblings().addClass(\""+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSLIDERMOVED)+"\");");
			    jsf.add("  $(\"#"+qn+"_"+vl.code()+"_slider\").parent().siblings().filter(\"."+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSLIDERSTATECELL)+"\").addClass(\""+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSLIDERMOVEDINDICATOR)+"\");");
			}
			jsf.add("});");
	  	}
	  	// Toggles the NA button: if the button shows the unchecked image, it switches to the
	  	// checked image, hides the handle and sets the input to NA; otherwise it restores the
	  	// handle and takes the slider value again. Factor and dcml are those of the last slider in
	  	// the loop.
	  	jsf.add("  function "+qn+"_unspecify(val, naVal){");
	  	jsf.add("    var slider = \""+qn+"_\"+val+\"_slider\";");
	  	jsf.add("    $(\"#\"+slider).parent().addClass(\""+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSLIDERMOVED)+"\");");
	  	jsf.add("    $(\"#\"+slider).parent().siblings().addClass(\""+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSLIDERMOVED)+"\");");
	  	jsf.add("    $(\"#\"+slider).parent().siblings().filter(\"."+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSLIDERSTATECELL)+"\").addClass(\""+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSLIDERMOVEDINDICATOR)+"\");");
	  	jsf.add("    var input = \""+qn+"_\"+val+\"n\";");
		jsf.add("    var max = $( \"#\"+slider ).slider( \"option\", \"max\" );");
	  	jsf.add("    if(document.getElementById(\""+qn+"_bi_\"+val).src == "+bucArr+"[val].src){");
	  	jsf.add("      document.getElementById(\""+qn+"_bi_\"+val).src = "+bcArr+"[val].src;");
	  	jsf.add("      $(\".ui-slider-handle\", $(\"#"+qn+"_\"+val+\"_slider\")[0]).css(\"visibility\", \"hidden\");");
	  	// Passing naVal as the value counts as 0, so the sum drops by the old value.
	  	jsf.add("      "+setIVal+"(slider, input, naVal, naVal, "+factor+", "+dcml+", max);");
	  	jsf.add("    }else{");
	  	jsf.add("      document.getElementById(\""+qn+"_bi_\"+val).src = "+bucArr+"[val].src;");
	  	jsf.add("      $(\".ui-slider-handle\", $(\"#"+qn+"_\"+val+\"_slider\")[0]).css(\"visibility\", \"visible\");");
	  	jsf.add("      "+setIVal+"(slider, input, "+getSVal+"(slider), naVal, "+factor+", "+dcml+", max);");
	  	jsf.add("    }");
	  	jsf.add("  }");
  	}

	/**
	 * Rundet den Wertebereich auf ein Vielfaches der Sprungweite auf.
	 */
	private double validateValue(double maxVal, Double step){
		// Example: range 10, step 4 gives a remainder of 2, so the range grows by 2 to 12; an
		// exact multiple stays unchanged.
		if(step != null){
			double tmp = maxVal % step;
			if(tmp > 0)
				maxVal += step - tmp;
		}
		return maxVal;
	}

	/**
	 * Liefert die Zeilen, die fuer den QHelper im <BODY>-Bereich der HTML-Seite noetig sind. Eine Selektion wird durch die QView nicht vorgenommen.
  	 * @param jsf Liste mit Teilen des generierten JavaScriptCodes.
	 * @param utf8mode Wird nicht verarbeitet.
 	 */
	public void addBody(StringList jsf, boolean utf8mode){
		// Runs after the slider markup and relies on the id arrays filled by the header script.
		jsf.add("  <script type=\"text/javascript\">");
		jsf.add("    for(var i=0; i<"+sliderIDs+".length; i++){");
		if(this.numRowClasses > 0){
			// Row classes cycle through suffixes 1 to n; with n=2 the rows get 1, 2, 1, 2.
			jsf.add("      $(\"#\"+"+sliderIDs+"[i]).parent().addClass(\""+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QROWCLASS)+"\"+(i%"+this.numRowClasses+"+1));");
			jsf.add("      $(\"#\"+"+sliderIDs+"[i]).parent().siblings().addClass(\""+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QROWCLASS)+"\"+(i%"+this.numRowClasses+"+1));");
		}
		// Pressing a slider marks its row as moved, the same marking used for sliders with stored
		// values.
		jsf.add("      $(\"#\"+"+sliderIDs+"[i]).mousedown( function(){");
		jsf.add("        $(this).parent().addClass(\""+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSLIDERMOVED)+"\");");
		jsf.add("        $(this).parent().siblings().addClass(\""+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSLIDERMOVED)+"\");");
		jsf.add("        $(this).parent().siblings().filter(\"."+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSLIDERSTATECELL)+"\").addClass(\""+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSLIDERMOVEDINDICATOR)+"\");");
		jsf.add("      });");
		jsf.add("    }");
		// The initial sum is built from the unscaled Show fields, skipping '?', so the reference
		// here is unscaled too.
		jsf.add("    var sum = 0;");
	  	jsf.add("    for(var i=0; i<"+amountIDs+".length; i++){");
	  	jsf.add("      var val = $(\"[name=\"+"+amountIDs+"[i]+\"Show]\").val();");
		jsf.add("      if(val != '?') sum += parseFloat(val);");
	  	jsf.add("    }");
	  	jsf.add("    $(\"[name="+qn+"_sum]\").html(sum.toFixed("+this.dcml+"));");
	  	jsf.add("    $(\"[name="+qn+"_rest]\").html(("+this.restMinuend+"-sum).toFixed("+this.dcml+"));");
	  	jsf.add("  </script>");
	}

	/**
	 * Liefert 10 hoch der Anzahl der Nachkommastellen.
	 */
	public int getFactor(int dcml){
		// Computes 10 to the power dcml by repeated multiplication; dcml 2 gives 100, and 0 or
		// less gives 1.
		int result = 1;
		for(int i=0; i < dcml; i++)
			result *= 10;
		return result;
	}
	  
}
