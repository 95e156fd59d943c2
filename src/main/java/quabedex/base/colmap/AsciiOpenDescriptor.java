/*
 * Descriptor variant whose ColmapEntry objects are flagged open, so the converter sends those
 * values to addOpen instead of the fixed-width line.
 */
package quabedex.base.colmap;

public class AsciiOpenDescriptor extends AsciiFormatDescriptor
{
  @Override
  public ColmapEntry getColMapEntry(String varname, int startCol)
   {
    return new ColmapEntry(varname, startCol, len, num, format, dt, true);
   }
}
