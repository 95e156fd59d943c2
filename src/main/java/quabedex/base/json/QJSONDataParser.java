/*
 * Reads survey data from JSON text into an interview document's variables. Two top-level keys are
 * recognized: "variables", an object that maps names to values, and "rvars", an array of name and
 * value objects in the raw data layout. Other keys are ignored, and names the document does not
 * know are skipped.
 */
package quabedex.base.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;

public class QJSONDataParser
{

  /**
   * parses the given survey data from a JSON string
   * @param surveyData the data as JSON in standard format, the format is defined as (example for string, boolean, float question)
   * {"variables":{"q1":"firstline\nsecond line str q1","q2":false,"q3":2.000000}}
   * @param oDoc the interview document receiving the values
   * @throws JSONException
   */
  public static void parseString(String surveyData, InterviewDocument oDoc) throws JSONException
  {
    JSONObject oContent= new JSONObject(surveyData);
    parseJSONObject(oContent,oDoc);
  }

  /**
   * Behaves exactly like parseString, because parseJSONObject detects either layout by its key.
   */
  public static void parseRawString(String surveyData, InterviewDocument oDoc) throws JSONException
  {
    JSONObject oContent= new JSONObject(surveyData);
    parseJSONObject(oContent,oDoc);
  }

  public static void parseJSONObject(JSONObject jsonObject,InterviewDocument oDoc) throws JSONException
  {
    String[] names = getNames(jsonObject);
    for (String nextObjectName: names)
    {
      if (nextObjectName.equals("variables"))
      {
        Object variableList = jsonObject.get(nextObjectName);
        // The check is an exact class comparison, so a value of any other type under this key is
        // silently ignored.
        if (variableList.getClass() == JSONObject.class)
        {
          JSONObject varKey = (JSONObject) variableList;
          parseVariables(varKey,oDoc);
        }
      }
      if (nextObjectName.equals("rvars"))
      {
        Object variableList = jsonObject.get(nextObjectName);
        if (variableList.getClass() == JSONArray.class)
        {
          JSONArray varKey = (JSONArray) variableList;
          parseRawVariables(varKey,oDoc);
        }
      }
    }

  }

  public static void parseRawVariables(JSONArray jsonKey, InterviewDocument document) throws JSONException
  {
    final int length = jsonKey.length();
    for (int i=0;i<length;i++)
    {
      // Each element must be an object. getString throws JSONException when the name or value key
      // is missing.
      JSONObject next=(JSONObject) jsonKey.get(i);

      String varName = next.getString("name");
      String value = next.getString("value");
      if (varName!=null && value!=null)
      {
        Variable var=document.getVariable(varName);
        if (var!=null)
        {
          var.setStringValue(value);
        }
      }
    }
  }

  public static void parseVariables(JSONObject varKey,InterviewDocument oDoc) throws JSONException
  {
    String[] key_s = getNames(varKey);
    for (String nextKey: key_s)
    {
      Object valObject=varKey.get(nextKey);
      NamedVariable var = oDoc.getVariable(nextKey);
      if (var!=null)
      {
        // An array variable accepts only a JSON array; a scalar given for an array variable is
        // ignored.
        if (var.isArray())
        {
          if (valObject.getClass()==JSONArray.class)
          {
            JSONArray varData=(JSONArray)valObject;
            parseArrayVar((QArray)var,varData);
          }
        }
        else
          parseVarData(var,valObject);
      }// end var !=null
    }// loop nextKey
  }

  public static void parseVarData(NamedVariable var,Object valObject)
  {
    // Strings and booleans go through the text setter, so false is stored as "false". A JSON null
    // leaves the variable unchanged, and any other value, such as 2.0, is parsed as a number.
    if (valObject.getClass()==String.class || valObject instanceof Boolean)
    {
      var.setStringValue(valObject.toString());
    }
    else if (!JSONObject.NULL.equals(valObject))
    {
      double nval = Double.parseDouble(valObject.toString());
      var.setValueHolder(new ValueHolder(nval));
    }
  }

  public static void parseArrayVar(QArray v,JSONArray array) throws JSONException
  {
    // The array is cleared first. Elements are then stored at positions starting from 1, so JSON
    // index 0 goes to position 1.
    v.clear();
    final int len = array.length();
    for (int i=0;i<len;i++)
    {
      Object oelem = array.get(i);
      double nval = Double.parseDouble(oelem.toString());
      v.setValue(new ValueHolder(nval), i+1);
    }
  }

  /** The keys of the object (JSONObject.getNames is missing from Android's org.json). */
  private static String[] getNames(JSONObject jsonObject)
  {
    java.util.List<String> names = new java.util.ArrayList<>();
    java.util.Iterator<String> keys = jsonObject.keys();
    while (keys.hasNext())
      names.add(keys.next());
    return names.toArray(new String[0]);
  }
}
