package de.jalvivan.q.gesstabs;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.StringList;
import quabedex.base.colmap.Colmap;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.questions.GridQ;
import quabedex.interview.questions.MultiGridQ;
import quabedex.interview.questions.Question;
import quabedex.interview.questions.SingleGridQ;
import quabedex.interview.variables.named.NamedVariable;

/**
 * takes over the filters associated with Questions and RoutingNodes and
 * their FltText's if there are any. And FullName...
 *
 */
public class VarIncExportNode
{
  public enum NODETYPE
  {
    NODE, QUESTION
  }

  private NODETYPE type = NODETYPE.NODE;
  private VarIncExportNode parent;
  private String name;
  private String flt;
  private String fltText;
  private List<VarIncExportNode> children;
  private Question question;

  /*
   * VarIncExportNode for Block (routing nodes and screens)
   */
  public VarIncExportNode(VarIncExportNode parent, String name, String flt)
  {
    this.parent = parent;
    this.name = name;
    // A null filter is stored as "", so later code can test isEmpty() without a null check.
    this.flt = flt == null ? "" : flt.trim();
    children = new LinkedList<>();
  }

  /*
   * VarIncExportNode for Questions
   */
  public VarIncExportNode(VarIncExportNode parent, Question question)
  {
    this.type = NODETYPE.QUESTION;
    this.question = question;
    this.parent = parent;
    name = question.getName();

    flt = "";
    ConditionNode conditionNode = question.flt();
    if ((conditionNode != null) && conditionNode.exportFlt())
    {
      // The question filter is stored untrimmed, unlike the block constructor.
      flt = conditionNode.getGTCScriptString();
      setFltText(conditionNode.getFltText());
    }
    children = new LinkedList<>();
  }
  
  /**
   * creates a block node without parent
   * @param name
   * @param flt
   */
  public VarIncExportNode(String name, String flt)
  {
    this(null, name, flt);
  }

  public void addChild(VarIncExportNode node)
  {
    children.add(node);
    // The parent given to the constructor is overwritten by the node that adopts the child.
    node.parent = this;
  }

  /**
   * @param vi 
   * @param varinc: returns linewise the BLOCK FILTER text structure
   * @param indentation: the indentation from higher levels
   * @param colmap
   */
  public GtcIncludeMeta createVarInc(VarIncSettings vi, StringList varinc, String indentation, Colmap colmap)
  {
    GtcIncludeMeta meta = new GtcIncludeMeta();
    String indent = "";
    // A filter wraps the output in setfilter/endfilter and indents everything inside by two more
    // spaces. For example, indentation "  ", name B, text T and filter x=1 give the line `
    // setfilter B text "T" = x=1;`.
    if (!flt.isEmpty())
    {
      String fltTxt = (fltText == null ? "" : " text \"" + fltText + "\"");
      varinc.add(String.format("%ssetfilter %s%s = %s;", indentation, name, fltTxt, flt));
      indent = "  ";
    }
    if (this.isQuestionNode())
    {
      // Grid questions are exported as one script for the whole question. Other questions get one
      // script per variable, with a blank line between them but not after the last one.
      if ((this.question instanceof SingleGridQ) || (this.question instanceof MultiGridQ))
      {
        StringList list = new StringList();
        meta.merge(((GridQ) this.question).createScript(vi, list, colmap, null, indentation + indent, true));
        list.reset();
        while (list.hasNext())
          varinc.add(list.next());
      } else
      {
        List<NamedVariable> vars = new LinkedList<>();
        question.getVarList(vars);
        int lastNr = vars.size() - 1;
        NamedVariable nv;
        for (int nr = 0; nr <= lastNr; nr++)
        {
          StringList list = new StringList();
          nv = vars.get(nr);
          meta.merge(nv.createGESSScript(vi, list, colmap, indentation + indent, true));
          list.reset();
          while (list.hasNext())
            varinc.add(list.next());
          if (nr < lastNr)
            varinc.add("");
        }
      }
      // extra line feed after question(s)
      varinc.add("");
    } else // this node is a ScreenNode or FilterNode
    {
      // Children of a question node are never exported.
      for (VarIncExportNode son : children)
      {
        meta.merge(son.createVarInc(vi, varinc, indentation + indent, colmap));
      }
    }
    if (!flt.isEmpty())
    {
      varinc.add(String.format("%sendfilter %s;", indentation, name));
      // extra line feed after end-filter
      varinc.add("");
    }
    return meta;
  }

