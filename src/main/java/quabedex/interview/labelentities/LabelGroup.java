/*
 * Builds and maintains a tree of answer labels for one question from a token array. The parsing
 * constructor walks the tokens and creates value, text, split-column and nested group entries;
 * attribute keywords such as flt, format, json, random or sortid apply to the entry created most
 * recently. The copy constructor clones an existing tree recursively. Both constructors drop value
 * labels that the interview's whitelist does not allow. Each group keeps labelList in definition
 * order plus a shuffled list that starts as the very same object and is replaced by shuffle, order
 * or setOrder; addToList, getOrder and getSortOrder read shuffled, while searches and script
 * generation read labelList. initConditions must run before order can use a named sort source,
 * because that is where sortSrcString is resolved into sortOrder.
 */
package quabedex.interview.labelentities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quabedex.base.ApplicationContext;
import quabedex.base.StringList;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.json.reporting.JValueLabel;
import quabedex.base.misc.ElementList;
import quabedex.base.misc.StringTools;
import quabedex.base.misc.Utils;
import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.helpers.OpenNumFormat;
import quabedex.interview.helpers.QComponent;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.textentities.SimpleString;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.IntegerToken;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.singletons.AssignToken;
import quabedex.tokenizer.tokens.singletons.FilterToken;

/*
 * label entity types: 1 = LabelGroup, 2 = ValueLabel, 3 = TextLabel, 4 = LabelSplitColumnEntity
 */
public class LabelGroup extends LabelEntity implements ISortableSource
{
	/**
	 * Only the root group's counter advances: textCount on a nested group delegates to its owner,
	 * and the post-increment hands out 0 first.
	 */
	private int tc; // running text counter of the root group
	/**
	 * Name stored by setSortOrder and turned into sortOrder only later, in initConditions.
	 */
	private String sortSrcString;
	/**
	 * When non-null, order() rebuilds shuffled from these sort IDs, and shuffle() leaves this
	 * group's own order alone.
	 */
	private ISortableSource sortOrder;

	/**
	 * Children in definition order; the 1-based counters are assigned along this order and
	 * setOrder refers to them.
	 */
	private LinkedList<LabelEntity> labelList;
	/**
	 * While this is the same object as labelList, anything added to one also appears in the other.
	 */
	private LinkedList<LabelEntity> shuffled; // initialized with labelList and maybe randomized
	private final InterviewDocument interview;

