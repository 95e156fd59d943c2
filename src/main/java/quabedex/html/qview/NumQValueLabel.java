/*
 * A numeric value label holding its code, its open flag and its number format, with its text split
 * at the "@input" marker into a left part and a right part.
 */
package quabedex.html.qview;

import quabedex.interview.helpers.OpenNumFormat;

public class NumQValueLabel extends NumQLabelLine
{

private int code;
private boolean open;
private OpenNumFormat numFormat;

private String left;
private String right;

public NumQValueLabel( int code, String text, boolean open, 
final OpenNumFormat f )
{
this.code = code;
this.open = open;
this.numFormat = f;

// Open labels get " @open" appended unless the text already contains it in any case.
if ( open )
{if ( ! text.toLowerCase().contains("@open") )
text += " @open";
}

// split the text at the input field marker
int pos = text.indexOf("@input");
// Only the first marker is used: "Age @input years" gives left "Age " and right " years", and text
// without a marker is all left, with an empty right part.
if ( pos > -1 )
{
this.left = text.substring(0, pos);
pos += "@input".length();
this.right = text.substring(pos);
}
else
{
this.left = text;
this.right = "";
}
}

public boolean hasLeft(){ return this.left.length()>0; }
public boolean hasRight(){ return this.right.length()>0; }

public int code(){ return this.code; }
public String  left(){ return this.left; }
public String  right(){return this.right;}
public boolean open(){return this.open; }
public OpenNumFormat numFormat() { return this.numFormat; }

@Override
public boolean isSplitColumn(){ return false; }
@Override
public boolean isText(){ return false; }

}
