/*
 * Represents one label of a substitution group: an integer value, a display text entity, an
 * optional JSON text entity and a condition built from tokens. Every accessor that reports the
 * value or the text checks the condition's current result, so the node counts only while its
 * condition holds. Its text entities are registered on the interview under keys built from the
 * group name and the value.
 */
package quabedex.interview.variables.named;

import quabedex.base.ParserTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.conditions.SubstitutionConditionNode;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Token;

public class SubstitutionNode
  {

    private boolean isElse;
    private SubstitutionConditionNode condition;
    private TextEntity text;
    private int value;
    private TextEntity json;

    public SubstitutionNode(String catname, int value, String text, Token[] tokens, String jsontext, boolean ie, InterviewDocument interview)
      {
        this.isElse = ie;
        this.condition = new SubstitutionConditionNode(tokens);
        // Key is catname_sn_value, so two labels with the same value in one group share a key.
        this.text = interview.getTextEntities().createTextEntity(catname + "_sn_" + value, text);
        this.value = value;
        if (jsontext != null)
          {
            json = interview.getTextEntities().createTextEntity("json." + catname + "_sn_" + value, jsontext);
            // The JSON entity is set with setToLrs(false). setTranslatable changes only the
            // display text, so the JSON entity keeps this setting.
            json.setToLrs(false);
          }
      }

    public boolean isElse()
      {
        return isElse;
      }

    public void initCondition(InterviewDocument interview)
      {
        condition.init(interview);
      }

    public String getText()
      {
        // Null while the condition is false; SubstitutionList.getText drops such entries.
        return condition.fltValue() ? text.toString() : null;
      }

    public ConditionNode getFlt()
      {
        return condition;
      }

    public boolean getFltValue()
      {
        return condition.fltValue();
      }

    public void setTranslatable(boolean translatable)
      {
        if (text != null)
          {
            text.setToLrs(translatable);
          }
      }

    public TextEntity getNodeText()
      {
        return text;
      }

    public int getValue()
      {
        return value;
      }

    public boolean hasValueBetween(ValueHolder lower, ValueHolder upper)
      {
        // When only one bound is missing, the result is false. When both are missing, the result
        // is true only if the condition is false. Otherwise the range is inclusive: value 3 with
        // bounds 1 and 3 is a hit, provided the condition holds.
        if (lower.isMissing() != upper.isMissing())
          {
            return false;
          }
        if (lower.isMissing())
          {
            return !condition.fltValue();
          }
        boolean hit = value >= lower.getValue() && value <= upper.getValue();
        return hit && condition.fltValue();
      }

    public String getDataString()
      {
        // Empty while the condition is false, which lets SubstitutionList.getValueString skip the
        // node.
        return condition.fltValue() ? Variable.floatToDataFormat.format(value) : "";
      }

    public boolean hasValue(int value)
      {
        return this.value == value && condition.fltValue();
      }

    public int getColLen()
      {
        // Counts decimal digits plus any minus sign, e.g. 7 gives 1, 10 gives 2, 999 gives 3.
        return String.valueOf(value).length();
      }

    public String createGESSScript()
      {
        // Ignores the condition. Value 2 with text Yes gives 2 "Yes" after invalid characters are
        // removed.
        return value + " \"" + ParserTools.removeInvalidChars(text.toString()) + "\"";
      }

    public String json(boolean raw)
      {
        if (json == null)
          {
            return "";
          }
        // raw selects the definition string, otherwise the entity's string form. A null result, or
        // an absent JSON entity, gives an empty string.
        String get = raw ? json.getDefString() : json.toString();
        return get != null ? get : "";
      }

  }