	public LabelGroup(final String defText, final Token[] entityList,
			final String varname, final InterviewDocument interview,
			final LabelEntity owner, final boolean isItems)
	{
		super(owner);
		this.interview = interview;
		// Passed unchanged to every ValueLabel created here.
		final boolean isNumSort = interview.getDefaultSortId();
		final ElementList whitelist = interview.getWhitelist();
		type = GROUP;
		ApplicationContext ctx = interview.getApplicationContext();
		text = new SimpleString(null, defText);

		// labelList must exist before the loop adds to it.
		init();

		LabelEntity currentLabel = null;
		for (int i = 0; i < entityList.length; i++)
		{
			// A parenthesised token right after a label is read as that label's filter, the same
			// as an explicit flt keyword.
			if (entityList[i].isParentheses() && currentLabel != null)
			{
				readFlt(entityList, i, interview, currentLabel, varname);
			}
			else if (entityList[i].isText() || entityList[i].isNumeric())
			{
				// Keywords match case-insensitively; any other text or numeric token falls to the
				// default branch and is read as a value code.
				switch (entityList[i].getText().toLowerCase())
				{
				case "flt":
					// Accepts both "flt = (...)" and "flt (...)".
					i++;
					if (entityList[i].isAssign())
						i++;
					readFlt(entityList, i, interview, currentLabel, varname);
					break;
				case "format":
					String nformat = "";
					i++;
					// The token after format names a number format defined in the interview.
					nformat = entityList[i].getText();

					OpenNumFormat numformat = interview.getNumFormat(nformat);
					if (numformat != null)
					{
						currentLabel.setNumFormat(numformat);
					}
					else
					{
						ctx.syntaxErrorOnDebug("OpenNumFormat " + nformat + " undefined");
					}
					break;
				case "json":
					String value = "";
					i++;
					if (entityList[i].isAssign())
					{
						i++;
						value = entityList[i].getText();
						// json content sanity check
						try
						{
							// Parsing only validates the content; the value is stored on the label
							// even when parsing fails.
							StringTools.fromJson(value, Map.class);
						}
						catch (Exception e)
						{
							ctx.warningOnDebug("Invalid Json content: " + value);
						}
						currentLabel.setJson(value, interview);
					}
					else ctx.warningOnDebug("Json attribute missing '='");
					break;
				case "restrict":
					i++;
					currentLabel.setRestrict(entityList[i].toArray(), interview);
					break;
				case "splitcolumn":
					// The split column becomes the current label, so any attributes that follow
					// are applied to it.
					currentLabel = new LabelSplitColumnEntity();
					labelList.add(currentLabel);
					break;
				case "text":
					i++;
					currentLabel = new TextLabel(entityList[i].getText(), interview, this);
					labelList.add(currentLabel);
					break;
				// An optional quoted name is followed by parenthesised contents, parsed
				// recursively with this group as owner; without parentheses nothing is added and
				// the current label stays as it was.
				case "group":
					String name = "";
					i++;
					if (entityList[i].isQuote())
					{
						name = entityList[i].getText();
						i++;
					}
				if (entityList[i].isParentheses())
				{
					Token[] labels = entityList[i].toArray();
					currentLabel = new LabelGroup(name, labels, varname, interview, this, isItems);
					labelList.add(currentLabel);
				}
				break;
				case "always":
					currentLabel.setAlways(true);
					break;
				case "exportlabel":
					if (currentLabel instanceof ValueLabel)
					{
						i++;
						// Requires "=" followed by a quoted string; on any other label type the
						// keyword is skipped and no token is consumed.
						if (entityList[i].isAssign() && entityList[i + 1].isQuote())
						{
							i++;
							ValueLabel vl = (ValueLabel) currentLabel;
							vl.setExportLabel(entityList[i].getText(), interview);
						}
						else ctx.warningOnDebug("ExportLabel bad syntax");
					}
					break;
				case "random":
					currentLabel.setRandom(true);
					break;
				case "single":
					currentLabel.setSingle(true);
					break;
				case "sortid":
					// The token after sortid is always consumed, even when it is not "=".
					i++;
					if (entityList[i].isAssign())
					{
						i++;
						currentLabel.setSortID(entityList[i].getText());
					}
					break;
				case "open":
					currentLabel.setOpen();
					break;
				case "sortorder":
					i++;
					if (entityList[i].isAssign())
					{
						i++;
						currentLabel.setSortOrder(entityList[i].getText());
					}
					break;
				case "fixed":
					currentLabel.setFixed(true);
					break;
				default:
					String text;
					// Stays -1 for non-integer tokens, which sends them, and any negative integer,
					// to the error branch.
					int code = -1;
					if (entityList[i].isInt())
					{
						code = (int) ((IntegerToken) entityList[i]).getValue();
					}
					if (code >= 0)
					{
						i++;
						if (i < entityList.length)
						{
							// Duplicate codes are only looked for in debug mode, both in this
							// group and from the root of the tree.
							if (ctx.debug())
							{
								if (findValueLabel(new ValueHolder(code)) != null
										|| getRoot().findValueLabel(new ValueHolder(code)) != null)
									ctx.warning("duplicate value label: " + code);
							}
							if (entityList[i].isQuote())
							{
								// Items and labels are checked against separate whitelist entries
								// depending on isItems.
								boolean visible = true;
								if (whitelist != null)
								{
									// whitelist item
									if (isItems)
									{
										if (!whitelist.hasWhiteItem(varname, code))
										{
											ctx.warningOnDebug(String.format(
													"Question %s item %d removed due to whitelist", varname, code));
											visible = false;
										}
									}
									// whitelist label
									if (!isItems)
									{
										if (!whitelist.hasWhiteLabel(varname, code))
										{
											ctx.warningOnDebug(String.format(
													"Question %s label %d removed due to whitelist", varname, code));
											visible = false;
										}
									}
								}
								text = entityList[i].getText();
								// A label hidden by the whitelist still becomes the current label,
								// so the attributes after it are applied to an object that is
								// never listed.
								currentLabel = new ValueLabel(code, text, this, interview, isNumSort);
								if (visible) labelList.add(currentLabel);
							}
							else
								ctx.syntaxErrorOnDebug(
										"invalid label definifion: double quotes expected");
						}
					}
					else
					{
						ctx.syntaxErrorOnDebug(
								"\"" + entityList[i].getText().toLowerCase() + "\" is not a valid label value");
					}
					break;
				}// switch
			}
			else
			{
				if (ctx.debug())
				{
					String context = "";
					if (currentLabel != null)
					context = " after " + currentLabel;
					ctx.syntaxError(
							String.format("[%s] invalid content \"%s\"%s", varname, entityList[i].getText(), context));
				}
			}
		}// for

		// set counters
		int counter = 1;
		// Counters run 1..n in labelList order; labels removed by the whitelist get none, so for
		// three kept entries the counters are 1, 2, 3.
		for (LabelEntity le : labelList)
		{
			le.setCounter(counter);
			counter++;
		}

		// Shares the list object until a later reorder replaces it.
		shuffled = labelList;
	}

