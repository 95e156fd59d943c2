/*
 * Builds a tree of label entities (value labels, text labels, nested groups and split columns)
 * from a tokenized label definition and answers queries on that tree. Each group keeps two lists.
 * labelList holds the children in definition order, and shuffled holds them in display order.
 * shuffle, order and setOrder rebuild shuffled, and addToList flattens the tree through it, while
 * lookups and counts walk labelList recursively. A sort source is first stored by name in
 * setSortOrder, and initConditions resolves it into sortOrder; that must happen before order() so
 * the source can take effect.
 */
package quabedex.base.labelentities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quabedex.Utils;
import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.OpenNumFormat;
import quabedex.base.ParserTools;
import quabedex.base.QComponent;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.reporting.JValueLabel;
import quabedex.base.misc.StringTools;
import quabedex.base.textentries.SimpleString;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

/** Object representation of a label entity of type label group.
 * <p>
 * Label entity types: 1 label group, 2 value label, 3 text label,
 * 4 split column.
 */
public class LabelGroup extends LabelEntity implements ISortableSource {
	
	/** The collection of label entities.  */
	private LinkedList<LabelEntity> labelList;
	/**
	 * Name of the sort source variable from setSortOrder; it is only turned into sortOrder by
	 * initConditions.
	 */
	private String sortSrcString;
	private int tc; // textcounter, only used in parsing process.
	private final InterviewDocument interview;
	/** Shuffled version of the label list.  */
	private LinkedList<LabelEntity> shuffled;
	/**
	 * When non-null, shuffle leaves this group's display order alone and order() rebuilds it from
	 * this source.
	 */
	private ISortableSource sortOrder;
	
