/*
 * A line marking a split column; it reports itself as neither text nor a value label.
 */
package quabedex.html.qview;

public class NumQSplitColumn extends NumQLabelLine
{

public NumQSplitColumn(){super();}

@Override
public boolean isSplitColumn(){return true;}
@Override
public boolean isText(){return false;}
}