	/* plain copy constructor */
	public LabelGroup(final String defText, LabelGroup original, String varname, LabelEntity owner,
			InterviewDocument interview, final boolean isItems)
	{
		// Nested groups are copied recursively and receive the same defText, varname and isItems;
		// in the copy, value labels are checked with hasWhiteLabel only.
		super(owner, original);
		this.interview = interview;
		final ApplicationContext ctx = interview.getApplicationContext();
		final ElementList whitelist = interview.getWhitelist();
		init();

		for (LabelEntity l : original.labelList)
		{
			LabelEntity newLabel = null;
			boolean visible = true;
			if (l.getType() == GROUP)
			{
				newLabel = new LabelGroup(defText, (LabelGroup) l, varname, this, interview, isItems);
			}
			else if (l.getType() == VALUE)
			{
				ValueLabel vl = new ValueLabel((ValueLabel) l, this);
				newLabel = vl;
				int code = vl.code();
				if (whitelist != null)
				{
					// whitelist label
					if (!whitelist.hasWhiteLabel(varname, code))
					{
						ctx.warningOnDebug(
								String.format("Question %s label %d removed due to whitelist", varname, code));
						visible = false;
					}
				}
			}
			else if (l.getType() == TEXT)
			{
				newLabel = new TextLabel((TextLabel) l, this);
			}
			else if (l.getType() == SPLITCOLUMN)
			{
				// Split columns carry no state here, so a fresh one is created instead of copying.
				newLabel = new LabelSplitColumnEntity();
			}
			if (visible) labelList.add(newLabel);
		}

		this.shuffled = labelList;
		// init() has cleared sortSrcString, so a later initConditions on the copy keeps this
		// copied sortOrder.
		this.sortOrder = original.sortOrder;
	}

	/* initializes the labelList but not the Conditions */
	private void init()
	{
		labelList = new LinkedList<>();
		sortOrder = null;
		sortSrcString = null;
		tc = 0;
	}

	// -----

	public ValueLabel findValueLabel(ValueHolder value)
	{
		ValueLabel temp = null;
		// A missing value returns null without searching.
		if (value.isMissing()) return temp;
		else
		{
			// Depth-first search in definition order; the first matching code wins.
			for (LabelEntity l : labelList)
			{
				if (l.getType() == VALUE)
				{
					temp = (ValueLabel) l;
					if (temp.code() == value.getValue()) return temp;
				}
				else if (l.getType() == GROUP)
				{
					temp = ((LabelGroup) l).findValueLabel(value);
					if (temp != null) return temp;
				}
			}
		}
		return null;
	}

	@Override
	public boolean isValidLabelValue(int val)
	{
		// An invisible group rejects every value, whatever its children hold.
		if (!visible) return false;
		for (LabelEntity le : labelList)
		{
			if (le.isValidLabelValue(val)) return true;
		}
		return false;
	}

