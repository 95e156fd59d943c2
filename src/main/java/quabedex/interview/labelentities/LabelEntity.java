package quabedex.interview.labelentities;

import java.util.LinkedList;

import quabedex.base.StringList;
import quabedex.base.interfaces.ISortableElement;
import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.conditions.FilterConditionNode;
import quabedex.interview.helpers.OpenNumFormat;
import quabedex.interview.helpers.QComponent;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.VariableList;
import quabedex.interview.variables.computation.CRange;
import quabedex.tokenizer.tokens.Token;

/**
 * the super class for all label types
 */
public abstract class LabelEntity implements ISortableElement
{
	/**
	 * Type codes run 1 to 4 in this order. The value 0 means a subclass has not set its type yet.
	 */
	public static final int GROUP = 1;
	public static final int VALUE = GROUP + 1;
	public static final int TEXT = VALUE + 1;
	public static final int SPLITCOLUMN = TEXT + 1;

	protected LabelEntity owner;

	public TextEntity text; // the label text

	protected String sortID; // non-null if sort attribute is set

	protected ConditionNode flt; // filter condition

	protected boolean fixed;

	protected int type;

	protected boolean random;

	protected boolean visible; // displayed if fltValue() is true

	private OpenNumFormat numFormat; // set if open numeric question

	protected boolean hasInputField; // set if the question has an open input field

	protected boolean single;

	protected boolean always;

  protected int counter;

  protected VariableList restrict;

  /**
   * init() runs before owner is set. Type stays 0 until the subclass constructor assigns it.
   */
  LabelEntity(LabelEntity owner)
  {
    init();
    this.owner = owner;
  }

  private void init()
  {
    random = false;
    single = false;
    always = false;
    fixed = false;
    numFormat = null;
    visible = false;
    flt = null;
    sortID = null;
    restrict = null;
  }

  /**
   * create a copy of a label for a new owner
   *
   * @param parent the parent item
   * @param c      the corresponding label in parent's label list
   */
  LabelEntity(LabelEntity parent, LabelEntity c)
  {
    this.random = c.random;
    this.single = c.single;
    this.always = c.always;
    this.fixed = c.fixed;
    this.numFormat = c.numFormat;
    visible = true;
    this.flt = c.flt;
    this.owner = parent;
    this.type = c.type;
    this.hasInputField = c.hasInputField;
    this.sortID = c.sortID;
    restrict = c.getRestrict();                 // copy the restrictions
    counter = c.getCounter();
  }

  public VariableList getRestrict()
  {
    return restrict;
  }

  public int getCounter()
  {
    return counter;
  }

  public void setCounter(int counter)
  {
    this.counter = counter;
  }

  /**
   * Leaves owner null and every flag at its Java default. Used by split columns, which have no
   * owner.
   */
  public LabelEntity()
	{
	}

	/**
	 * Deep mode recurses through nested groups but skips split columns.
	 */
	public void setRandom(boolean b, boolean deep)
	{
		setRandom(b);
		if (deep && this instanceof LabelGroup)
		{
			for (LabelEntity e : ((LabelGroup) this).getChildren(false))
			{
				if (e.getType() != SPLITCOLUMN)
				{
					e.setRandom(b, deep);
				}
			}
		}
	}

	public void setOpen()
	{
		hasInputField = true;
	}

	/**
	 * Unlike setRandom, this also visits split columns. The single-argument setNumFormat ignores
	 * every label that is not a ValueLabel.
	 */
	public void setNumFormat(OpenNumFormat nf, boolean deep)
	{
		setNumFormat(nf);
		if (deep && this instanceof LabelGroup)
		{
			for (LabelEntity e : ((LabelGroup) this).getChildren(false))
			{
				// the split column does not affect the inherited values
				e.setNumFormat(nf, deep);
			}
		}
	}

	public void setNumFormat(OpenNumFormat nf)
	{
		if (this instanceof ValueLabel)
			numFormat = nf;
		// o/w nothing
	}

	/**
	 * converts line lb_name1/lb_name2 to variable list
	 *
	 * @param tokens
	 */
	public void setRestrict(Token[] tokens, InterviewDocument doc)
	{
		restrict = VariableList.parseVarList(tokens, doc);
	}

	public ConditionNode getFlt()
	{
		return flt;
	}

	public void setFlt(Token[] tokens)
	{
		flt = new FilterConditionNode(tokens);
	}

	/**
	 * Joins the filters from the root owner down to this label. Example: owner "a=1" and own "b=2"
	 * give "(a=1) and (b=2)". Returns "" when no label in the chain has a filter.
	 */
	public String getFltString()
	{
		String f1 = "";
		String f2 = "";
		if (owner != null)
			f1 = owner.getFltString();
		if (flt != null)
			f2 = flt.getTokenArrayAsString();

		if (f1.length() > 0 && f2.length() > 0)
		{
			return "(" + f1 + ") and (" + f2 + ")";
		}
		else if (f1.length() > 0)
		{
			return f1;
		}
		else if (f2.length() > 0)
		{
			return f2;
		}
		else
			return "";
	}

	@Override
	public String getSortID()
	{
		return sortID;
	}

	public void setSortID(String sortID)
	{
		this.sortID = sortID;
	}

	/**
	 * set/get json options
	 */
	protected TextEntity json;

