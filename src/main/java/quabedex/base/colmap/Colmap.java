/*
 * Keeps ColmapEntry objects keyed by variable name in insertion order, plus a separate list of
 * blacklisted names. Lines are parsed one at a time: lines starting with BLACKLISTED: add
 * whitespace-separated names, and other lines become entries. A repeated name replaces the earlier
 * entry but keeps its position. getStringList writes the entries back, followed by one BLACKLISTED
 * line per name.
 */
package quabedex.base.colmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import quabedex.base.StringList;
import quabedex.base.misc.StringTools;

public class Colmap extends LinkedHashMap<String, ColmapEntry>
{
  private static final long serialVersionUID = -7023664658832726598L;
  private final static String BL_KEY = "BLACKLISTED:";
  private final List<String> blacklisted = new ArrayList<>();
  
  public Colmap()
  {
  }

  public Colmap(StringList colmapAsStringList)
  {
    if (colmapAsStringList != null)
    {
      for (String line : colmapAsStringList)
      {
        addEntry(line);
      }
    }
  }

  public void addEntry(String line)
  {
	// Blank or null lines add nothing.
	if(StringTools.nullOrEmpty(line)){
	  return;
	}
    if(line.startsWith(BL_KEY)){
      addBlacklistEntries(line.substring(BL_KEY.length()));
      return;//kein eintrag aber ggf. entries
    }
	ColmapEntry entry = new ColmapEntry(line);
    put (entry.getName(), entry);
  }


  private void addBlacklistEntries(String entries)
  {
    if(StringTools.nullOrEmpty(entries)){
      return;
    }
    // Splitting on single whitespace yields empty items wherever spaces repeat, and those items
    // are dropped.
    String[]items = entries.split("\\s");
    for (String string : items) {
    	if(StringTools.notNullOrEmpty(string)){
    		blacklisted.add(string);
    	}
	}
  }
  public void addEntry(ColmapEntry entry)
  {
    if (entry==null) return;
    put(entry.getName(), entry);
  }

  public void addToBlacklist(List<String> toAdd){
	  // Names are appended as given, with no duplicate check.
	  blacklisted.addAll(toAdd);
  }
  
  /**
   * The position follows insertion order and is 0-based; the method returns -1 when the name is
   * absent.
   */
  public int indexOf(String varname)
  {
    Iterator<String> it = keySet().iterator();
    int index= -1;
    while (it.hasNext())
    {
      index++;
      if (it.next().equals(varname)) return index;
    }
    return -1;
  }


  public StringList getStringList()
  {
    StringList ret=new StringList();
    
    for (ColmapEntry ce : values())
    {
      ret.add(ce.toString());
    }
    for(String entry:blacklisted){
      // The space after the key becomes an empty first item on re-parsing, and addBlacklistEntries
      // drops it.
      ret.add(BL_KEY.concat(" ").concat(entry));
    }
    return ret;
  }


}