	public void copyText(LabelGroup original)
	{
		// Walks both trees in parallel and assumes they have the same shape; split columns are
		// skipped, but each one still advances the other iterator.
		final Iterator<LabelEntity> iter2 = original.labelList.iterator();
		for (LabelEntity l : labelList)
		{
			LabelEntity oEntity = iter2.next();
			if (l.getType() == GROUP)
			((LabelGroup) l).copyText((LabelGroup) oEntity);
			else if (l.getType() == VALUE)
			((ValueLabel) l).copyText((ValueLabel) oEntity);
			else if (l.getType() == TEXT)
			((TextLabel) l).copyText((TextLabel) oEntity);
		}
	}

	@Override
	public int handleRestrict(ConditionNode selectedValues)
	{
		// Sums the counts returned by the children, and the group hides itself when the sum is 0;
		// an already invisible group returns 0 without visiting its children.
		super.handleRestrict(selectedValues);
		int ret = 0;
		if (visible)
		{
			for (LabelEntity l : labelList)
			{
				ret += l.handleRestrict(selectedValues);
			}
			visible = ret > 0;
		}
		return ret;
	}

	// -----

	public LinkedList<LabelEntity> getList(final boolean showHidden, int maxValLabels)
	{
		// Zero or a negative value means no limit.
		if (maxValLabels <= 0) maxValLabels = Integer.MAX_VALUE;
		final LinkedList<LabelEntity> ret = new LinkedList<>();
		this.addToList(ret, showHidden, maxValLabels);
		return ret;
	}

	public List<TextEntity> getTextEntities()
	{
		final List<TextEntity> ret = new LinkedList<>();
		// Includes hidden entries, with no limit on their number.
		final List<LabelEntity> labels = getList(true, 0);
		for (LabelEntity l : labels)
			ret.add(l.textEntity());
		return ret;
	}

	/*
	 * Attaches a FLT to the current label: the parentheses at the given position plus up to two
	 * directly following quoted or "noexport" tokens
	 */
	private void readFlt(final Token[] tokenList, final int position, final InterviewDocument interview,
			final LabelEntity currentLabel, final String var)
	{
		final ApplicationContext ctx = interview.getApplicationContext();
		// An existing filter is replaced; debug mode only reports this.
		if (currentLabel.getFlt() != null)
		{
			if (ctx.debug())
			{
				ctx.syntaxError(String.format("[%s] overriding label flt \"%s\"", var, tokenList[position].getText()));
			}
		}
		if (!tokenList[position].isParentheses())
		{
			if (ctx.debug())
			{
				ctx.syntaxError(String.format("[%s] invalid label flt \"%s\"", var, tokenList[position].getText()));
			}
			return;
		}

		// Builds the token sequence "flt = (...)", followed by any quoted or noexport tokens taken
		// below.
		final List<Token> fltList = new LinkedList<>(Arrays.asList(FilterToken.getInstance(), AssignToken.getInstance()));
		fltList.add(tokenList[position]);

		int next = position;
		// At most two extra tokens are taken, and only while they directly follow: for (c) "a"
		// noexport "b", "a" and noexport are kept and "b" is not.
		for (int pos = 0; pos < 2; pos++)
		{
			if (tokenList.length > next + 1
					&& (tokenList[next + 1].isQuote() || tokenList[next + 1].isText("noexport")))
			{
				fltList.add(tokenList[next + 1]);
				next++;
			}
		}

		currentLabel.setFlt(fltList.toArray(new Token[0]));
	}

	/**
	 * Rebuilds shuffled from the format getOrder writes: plain tokens are counters, and a
	 * parenthesised token carries a counter plus a nested order for that child group. Children
	 * that are not named are left out of shuffled, and counters that match no child are ignored.
	 */
	public void setOrder(final String order)
	{
		int oc;
		String suborder;
		final Token[] orderList = Token.split(order);
		shuffled = new LinkedList<>();
		for (Token o : orderList)
		{
			oc = -1;
			suborder = null;
			if (o.isText())
				oc = o.toInt();
			else if (o.isParentheses())
			{
				final Token[] list = Token.split(o.getText());
				if (list.length == 1)
				{
					final Token[] list2 = list[0].toArray();
					oc = list2[0].toInt();
					suborder = Token.getString(list2[1].toArray());
				}
			}

			for (LabelEntity le : labelList)
			{
				if (le.getCounter() == oc)
				{
					shuffled.add(le);
					if (suborder != null) ((LabelGroup) le).setOrder(suborder);
					break;
				}
			}
		}
	}

