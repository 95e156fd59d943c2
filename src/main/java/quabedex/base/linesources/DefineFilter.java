/*
 * Filters lines from a wrapped LineSource through a small preprocessor. #define and #undefine edit
 * a set of names, #ifdef and #ifndef open nested conditional blocks, #else flips the current
 * block, and #end or #endif closes it. next() pulls raw lines until one passes, so callers only
 * see trimmed lines from active blocks. Directive lines are never returned, while unknown # lines
 * pass through when active. The state is the current active flag plus a stack holding the flag
 * that was in effect outside each open block.
 */
package quabedex.base.linesources;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

/** linesource: implements define statements */
public class DefineFilter extends LineSource {
    private LineSource source;
    /**
     * True while lines are passed through; it starts true so that text outside any block is
     * emitted.
     */
    private boolean currentFilter;
    /**
     * Saved outer flags, one per open #ifdef or #ifndef, restored on #end or #endif.
     */
    private Stack<Boolean> filters;
    private Set<String> defines;

    /** create new DefineFilter Object
     * @param sourceIn source Linesource
     * @param initialDefines defines set initially
     **/
    public DefineFilter(LineSource sourceIn,String[] initialDefines){
        source = sourceIn;
        currentFilter = true;
        filters = new Stack<>();
        defines = new HashSet<>();
        if(initialDefines != null)
            defines.addAll(Arrays.asList(initialDefines));
    }

    /**
     * Returns true only if every saved outer flag is true, meaning all enclosing blocks are
     * active; an empty stack gives true.
     */
    private boolean getStackBoolean(){
        boolean result = true;
        for(Boolean b:filters){
            result = result && b;
            if(!result)
                return false;
        }
        return result;
    }

    @Override
    public String next() throws Exception {
        while(true){
            /** get next line */
            String nextLine = source.next();
            /** EOF-check */
            if(nextLine == null)
                return null;
            /** strip off trailing and ending whitespace */
            nextLine = nextLine.trim();
            /** create lowercase version for control statement processing*/
            String lNextLine = nextLine.toLowerCase();
            /** control commands processing*/
            if(lNextLine.startsWith("#")){
                /**#define*/
                if(lNextLine.matches("#define\\s.*")){
                    // Keywords match case-insensitively, but the name keeps its original case, so
                    // "#DEFINE Debug" defines "Debug".
                    String define = nextLine.substring(8); /** 7 for "#define", 1 for whitespace */
                    // Takes effect only when the current block is active, so a #define inside a
                    // false #ifdef changes nothing; #undefine follows the same rule.
                    if(currentFilter && !defines.contains(define))
                        defines.add(define);
                    continue;
                }
                /**#undefine */
                if(lNextLine.matches("#undefine\\s.*")){
                    String undefine = nextLine.substring(10);
                    if(currentFilter && defines.contains(undefine))
                        defines.remove(undefine);
                    continue;
                }
                /** #ifdef */
                if(lNextLine.matches("#ifdef\\s.*")) {
                        filters.push(currentFilter);
                        // A nested block can only be active if its parent is: a false parent stays
                        // false whatever the define set holds.
                        currentFilter = currentFilter &&
                                defines.contains(nextLine.substring(7)); // length of "#ifdef "
                        continue;

                }
                /** #ifndef */
                if(lNextLine.matches("#ifndef\\s.*")){
                    filters.push(currentFilter);
                    currentFilter = currentFilter &&
                            !defines.contains(nextLine.substring(8));
                    continue;
                }
                /** #end and #endif */
                if(lNextLine.matches("#end\\s*") || lNextLine.matches("#endif\\s*")){
                    // An unmatched #end with an empty stack resets to active instead of failing.
                    currentFilter = true;
                    if(!filters.empty()){
                        currentFilter = filters.pop();
                    }
                    continue;
                }
                /** #else */
                if(lNextLine.matches("#else\\s*")){
                    // Inverts the block only when every enclosing block is active, so inside an
                    // inactive parent #else keeps the block off.
                    currentFilter = getStackBoolean() && !currentFilter;
                    continue;
                }
                /** unknown control command -> just return */
                if(currentFilter)
                    return nextLine;
            } else {
                /** not a control command -> just return */
                if(currentFilter)
                    return nextLine;
            }
        }
    }
}
