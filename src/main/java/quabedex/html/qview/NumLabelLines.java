/*
 * Turns a numeric question's label list into NumQLabelLine objects, keeping their order: value
 * labels become NumQValueLabel, split columns become NumQSplitColumn, text labels become
 * NumQTextLabel, and labels of any other type are dropped. It also records whether any value label
 * has text before or after its input marker.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;

import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.ValueLabel;

public class NumLabelLines
{

private boolean left = false;
private boolean right = false;
private int cols = 1;
private LinkedList<NumQLabelLine> lines = new LinkedList<>();

public NumLabelLines( LinkedList<LabelEntity> label_list )
{
for ( LabelEntity le: label_list )
{
// type 2: value label
if ( le.getType() == LabelEntity.VALUE )
{
ValueLabel vi = (ValueLabel)le;

NumQValueLabel l = new NumQValueLabel( vi.code(), vi.text(), 
vi.hasInputField(), vi.numFormat() );

lines.add( l );

// column count is taken from the last value label
cols=1;
// left and right stay true once any value label sets them, but cols is recomputed for each value
// label; "Age @input years" gives 3.
if ( l.hasLeft() ) { left=true; cols++; }
if ( l.hasRight() ) { right=true; cols++; }
                
}
else 
// type 4: split column
if ( le.getType()==LabelEntity.SPLITCOLUMN )
{
   lines.add( new NumQSplitColumn() );  
}
else 
// type 3: text label
if ( le.getType()==LabelEntity.TEXT )
{
lines.add( new NumQTextLabel( le.text() ) );
}
}
}

public Iterator<NumQLabelLine> iterator() { return lines.iterator(); }


public boolean left(){ return left; }
public boolean right(){ return right; }
public int cols(){ return cols; } 

public LinkedList<NumQLabelLine> getLines(){ return lines; }

}
