/*
 * Parses a group definition from a script reader into SubstitutionNodes, each holding a label
 * value, a text, an optional JSON attribute and a filter condition. The group's value is derived
 * from whichever conditions currently hold. The constructor consumes consecutive "labels" and
 * "insert" lines and pushes back the first line that is neither. A label marked "else" becomes a
 * separate fallback node. The value methods share one rule: if an else node exists and no ordinary
 * node's condition is true, the else node alone stands for the value; otherwise the true ordinary
 * nodes do. init prepares every condition once, and the export methods size their CSV, JSON and
 * MultiQ output by the number of parsed labels.
 */
package quabedex.interview.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.DATATYPE;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.InterviewTextEntities;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.singletons.TrueToken;

public class SubstitutionList extends NamedVariable
  {

    /**
     * Fallback label. A later else label replaces it through addNode.
     */
    private SubstitutionNode elseNode;
    /**
     * Ordinary, non-else labels in the order they were parsed.
     */
    private final ArrayList<SubstitutionNode> nodeList = new ArrayList<>(1);
    /**
     * Incremented on every addNode call, including else labels. getSize returns it, and it sets
     * the number of CSV and JSON export slots.
     */
    private int size = 0;
    private boolean initialised;
    /**
     * Set only by a valid insert line. When null, getText uses ", " in their place.
     */
    private TextEntity split, conclusion;

    public SubstitutionList(String groupname, IQdotScriptReader gf, InterviewDocument interview)
      {
        super(groupname, interview);
        type = VARTYPE.GROUP;
        initialised = false;
        ApplicationContext ctx = interview.getApplicationContext();
        // Set by an else keyword and applied to the label currently being gathered. It is reset
        // once the next label code is read.
        boolean isElse = false;
        while (gf.hasMore())
          {
            Token[] toks = gf.getTokens().getTokenArray();
            if (toks != null && (toks.length > 0))
              {
                // The key is lowercased, so the keyword is matched regardless of case.
                String key = toks[0].toLowerCase();
                // set when the line is a valid labels or insert statement
                boolean accepted = false;
                if (key.equals("labels"))
                  {
                    // A labels keyword without an assignment leaves accepted false, so the line is
                    // pushed back and parsing of the group ends.
                    if (toks[1].isAssign())
                      {
                        accepted = true;
                        Token[] fltToks = null;
                        String content = null;
                        int i, len = toks.length;
                        // Stays -1 until the first label code is read. It is used in the debug
                        // messages for attributes that appear before any code.
                        int label = -1;
                        String text = null;
                        i = 2;
                        // Attributes following a label code are gathered until the next code
                        // arrives, and that next code flushes the gathered label through addNode.
                        // For "labels = 1 "A" (x) 2 "B" else", reading 2 adds label 1 with text A
                        // and condition x. The call after the loop then adds label 2, B, as the
                        // else node with an always-true condition.
                        while (i < len)
                          {
                            if (toks[i].isQuote())
                              {
                                text = toks[i].getText();
                              }
                            else if (toks[i].isText("flt"))
                              {
                                // The flt keyword may be followed by an optional "=", and must
                                // then be followed by a parenthesised condition.
                                i++;
                                if (toks[i].isAssign())
                                  {
                                    i++;
                                  }
                                if (toks[i].isParentheses())
                                  {
                                    // Only the first condition of a label is kept; a second one is
                                    // ignored, with an error shown only in debug mode.
                                    if (fltToks != null)
                                      {
                                        if (ctx.debug())
                                          {
                                            ctx.syntaxError(groupname + "." + label + ": Overriding flt statements.");
                                          }
                                      }
                                    else
                                      {
                                        fltToks = toks[i].toArray();
                                      }
                                  }
                                else
                                  {
                                    if (ctx.debug())
                                      {
                                        ctx.syntaxError("invalid group flt statement");
                                      }
                                    // the current token is examined again
                                    continue;
                                  }
                              }
                            else if (toks[i].isParentheses())
                              {
                                if (fltToks != null)
                                  {
                                    if (ctx.debug())
                                      {
                                        ctx.syntaxError(groupname + "." + label + ": Overriding flt statements.");
                                      }
                                  }
                                else
                                  {
                                    fltToks = toks[i].toArray();
                                  }
                              }
                            else if (toks[i].isText(SCRIPT_COMMAND.json.name()))
                              {
                                // Accepted form is json = content. The content is only checked by
                                // parsing it as a Map: invalid JSON produces a warning in debug
                                // mode but is still stored. i is left on the token after the
                                // content.
                                i++;
                                if (toks[i].isAssign())
                                  {
                                    i++;
                                    content = toks[i].getText();
                                    i++;
                                    try
                                      {
                                        StringTools.fromJson(content, Map.class);
                                      }
                                    catch (Exception e)
                                      {
                                        if (ctx.debug())
                                          {
                                            ctx.warning(groupname + "." + label + ": Invalid Json content: " + content);
                                          }
                                      }
                                  }
                                else
                                  {
                                    if (ctx.debug())
                                      {
                                        ctx.warning(groupname + "." + label + ": Json attribute missing '='");
                                      }
                                  }
                                // the current token is examined again
                                continue;
                              }
                            else if (toks[i].isText("else"))
                              {
                                i++;
                                if (fltToks != null)
                                  {
                                    if (ctx.debug())
                                      {
                                        ctx.syntaxError(groupname + "." + label + ": Overriding flt statements.");
                                      }
                                  }
                                else
                                  {
                                    // An else label without its own condition gets a single
                                    // always-true token, so its condition holds.
                                    fltToks = new Token[]
                                      {TrueToken.getInstance()};
                                  }
                                // A second else label still replaces the first when it is flushed;
                                // the clash is only reported in debug mode.
                                if (elseNode != null && ctx.debug())
                                  {
                                    ctx.syntaxError(groupname + "." + label + ": Overriding else-label.");
                                  }
                                isElse = true;
                                // the current token is examined again
                                continue;
                              }
                            else
                              {
                                // The minus is stepped over, so "- 3" is read as label 3, after a
                                // debug-mode error.
                                if (toks[i].is(Tok.MINUS))
                                  {
                                    i++;
                                    if (ctx.debug())
                                      {
                                        ctx.syntaxError(String.format("group [%s]: Negative labelcodes are not allowed", name));
                                      }
                                  }
                                // False only when the code is the first token at index 2, where
                                // nothing has been gathered yet. Any later code first flushes the
                                // label collected so far.
                                if (i > 2)
                                  {
                                    addNode(label, text, fltToks, isElse, content, ctx);
                                  }
                                // Stays 1 if toInt fails. In that case label keeps its previous
                                // value, and the failure is reported only in debug mode.
                                int ie = 1;
                                try
                                  {
                                    label = toks[i].toInt();
                                    ie = 0;
                                  }
                                catch (Exception e)
                                  {
                                  }
                                if (ctx.debug())
                                  {
                                    if (ie != 0 || label < 0)
                                      {
                                        ctx.syntaxError(String.format("invalid group definition [%s]", name));
                                      }
                                    // Only ordinary labels that were already flushed are compared;
                                    // the else label is not checked.
                                    if (hasLabelValue(label))
                                      {
                                        ctx.syntaxError(String.format("duplicate label value %d in group %s", label, name));
                                      }
                                  }
                                // Text resets to an empty string, so a code without quoted text
                                // gets empty text rather than null.
                                text = "";
                                fltToks = null;
                                isElse = false;
                                content = null;
                              }
                            i++;
                          }
                        // Flushes the label still being gathered when the token line ends.
                        addNode(label, text, fltToks, isElse, content, ctx);
                      }
                    else
                      {
                        if (ctx.debug())
                          {
                            ctx.syntaxError(toks[0].getText());
                          }
                      }
                  }
                if (key.equals("insert"))
                  {
                    boolean err = true;
                    // Exactly five tokens are required: "=", a quoted separator, a comma and a
                    // quoted last separator. Anything else is reported in debug mode and, unless
                    // the line was also a labels line, ends the group.
                    if (toks.length == 5)
                      {
                        // insert => "[[trennwort]]" , "[[letztes trennwort]]";
                        if (toks[1].isAssign() && toks[2].isQuote() && toks[3].isComma() && toks[4].isQuote())
                          {
                            err = false;
                            accepted = true;
                            InterviewTextEntities iet = interview.getTextEntities();
                            split = iet.createTextEntity(groupname + "_ti_separator", toks[2].getText());
                            conclusion = iet.createTextEntity(groupname + "_ti_conclusion", toks[4].getText());
                          }
                      }
                    if (ctx.debug() && err)
                      {
                        ctx.syntaxError("Bad syntax 'insert' at group " + name);
                      }
                  }
                // Returning the line to the reader lets the caller parse it as the next statement.
                // Lines with no tokens are skipped without ending the group.
                if (!accepted)
                  {
                    gf.pushback();
                    break;
                  }
              }
          }
        setAsciiFormat(null);
        setScriptCreator(null);
      }

    private void addNode(int label, String text, Token[] fltToks, boolean isElse, String json, ApplicationContext ctx)
      {
        // A missing condition is only reported; the node is still created.
        if (fltToks == null || fltToks.length == 0)
          {
            ctx.syntaxErrorOnDebug(String.format("%s.%d missing condition", name, label));
          }
        if (isElse)
          {
            elseNode = new SubstitutionNode(name, label, text, fltToks, json, true, interview);
            size++;
          }
        else
          {
            size++;
            nodeList.add(new SubstitutionNode(name, label, text, fltToks, json, isElse, interview));
          }
      }

    private boolean hasLabelValue(int value)
      {
        for (SubstitutionNode node : nodeList)
          {
            if (node.getValue() == value)
              {
                return true;
              }
          }
        return false;
      }

    public SubstitutionNode getElseNode()
      {
        return elseNode;
      }

    /**
     * Uses one slot per parsed label, each as wide as the widest label code.
     */
    @Override
    public AsciiFormatDescriptor getDefaultAsciiFormat()
      {
        return new AsciiFormatDescriptor(getSize(), getColLen(), "0", DATATYPE.m);
      }

    /**
     * Return the length of the numeric representation of the highest value
     * that may be returned
     */
    public int getColLen()
      {
        // Gives the widest label among the else node and the ordinary nodes. Labels 5 and 12 with
        // else 99 give 2, and a group with no labels gives 0.
        int highest = 0;
        if (elseNode != null)
          {
            highest = elseNode.getColLen();
          }
        for (SubstitutionNode node : nodeList)
          {
            int l = node.getColLen();
            if (l > highest)
              {
                highest = l;
              }
          }
        return highest;
      }

    @Override
    public String[] getCSVHeader()
      {
        // Builds one-based names; export name grp with size 3 gives $Mgrp_1, $Mgrp_2 and $Mgrp_3.
        String[] result = new String[getSize()];
        for (int i = 1; i <= getSize(); i++)
          {
            result[i - 1] = "$M" + getExportName() + "_" + i;
          }
        return result;
      }

    @Override
    public String[] getCSVCells(String valueString)
      {
        // Fills slots by position from the space-separated data string. A slot is kept only if its
        // integer value is one of this group's labels, and missing or unknown entries become empty
        // cells. Labels 1, 2 and 5 with the value "2 5" give 2, 5 and an empty cell.
        List<Integer> labelList = getAllLabels();
        String[] result = new String[getSize()];
        String[] valueEntities = valueString.split(" ");
        for (int i = 0; i < getSize(); i++)
          {
            ValueHolder hv = ValueHolder.createWithMissing();
            if (valueEntities.length > i)
              {
                hv.loadDataString(valueEntities[i]);
              }
            if (!labelList.contains((int) hv.getValue()))
              {
                hv = ValueHolder.createWithMissing();
              }
            result[i] = !hv.isMissing() ? Variable.floatToDataFormat.format(hv.getValue()) : "";
          }
        return result;
      }

    /**
     * Returns the ordinary labels in parse order, followed by the else label.
     */
    public List<Integer> getAllLabels()
      {
        List<Integer> allLabels = new LinkedList<>();
        for (SubstitutionNode node : nodeList)
          {
            allLabels.add(node.getValue());
          }
        if (elseNode != null)
          {
            allLabels.add(elseNode.getValue());
          }

        return allLabels;
      }

    /**
     * Applies the same slot filtering as getCSVCells to the current value string. Ids are
     * one-based, and missing slots carry a null value.
     */
    @Override
    public List<JsonDataEntity> getJsonDataEntities()
      {
        List<JsonDataEntity> jsonEntities = new ArrayList<>(getSize());
        List<Integer> labelList = getAllLabels();
        String valueString = getValueString();
        String[] valueEntities = valueString.split(" ");
        for (int i = 0; i < getSize(); i++)
          {
            ValueHolder hv = ValueHolder.createWithMissing();
            if (valueEntities.length > i)
              {
                hv.loadDataString(valueEntities[i]);
              }
            if (!labelList.contains((int) hv.getValue()))
              {
                hv = ValueHolder.createWithMissing();
              }
            String id = getExportName() + "_" + (i + 1);
            String value = hv.isNotMissing() ? Variable.floatToDataFormat.format(hv.getValue()) : null;
            jsonEntities.add(new JsonDataEntity(DATATYPE.m, id, value));
          }
        return jsonEntities;
      }

    /**
     * True as soon as any ordinary node's condition holds. The else node is never considered here.
     */
    public boolean hasValidLabels()
      {
        for (SubstitutionNode node : nodeList)
          {
            if (node.getFltValue())
              {
                return true;
              }
          }
        return false;
      }

    @Override
    public void setTranslatable(boolean translatable)
      {
        if (split != null)
          {
            split.setToLrs(translatable);
          }
        if (conclusion != null)
          {
            conclusion.setToLrs(translatable);
          }
        if (elseNode != null)
          {
            elseNode.setTranslatable(translatable);
          }
        for (SubstitutionNode node : nodeList)
          {
            node.setTranslatable(translatable);
          }
      }

    @Override
    public boolean valueEqualTo(ValueHolder value)
      {
        // A missing value never matches.
        if (value.isMissing())
          {
            return false;
          }
        int v = (int) value.getValue();
        if (elseNode != null)
          {
            // When the else node stands for the value, only its label counts. Otherwise the value
            // matches if any ordinary node with that label has a true condition.
            if (nodeList.isEmpty() || !hasValidLabels())
              {
                return elseNode.getValue() == v;
              }
          }
        for (SubstitutionNode node : nodeList)
          {
            if (node.hasValue(v))
              {
                return true;
              }
          }
        return false;
      }

    /**
     * The labels of all true ordinary nodes are summed, so labels 1, 2 and 4 with 1 and 4 true
     * give 5. With no true node and no else node, the result is 0.
     */
    @Override
    public ValueHolder getValueHolder()
      {
        if (elseNode != null)
          {
            if (nodeList.isEmpty() || !hasValidLabels())
              {
                return new ValueHolder(elseNode.getValue());
              }
          }
        int get = 0;
        for (SubstitutionNode node : nodeList)
          {
            if (node.getFltValue())
              {
                get += node.getValue();
              }
          }
        return new ValueHolder(get);
      }

    @Override
    public int getNum()
      {
        // Counts the true ordinary nodes. When none is true and an else node exists, the count is
        // 1.
        int get = 0;
        for (SubstitutionNode node : nodeList)
          {
            if (node.getFltValue())
              {
                get++;
              }
          }
        return get == 0 && elseNode != null ? 1 : get;
      }

    @Override
    @Deprecated
    public int getSize()
      {
        // Gives the number of parsed labels, including the else label, not the number currently
        // true.
        return size;
      }

    @Override
    public ValueHolder getMax()
      {
        if (elseNode != null)
          {
            if (nodeList.isEmpty() || !hasValidLabels())
              {
                return new ValueHolder(elseNode.getValue());
              }
          }
        // Nodes not above the current highest are skipped before their condition is evaluated.
        // With no true node the result is 0 rather than missing.
        Integer highest = null;
        for (SubstitutionNode node : nodeList)
          {
            if (highest != null && node.getValue() <= highest)
              {
                continue;
              }
            if (node.getFltValue())
              {
                highest = node.getValue();
              }
          }
        ValueHolder max = new ValueHolder(0.0d);
        if (highest != null)
          {
            max.setValue(highest);
          }
        return max;
      }

    @Override
    public boolean hasValueBetween(ValueHolder lower, ValueHolder upper)
      {
        // Each node applies its own range and condition check; one hit is enough.
        if (elseNode != null)
          {
            if (nodeList.isEmpty() || !hasValidLabels())
              {
                return elseNode.hasValueBetween(lower, upper);
              }
          }
        for (SubstitutionNode node : nodeList)
          {
            if (node.hasValueBetween(lower, upper))
              {
                return true;
              }
          }
        return false;
      }

    @Override
    public String getText()
      {
        // A null else text becomes an empty string.
        if (elseNode != null)
          {
            if (nodeList.isEmpty() || !hasValidLabels())
              {
                String elseText = elseNode.getText();
                return elseText != null ? elseText : "";
              }
          }
        StringBuilder text = new StringBuilder();
        String middle = this.split == null ? ", " : this.split.getText(false, false);
        String last = conclusion == null ? ", " : conclusion.getText(false, false);

        List<String> l = new ArrayList<>();
        for (SubstitutionNode node : nodeList)
          {
            String t = node.getText();
            if (t != null)
              {
                l.add(t);
              }
          }

        // nlen counts the texts still to come. With texts A, B and C, a separator of "; " and a
        // conclusion of " and ", the result is "A; B and C". After A, nlen is 2, so the middle
        // separator is used; after B it is 1, so the conclusion is used; after C it is 0, so
        // nothing is appended.
        int nlen = l.size();
        for (String c : l)
          {
            if (c != null)
              {
                nlen--;
                text.append(c).append(nlen > 1 ? middle : (nlen > 0 ? last : ""));
              }
            else
              {
                nlen--;
              }
          }
        return text.toString();
      }

    @Override
    public String getValueString()
      {
        // Only true ordinary nodes give non-empty data strings. For example, labels 1 and 4 true
        // give "1 4".
        StringJoiner sj = new StringJoiner(" ");
        for (SubstitutionNode node : nodeList)
          {
            String dataString = node.getDataString();
            if (!dataString.isEmpty())
              {
                sj.add(dataString);
              }
          }
        if (elseNode != null)
          {
            // The else label is appended only when no ordinary node holds, including when there
            // are no ordinary nodes.
            String elseValue = !nodeList.isEmpty() && hasValidLabels() ? "" : elseNode.getDataString();
            if (!elseValue.isEmpty())
              {
                sj.add(elseValue);
              }
          }
        return sj.toString();
      }

    @Override
    public void init()
      {
        // Repeated calls do nothing, so each condition is initialised once.
        if (initialised)
          {
            return;
          }
        initialised = true;
        nodeList.forEach((node)
                ->
          {
            node.initCondition(interview);
          });
        if (elseNode != null)
          {
            elseNode.initCondition(interview);
          }
      }

    @Override
    public GtcIncludeMeta createExportedInc(Colmap columnMap, StringList includeList)
      {
        // An unmapped group adds no lines and returns null.
        ColmapEntry columnEntry = columnMap.get(name);
        if (columnEntry == null)
          {
            return null;
          }
        int col = columnEntry.getStartColumn();
        int wdt = columnEntry.getWidthPerValue();
        int num = columnEntry.getNumValues();
        includeList.add("");
        String guinam = interview.getExportName(name);
        // The total width is the number of values times the width per value. For example, col 10,
        // 3 values of width 2 give "MultiQ g = 10 6 2;". The empty line added just before
        // separates this block.
        includeList.add("MultiQ " + guinam + " = " + col + " " + (num * wdt) + " " + wdt + ";");
        if (exportText != null)
          {
            includeList.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(exportText.toString())));
          }
        if (exportTitle != null)
          {
            includeList.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(exportTitle.toString())));
          }
        // Each label line lists every parsed label, whatever its condition, with the else label
        // last; the closing ";" ends the list.
        includeList.add("labels=");
        for (SubstitutionNode subnode : nodeList)
          {
            includeList.add(subnode.createGESSScript());
          }
        if (elseNode != null)
          {
            includeList.add(elseNode.createGESSScript());
          }
        includeList.add(";");
        GtcIncludeMeta meta = new GtcIncludeMeta();
        // Unlike SingleValueVariable, this always returns metadata. It records the chapter and
        // adds the group to both the count and header lists.
        meta.getChaptervars().put(guinam, chapter);
        meta.getForcounts().add(guinam);
        meta.getForheader().add(guinam);
        return meta;
      }

    public List<SubstitutionNode> getNodeList()
      {
        // Returns the internal list itself, so changes through it alter this group.
        return nodeList;
      }

  }
