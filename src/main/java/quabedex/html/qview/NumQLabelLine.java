/*
 * Common base for the line kinds that NumLabelLines builds.
 */
package quabedex.html.qview;

public abstract class NumQLabelLine
{

public NumQLabelLine(){}

public abstract boolean isSplitColumn();

public abstract boolean isText();

}
