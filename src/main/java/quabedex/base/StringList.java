package quabedex.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.input.BOMInputStream;

import quabedex.base.misc.StringTools;

/**
 * String erweitert um (persistente) Iteratoren.<br>
 * 
 */
public class StringList extends ArrayList<String>
{
  private static final String LF = "\n";
  private static final String dummyColumn = "<td></td>";
  private static final String splitter = "\\R";

  /** persistenter Iterator */
  private ListIterator<String> persistentIterator;

  public StringList()
  {
    // The list starts empty, so the persistent iterator is at the start and at the end at once.
    persistentIterator = listIterator();
  }

  public StringList(String[] list)
  {
    super(Arrays.asList(list));
    // The persistent iterator starts behind the last entry, so hasNext() is false until reset() is
    // called.
    persistentIterator = listIterator(size());
  }

  /**
   * Zeilenumbruch wichtig...
   */
  public StringList(String text)
  {
    // \R matches any line break (\n, \r\n, \r and others). split drops trailing empty strings, so
    // "a\nb\n" gives two lines, while an empty text gives one empty line.
    super(Arrays.asList(text.split(splitter)));
    // As with the array constructor, the iterator starts at the end; call reset() before next().
    persistentIterator = listIterator(size());
  }

  /**
   * 
   * @param path
   * @param encoding
   */
  public void loadFromFile2(String path, String encoding)
  {
    try
    {
      // Errors are only printed. Lines read before the failure stay in the list.
      loadFromFile(path, encoding, null);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

  }

  /**
   * @param file
   * @param encoding if null ISO8859_1 is assumed
   * @throws IOException
   */
  public void loadFromFile(File file, String encoding) throws IOException
  {
    loadFromFile(file.getAbsolutePath(), encoding, null);
  }

  /**
   * 
   * @param path
   * @param encoding if null ISO8859_1 is assumed
   * @throws IOException
   */
  public void loadFromFile(String path, String encoding) throws IOException
  {
    loadFromFile(path, encoding, null);
  }

  /**
   * 
   * @param path
   * @param encoding
   * @param pattern only matching lines are accepted (can be null)
   * @throws IOException
   */
  public void loadFromFile(String path, String encoding, String pattern) throws IOException
  {
    BufferedReader reader = null;

    try
    {
      FileInputStream stream = new FileInputStream(path);
      if (encoding != null)
      {
        // Only encodings containing "utf-" go through BOMInputStream, which by default skips a
        // leading UTF-8 BOM so it does not end up in the first line.
        if (encoding.toLowerCase().contains("utf-"))
        {
          BOMInputStream boms = new BOMInputStream(stream);

          reader = new BufferedReader(new InputStreamReader(boms, encoding));
        }
        else
        {
          reader = new BufferedReader(new InputStreamReader(stream, encoding));
        }
      }
      else
      {
        // default Encoding
        reader = new BufferedReader(new InputStreamReader(stream, "ISO8859_1"));
      }

      String line = null;

      // A null or empty pattern accepts every line. Otherwise String.matches needs the whole line
      // to match the regex, not just a part of it.
      boolean accept = StringTools.nullOrEmpty(pattern);

      while ((line = reader.readLine()) != null)
      {
        if (accept || line.matches(pattern))
        {
          // Lines are appended to the current content; loading never clears the list.
          add(line);
        }
      }
    }
    finally
    {
      if (reader != null)
      {
        reader.close();
      }
    }
  }

  /**
   * Utf-8 fähige BOM-Version
   */
  public void writeToFile(String path, String encoding, QPrintStream ps)
  {
    try
    {
      writeToFile(path, encoding);
    }
    catch (Exception ex)
    {
      ps.println(ex);
    }
  }

  public void writeToFile(String path, QPrintStream ps)
  {
    try
    {
      writeToFile(path);
    }
    catch (Exception ex)
    {
      ps.println(ex);
    }
  }

  /**
   * @param file
   * @throws IOException
   */
  public void writeToFile(File file) throws IOException
  {
    writeToFile(file.getAbsolutePath());
  }

  public void writeToFile(String path) throws IOException
  {
    _writeToFile(path, false, null);
  }

  /**
   * 
   * @param path
   * @param encoding (can be null)
   * @throws IOException
   */
  public void writeToFile(String path, String encoding) throws IOException
  {
    _writeToFile(path, false, encoding);
  }

  /**
   * @param path
   */
  public void appendToFile(String path, String encoding, QPrintStream ps)
  {
    try
    {
      appendToFile(new File(path), encoding);
    }
    catch (Exception ex)
    {
      ps.println(ex);
    }
  }

  /**
   * @param file
   * @throws IOException
   */
  public void appendToFile(File file) throws IOException
  {
    // An empty list returns here without opening the file, so no file is created or touched.
    if (size() == 0)
    {
      return;
    }
    _writeToFile(file.getAbsolutePath(), true, null);
  }

  /**
   * @param file
   * @throws IOException
   */
  public void appendToFile(File file, String encoding) throws IOException
  {
    if (size() == 0)
    {
      return;
    }
    _writeToFile(file.getAbsolutePath(), true, encoding);
  }

  private void _writeToFile(String path, boolean append, String encoding) throws IOException
  {
    if (encoding == null)
    {
      encoding = "ISO8859_1";
    }

    // must be checked before the stream creates the file
    boolean existed = new File(path).exists();

    try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(path, append), encoding))
    {
      // The BOM is written only for an encoding named exactly UTF-8, in any case. "UTF8" or UTF-16
      // get none.
      if (encoding.equalsIgnoreCase("UTF-8"))
      {
        // On append the BOM goes only into a new file, so an existing file never gets a second BOM
        // in the middle.
        if (!append || !existed)
        {
          char BOM = '\ufeff';
          osw.write(BOM);
        }
      }

      Iterator<String> it = iterator();
      while (it.hasNext())
      {
        // Every line, the last one included, ends with \n whatever the platform. toString() adds
        // no trailing break.
        String line = it.next() + LF;
        osw.write(line, 0, line.length());
      }
    }
  }

  @Override
  public boolean add(String line)
  {
    boolean result = super.add(line);
    // ArrayList iterators fail after a structural change, so each add replaces the persistent
    // iterator and places it at the end. An iteration interrupted by add must restart with
    // reset().
    persistentIterator = listIterator(size());

    return result;
  }

  public void addStrings(List<String> lines)
  {
    // ArrayList.addAll does not go through add, so the iterator is replaced here too. The
    // inherited addAll called directly keeps the old iterator, which then throws
    // ConcurrentModificationException.
    addAll(lines);
    persistentIterator = listIterator(size());
  }

  public void addStrings(StringList lines)
  {
    addAll(lines);
    persistentIterator = listIterator(size());
  }

  /**
   * setzt den persistenten Iterator auf den Anfang zurück
   */
  public void reset()
  {
    persistentIterator = listIterator();
  }

  public boolean hasNext()
  {
    return persistentIterator.hasNext();
  }

  public String next()
  {
    // Throws NoSuchElementException past the end; check hasNext() first.
    return persistentIterator.next();
  }

  /**
   * Statisch arbeitende Methode, setzt den persistenten Iterator hinter die angeforderte Zeile
   * bzw. ans Ende, wenn zu groß
   * 
   * @param zeile
   * @return
   */
  public String line(int zeile)
  {
    String line;
    // Example: line(2) returns the third entry, and next() then yields the fourth. Indices at or
    // past size() return null; negative ones throw IndexOutOfBoundsException.
    if (zeile < size())
    {
      persistentIterator = listIterator(zeile + 1);
      line = get(zeile);
    }
    else
    {
      line = null; // ungültigen Listenindex angefordert
      persistentIterator = listIterator(size());
    }
    return line;
  }

  public StringList replace(Map<String, NamedObject> oreplace)
  {
    // With an empty map this list itself is returned. Otherwise each substitution builds a new
    // list and later ones work on the output of earlier ones, so map order matters when names
    // overlap.
    StringList temp = this;

    Iterator<NamedObject> it = oreplace.values().iterator();
    while (it.hasNext())
    {
      NamedObject noreplace = it.next();
      temp = substitute(temp, noreplace.getName(), (noreplace.getObject()).toString());
    }
    return temp;
  }

  /**
   * @param text
   * @param toGo
   * @param toCome
   * @return
   */
  public static StringList substitute(StringList text, String toGo, String toCome)
  {
    StringList newText = new StringList();
    // Uses the persistent iterator of text and leaves it at the end. String.replace is literal,
    // not a regex.
    text.reset();
    while (text.hasNext())
    {
      String line = text.next();
      newText.add(line.replace(toGo, toCome));
    }
    return newText;
  }

  /**
   * Statisch arbeitende Methode, reset den persistenten Iterator
   * 
   * @return
   */
  public String[] getStrings()
  {
    String[] strings = toArray(new String[0]);
    persistentIterator = listIterator(size());
    return strings;
  }

  /**
   * Statisch arbeitende Methode.
   * 
   * @return
   */
  public List<String> getList()
  {
    StringList list = new StringList();
    // Returns a new list, so changes to it do not reach this one.
    list.addStrings(this);
    return list;
  }

  public void print(PrintWriter writer)
  {
    Objects.requireNonNull(writer);
    forEach(x -> writer.println(x));
  }

  @Override
  public String toString()
  {
    return toString(LF);
  }

  public String toString(String delimiter)
  {
    return String.join(delimiter, this);
  }

  /**
   * Diese multidimensionale Bestimmung einer spaltenweisen listenstruktur prüft nicht, ob
   * Einträge doppelt vorliegen.
   * 
   * 
   * @param maxRows maximale Anzahl von Zeilen
   * @param forcedFormCntrl Kontrolpunkte, die unbedingt abgesondert werden müssen
   * @param dimensions Anzahl leerer Spalten für fehlende Einträge
   * 
   * @return StringList[]
   */
  public StringList[] get2DimArray(int maxRows, Set<Integer> forcedFormCntrl, int dimensions)
  {
    // Splits the entries into columns of at most maxRows, also starting a new column after each
    // 1-based position in forcedFormCntrl, then turns columns into rows. Example: a..e with
    // maxRows 2 give columns [a,b] [c,d] [e] and rows [a,c,e] [b,d,pad].
    List<StringList> allColumns = new LinkedList<>();

    // The first column always exists, so an empty list yields one row holding a single pad.
    StringList newColumn = new StringList();
    allColumns.add(newColumn);

    // Uses this list's persistent iterator and leaves it at the end.
    reset();

    int currentRow = 1;
    int maxCurrentRow = 1;

    int current = 1;
    // XXX bessere Massnahme zur Ermittlung der wirklichen maximalen Anzahl benötigter Spalten

    // erfasst jede Zeile, bleibt persistent beim, nicht eingeschlossenen, nächsten Eintrag stehen..
    while (hasNext())
    {
      newColumn.add(next());

      // maxCurrentRow ends as the length of the longest column, which is the number of output
      // rows.
      if (currentRow > maxCurrentRow)
      {
        maxCurrentRow = currentRow;
      }

      currentRow++;

      // With maxRows below 2 every entry gets its own column.
      if (currentRow > maxRows)
      {
        // unnötige leere Spalte verhindern
        if (hasNext())
        {
          newColumn = new StringList();
          allColumns.add(newColumn);

          currentRow = 1;
        }

      }
      else
      {
        // es können von vornherein Kontrollpunkte für einen neuen Row vorgesehen werden
        if (forcedFormCntrl.contains(current))
        {
          newColumn = new StringList();
          allColumns.add(newColumn);

          currentRow = 1;
        }
      }
      current++;
    }

    // erstellt die Spalten konkret
    allColumns.forEach(StringList::reset);

    String pad = "";
    for (int i = 0; i < dimensions; i++)
    {
      // pad holds dimensions empty cells; dimensions 0 gives an empty string.
      pad += dummyColumn;
    }

    List<StringList> newRowSets = new LinkedList<>();

    // Relies on the columns having been reset just above, since add left their iterators at the
    // end. Columns shorter than maxCurrentRow get pad for each missing cell.
    for (int i = 0; i < maxCurrentRow; i++)
    {
      StringList newSet = new StringList();
      newRowSets.add(newSet);

      for (StringList column : allColumns)
      {
        if (column.hasNext())
        {
          newSet.add(column.next());
        }
        else
        {
          newSet.add(pad);
        }
      }
    }

    StringList[] output = new StringList[newRowSets.size()];

    Iterator<StringList> it = newRowSets.iterator();

    int c = 0;
    for (int e = newRowSets.size(); c < e; c++)
    {
      output[c] = it.next();
    }

    return output;
  }
}