	/**
	 * Reads label group data from tokenized question text.
	 * @param text string representation of the label group.
	 * @param tokens Tokenized label group content.
	 * @param varname name of the owning question, used in messages and whitelist checks
	 * @param interview owning questionnaire object descendant
	 * @param m Mother label group (the label group this group is a daughter of)
	 * @param items true if the labels are checked against the item whitelist,
	 * false if they are checked against the label whitelist
	 */
	public LabelGroup(String text, Token [] tokens, String varname, InterviewDocument interview, LabelEntity m, boolean items) {
		super(m,text);
		this.interview=interview;
		// Passed to every ValueLabel created below.
		boolean autoCode = interview.getDefaultSortId();
		
		ElementList whiteList = interview.getWhitelist();
		int code;
		type=1; // label group
		ApplicationContext context=interview.getApplicationContext();
		
		this.text=new SimpleString(null, text);
		// labelList must exist before the loop adds children to it.
		init();
		// Most keywords below modify the most recently created child, so they only make sense
		// after a label, text or group entry.
		LabelEntity current=null;
		// token types: 2 word, 3 quoted string, 4 bracketed content, 8 '='
		for (int i=0;i<tokens.length;i++) {
			// A bracketed token directly after an entry is read as that entry's filter, the same
			// as an explicit flt keyword.
			if (tokens[i].getType()==4 && current!=null) {
				readFlt(tokens, i, interview, current, varname);
			} else {
				if (tokens[i].getType()==2) {
					String s=tokens[i].getText().toLowerCase();
					switch (s) {
						case "single":
							current.setSingle(true);
							break;
						case "exportlabel":
							if (current instanceof ValueLabel valueLabel) {
								// Expects the form exportlabel = "text"; i is advanced past the
								// '=' check and, only on success, past the string.
								if (tokens[++i].getType() == 8) {
									if (tokens[i+1].getType() == 3) {
										String label = tokens[++i].getText();
										valueLabel.setExportLabel(label, interview);
									} else {
										context.warningOnDebug("ExportLabel bad syntax");
									}
								} else {
									context.warningOnDebug("ExportLabel bad syntax");
								}
							}
							break;
						case "json":
							// The value after '=' is parsed as a JSON map only to validate it;
							// invalid content is still stored, with only a debug warning.
							if (tokens[++i].getType() == 8) {
								String json=tokens[++i].getText();
								try {
									// validates the json content
									StringTools.fromJson(json, Map.class);
								} catch (Exception e) {
									context.warningOnDebug("Invalid Json content: " +json);
								}
								current.setJson(json, interview);
							} else {
								context.warningOnDebug("Json attribute missing '='");
							}
							break;
						case "restrict":
							// The token after restrict is taken as bracketed content, and its
							// inner token array is handed to the entry.
							current.setRestrict(((TokenConductor)tokens[++i]).getTokenArray(),interview);
							break;
						case "sortid":
							if (tokens[++i].getType() == 8) {
								current.setSortID(tokens[++i].getText());
							}
							break;
						case "sortorder":
							if (tokens[++i].getType() == 8) {
								current.setSortOrder(tokens[++i].getText());
							}
							break;
						case "always":
							((LabelEntity)current).setAlways(true);
							break;
						case "flt":
							// The '=' is optional, so both flt (..) and flt=(..) reach readFlt
							// with i on the bracketed token.
							if (tokens[i+1].getType() == 8) {
								i++;
							}
							readFlt(tokens, ++i, interview, current, varname);
							break;
						case "random":
							current.setRandom(true);
							break;
						case "format":
							// The next word names a number format defined in the interview;
							// unknown names leave the entry's format unchanged.
							String fmtName = tokens[++i].getText();
							OpenNumFormat fmt = interview.getNumFormat(fmtName);
							if (fmt != null) {
								current.setNumFormat(fmt);
							} else {
								context.syntaxErrorOnDebug("OpenNumFormat " + fmtName + " undefined");
							}
							break;
						case "open":
							((LabelEntity)current).setOpen();
							break;
						case "fixed":
							((LabelEntity)current).setFixed(true);
							break;
						case "text":
							current=new TextLabel(tokens[++i].getText(),interview,this);
							labelList.add(current);
							break;
						case "group":
							// Optional quoted name, then bracketed content that is parsed
							// recursively as a nested group owned by this one. Without a bracket
							// nothing is added and current keeps pointing at the previous entry.
							String gName="";
							i++;
							if (tokens[i].getType()==3) {
								gName=tokens[i].getText();
								i++;
							}
							if (tokens[i].getType()==4) {
								Token [] content=((TokenConductor)tokens[i]).getTokenArray();
								current=new LabelGroup(gName,content,varname,interview,this,items);
								labelList.add(current);
							}
							break;
						case "splitcolumn":
							current=new LabelSplitColumnEntity();
							labelList.add(current);
							break;
						default:
							// Any other word must be a non-negative integer code followed by a
							// quoted label text; a word that fails to parse stays -1 and is
							// reported.
							code=-1;
							try {
								code=Integer.parseInt(s);
							} catch (NumberFormatException nfe) {
								//nothing, code stays -1
							}
							if (code<0) {
								context.syntaxErrorOnDebug("\""+s+"\" is not a valid label value");
							} else if (i+1<tokens.length) {
								double x = code;
								// Duplicate codes are searched both in this group and from the
								// root group, and only in debug mode.
								if (context.debug() && (findValueLabel(new ValueHolder(x))!=null || getRoot().findValueLabel(new ValueHolder(x))!=null)) {
									context.warning("duplicate value label: " + code);
								}
								boolean doCreate=true;
								i++;
								if (tokens[i].getType()==3) {
									// items selects which whitelist is consulted; a code missing
									// from it suppresses adding the label but not creating it.
									if (whiteList!=null) {
										if (items) {
											if (!whiteList.hasWhiteItem(varname, code)) {
												context.warningOnDebug(String.format("Question %s item %d removed due to whitelist", varname,code));
												doCreate = false;
											}
										} 
										if (!items) {
											if (!whiteList.hasWhiteLabel(varname, code)) {
												context.warningOnDebug(String.format("Question %s label %d removed due to whitelist", varname,code));
												doCreate = false;
											}
										}
									}
									// The label becomes current even when filtered out, so
									// following attributes apply to it rather than to the previous
									// entry.
									current=new ValueLabel(code,tokens[i].getText(),this, interview, autoCode);
									if (doCreate) {
										labelList.add(current);
									}
								} else {
									context.syntaxErrorOnDebug("invalid label definifion: double quotes expected");
								}
							}
							break;
					}
				} else if (context.debug()) {
					String st="";
					if (current!=null) {
						st=" after "+current;
					}
					context.syntaxError(String.format("[%s] invalid content \"%s\"%s",varname,tokens[i].getText(),st));
				}
			}
		}
		// Counters are 1-based in definition order, e.g. three entries get 1, 2 and 3; setOrder
		// and getOrder refer to children by these numbers.
		int num=1;
		for (LabelEntity le:labelList) {
			le.setCounter(num);
			num++;
		}
		// default order is the definition order
		this.shuffled=labelList;
	}
	
