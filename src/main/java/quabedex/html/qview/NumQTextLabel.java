/*
 * A line holding a plain text label; it reports itself as text and not as a split column.
 */
package quabedex.html.qview;

public class NumQTextLabel extends NumQLabelLine
{
private String text;

public NumQTextLabel( String text ){this.text = text;}

public String text(){return this.text;}

@Override
public boolean isSplitColumn(){return false;}
@Override
public boolean isText(){return true;}
}
