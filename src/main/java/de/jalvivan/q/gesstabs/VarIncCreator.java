/*
 * Builds the text of a variable include file in two ways. createAdvanced mirrors the routing tree
 * as VarIncExportNode objects, carrying exported filters along, and lets the root write nested
 * filter blocks. createLegacy walks a flat variable collection and writes each short name once.
 * Both append to the caller's StringList and return the merged GtcIncludeMeta of all generated
 * variables.
 */
package de.jalvivan.q.gesstabs;

import java.util.Collection;
import java.util.LinkedList;

import quabedex.base.StringList;
import quabedex.base.colmap.Colmap;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.questions.Question;
import quabedex.interview.routing.RoutingNode;
import quabedex.interview.screens.QScreen;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;

public class VarIncCreator
{
  private static VarIncExportNode create(RoutingNode routingnode)
  {
    return create(routingnode, null);
  }

  /**
   * @param routingnode: the node to be exported
   * @param parent 
   */
  private static VarIncExportNode create(RoutingNode routingnode, VarIncExportNode parent)
  {
    ConditionNode fltConditionNode = routingnode.getFlt();
    String gtcScriptString = null;
    String fltText = null;

    // A filter is taken only if the condition node exists and agrees to export it; otherwise the
    // node gets an empty filter.
    if ((fltConditionNode != null) && fltConditionNode.exportFlt())
    {
      gtcScriptString = fltConditionNode.getGTCScriptString();
      fltText = fltConditionNode.getFltText();
    }

    VarIncExportNode node = new VarIncExportNode(parent, routingnode.getName(), gtcScriptString);
    node.setFltText(fltText);
    // For a final routing node, the node built above is replaced by one named after its screen and
    // carrying the screen's filter, so the routing node's own filter does not reach the output.
    if (routingnode.isNotFinal())
    {
      // node with childNodes
      for (RoutingNode child : routingnode.getChildren())
        node.addChild(create(child, node));
    } else
    {
      // node with nothing but Questions
      QScreen screen = routingnode.getScreen();
      String screenName = screen.getName();
      String screenGtcScriptString = null;
      String screenFltText = null;
      fltConditionNode = screen.getFlt();
      if ((fltConditionNode != null) && fltConditionNode.exportFlt())
      {
        screenGtcScriptString = fltConditionNode.getGTCScriptString();
        screenFltText = fltConditionNode.getFltText();
      }

      node = new VarIncExportNode(parent, screenName, screenGtcScriptString);
      node.setFltText(screenFltText);
      for (Question question : screen.getQuestionList())
      {
        node.addChild(new VarIncExportNode(node, question));
      }
    }

    return node;
  }

  public static GtcIncludeMeta createAdvanced(VarIncSettings vi, StringList varinc, Colmap colmap, RoutingNode routingnode)
  {
    return create(routingnode).createVarInc(vi, varinc, "", colmap);
  }

  public static GtcIncludeMeta createLegacy(VarIncSettings vi, Collection<NamedVariable> list_nv, StringList varinc, Colmap colmap)
  {
    GtcIncludeMeta meta = new GtcIncludeMeta();
    LinkedList<String> processedVarsList = new LinkedList<>();
    int dotIndex, linesBefore;
    String shortname;
    for (NamedVariable namedVariable : list_nv)
    {
      // only the part before the first dot is used as name
      shortname = namedVariable.name;
      // Only a dot after the first character shortens the name: q5.1 and q5.2 both become q5, so
      // only the first of them generates script, while a name starting with a dot is kept whole.
      dotIndex = namedVariable.name.indexOf(".");
      
      if (dotIndex > 0)
        shortname = shortname.substring(0, dotIndex);

      // Open-label variables are skipped before their short name is recorded, so they never block
      // a later variable with the same short name.
      if (namedVariable.getType() == Variable.VARTYPE.OPENLABEL)
        continue;
      if (!processedVarsList.contains(shortname))
      {
        // not processed yet
        linesBefore = varinc.size(); // the number of lines in the var collector
        processedVarsList.add(shortname);
        GtcIncludeMeta preparedMeta = namedVariable.createGESSScript(vi, varinc, colmap, "", false);
        meta.merge(preparedMeta);
        // extra linefeed after each variable that added lines
        if (varinc.size() > linesBefore)
          varinc.add("");
      }
    }
    return meta;
  }
}
