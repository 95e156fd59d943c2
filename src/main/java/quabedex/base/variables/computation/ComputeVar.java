/*
 * A named variable whose value, value checks and writes are all passed on to an underlying node
 * variable. That node is either given directly or parsed from the definition tokens in init().
 * init() must therefore run before values are read, because a token-built instance has no node
 * until then. The script-reading constructor consumes the attribute lines that follow the
 * definition, and these attributes feed getText and the GESS include export. The readOnly flag,
 * which init() sets, makes clear, setValue and setStringValue do nothing when the node is not a
 * plain value node.
 */
package quabedex.base.variables.computation;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.util.Map;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.QTemplate;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.labelentities.LabelGroup;
import quabedex.base.labelentities.ValueLabel;
import quabedex.base.misc.StringTools;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

public class ComputeVar extends NamedVariable
{
  /**
   * False until init() finds a node; after that it is true unless the node is a CValueNode.
   */
  private boolean      readOnly;
  /**
   * Definition tokens, later rendered by getDefString and parsed in init(); the node constructor
   * leaves them null.
   */
  private Token[]      defTok;
  private LabelGroup   labels;
  /**
   * Source of every value; it is null for a token-built instance until init() has run.
   */
  private Variable     node;
  private boolean      initialised;

  public ComputeVar(String n, IQdotScriptReader r, Token[] toks, InterviewDocument script, Variable.VARTYPE type) throws Exception
  {
    super(n, script);
    defTok = toks;
    asciiFormat = null;
    this.type = type;

    final ApplicationContext ldb = interview.getApplicationContext();

    // With no reader, no attribute lines are consumed and no labels or export texts are set here.
    if (r != null)
    {
      while (r.hasMore())
      {
        Token[] tk = r.getTokens().getTokenArray();
        // empty lines are skipped
        if (tk == null || tk.length <= 0)
        {
          continue;
        }
        // found stays false for any command other than the four handled ones, which ends the loop.
        boolean found = false;
        String cmd = tk[0].toLowerCase();
        SCRIPT_COMMAND cmdType = InterviewDocument.getCommandBy(cmd);
        switch (cmdType)
        {
          case labels:
            found = true;
            // The check runs against the current labels before they are replaced, so a second
            // labels line is reported.
            QTemplate.checkForMultipleDefinition(ldb, cmd, labels);
            this.labels = ParserTools.parseLabels(tk,  name, interview);
            // A CATI address variable drops the parsed labels, so getText and the export treat it
            // as unlabelled.
            if (isCatiAddressVar())
            {
              labels = null;
              ldb.syntaxErrorOnDebug(String.format("labels not allowed at CATI address variable [%s]", name));
            }
            break;
          case exporttext:
            found = true;
            QTemplate.checkForMultipleDefinition(ldb, "exporttext", getExportText());
            setExportText(ParserTools.getStringParam(tk, ldb));
            break;
          case exporttitle:
            found = true;
            QTemplate.checkForMultipleDefinition(ldb, "exporttitle", getExportTitle());
            setExportTitle(ParserTools.getStringParam(tk, ldb));
            break;
          case json:
            found = true;
            QTemplate.checkForMultipleDefinition(ldb, "json", getJson());
            String jsonstr = ParserTools.getStringParam(tk, ldb);
            setJson(jsonstr);
            // The JSON string is already stored; parsing it as a Map only decides whether to warn,
            // so invalid content is kept.
            try
            {
              StringTools.fromJson(jsonstr, Map.class);
            }
            catch (Exception e)
            {
              ldb.warningOnDebug("Invalid Json content: " + jsonstr);
            }
            break;
          default:
            break;
        }
        if (!found)
        {
          // The first unrelated line is returned to the reader, so the caller parses it as the
          // next definition.
          r.pushback();
          break;
        }
      }
    }
  }

  public ComputeVar(String n, Variable node, InterviewDocument script)
  {
    super(n, script);
    this.node = node;
    asciiFormat = null;
    initialised = false;
  }