	/**
	 * The key comes from getTextKey(), so the owner must already be set. A null s keeps any
	 * earlier json.
	 */
	public void setJson(String s, InterviewDocument interview)
	{
		if (s != null)
		{
			json = interview.getTextEntities().createTextEntity("json." + getTextKey(), s);
			json.setToLrs(false);
		}
	}

	/**
	 * def selects the default string instead of the current text. A missing or null value
	 * gives "".
	 */
	public String json(boolean def)
	{
		if (json == null)
			return "";
		String jn = def ? json.getDefString() : json.toString();
		return (jn != null) ? jn : "";
	}

	public int getType()
	{
		return type;
	}

  /**
	 * @return String the text in the label
	 */
	public String text()
	{
		return text.toString();
	}

	public TextEntity textEntity()
	{
		return text;
	}

  /**
   * TextLabel builds its key from the owner's textCount(), so groups must override this.
   */
  public int textCount()
  {
    return 0;
  }

	public void setSortOrder(String sortOrder)
	{
		// do nothing for non-group labels
	}

	/**
	 * add the labels in this group to the vector
	 *
	 * @param labels - the label vector to be filled recursively
	 * @param all    true: fill all labels, o/w: fill only visible labels
	 * @param limit  - the maximum of the items in <code>labels</code>
	 */
	public void addToList(LinkedList<LabelEntity> labels, boolean all, int limit)
	{
		// The limit is checked before adding, so this call never pushes the list past limit.
		// Hidden labels are skipped and do not count toward it.
		if (labels.size() >= limit)
			return;
		if (all || visible)
			labels.add(this);
	}

	public void initConditions(InterviewDocument itd)
	{
		if (flt != null)
			flt.init(itd);
	}

	/**
	 * Walks up the owner chain. Returns -1 when no owner defines a column length.
	 */
	public int colLen()
	{
		if (owner != null)
			return owner.colLen();
		else
			return -1; // unknown
	}

	/**
	 * creates the text entity of this label
	 */
	protected void initText(String s, InterviewDocument itd)
	{
		text = itd.getTextEntities().createTextEntity(getTextKey(), s);
	}

	/**
	 * handle the restriction clause in this label; may overridden in subclasses
	 *
	 * @param selectedValues - the set of already selected values; usually null - restriction parameter checking if transposing arrays
	 * @return 1 if the label is visible (i.e. fltValue is true && restrict clause fulfilled), 0 otherwise
	 */
	public int handleRestrict(ConditionNode selectedValues)
	{
		// Visibility is recomputed on every call. The restrict list is applied only when
		// selectedValues is non-null.
		visible = true;

    // filter values
    if (flt != null)
    {
      visible = flt.fltValue();
    }

		if (visible && restrict != null && selectedValues != null)
		{
			// if one entry in the variablelist is part of the selected
			// variables, then the label stays visible
			boolean foundOne = false;
			// One match keeps the label visible. Null entries are skipped, so a list of only nulls
			// hides the label.
			for (Variable var : restrict)
			{
				if (var != null)
				{

          ValueHolder from,to;
          // A CRange tests its whole start..end span. Any other variable uses its single value as
          // both bounds.
          if (var instanceof CRange)
          {
            CRange range  = (CRange) var;
            from = new ValueHolder(range.getStart());
            to = new ValueHolder(range.getEnd());
          }
          else
          {
            from = var.getValueHolder();
            to = var.getValueHolder();
          }
						if ((foundOne == true) || (selectedValues.hasValueBetween(from, to)))
							foundOne = true;
						else
							foundOne = false;
					}
				// restrict clause fulfilled
				if (foundOne)
					break;
			}
			visible = foundOne;
		}
		return visible ? 1 : 0;
	}

  /**
   * Returns the root label's default text. Returns null if this label has no text, even when an
   * owner has one.
   */
  protected String getGroupName()
	{
		if (text == null)
			return null;

		if (owner != null)
			return owner.getGroupName();
		else // hit bottom
			return text.getDefString();
	}

	abstract public void createTxt(StringList txt);

  public void createGESSScript(StringList gess, String space)
  {
    // do nothing
  }

  protected abstract String getTextKey();

	/**
	 * check if a value is within the list range
	 *
	 * @param value the integer value
	 * @return true if label is valid
	 */
	public boolean isValidLabelValue(int value)
	{
		return false;
	}

	/**
	 * add the text components to the list
	 *
	 * @param list
	 */
	public void addComponents(LinkedList<QComponent> list)
	{
		// text must be non-null here. Split columns override this method.
		text.addComponents(list);    // the text portion
	}

	/**
	 * make each substitution variable in current text to a TextInsert
	 *
	 * @param itd
	 */
	public void initTextInsert(InterviewDocument itd)
	{
		if (text != null)
			text.initVar(itd);
	}

	public boolean hasInputField()
	{
		return hasInputField;
	}

	public OpenNumFormat numFormat()
	{
		return numFormat;
	}

	public boolean isFixed()
	{
		return fixed;
	}

	public void setFixed(boolean b)
	{
		fixed = b;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public boolean isRandom()
	{
		return random;
	}

	public void setRandom(boolean random)
	{
		this.random = random;
	}

	public boolean isSingle()
	{
		return single;
	}

	public void setSingle(boolean single)
	{
		this.single = single;
	}

	public boolean isAlways()
	{
		return always;
	}

	public void setAlways(boolean always)
	{
		this.always = always;
	}

}