	public void shuffle()
	{
		// The slots of random, non-fixed labels stay where they are while their occupants are
		// permuted; for A(random) B C(random), B stays second while A and C may swap.
		if (sortOrder == null)
		{
			final ArrayList<LabelEntity> randomList = new ArrayList<>();
			int rand;
			for (LabelEntity currentLabel : labelList)
			{
				if (currentLabel.isRandom() && !currentLabel.isFixed())
				randomList.add(currentLabel);
			}
			this.shuffled = new LinkedList<>();

			for (LabelEntity currentLabel : labelList)
			{
				if (currentLabel.isRandom() && !currentLabel.isFixed())
				{
					// Each random slot takes one of the labels still left and removes it, so every
					// random label is placed exactly once.
					rand = Utils.randInt(0, randomList.size() - 1);
					shuffled.add(randomList.get(rand));
					randomList.remove(rand);
				}
				else
				shuffled.add(currentLabel);
			}
		}
		// Nested groups are shuffled even when this group has a sort order, and even when they are
		// missing from shuffled.
		for (LabelEntity currentLabel : labelList)
		{
			if (currentLabel.getType() == GROUP)
			((LabelGroup) currentLabel).shuffle();
		}
	}

	public void order()
	{
		// Replaces any earlier shuffle of this group.
		if (sortOrder != null)
		shuffled = sortLabelEntities(labelList, sortOrder);

		for (LabelEntity currentLabel : labelList)
		if (currentLabel.getType() == GROUP)
		((LabelGroup) currentLabel).order();
	}

	/* resorts the input list and returns a new sorted list */
	public static LinkedList<LabelEntity> sortLabelEntities(LinkedList<LabelEntity> source, ISortableSource order)
	{
		// For each ID in the order, the first child with that sort ID is taken; children without
		// an ID or without a match are dropped. For the order "b a" over children a, b and c (no
		// ID), the result is b, a.
		StringList sorder = order.getSortOrder();
		LinkedList<LabelEntity> sorted = new LinkedList<>();

		sorder.reset();
		while (sorder.hasNext())
		{
			String idCode = sorder.next();
			for (LabelEntity l : source)
			{
				if (l.getSortID() == null) continue;
				if (l.getSortID().equals(idCode))
				{
					sorted.add(l);
					break;
				}
			}
		}

		return sorted;
	}

	@Override
	public void addToList(LinkedList<LabelEntity> list, final boolean hidden, int maxVal)
	{
		// With hidden set, invisible groups also contribute; children are added in shuffled order.
		if (!hidden && !visible) return;
		for (LabelEntity label : shuffled)
			label.addToList(list, hidden, maxVal);
	}

	// -----

	@Override
	public void initConditions(final InterviewDocument interview)
	{
		super.initConditions(interview);
		// Resolved here, once the interview's sort sources can be looked up by name.
		if (this.sortSrcString != null)
		{
			sortOrder = interview.getSortSrc(sortSrcString);
		}
		if (labelList != null)
		{
			String rid;
			final Set<String> ids = new HashSet<>();
			// Duplicate sort IDs among the direct children are reported, but every child is still
			// initialized.
			for (LabelEntity e : labelList)
			{
				rid = e.getSortID();
				if (StringTools.notNullOrEmpty(rid))
				{
					if (ids.contains(rid))
					{
						interview.getApplicationContext()
								.syntaxErrorOnDebug(String.format("Duplicate sortId [%s] within question [%s]", rid,
										this.getVarname()));
					}
					else ids.add(rid);
				}
				e.initConditions(interview);
			}
		}
	}

	@Override
	public void initTextInsert(InterviewDocument interview)
	{
		for (LabelEntity e : labelList)
		{
			if (e.getType() == GROUP)
				e.initTextInsert(interview);
			else
				e.initTextInsert(interview);
		}
	}

	// ---- helper