  @Override
  public void clear()
  {
    if (!readOnly)
    {
      super.clear();
    }
  }

  @Override
  public ValueHolder getValue()
  {
    return new ValueHolder(node.getValue());
  }

  @Override
  public String getText()
  {
    ValueHolder v = getValue();
    // Falls back to the inherited text when there are no labels or no label matches the current
    // value.
    ValueLabel val = labels != null ? labels.findValueLabel(v) : null;
    return val == null ? super.getText() : val.text();
  }

  @Override
  public void setValue(ValueHolder h)
  {
    if (readOnly)
    {
      return;
    }
    node.setValue(h);
  }

  public void setLabels(LabelGroup labels)
  {
    this.labels = labels;
  }
  @Override
  public void setTranslatable(boolean set)
  {
    super.setTranslatable(set);
    if (labels != null)
    {
      for (TextEntity e : labels.getTextEntities())
      {
        e.setToLrs(set);
      }
    }
  }


  @Override
  public String[] getCSVCells(String langcode)
  {
    String[] strs = { "" };

    ValueHolder state = new ValueHolder(langcode);
    if (state.isSet())
    {
      strs[0] += Variable.floatToDataFormat.format(state.val);
    }
    return strs;
  }

  public String getDefString()
  {
    return Token.getString(defTok);
  }

  /**
   * returns the default ascii output format
   */
  @Override
  public AsciiFormatDescriptor getDefaultAsciiFormat()
  {
    return new AsciiFormatDescriptor(1, 20, "#.######");
  }

  public LabelGroup labels()
  {
    return labels;
  }

  /**
   * Checks if the computed value matches the parameter value.
   * 
   * @param h value to compare with
   */
  @Override
  public boolean hasValue(ValueHolder h)
  {
    return node.hasValue(h);
  }

  @Override
  public boolean isAssignable()
  {
    return node.isAssignable();
  }

  @Override
  public String getValueString()
  {
    return node.getValue().dataString();
  }

  @Override
  public void setStringValue(String value)
  {
    if (!readOnly)
    {
      node.setStringValue(value);
    }
  }

  /**
   * parses the definition on the first call; only plain value nodes stay writable.
   */
  @Override
  public void init()
  {
    if (!initialised)
    {
      initialised = true;
      // A node parsed from defTok replaces any node passed in; if parsing yields null, readOnly
      // stays false.
      if (defTok != null)
      {
        node = ComputeParser.parse(defTok, interview);
      }
      if (node != null)
      {
        node.init();
        readOnly = !(node instanceof CValueNode);
      }
    }
  }

  @Override
  public GtcIncludeMeta createExportedInc(Colmap colmap, StringList incs)
  {
    // A variable with no column map entry produces no include lines and a null meta.
    final ColmapEntry entry = colmap.get(name);
    if (entry == null)
    {
      return null;
    }
    int start = entry.getStartColumn();
    int width = entry.getWidthPerValue();

    // A blank separator line comes first, then for example start 12 and width 20 give "SingleQ X =
    // 12 20;".
    incs.add("");
    String exportName = interview.getExportName(name);
    incs.add(String.format("SingleQ %s = %d %d;", exportName, start, width));
    if (exportText != null)
    {
      incs.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(exportText.toString())));
    }
    if (exportTitle != null)
    {
      incs.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(exportTitle.toString())));
    }
    if (labels != null)
    {
      incs.add("labels=");
      labels.createGESSScript(incs, "");
      incs.add(";");
    }

    GtcIncludeMeta meta = new GtcIncludeMeta();
    meta.getChaptervars().put(exportName, chapter);

    // A labelled variable is listed for header and counts; an unlabelled one is listed only for
    // means.
    if (labels != null)
    {
      meta.getForheader().add(exportName);
      meta.getForcounts().add(exportName);
    }
    else
    {
      meta.getFormeans().add(exportName);
    }

    return meta;
  }
}
