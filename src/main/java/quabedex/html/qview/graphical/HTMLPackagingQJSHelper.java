/*
 * Generates the header JavaScript for a packaging question. It writes one array of hidden-input
 * names per registered group and an array of those arrays. It adds a function that shows an item's
 * image on its group layer and records its value, and another that switches the visible label
 * group. Groups must be registered with addInputGroup before addHeader, since the k-th registered
 * list becomes group k.
 */
package quabedex.html.qview.graphical;

import java.util.LinkedList;

import quabedex.base.StringList;

/**
 * Helper class for the JS related part of packaging questions.
 */
class HTMLPackagingQJSHelper {

  private String qn;
  private LinkedList<StringList> inputGroups;
  private int fadeTime;

  HTMLPackagingQJSHelper(String qn, int fadeTime){
    this.qn = qn;
    inputGroups = new LinkedList<>();
    this.fadeTime = fadeTime;
  }

  public void addInputGroup(StringList inputNames){
    inputGroups.add(inputNames);
  }

  public void addHeader(StringList out){
    String temp = "  var " + qn + "_groups = new Array(";
    StringList group;
    // Example: with qn q1 and two groups, this writes q1_group_1, q1_group_2 and var q1_groups =
    // new Array(q1_group_1, q1_group_2);.
    for(int i=0; i < inputGroups.size();){
      group = inputGroups.get(i);
      String temp2 = "  var " + qn + "_group_" + (i+1) + " = new Array(";
      group.reset();
      while(group.hasNext()){
        temp2 = temp2.concat("\"" + group.next() + "\"");
        if(group.hasNext()){
          temp2 = temp2.concat(", ");
        }
      }
      out.add(temp2.concat(");"));
      temp = temp.concat(qn + "_group_" + (i+1));
      ++i;
      if(i < inputGroups.size()){
        temp = temp.concat(", ");
      }
    }
    out.add(temp.concat(");"));
    out.add("  function " + qn + "_showPackageItem(id, pic, hiInp, val, grp){");
    // Group numbers start at 1, so grp-1 indexes the array built above.
    out.add("    var group = " + qn + "_groups[grp-1];");
    // Selecting an item sets every hidden input of its group to 0 before setting its own, so at
    // most one value per group is kept. The layer is hidden before the image swap so that fadeIn
    // can animate it.
    out.add("    for(var i=0; i < group.length; i++){");
    out.add("      document.getElementsByName(group[i])[0].value = 0;");
    out.add("    }");
    out.add("    $(\"#\"+id)[0].style.display = \"none\";");
    out.add("    $(\"#\"+id)[0].style.backgroundImage = \"url(\"+pic+\")\";");
    out.add("    $(\"#\"+id).fadeIn(" + fadeTime + ");");
    out.add("    document.getElementsByName(hiInp)[0].value = val;");
    out.add("  }");
    out.add("  function " + qn + "_fade(group){");
    // Hides every group container, then reveals the chosen one and fades its labels in over 500
    // ms.
    out.add("    for(var i=1; i<=" + qn + "_groups.length; i++){");
    out.add("      document.getElementById(\"" + qn + "_div_group_\"+i).style.display = \"none\";");
    out.add("    }");
    out.add("    $(\"." + qn + "_labels_group_\"+group).css(\"display\",\"none\");");
    out.add("    $(\"#" + qn + "_div_group_\"+group)[0].style.display = \"inline-block\";");
    out.add("    $(\"." + qn + "_labels_group_\"+group).fadeIn(500);");
    out.add("  }");
  }


}