	public int valueLabelNumb()
	{
		// Counts value labels recursively, whether visible or not.
		int ret = 0;
		for (LabelEntity l : labelList)
		{
			if (l.getType() == VALUE)
				ret++;
			else if (l.getType() == GROUP) ret
						+= ((LabelGroup) l).valueLabelNumb();
		}
		return ret;
	}

	public int getMaxNumLen()
	{
		// Largest digit count from the number formats of the value labels, searched recursively;
		// other entries count as 0.
		int max = 0;
		int temp;
		for (LabelEntity l : labelList)
		{
			if (l.getType() == GROUP)
				temp = ((LabelGroup) l).getMaxNumLen();
			else if (l.getType() == VALUE)
				temp = l.numFormat().getMaxDigits();
			else temp = 0;
			if (temp > max) max = temp;
		}
		return max;
	}

	/* number of digits of the highest value label; delegated to the owner if there is one */
	@Override
	public int colLen()
	{
		// Digit count of the highest code, e.g. 42 gives 2 and 7 gives 1. A group whose highest
		// code is 0 yields 1.
		if (owner != null) return owner.colLen();
		// Any owner takes over, so nested groups report the width of the top of their chain.
		int maxVal = getMaxVal();
		if (maxVal == 0) return 1;
		return Integer.toString(maxVal).length();
	}

	/* highest value label code, searched recursively */
	public int getMaxVal()
	{
		// Starting at 0, an empty group returns 0 and only positive codes can raise the maximum.
		int max = 0;
		int temp;
		for (LabelEntity l : labelList)
		{
			if (l.getType() == GROUP)
				temp = ((LabelGroup) l).getMaxVal();
			else if (l.getType() == VALUE)
				temp = ((ValueLabel) l).code();
			else temp = 0;
			if (temp > max) max = temp;
		}
		return max;
	}

	public LinkedList<ValueLabel> getValueLabelList()
	{
		LinkedList<ValueLabel> ret = new LinkedList<>();
		_getValueLabelList(ret);
		return ret;
	}

	public Map<Integer, ValueLabel> getValueLabelMap()
	{
		// Keyed by code, so iteration runs in ascending code order; for a duplicate code, the
		// label found later in the depth-first walk replaces the earlier one.
		TreeMap<Integer, ValueLabel> ret = new TreeMap<>();
		LinkedList<ValueLabel> labels = getValueLabelList();
		for (ValueLabel vl : labels)
		ret.put(vl.code(), vl);
		return ret;
	}

	private void _getValueLabelList(LinkedList<ValueLabel> list)
	{
		for (LabelEntity l : labelList)
		{
			if (l.getType() == GROUP)
				((LabelGroup) l)._getValueLabelList(list);
			else if (l.getType() == VALUE)
				list.add((ValueLabel) l);
		}
	}

	// ---- generation / setup methods

	@Override
	public void createGESSScript(final StringList gess, final String space)
	{
		for (LabelEntity l : labelList)
		{
			l.createGESSScript(gess, space);
		}
	}

	@Override
	public void createTxt(final StringList txt)
	{
		labelList.forEach(l -> l.createTxt(txt));
	}

	/* child at the given index of the group root, searched recursively; null if root is not found */
	public LabelEntity getLabelEntity(LabelGroup root, int counter)
	{
		// Here counter is a 0-based index into the root group's labelList, not the 1-based
		// counter, and LinkedList.get throws if it is out of range.
		if (root != this)
		{
			LabelEntity ret = null;
			for (LabelEntity label : labelList)
			{
				if (label.type == GROUP)
				{
					ret = ((LabelGroup) label).getLabelEntity(root, counter);
					if (ret != null) break;
				}
			}
			return ret; // null if not in this list
		}
		else
		{
			return labelList.get(counter);
		}
	}

	/* number of direct children */
	public int getChildCount()
	{
		return labelList.size();
	}

	public InterviewDocument getInterview()
	{
		return interview;
	}

	public String getVarname()
	{
		// The default text holds the defText given to the constructor.
		return text.getDefString();
	}

