/*
 * Turns the set values of a QArray into a named sort order: an ordered list of distinct
 * whole-number strings. A repeated value is logged to the interview as an error and kept only at
 * its first position.
 */
package quabedex.base;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.misc.StringTools;
import quabedex.base.qarrays.QArray;

public class ArraySortOrder implements ISortableSource
{
  private final InterviewDocument interview;
  private final String name;
  private final QArray array;

  ArraySortOrder(final InterviewDocument interview, String name, QArray array)
  {
    this.interview = interview;
    this.name = name;
    this.array = array;
  }

  /**
   * name of this sort order
   *
   * @return name
   */
  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public StringList getSortOrder()
  {
    final StringList res = new StringList();
    final Set<String> control = new HashSet<String>();
    // The "0" pattern rounds to whole numbers (half-even), so 3, 1 and 3.2 give ["3","1"], and 3.2
    // is logged as a duplicate of 3.
    final DecimalFormat df = new DecimalFormat("0");
    int num = array.getNum();
    for (int i = 0; i < num; i++)
    {
      // getByIndex is one-based, so positions 1 to num are read.
      ValueHolder vh = array.getByIndex(i + 1);
      if (vh.isSet())
      {
        String val = df.format(vh.val);
        if (!StringTools.nullOrEmpty(val))
        {
          if (control.contains(val))
          {
            interview.writeLog(LOGLEVEL.ERROR, String.format("Duplicate value [%s] in sortorder [%s]", val, name));
          }
          else
          {
            control.add(val);
            res.add(val);
          }
        }
      }
    }
    return res;
  }
}
