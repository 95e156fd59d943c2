/*
 * Holds a variable's value count, per-value width, format and data type, and turns them into a
 * closed ColmapEntry at a given start column.
 */
package quabedex.base.colmap;

import quabedex.base.enums.DATATYPE;

public class AsciiFormatDescriptor
{
 public int    num;
 public int    len;
 public String format;
 public DATATYPE     dt;

 AsciiFormatDescriptor()
 {
 }

 public AsciiFormatDescriptor(int numvalues, int colspan, String format_string)
  {
   num=numvalues;
   len=colspan;
   format=format_string;
   dt=DATATYPE.s;
   // Only the exact format "text" gives type t; any other format gives s.
   if (format.equals("text")) dt=DATATYPE.t;
  }

 public AsciiFormatDescriptor(int numvalues, int colspan, String format_string, DATATYPE dt)
  {
   num=numvalues;
   len=colspan;
   format=format_string;
   this.dt=dt;
  }

 public ColmapEntry getColMapEntry(String varname, int startCol)
  {
   // len is passed as the width and num as the count.
   return new ColmapEntry(varname, startCol, len, num, format, dt, false);
  }


}
