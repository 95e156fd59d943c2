/*
 * Stores macro definitions by name and is shared across nested line sources; add replaces any
 * earlier macro with the same name.
 */
package quabedex.base.linesources;

import java.util.HashMap;

public class MacroCache
{
	protected HashMap<String, MacroLineSource> macros = new HashMap<>();

	public boolean containsKey(String macroname)
	{
		return macros.containsKey(macroname);
	}

	public void add(MacroLineSource value)
	{
		macros.put(value.getName(), value);
	}

	public MacroLineSource get(String name)
	{
		return macros.get(name);
	}
} // MacroCache