	/* index of child within the group root, searched recursively; -1 if not found */
	public int getIndexOfChild(LabelGroup root, LabelEntity child)
	{
		int ret = -1;
		// Compares by identity and returns a 0-based position among the direct children of root.
		if (root == this)
		{
			int index = 0;
			for (LabelEntity l : labelList)
			{
				if (l == child) return index;
				index++;
			}
		}
		else
		{
			// search recursive
			for (LabelEntity l : labelList)
			{
				if (l.type == GROUP)
				{
					ret = ((LabelGroup) l).getIndexOfChild(root, child);
					if (ret > -1) break;
				}
			}
		}
		return ret;
	}

	@Override
	public void setSortOrder(String order)
	{
		// Stores only the name; initConditions looks up the actual source.
		this.sortSrcString = order;
	}

	@Override
	public StringList getSortOrder()
	{
		// Sort IDs in the current shuffled order; a repeated ID is logged and listed once.
		StringList ret = new StringList();
		Set<String> dupTest = new HashSet<>();
		for (LabelEntity l : shuffled)
		{
			String rid = l.sortID;
			if (StringTools.notNullOrEmpty(rid))
			{
				if (dupTest.contains(rid))
				{
					interview.writeLog(LOGLEVEL.ERROR, String
							.format("Duplicate value [%s] in labels sortorder at variable [%s]", rid, text.getDefString()));
				}
				else
				{
					dupTest.add(rid);
					ret.add(rid);
				}
			}
		}
		return ret;
	}

	@Override
	public String getName()
	{
		// Serves as the name under which this group acts as a sort source.
		return sortID;
	}

	public ISortableSource getSortSrc()
	{
		return sortOrder;
	}

	public ISortableSource getSortSrc(final Token[] list)
	{
		ISortableSource ret = null;
		// A single token matches this group's own sort ID. A longer path drops its first token
		// without comparing it and tries the rest on the child groups, so [x, g] finds a child
		// group whose sort ID is g.
		if (list.length == 1)
		{
			// label
			if (this.sortID != null && this.sortID.equals(list[0].getText())) ret = this;
			else ret = null;
		}
		else
		{
			Token[] rest = new Token[list.length - 1];
			System.arraycopy(list, 1, rest, 0, rest.length);

			for (LabelEntity e : labelList)
			{
				if (e.type == GROUP)
				{
					ret = ((LabelGroup) e).getSortSrc(rest);
					if (ret != null) break;
				}
			}
		}
		return ret;
	}

	/* current (shuffled) order as counters, groups as "(counter (suborder))" */
	public String getOrder()
	{
		// Produces, for example, "1 (2 (3 1 2)) 3", which setOrder can read back.
		StringBuilder ret = new StringBuilder();
		Iterator<LabelEntity> iter = shuffled.iterator();
		while (iter.hasNext())
		{
			LabelEntity l = iter.next();
			int oc = l.getCounter();
			if (l.getType() == GROUP)
			{
				LabelGroup lg = (LabelGroup) l;
				ret.append("(" + oc + " (" + lg.getOrder() + "))");
			}
			else
			{
				ret.append(oc);
			}
			if (iter.hasNext()) ret.append(" ");
		}
		return ret.toString();
	}

	public boolean hasRandomLabels()
	{
		// True when any direct child is random or any nested group contains a random label.
		boolean ret = false;
		for (LabelEntity label : labelList)
		{
			if (label.random)
			{
				ret = true;
				break;
			}
			else
			{
				if (label.getType() == GROUP)
				{
					LabelGroup child = (LabelGroup) label;
					ret |= child.hasRandomLabels();
				}
			}
			if (ret) break;
		}
		return ret;
	}

	public boolean hasValueLabel(int value)
	{
		return getValueIndex(value) != -1;
	}

	public int getValueIndex(int value)
	{
		LabelEntity l;
		int index = 0;
		int ret = -1;

		// Counts only value labels, in displayed order and including hidden ones; with the order
		// [text, 5, 3], value 3 gets index 1.
		List<LabelEntity> list = getList(true, Integer.MAX_VALUE);
		Iterator<LabelEntity> iter = list.iterator();
		while (iter.hasNext())
		{
			l = iter.next();
			if (l.getType() == VALUE)
			{
				if (((ValueLabel) l).code() == value)
				{
					ret = index;
					break;
				}
				index++;
			}
		}
		return ret;
	}