	/**
	 * Deep-copies the mother group's tree for another question. Value labels are filtered again
	 * against the label whitelist under parentName, and nested groups are copied recursively with
	 * the same rule.
	 */
	public LabelGroup(String varname, LabelGroup mom, String parentName, LabelEntity m, InterviewDocument interview,boolean items) {
		super(m,mom);
		this.interview=interview;
		ApplicationContext context=interview.getApplicationContext();
		ElementList whiteList = interview.getWhitelist();

		LabelEntity copy;
		ValueLabel vLabel;
		init();
		boolean doCreate;
		for (LabelEntity le:mom.labelList) {
			doCreate=true;
			if (le.getType()==1) {
				copy=new LabelGroup(varname,(LabelGroup)le,parentName,this,interview,items);
			} else if (le.getType()==2){
				copy=new ValueLabel((ValueLabel)le,this);
				vLabel=(ValueLabel)copy;
				int code=vLabel.code();
				if (whiteList!=null && !whiteList.hasWhiteLabel(parentName, code)) {
					doCreate=false;
					context.warningOnDebug(String.format("Question %s label %d removed due to whitelist", parentName,code));
				}
			} else if (le.getType()==3) {
				copy=new TextLabel((TextLabel)le,this);
			} else if (le.getType()==4) {
				copy=new LabelSplitColumnEntity();
			} else {
				copy=null;
			}
			if (doCreate) {
				labelList.add((LabelEntity)copy);
			}
		}
		// The copy starts in definition order even if the mother was reordered, but it shares the
		// mother's resolved sort source.
		shuffled=labelList;
		this.sortOrder=mom.sortOrder;
	}
	
	private void init() {
		labelList=new LinkedList<LabelEntity>();
		sortOrder=null;
		sortSrcString = null;
		tc = 0;
	}
	
	/**
	 * Depth-first search in definition order that returns the first value label with the holder's
	 * value, including hidden ones. An unset holder returns null at once.
	 */
	public ValueLabel findValueLabel(ValueHolder v) {
		ValueLabel vl=null;
		if (!v.isSet()) {
			return vl; 
		}
		for (LabelEntity le:labelList) {
			if (le.getType()==2) {
				vl=(ValueLabel)le;
				if (vl.code()==v.val) {
					break;
				}
				// Reset after a mismatch so that finishing the loop without a match returns null
				// rather than the last label seen.
				vl=null;
			} else if (le.getType()==1) {
				vl=((LabelGroup)le).findValueLabel(v);
				if (vl!=null) {
					break;
				}
				
			}
		}
		return vl;	
	}
	
