/*
 * Keeps the document's variable arrays keyed by their own names and lets init be run on all of
 * them at once.
 */
package quabedex.interview;

import java.util.HashMap;
import java.util.Map;

import quabedex.interview.qarrays.VarArray;

public class InterviewVarArrays
{

    private final InterviewDocument interview;
    private Map<String, VarArray> varArrays;


    public InterviewVarArrays(InterviewDocument parent)
    {
        interview = parent;
        varArrays = new HashMap<>();
    }


    /**
     * call init on every array.
     */
    public void init()
    {
        for (VarArray array : varArrays.values())
            array.init();
    }

    public boolean contains(String name)
    {
        return varArrays.containsKey(name);
    }

    /**
     * An array whose name is already present replaces the earlier one; get returns null for an
     * unknown name.
     */
    public void put(VarArray array)
    {
        varArrays.put(array.getName(), array);
    }

    public VarArray get(String varName)
    {
        return varArrays.get(varName);
    }
}