  /*
   * collects this node (if name and nodetype fit) and all fitting descendants
   */
  public List<VarIncExportNode> findNodes(NODETYPE nt, String name)
  {
    List<VarIncExportNode> list = new LinkedList<>();
    // The name must match exactly, including case. The search still goes into the children of a
    // matching node.
    if (this.name.equals(name))
    {
      switch (nt)
      {
      case NODE:
        if (!this.isQuestionNode())
          list.add(this);
        break;
      case QUESTION:
        if (this.isQuestionNode())
          list.add(this);
        break;
      }
    }
    for (VarIncExportNode node: children)
    {
      list.addAll(node.findNodes(nt, name));
    }
    return list;
  }

  public VarIncExportNode getParent()
  {
    return parent;
  }

  /**
   * @return the FltText associated with this Node, if one exists  
   */
  public String getFltText()
  {
    return fltText;
  }

  public String getFullName()
  {
    // For example, main > B1 > B2 with question q gives "B1.B2.q".
    String blockpath = getBlockPath();
    String separator = blockpath.isEmpty() ? "" : ".";
    return blockpath + separator + name;
  }

  public boolean isQuestionNode()
  {
    return type == NODETYPE.QUESTION;
  }

  /**
   * sets the filter text, a blank text is stored as null
   * @param fltText 
   */
  public void setFltText(String fltText)
  {
    // A blank text becomes null; any other text is stored without trimming.
    this.fltText = (fltText == null || fltText.trim().length() == 0) ? null : fltText;
  }

  /**
   * @return the list of direct children (only further Blocknodes or Questionnodes)
   */
  public List<VarIncExportNode> getChildren()
  {
    return children;
  }

  public Question getQuestion()
  {
    return question;
  }

  public String getFlt()
  {
    return flt;
  }

  public String getName()
  {
    return name;
  }

  /**
   * @return the dotted path of the enclosing blocks below <i>main</i>
   */
  public String getBlockPath()
  {
    // The path stops at a parent named "main", compared without regard to case, so that block and
    // every block above it are left out.
    if ((parent != null) && !parent.getName().equalsIgnoreCase("main"))
    {
      String blockpath = parent.getBlockPath();
      String separator = blockpath.isEmpty() ? "" : ".";
      return String.format("%s%s", blockpath + separator, parent.getName());
    }
    return "";
  }

  /**
   * @return the filter texts of the ancestors and this node, joined with AND
   */
  public String getFltTextPath()
  {
    // Ancestor texts are joined in order from the top, and null or empty texts are skipped; for
    // example, "A" and "B" give "A AND B".
    if ((parent == null) || parent.getFltTextPath().isEmpty())
    {
      return (fltText == null ? "" : fltText);
    }
    if ((fltText == null) || fltText.isEmpty())
    {
      return parent.getFltTextPath();
    }
    return String.format("%s AND %s", parent.getFltTextPath(), fltText);
  }

  /**
   * @return the filter path (final filter plus all including ancestors-filters)
   */
  public String getFltPath()
  {
    if ((parent == null) || parent.getFltPath().isEmpty())
    {
      return flt;
    }
    if (flt.isEmpty())
    {
      return parent.getFltPath();
    }
    // Only this node's own filter is wrapped, and the topmost filter is returned unwrapped; for
    // example, parent "x=1" and own "y=2" give "x=1 and (y=2)".
    String ownFlt = flt;
    if (!isWrapped(ownFlt))
    {
      ownFlt = String.format("(%s)", ownFlt);
    }
    return String.format("%s and %s", parent.getFltPath(), ownFlt);
  }

  private static boolean isWrapped(String s)
  {
    if (!s.startsWith("(") || !s.endsWith(")"))
      return false;
    int depth = 0;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '(')
        depth++;
      else if (c == ')')
        depth--;
      if ((depth == 0) && (i < s.length() - 1))
        return false;
    }
    return true;
  }

  /**
   * get the root-node by climbing up the ancestors until one without parent
   * and return it.
   * @return The root-node
   */
  public VarIncExportNode getRoot()
  {
    if (parent == null)
      return this;
    return parent.getRoot();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof VarIncExportNode))
      return false;
    VarIncExportNode vien = (VarIncExportNode) obj;
    // Two nodes are equal when they have the same name and the same full filter path, wherever
    // they sit in the tree.
    return (vien.getName().equals(this.getName()) && vien.getFltPath().equals(this.getFltPath()));
  }

  @Override
  public String toString()
  {
    String blocks = "";
    String son;
    for (VarIncExportNode block : children)
    {
      // Block children are shown in upper case and question children as they are, for example "{q1
      // SUB}".
      son = block.isQuestionNode() ? block.getName() : block.getName().toUpperCase();
      blocks = blocks.concat(" " + son);
    }
    blocks = String.format("{%s}", blocks.trim());
    String fT = (fltText == null) ? "" : " " + fltText;
    return String.format("%s%s%s %s", name, flt, fT, blocks);
  }
}