	@Override
	public boolean isValidLabelValue(int val) {
		// A hidden group accepts no value at all; otherwise one accepting child is enough.
		if (!this.visible) {
			return false;
		}
		for (LabelEntity le:labelList) {
			if (le.isValidLabelValue(val)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Walks this tree and orig in parallel, so both must have the same structure; orig needs at
	 * least as many children at each level or the iterator throws. Split columns are skipped.
	 */
	public void copyText(LabelGroup orig) {
		Iterator<LabelEntity> it=orig.labelList.iterator();
		LabelEntity le2;
		for (LabelEntity le1:labelList) {
			le2=it.next();
			if (le1.getType()==1) {
				((LabelGroup)le1).copyText((LabelGroup)le2);
			} else if (le1.getType()==2) {
				((ValueLabel)le1).copyText((ValueLabel)le2);
			} else if (le1.getType()==3) {
				((TextLabel)le1).copyText((TextLabel)le2);
			}
		}
		
	}
	
	/**
	 * Sets the visibility of the label entities in this LabelGroup according to
	 * the condition given in the argument.
	 * <p>
	 * The group stays visible only if at least one contained entity is visible.
	 * @param root condition to check. This is usually one of the question's
	 * restrict conditions.
	 * @return number of visible items.
	 */
	@Override
	public int handleRestrict(ConditionNode root) {
		// Children are evaluated only if the group passed the base check, and the group becomes
		// hidden when none of them is visible; a hidden group reports 0.
		super.handleRestrict(root);
		int visibleCount=0;
		if (visible) {
			for (LabelEntity le:labelList) {
				visibleCount+=le.handleRestrict(root);
			}
			visible=visibleCount>0;
		}
		return visibleCount;
	}
	
	/**
	 * A maxLength of zero or less means no limit; the limit is handed to the children's addToList.
	 */
	public LinkedList<LabelEntity> getList(boolean includeHidden, int maxLength) {
		int max=Integer.MAX_VALUE;
		if (maxLength>0) {
			max=maxLength;
		}
		LinkedList<LabelEntity> list = new LinkedList<>();
		addToList(list, includeHidden, max);
		return list;
	}
	
	/**
	 * Includes hidden entries and follows display order.
	 */
	public List<TextEntity> getTextEntities() {
		List<TextEntity> list = new LinkedList<TextEntity>();
		for (LabelEntity le : getList(true, 0)) {
			list.add(le.textEntity());
		}
		return list;
	}
	
	/**
	 * Assembles a filter token list of the form flt= followed by the bracket and up to two
	 * trailing quoted strings or noexport words, then sets it on lc. A non-bracket token at pos is
	 * reported and nothing is set.
	 */
	private void readFlt(Token [] tokens, int pos, InterviewDocument interview, LabelEntity lc, String varname) {
		ApplicationContext context=interview.getApplicationContext();
		ConditionNode cn=lc.getFlt();
		if (cn!=null && context.debug()) {
			context.syntaxError(String.format("[%s] overriding label flt \"%s\"",varname, tokens[pos].getText()));
		}
		if (tokens[pos].getType()!=4) {
			if (context.debug()) {
				context.syntaxError(String.format("[%s] invalid label flt \"%s\"", varname, tokens[pos].getText()));
			}
			return;
		}
		List<Token> cList=new LinkedList<Token>(Arrays.asList(Token.split("flt=")));
		cList.add(tokens[pos]);
		// up to two trailing strings or the noexport keyword belong to the filter
		for (int i=0;i<2;i++) {
			// pos is advanced on each match, so the second pass looks at the token after the first
			// accepted one.
			if (tokens.length>pos+1 && (tokens[pos+1].getType()==3 || (tokens[pos+1].getType()==2 && tokens[pos+1].getText().equalsIgnoreCase("noexport")))) {
				cList.add(tokens[++pos]);
			}
		}
		lc.setFlt(cList.toArray(new Token[1]));
	}
	
	/**
	 * Rebuilds display order from a string in the format getOrder writes. A plain number selects
	 * the child with that counter, and a bracketed entry carries a counter followed by a nested
	 * order that is applied to that child group. Unknown counters are skipped, and children not
	 * named are left out of shuffled.
	 */
	public void setOrder(String order) {
		Token [] tok=Token.split(order);
		Token t;
		shuffled=new LinkedList<LabelEntity>();
		int num;
		String next;
		for (int i=0;i<tok.length;i++) {
			t=tok[i];
			next=null;
			if (t.getType()==2) {
				num=ParserTools.parseInt(t.getText()); 
			} else if (t.getType()==4) {
				Token [] tk=Token.split(t.getText());
				if (tk.length==1) {
					Token [] tk2=((TokenConductor)tk[0]).getTokenArray();
					num=ParserTools.parseInt(tk2[0].getText());
					next=Token.getString(((TokenConductor)tk2[1]).getTokenArray());
				} else {
					num=-1;
				}
			} else {
				num=-1;
			}
			for (LabelEntity le:labelList) {
				if (le.getCounter()==num) {
					shuffled.add(le);
					if (next!=null) {
						((LabelGroup)le).setOrder(next);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Random, non-fixed entries are permuted among their own positions while all others keep
	 * theirs. Example: A(random), B(fixed), C(random) yields A B C or C B A.
	 */
	public void shuffle() {
		if (sortOrder==null) {
			// only random, non-fixed entities of this label group swap places.
			List<LabelEntity> expList=new ArrayList<LabelEntity>();
			for (LabelEntity le:labelList) {
				if (le.isRandom() && !le.isFixed()) {
					expList.add(le);
				}
			}
			
			shuffled=new LinkedList<LabelEntity>();
			int k;
			for (LabelEntity le:labelList) {
				if (le.isRandom() && !le.isFixed()) {
					// Each random slot draws one of the remaining candidates and removes it, so
					// every candidate is placed exactly once.
					k=Utils.randInt(0, expList.size()-1);				
					shuffled.add(expList.get(k));
					expList.remove(k);
				} else {
					shuffled.add(le);
				}
			}
			
		}
		//LabelGroups are shuffled recursively
		for (LabelEntity le:labelList) {
			if (le.getType()==1) {
				((LabelGroup)le).shuffle();
			}
		}
	}
	
	public void order() {
		if (sortOrder!=null) {
			// Has no effect until initConditions has resolved the sort source.
			shuffled=sortLabelEntities(labelList, sortOrder);
		}
		for (LabelEntity le:labelList) {
			if (le.getType()==1) {
				((LabelGroup)le).order();
			}
		}
		
	}
	
	/**
	 * For each name in the sort order, the first entity whose sortID matches is appended. Entities
	 * without a sortID, or with one the order does not name, are dropped from the result.
	 */
	public static LinkedList<LabelEntity> sortLabelEntities(LinkedList<LabelEntity> list, ISortableSource ss) {
		// sorts a label list according to the order defined by the given sort source
		StringList order=ss.getSortOrder();
		LinkedList<LabelEntity> newList=new LinkedList<LabelEntity>();
		// The StringList is consumed like an iterator, so it is rewound before reading.
		order.reset();
		while (order.hasNext()) {
			String name=order.next();
			for (LabelEntity le:list) {
				if (le.getSortID()!=null) {
					if (le.getSortID().equals(name)) {
						newList.add(le);
						break;
					}
				}
			}
		}
		return newList;
	}
	
	/**
	 * Adds the label entities of this group to the list, in output order.
	 * @param list list to add the labels to
	 * @param includeHidden true if hidden entities are added as well
	 * @param maxSize maximum list size
	 */
	@Override
	public void addToList(LinkedList<LabelEntity> list, boolean includeHidden, int maxSize) {
		// A hidden group contributes nothing, not even its visible children, unless hidden entries
		// are requested.
		if (!includeHidden && !visible) {
			return; 
		}
		for (LabelEntity le:shuffled) {
			le.addToList(list, includeHidden, maxSize);
		}
	}
	
	@Override
	public void initConditions(InterviewDocument idoc) {
		super.initConditions(idoc);
		// Resolved here because a named source may not exist yet when the label text is parsed.
		if (sortSrcString!=null) {
			sortOrder=idoc.getSortSrc(sortSrcString);
		}
		if (labelList!=null) {
			// Duplicate sortIds are checked among direct children only; nested groups check their
			// own children through the recursive call below.
			Set<String> sortIDSet = new HashSet<>();
			String sortID;
			for (LabelEntity ic:labelList) {
				sortID = ic.getSortID();
				if (!StringTools.nullOrEmpty(sortID)) {
					if (sortIDSet.contains(sortID)) {
						idoc.getApplicationContext().syntaxErrorOnDebug(String.format("Duplicate sortId [%s] within question [%s]", sortID, getVarname()));
					} else {
						sortIDSet.add(sortID);
					}
				}
				ic.initConditions(idoc);
			}
		}
	}
	
	@Override
	public void initTextInsert(InterviewDocument idoc) {
		for (LabelEntity le:labelList) {
			if (le.getType()==1) {
				le.initTextInsert(idoc);
			} else {
				le.initTextInsert(idoc);
			}
		}
	}
	

	/**
	 * Counts every value label in the tree, hidden ones included.
	 */
	public int valueLabelNumb() {
		int num=0;
		for (LabelEntity le:labelList) {
			if (le.getType()==2) {
				num++;
			} else if (le.getType()==1) {
				num+=((LabelGroup)le).valueLabelNumb();
			}
		}
		return num;
	}
	
	/**
	 * Largest digit count of any value label's number format in the tree; 0 when there are no
	 * value labels.
	 */
	public int getMaxNumLen() {
		int num;
		int maxNum=0;
		for (LabelEntity le:labelList) {
			num=0;
			if (le.getType()==1) {
				num=((LabelGroup)le).getMaxNumLen();					
			} else if (le.getType()==2) {
				num=le.numFormat().getMaxDigits();		
			}
			if (num>maxNum) {
				maxNum=num;
			}
		}
		return maxNum;
	}
	
	/**
	 * Nested groups defer to their owner. The root uses the digit count of its largest code, e.g.
	 * 99 gives 1.99 plus 1, truncated to 2, and 5 gives 1.
	 */
	@Override
	public int colLen() {
		if (owner!=null) {
			return owner.colLen();
		} else {
			int maxVal=getMaxVal();
			// A largest code of 0 still needs one column.
			if (maxVal==0) {
				// The logarithm of 0 is negative infinity, so this case is handled separately.
				return 1;
			}
			return (int)(Math.log(maxVal)/Math.log(10))+1;
		}
	}
	
	/**
	 * Largest code in the tree, or 0 when there is none.
	 */
	public int getMaxVal() {
		int num;
		int maxNum=0;
		for (LabelEntity le:labelList) {
			num=0;
			if (le.getType()==1) {
				num=((LabelGroup)le).getMaxVal();					
			} else if (le.getType()==2) {
				num=((ValueLabel)le).code();	
			}
			if (num>maxNum) {
				maxNum=num;
			}
		}
		return maxNum;
	}
	
	public LinkedList<ValueLabel> getValueLabelList() {
		LinkedList<ValueLabel> list=new LinkedList<ValueLabel>();
		_getValueLabelList(list);
		return list;
	}
	
	/**
	 * Keyed and sorted by code; if a code occurs twice, the label found later in definition order
	 * wins.
	 */
	public Map<Integer,ValueLabel> getValueLabelMap() {
		Map<Integer,ValueLabel> map = new TreeMap<Integer,ValueLabel>();
		for (ValueLabel vl : getValueLabelList()) {
			map.put(vl.code(), vl);
		}
		return map;
	}
	
	/**
	 * Depth-first in definition order, so nested labels appear at their group's position.
	 */
	private void _getValueLabelList(LinkedList<ValueLabel> list) {
		for (LabelEntity le:labelList) {
			if (le.getType()==1) {
				((LabelGroup)le)._getValueLabelList(list);					
			} else if (le.getType()==2) {
				list.add(((ValueLabel)le));
			}
		}
	}
	
	/**
	 * Creates GESS script of label group content. This method may be called
	 * to create GESS code for a question text or a list label.
	 * @param gess buffer to write gess script to.
	 * @param type the question or label type.
	 */
	@Override
	public void createGESSScript(StringList gess, String type) {
		for (LabelEntity le:labelList) {
			le.createGESSScript(gess, type);
		}
	}
	
	@Override
	public void createTxt(StringList l)  {
		labelList.forEach(le->le.createTxt(l));
	}
	
	/**
	 * Finds group lc anywhere in this subtree and returns its child at matrix_index in definition
	 * order; null if lc is not found.
	 */
	public LabelEntity getLabelEntity(LabelGroup lc, int matrix_index) {
		LabelEntity lg = null;
		if (lc==this) {
			lg = labelList.get(matrix_index);
		} else {
			for (LabelEntity le:labelList) {
				if (le.type == 1) {
					lg = ((LabelGroup)le).getLabelEntity(lc, matrix_index);
					if (lg!=null) {
						break;
					}
				}
			}
		}
		return lg;
	}
	
	public int getChildCount() {
		return labelList.size();
	}
	public InterviewDocument getInterview() {
		return interview;
	}
	
	public String getVarname() {
		return defText;
	}
	
	/**
	 * Returns 0 when lc is a direct child of matrix anywhere in this subtree, and -1 otherwise.
	 */
	public int getIndexOfChild(LabelGroup matrix, LabelEntity lc) {
		int idx=-1;
		if (matrix == this) {
			for (LabelEntity le:labelList) {
				if (le == lc) {
					idx=0;
					break;
				}
			}
		} else {
			for (LabelEntity le:labelList) {
				if (le.type==1) {
					idx = ((LabelGroup)le).getIndexOfChild(matrix, lc);
					if (idx>-1) {
						break;
					}
				}
			}
		}
		return idx;
	}

	@Override
	public void setSortOrder(String name) {
		// sortOrder can not be set, since label groups may not be defined
		// at this point (relevant for matrix questions). Instead, the name of
		// the sort source variable is saved and later converted into an object
		// variable in initConditions.
		this.sortSrcString=name;
	}

	/**
	 * Lets this group act as a sort source for others: the non-empty sortIDs of its children in
	 * display order, each kept once, with repeats logged as errors.
	 */
	@Override
	public StringList getSortOrder() {
		StringList sl=new StringList();
		String val;
		Set<String> ids=new HashSet<String>();
		for (LabelEntity le:shuffled) {
			val=le.sortID;
			if (!StringTools.nullOrEmpty(val)) {
				if (ids.contains(val)) {
					interview.writeLog(LOGLEVEL.ERROR, String.format("Duplicate value [%s] in labels sortorder at variable [%s]",val,defText));
				} else {
					ids.add(val);
					sl.add(val);
				}
			}
		}
		return sl;
	}

	@Override
	public String getName() {
		return sortID;
	}

	public ISortableSource getSortSrc() {
		return sortOrder;
	}
	
	/**
	 * A one-element path matches this group by its sortID. A longer path drops its first element
	 * and searches the child groups with the rest, e.g. [a, b] matches a child group whose sortID
	 * is b.
	 */
	public ISortableSource getSortSrc(Token [] path) {
		ISortableSource isrc=null;
		if (path.length!=1) {
			Token [] tok=new Token[path.length-1];
			System.arraycopy(path, 1, tok, 0, tok.length);
			for (LabelEntity lc:labelList) {
				if (lc.type==1) {
					isrc=((LabelGroup)lc).getSortSrc(tok);
					if (isrc!=null) {
						break;
					}
				}
			}
		} else {
			if (sortID!=null && sortID.equals(path[0].getText())) {
				isrc=this;
			}
		}
		return isrc;
	}
	
	/**
	 * Serialises display order with counters; nested groups are written as "(n (...))", e.g. "2 1
	 * (3 (2 1))", which setOrder can read back.
	 */
	public String getOrder() {
		Iterator<LabelEntity> il=shuffled.iterator();
		LabelEntity le;
		String result="";
		int num;
		while (il.hasNext()) {
			le=il.next();
			num=le.getCounter();
			if (le.getType()==1) {
				result+="("+num+" ("+(((LabelGroup)le).getOrder())+("))");
			} else {
				result+=num;
			}
			if (il.hasNext()) {
				result+=" ";
			}
		}
		return result;
	}

	/**
	 * True when any entry in the tree, a nested group included, is flagged random.
	 */
	public boolean hasRandomLabels() {
		boolean found=false;
		LabelGroup lg;
		for (LabelEntity le:labelList) {
			if (le.random) {
				found=true;
				break;
			} else if (le.getType()==1) {
				lg=(LabelGroup)le;
				found=(found||lg.hasRandomLabels());
				if (found) {
					break;
				}
			}
		}
		return found;
	}
	
	public boolean hasValueLabel(int code) {
		return getValueIndex(code)!=-1;
	}
	
	/**
	 * Position among value labels only, in display order with hidden entries included; e.g. text,
	 * 5, 7 gives code 7 the index 1.
	 */
	public int getValueIndex(int code) {
		int num=0;
		int idx=-1;
		for (LabelEntity le:getList(true, Integer.MAX_VALUE)) {
			if (le.getType()==2) {
				if (((ValueLabel)le).code()==code) {
					idx=num;
					break;
				}
				num++;
			}
		}
		return idx;
	}
	
	@Override
	public int textCount() {
		// Only the root holds the counter; each call returns the current value and then increments
		// it, giving 0, 1, 2 and so on.
		if (owner!=null) {
			return owner.textCount();
		} else {
			return tc++;
		}
	}
	
	public void addLabels(LabelGroup lg) {
		// The entities themselves are shared with lg, not copied.
		labelList.addAll(lg.labelList);
	}
	
	/**
	 * Inserts lg's entries directly after the value label whose code is key, searching nested
	 * groups depth-first. local tracks the largest direct code below key seen before the search
	 * stops.
	 */
	private boolean appendLabels(int key, LabelGroup lg, boolean mainOnly) {
		boolean found=false;
		int val;
		ValueLabel vl2;
		int local=0;
		boolean b2=false;
		for (LabelEntity le:labelList) {
			if (le.getType()==1) {
				b2=((LabelGroup)le).appendLabels(key, lg, mainOnly);
				if (b2) {
					found=true;
					break;
				}
			} else if (le.getType()==2) {
				vl2=(ValueLabel)le;
				val=vl2.code();
				// Example: key 7 with codes 2, 5, 9 leaves local at 5.
				if (val>local && val<key) {
					local=val;
				}
				if (val==key) {
					int idx=labelList.indexOf(vl2)+1;
					labelList.addAll(idx, lg.labelList);
					found=true;
					break;
				}
			}
		}
		if (found) {
			// When mainOnly is false, the entries are also inserted after the same code in display
			// order.
			if (!mainOnly) {
				int k;
				for (LabelEntity l:shuffled) {
					if (l.getType()==2) {
						vl2=(ValueLabel)l;
						val=vl2.code();
						if (val>local && val<key) {
							local=val;
						}
						if (val==key) {
							k=shuffled.indexOf(vl2)+1;
							shuffled.addAll(k,lg.labelList);
							break;
						}
					}
				}
			}
		} else if (local<key) {
			// key not present: insert after the next lower code
			appendLabels(local, lg, mainOnly);
		}
		return found;
	}
	
	/**
	 * Entries are inserted in the map's iteration order, and each one is placed relative to the
	 * codes present at that time.
	 */
	public void insert(Map<Integer, LabelGroup> addLabels, boolean mainOnly) {
		int key;
		LabelGroup lg;
		for (Map.Entry<Integer,LabelGroup> e:addLabels.entrySet()) {
			key=e.getKey();
			lg=e.getValue();
			appendLabels(key, lg, mainOnly);
		}
			
	}

	@Override
	public void addComponents(LinkedList<QComponent> list) {
		for (LabelEntity le:labelList) {
			le.addComponents(list);
		}
	}
	
	
	/**
	 * Climbs owners for as long as they are label groups.
	 */
	public LabelGroup getRoot() {
		LabelGroup lg=this;
		while (lg.owner instanceof LabelGroup) {
			lg=(LabelGroup)lg.owner;
		}
		return lg;
	}

	@Override
	public String getTextKey() {
		return null;
	}
	
	/**
	 * One entry per value label in definition order, hidden ones included, with code, default text
	 * and whether it has an input field.
	 */
	public List<JValueLabel> getReportDefinition() {
		List<JValueLabel> lst = new LinkedList<JValueLabel>();
		List<ValueLabel> vLabels = getValueLabelList();
		for (ValueLabel vl : vLabels) {
			JValueLabel jl = new JValueLabel();
			jl.setValue(vl.code());
			jl.setLabel(vl.defText);
			jl.setOpen(vl.hasInputField());
			lst.add(jl);
		}
		return lst;
	}
	
	public List<LabelEntity> getChildren(boolean shuffled) {
		// Returns the live list rather than a copy.
		return shuffled?this.shuffled:labelList;
	}
}
