/*
 * Holds one numeric answer in a single ValueHolder and reports it through the named-variable
 * interface as a count, a maximum, display text and a data string. The constructor marks the type
 * as SINGLE and clears the holder. setValueHolder and setStringValue pass their data to that same
 * holder, and getValueHolder hands out the instance itself. getText renders through the question
 * given to setQuestion, if any. createExportedInc writes declaration lines for the mapped column
 * into an include list: _browser and _os become single questions with their label descriptions,
 * and metadata flags are taken from the matching system variable.
 */
package quabedex.interview.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.BROWSER;
import quabedex.base.enums.OS;
import quabedex.base.enums.SYSVARS;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.questions.SingleQ;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.IValueHolderAssignable;

public class SingleValueVariable extends NamedVariable implements IValueHolderAssignable
  {

    /**
     * Stays null until setQuestion is called, and getText then falls back to the holder's own
     * string form.
     */
    private SingleQ question = null;
    /**
     * Never reassigned after construction, so anyone holding the object returned by getValueHolder
     * or getMax sees later changes made through clear, setValueHolder or setStringValue.
     */
    private ValueHolder value = new ValueHolder(0.0d);

    public SingleValueVariable(String name, InterviewDocument interview)
      {
        super(name, interview);
        type = VARTYPE.SINGLE;
        clear();
      }

    @Override
    public ValueHolder getValueHolder()
      {
        return this.value;
      }

    @Override
    public int getNum()
      {
        // Gives 1 when an answer is present and 0 when it is missing.
        return !value.isMissing() ? 1 : 0;
      }

    @Override
    public ValueHolder getMax()
      {
        // A missing answer yields a fresh missing holder; otherwise the stored holder itself is
        // returned, not a copy.
        return value.isMissing() ? ValueHolder.createWithMissing() : value;
      }

    @Override
    public void clear()
      {
        value.clear();
      }

    @Override
    public void setValueHolder(ValueHolder holder)
      {
        value.set(holder);
      }

    @Override
    public String getText()
      {
        ValueHolder holder = getValueHolder();
        if (question != null)
          {
            return question.getText(holder);
          }
        return holder.toString();
      }

    @Override
    public String getValueString()
      {
        return value.dataString();
      }

    @Override
    public void setStringValue(String value)
      {
        this.value.loadDataString(value);
      }

    public void setQuestion(SingleQ q)
      {
        question = q;
      }

    @Override
    public GtcIncludeMeta createExportedInc(Colmap columnMap, StringList includeList)
      {
        // An unmapped name adds nothing to includeList and returns null.
        ColmapEntry columnEntry = columnMap.get(name);
        if (columnEntry == null)
          {
            return null;
          }
        int col = columnEntry.getStartColumn();
        int wdt = columnEntry.getWidthPerValue();
        String exportName = getExportName();
        // This local shadows the question field; it is the export text entity, not the SingleQ.
        TextEntity question = getExportText();
        TextEntity title = getExportTitle();
        GtcIncludeMeta meta = null;
        try
          {
            // valueOf throws for names that are not SYSVARS constants. The catch below then writes
            // only a plain Variable line, and meta stays null.
            SYSVARS sv = SYSVARS.valueOf(name);
            switch (sv)
              {
                case _browser:
                  {
                    // With col 12, wdt 2 and export name brw, this gives "SingleQ brw = 12 2;".
                    // The label descriptions follow after the text and title lines.
                    includeList.add("SingleQ " + exportName + " = " + col + " " + wdt + ";");
                    if (question != null)
                      {
                        includeList.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(question.toString())));
                      }
                    if (title != null)
                      {
                        includeList.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(title.toString())));
                      }
                    includeList.addAll(BROWSER.getVarIncDescription());
                  }
                break;
                case _os:
                  {
                    includeList.add("SingleQ " + exportName + " = " + col + " " + wdt + ";");
                    if (question != null)
                      {
                        includeList.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(question.toString())));
                      }
                    if (title != null)
                      {
                        includeList.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(title.toString())));
                      }
                    includeList.addAll(OS.getVarIncDescription());
                  }
                break;
                default:
                  {
                    // Any other system variable is exported as a plain Variable with text and
                    // title but no labels.
                    includeList.add("Variable " + exportName + " = " + col + " " + wdt + ";");
                    if (question != null)
                      {
                        includeList.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(question.toString())));
                      }
                    if (title != null)
                      {
                        includeList.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(title.toString())));
                      }
                  }
                break;
              }
            // Metadata is built only for names that matched a system variable, and each flag of
            // that constant decides which list receives the export name.
            meta = new GtcIncludeMeta();
            if (sv.isForcount())
              {
                meta.getForcounts().add(exportName);
              }
            if (sv.isForheader())
              {
                meta.getForheader().add(exportName);
              }
            if (sv.isFormean())
              {
                meta.getFormeans().add(exportName);
              }
          }
        catch (Exception ce)
          {
            includeList.add("Variable " + exportName + " = " + col + " " + wdt + ";");
          }
        return meta;
      }

    @Override
    public boolean isAssignable()
      {
        return true;
      }
  }