	@Override
	public int textCount()
	{
		int ret = 0;
		// A nested group defers to its owner, so a whole tree draws from the root's single
		// counter.
		if (owner != null)
			ret = owner.textCount();
		else
			ret = tc++;
		return ret;
	}

	public void addLabels(LabelGroup group)
	{
		// Appends the same entity objects without copying them or renumbering counters; shuffled
		// follows only while it still shares labelList.
		this.labelList.addAll(group.labelList);
	}

	/* hint->items to insert after this hint */
	public void insert(Map<Integer, LabelGroup> items, final boolean noRandom)
	{
		// For each entry, inserts that group's labels after the value label whose code is the key.
		Iterator<Map.Entry<Integer, LabelGroup>> iter = items.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<Integer, LabelGroup> entry = iter.next();
			appendLabels(entry.getKey(), entry.getValue(), noRandom);
		}
	}

	/**
	 * Inserts items after the value label with the given code, searching nested groups first as
	 * they come up. precCode tracks the highest code below the target among value labels passed
	 * before a match.
	 */
	private boolean appendLabels(final int code, final LabelGroup items, final boolean noRandom)
	{
		ValueLabel temp;
		boolean found = false;
		boolean temp1 = false;
		int tempCode;
		int precCode = 0;
		for (LabelEntity e : labelList)
		{
			if (e.getType() == GROUP)
			{
				temp1 = ((LabelGroup) e).appendLabels(code, items, noRandom);
				// A nested group without a match lets the scan go on; a match there ends it.
				if (!temp1) continue;
			}
			else if (e.getType() == VALUE)
			{
				temp = (ValueLabel) e;
				tempCode = temp.code();
				if (tempCode > precCode && tempCode < code)
				{
					precCode = tempCode;
				}
				if (tempCode != code) continue;
				int pos = labelList.indexOf(temp);
				pos++;
				// Inserts the item objects themselves, right after the matching label.
				labelList.addAll(pos, items.labelList);
			}
			else continue;
			found = true;
			break;
		}
		if (!found)
		{
			// insert after the closest preceding value label instead
			if (precCode < code) appendLabels(precCode, items, noRandom);
			// Reports whether a nested group performed the insertion.
			return temp1;
		}

		// The shuffled order gets the same insertion, right after the target label, unless it is
		// still labelList itself.
		if (!noRandom && shuffled != labelList)
		{
			for (LabelEntity e : shuffled)
			{
				if (e.getType() == VALUE)
				{
					temp = (ValueLabel) e;
					tempCode = temp.code();
					if (tempCode > precCode && tempCode < code)
					{
						precCode = tempCode;
					}
					if (tempCode == code)
					{
						int pos = shuffled.indexOf(temp);
						pos++;
						shuffled.addAll(pos, items.labelList);
						break;
					}
				}
			}
		}

		return found;
	}

	@Override
	public void addComponents(LinkedList<QComponent> list)
	{
		for (LabelEntity l : labelList)
			l.addComponents(list);
	}

	/* root in a label hierachy returning its LabelGroup otherwise itself */
	public LabelGroup getRoot()
	{
		LabelGroup current = this;
		// Climbs while the owner is a group, so the first non-group owner ends the walk.
		while (current.owner instanceof LabelGroup)
		current = (LabelGroup) current.owner;
		return current;
	}

	public List<JValueLabel> getReportDefinition()
	{
		// One report entry per value label, in definition order, hidden ones included.
		List<JValueLabel> ret = new LinkedList<>();
		LinkedList<ValueLabel> metaLabels = getValueLabelList();
		for (ValueLabel vl : metaLabels)
		{
			JValueLabel jvl = new JValueLabel();
			jvl.setValue(vl.code());
			jvl.setLabel(vl.text.getDefString());
			jvl.setOpen(vl.hasInputField());
			ret.add(jvl);
		}
		return ret;
	}

	public List<LabelEntity> getChildren(boolean shuffled)
	{
		// true returns the current display order, false the definition order; both are the live
		// lists.
		return shuffled ? this.shuffled : labelList;
	}

	@Override
	public String getTextKey()
	{
		// A group has no text key of its own.
		return null;
	}
}
