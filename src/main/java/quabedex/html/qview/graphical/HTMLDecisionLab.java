/*
 * Renders a multiple-choice question as an interactive decision lab, in which the respondent picks
 * features and then one characteristic of each picked feature. The constructor takes the
 * open-feature text out of the title and sorts the label groups: the first group holds the
 * features and each later group holds the characteristics of one feature. It also checks the
 * dl_layout and dl_maxClicks properties, reporting problems through syntaxErrorOnDebug without
 * stopping. _captureData turns the submitted numbers into selected codes, ordered by value.
 * _addToForm pairs features with their characteristic groups and writes a script that passes them
 * as JSON to qDecisionLab.create.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import quabedex.base.ApplicationContext;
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
import quabedex.interview.qarrays.QArray;
import quabedex.interview.questions.MultiQ;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.TextEntity;

public class HTMLDecisionLab extends HTMLQView {

	/**
	 * Field initializers run after the superclass constructor, so question is already set when it
	 * is cast here, and name can read from mq.
	 */
	private MultiQ mq=(MultiQ)question;
	private String name=mq.getName();

	private String title;
	private String openFeatureText;
	private String layout;
	private Integer maxClicks;
	
	LabelGroup features=null;
	List<LabelGroup> featureCharacteristics=new LinkedList<LabelGroup>(); 
	private LinkedHashMap<ValueLabel,LabelGroup> featureMap=new LinkedHashMap<ValueLabel,LabelGroup>();
	
	
	public HTMLDecisionLab(MultiQ mq,QScreenProperties htmlSettings,InterviewDocument doc){
		super(mq,(HTMLProperties)htmlSettings);
		HTMLProperties htmlProperties=(HTMLProperties)htmlSettings;
		int ver=mq.getPropertyVersion();
		ApplicationContext ac=doc.getApplicationContext();
		
		TextEntity title_te=mq.getTitle();
		if(title_te==null)
			ac.syntaxErrorOnDebug("You need to define a title including @openFeatureText(...) for decision lab [" + name +"]");
		else{
			title=title_te.toString();
			openFeatureText=title_te.toString();
			if(!openFeatureText.toLowerCase().contains("@openfeaturetext"))
				ac.syntaxErrorOnDebug("You need to define an @openFeatureText(...) inside of the title for decision lab [" + name +"]");
			else{
				// Worked example: title "Pick @openFeatureText(Open it) now" is first cut to
				// "@openFeatureText(Open it) now", then up to the first ')' giving
				// "@openFeatureText(Open it)". That token is removed from title, leaving "Pick
				// now" with its inner double space. The 17-character prefix "@openFeatureText("
				// and the closing ')' are then dropped, leaving "Open it".
				openFeatureText=openFeatureText.substring(openFeatureText.toLowerCase().indexOf("@openfeaturetext"));
				openFeatureText=openFeatureText.substring(0,openFeatureText.indexOf(')')+1);
				title=title.replace(openFeatureText, "").trim();
				openFeatureText=openFeatureText.substring(17,openFeatureText.length()-1); // text of @openFeatureText(xxxxx)
			}
		}

		// Counts every group child, so the first group becomes features even if it later turns out
		// there are fewer than two groups.
		int groups=0;
		LabelEntity child_le;	
		LabelGroup child_lg;
		ValueLabel vl;
		
		// first group holds the features, every further group the characteristics of one feature
		for(Iterator<LabelEntity> iterator=mq.labels().getChildren(false).iterator();iterator.hasNext();){
			child_le=iterator.next();
			switch(child_le.getType()){
			case LabelEntity.GROUP:
				groups++;
				child_lg=(LabelGroup)child_le;
				for(Iterator<LabelEntity> it2=child_lg.getChildren(false).iterator();it2.hasNext();){
					LabelEntity groupChild=it2.next();
					if (groupChild.getType()!=LabelEntity.VALUE)
						ac.syntaxErrorOnDebug("Only valuelabels are allowed in groups of decision lab: [" + groupChild.text() +"]");
				}
				if(groups==1)
					features=child_lg;
				else
					featureCharacteristics.add(child_lg);
				break;
				
			case LabelEntity.VALUE:
				vl=(ValueLabel)child_le;
				ac.syntaxErrorOnDebug("All labels of a decision lab have to be grouped: [" + vl.code() + "] " + vl.text());
			}		
		}

		// When this check fails, layout stays null and maxClicks stays unset, because the property
		// parsing below is skipped.
		if(groups<2 || features==null)
			ac.syntaxErrorOnDebug("You need at least 2 labelgroups to run a decision lab.");
		else{
			int fc=features.valueLabelNumb(); 
			int cg=featureCharacteristics.size();
			
			// A count mismatch is only reported; processing continues, and _addToForm pairs groups
			// by position up to the shorter list.
			if(fc!=cg)
				ac.syntaxErrorOnDebug("Number of features in decision Lab [" + fc + "] doesn't fit to according characteristic groups [" + cg + "]");
			
			layout="";
			String s=htmlProperties.getProperty("dl_layout",ver);
			if(s!=null){
				// Example: "2 3" with 5 features yields layout "2,3". Parts below 1 are reported
				// and left out of both the sum and the layout string.
				String[] parts=s.trim().split(" ");
				int cc=0;
				Integer ii;
				for(String str : parts){
					ii=ParserTools.parseInt(str);
					if(ii<1)
						ac.syntaxErrorOnDebug("dl_layout: Invalid value " + str);
					else{
						cc+=ii;
						if(!layout.isEmpty())
							layout+=",";
						layout+=str;
					}
				}
				if(cc!=fc)
					ac.syntaxErrorOnDebug("dl_layout: Doesn't match feature count");
			}
			s=htmlProperties.getProperty("dl_maxClicks",ver);
			if (s!=null){
				maxClicks=ParserTools.parseInt(s,null);
				// The valid range is 2 to the feature count; an out-of-range value is reported but
				// still kept in maxClicks.
				if(maxClicks==null || maxClicks<2 || maxClicks>fc)
					ac.syntaxErrorOnDebug("dl_maxClicks: Invalid value");
			}
		}
			
	}

	
	
	/**
	 * checks that a single label is not selected together with other labels
	 */
	@Override
	public void isValid(AssertionResult result, int assertType) {
		super.isValid(result, assertType);
		if(!result.isValid())
			return;
		
		// The check fails once a single label is among the selected codes and more than one code
		// is selected, whichever order they come in. For example, two plain codes followed by a
		// single code fail when the single code is reached.
		boolean hasSingle=false;
		int valueCount=0;
		ValueLabel l;
		
		for(Iterator<ValueLabel> iterator=mq.labels().getValueLabelList().iterator();iterator.hasNext();){
			l=iterator.next();
			if(mq.hasValue(new ValueHolder(l.code()))){
				if(l.isSingle())
					hasSingle=true;
				valueCount++;
				if(hasSingle && valueCount>1){
					String msg=((MultiQ)question).invalidSingleMsg();
					result.setValid(false);
					result.entities.add(new AssertionResultEntity(msg,Assertion.OWNER_QUESTION,question.getName()));
					return;
				}
			}
		}
	}
	
		
	
	@Override
	protected void _captureData(RequestParams requestData, InterviewDocument doc) {
		// Clears previous answers so that only the codes from this request remain.
		mq.clear();
		
		ValueLabel vl;
		
		LabelGroup labelGroup=mq.labels(); 
		String qname=mq.getName();
		HashMap<Integer,Integer> valueMap=new HashMap<Integer,Integer>();
		
		for(Iterator<ValueLabel> it_l=labelGroup.getValueLabelList().iterator();it_l.hasNext();){
			vl=it_l.next();
			int code=vl.code();
			// A code already read is skipped, so a code that appears twice in the label list is
			// looked up only once.
			if(valueMap.get(code)!=null)
				continue;
			
			// Reads the field named by entityName, for example "q1_3m" for code 3. Codes with a
			// missing or non-numeric value are not selected.
			Integer value=ParserTools.parseInt(requestData.getValue(entityName(qname,code)),null);
			if (value==null)
				continue;
			
			valueMap.put(code,value);
		}
		
		// codes are added in the order given by their submitted values
		ValueComparator vc=new ValueComparator(valueMap);
		TreeMap<Integer,Integer> sorted_map = new TreeMap<Integer,Integer>(vc);
		sorted_map.putAll(valueMap);

		for(Iterator<Integer> it=sorted_map.keySet().iterator();it.hasNext();){
			mq.addValue(new ValueHolder(it.next().intValue()));
		}
		
		// Open-text data is captured after the selected codes are set.
		captureOpenData(requestData,labelGroup,qname,doc);
	}

	
	
	/**
	 * adds content to form section
	 */
	@Override
	protected void _addToForm(StringList list, boolean emptyForm, boolean ignoreFilter, InterviewDocument doc) {
		// The QArray supplies each code's index, which is sent to the client alongside the code.
		QArray variable=(QArray)doc.getVariable(name);
		HTMLProperties qProps=(HTMLProperties)mq.getScreenProperties();
		int ver=mq.getPropertyVersion();

		// Pairs the i-th feature with the i-th characteristic group; features without a group get
		// no characteristics.
		List<ValueLabel> features=(List<ValueLabel>)this.features.getValueLabelList();
		// featureMap is a field, but put replaces entries for the same feature, so repeated form
		// builds do not grow it.
		for(int i=0;i<features.size() && i<featureCharacteristics.size();i++)
			featureMap.put(features.get(i),featureCharacteristics.get(i));
		
		if(qProps.writeTitle(ver))
			list.add("  " + HTMLTools.htmlSurroundWith(HTMLTools.HTMLTag.SPAN, title, HTMLTools.CSSClass.QTITLE) +"<br>\n");

		List<DLFeature> dlFeatureList=new LinkedList<DLFeature>();
		DLFeature feature;
		DLCharacteristic dlc;
		
		for(Iterator<LabelEntity> it_feat=this.features.getList(doc.ignoreFilter(),mq.maxLabelNum()).iterator();it_feat.hasNext();){
			ValueLabel featureValueLabel=(ValueLabel)it_feat.next();
			feature=new DLFeature(name,featureValueLabel.code(),featureValueLabel.text(),openFeatureText,variable.getIndex(new ValueHolder(featureValueLabel.code())));
			// Characteristics are loaded only for features already selected that have a paired
			// group.
			if(mq.hasValue(new ValueHolder(featureValueLabel.code())) && featureMap.get(featureValueLabel)!=null){
				for(Iterator<LabelEntity> it_cplx=featureMap.get(featureValueLabel).getList(doc.ignoreFilter(),mq.maxLabelNum()).iterator();it_cplx.hasNext();){
					ValueLabel characteristicValueLabel=(ValueLabel)it_cplx.next();
					dlc=new DLCharacteristic(characteristicValueLabel.code(),characteristicValueLabel.text(),variable.getIndex(new ValueHolder(characteristicValueLabel.code())));
					feature.addCharacteristic(dlc);
					// A selected characteristic marks the feature finished and becomes its result;
					// if several are selected, the last one in list order wins.
					if(mq.hasValue(new ValueHolder(characteristicValueLabel.code()))){
						feature.setFinished(true);
						feature.setResult(dlc);
					}
				}
				// A finished feature drops its characteristic list, so the client receives only
				// the chosen result.
				if(feature.isFinished())
					feature.clearCharacteristics();	
			}
			dlFeatureList.add(feature);
		}
		
		list.add("<script type='text/javascript'>");
		// These settings are written before the create call in the script.
		if(maxClicks!=null)
			list.add("  qDecisionLab.maxClicks = " + maxClicks + ";");
		if(!layout.isEmpty())
			list.add("  qDecisionLab.layout = [" + layout + "];");
			
		list.add("  qDecisionLab.create(" + StringTools.toJson(dlFeatureList) + ");");
		list.add("</script>");
}

	
	
	/**
	 * returns a name for a html entity containing a control
	 */
	private String entityName(String qName,int code){
		// Must match the field names that _captureData reads; question "q1" with code 3 gives
		// "q1_3m".
		return qName + "_" + code + "m";
	}
	
	
	/**
	 * no code needed
	 */
	@Override
	public void _addToBody(InterviewDocument doc, StringList list){
	}

	/**
	 * The decision lab adds nothing to the page header.
	 */
	@Override
	public void _addToHeader(StringList list) {
	}
	
}
