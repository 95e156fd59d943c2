/*
 * Holds a macro body read from the defining source's remaining lines up to the matching end
 * marker, then replays it through the inherited line reading with replacement parameters set for
 * each call.
 */
package quabedex.base.linesources;

import quabedex.base.ApplicationContext;
import quabedex.base.SkriptReplaceParams;
import quabedex.base.StringList;
import quabedex.base.interfaces.IResourceAccess;

/**
 * Übernahme Makrotext
 * 
 */
public class MacroLineSource extends StringListLineSource
{
	private final String name;
	private final String[] placeholder;

	MacroLineSource(	String scriptFilename, String name, String[] placeholder, StringList input, String survey, IResourceAccess ressourceAccess,
						ApplicationContext appContext, MacroCache macroCache)
	{
		super(scriptFilename, survey, ressourceAccess, appContext, macroCache);
		lines = new StringList();

		this.name = name;
		this.placeholder = placeholder;

		String s;

		// Depth counts nested #macro starts so that their end markers stay in the body. The end
		// marker that takes depth to -1 stops reading and is not stored; for example, A, #macro X,
		// #endmacro, #endmacro keeps three lines.
		int activeMacroDepth = 0;
		while (input.hasNext())
		{
			String line = input.next();
			s = line.trim();
			int len = s.length();

			if ((len > 6) && s.substring(0, 6).equalsIgnoreCase("#macro") && !s.equalsIgnoreCase("#macroend"))
			{
				++activeMacroDepth;
			}

			boolean breakAsDepthNull = false;

			if (len == 9)
			{
				breakAsDepthNull = s.equalsIgnoreCase("#endmacro");
				if (!breakAsDepthNull)
				{
					if (s.equalsIgnoreCase("#macroend"))
					{
						breakAsDepthNull = true;
					}
				} // if
			} // if

			if (breakAsDepthNull)
			{
				--activeMacroDepth;
				if (activeMacroDepth < 0)
				{
					break; // end of macro
				} // if
			} // if

			lines.add(line);
		} // while line =
	} // (String, String, String[], StringList, String, IResourceAccess, ApplicationContext, MacroCache)


	/**
	 * Called before each replay so that the one cached instance substitutes that call's
	 * placeholder values.
	 */
	public void setReplaceParams(SkriptReplaceParams replaceParams)
	{
		this.replaceParams = replaceParams;
	} // setReplaceParams(SkriptReplaceParams)

	public String getName()
	{
		return name;
	}

	public String[] getPlaceholder()
	{
		return placeholder;
	}
}
