/*
 * Builds the export form of a routing block by recursing through its child routing nodes, keeping
 * them in child order. Final children become screens and all other children become nested blocks.
 * Random positioning and the sort source name are copied onto the inherited fields.
 */
package quabedex.base.json.export;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.NODE_POSITIONING;
import quabedex.base.interfaces.ISortableSource;
import quabedex.interview.routing.RoutingNode;

public class JsonBlock extends JsonQElement
{
    private List<JsonQElement> blockContent = new LinkedList<>();

    public JsonBlock(RoutingNode node, boolean resolve)
    {
        super(node, resolve);
        // Non-random blocks store Boolean false here, not null.
        isRandom = (node.getNodePositioning() == NODE_POSITIONING.random);
        ISortableSource sr = node.getSortSrc();
        if(sr != null)
        {
            sortTemplate = sr.getName();
        }
        RoutingNode[] children = node.getChildren();
        for(RoutingNode child: children)
        {
            // The recursion depth follows the routing tree; each non-final child runs this
            // constructor again.
            if(child.isFinal())
                blockContent.add(new JsonScreen(child.getScreen(), resolve));
            else
                blockContent.add(new JsonBlock(child, resolve));
        }
    }
}
