/*
 * Returns one shared instance for equal strings from a concurrent map, which is emptied whenever
 * it grows too large.
 */
package quabedex.base;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class StringPool
{
  private static final ConcurrentMap<String, String> __map = new ConcurrentHashMap<>(300000);

  private StringPool()
  {
    throw new IllegalStateException("Utility class");
  }

  public static String getCanonicalVersion(String value)
  {
    if (value == null)
    {
      return null;
    }

    // At 30000 entries the whole map is dropped, so an equal string asked for later may get a new
    // canonical instance.
    if (__map.size() >= 30000)
    {
      // XXX Ersatzlösung für einen LRU-Cache
      // Gefahr, daß "Müll" nachschließt, aber das Maximum wird gehalten.
      __map.clear();
    }

    String canon = __map.putIfAbsent(value, value);
    return (canon != null) ? canon : value;
  }

  public static void clear()
  {
    __map.clear();
  }
}
