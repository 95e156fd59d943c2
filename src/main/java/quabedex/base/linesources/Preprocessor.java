package quabedex.base.linesources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quabedex.base.misc.StringTools;

/**
 * 
 * preprocessor. Wertet nur die bedingte Uebersetzung via #ifdef, #ifndef, #else, #endif aus aus und
 * befuellt einen HashSet<String> mit den bekannten Symbolen.
 * 
 */
public class Preprocessor implements ILineSource
{
	/**
	 * Group 1 is '#' followed only by the letters d, e, f, i, n, u, l, s. This covers define,
	 * undefine, ifdef, ifndef, else, end and endif. Group 2 is an optional word after it.
	 */
	private final Pattern regexPattern = Pattern.compile("(^#[definuls]+)\\s*(\\w*)");

	private final StringListLineSource source;
	private boolean dontSkipLine;
	private final Stack<Boolean> filterStack;
	private final Set<String> knownDefines;

	public Preprocessor(StringListLineSource source, String predefines[])
	{
		this.source = source;
		dontSkipLine = true;
		filterStack = new Stack<>();
		knownDefines = new HashSet<>();

		if (predefines != null)
		{
			knownDefines.addAll(Arrays.asList(predefines));
		}
	} // (StringListLineSource, String[])

	/**
	 * AND aller Stackelemente, true bei leerem Stack
	 * 
	 * @return AND aller Stackelemente
	 */
	private boolean getStackBoolean()
	{
		// The AND of all saved states. It is true when the stack is empty, so at top level #else
		// depends only on the current state.
		boolean reti = true;
		for (Boolean b : filterStack)
		{
			if (reti && b) continue;
			reti = false;
		} // for Boolean
		return reti;
	} // getStackBoolean


	/**
	 * getNextLine
	 * 
	 * @return String, auch null wenn keine Zeile mehr da ist
	 */
	@Override
	public String getNextLine()
	{
		while (true)
		{
			String line = source.getNextLine();
			// == null auch, wenn nur vom source null kommt
			if (line == null) return null;

			// "endif" holt letzten zwischen gerade gespeicherten boolean auf stack
			boolean skipThisLineOnElseOnly = false;
			int replIfndef = 0;

			String s = line.trim();
			if (!s.startsWith("#"))
			{
				if (dontSkipLine)
				{
					return line;
				}
				// Ordinary lines inside an inactive branch are dropped.
				skipThisLineOnElseOnly = true;
			} // if kein #
			else
			{

				Matcher m = regexPattern.matcher(s);
				boolean found = m.find();

				String actCommand = found ? m.group(1) : "";
				String preprocessorArg = null;

				if (found && (m.groupCount() > 1)) preprocessorArg = m.group(2);

				switch (actCommand)
				{
					case "#define":
					{
						// A #define without a name is not consumed and is returned as an ordinary
						// line.
						if (StringTools.nullOrEmpty(preprocessorArg))
							break;
						// define kennt das define
						if (dontSkipLine) knownDefines.add(preprocessorArg);
						skipThisLineOnElseOnly = true;
					} // case define
						break;

					case "#undefine":
					{
						if (StringTools.nullOrEmpty(preprocessorArg)) break;
						if (dontSkipLine) knownDefines.remove(preprocessorArg);
						skipThisLineOnElseOnly = true;
					} // case undefine
						break;

					case "#ifndef":
						// Falls through to #ifdef. The counter inverts the test, so #ifndef is
						// active when the symbol is unknown.
						++replIfndef;
						// no break !
					case "#ifdef":
						if (StringTools.nullOrEmpty(preprocessorArg)) break;
						// neues Element mit zuletzt geholtem Bool auf Stack merken
						filterStack.push(dontSkipLine);
						boolean keypresent = knownDefines.contains(preprocessorArg);
						// A branch is active only if the outer level is active. For example, when
						// the outer level is active and X is defined, #ifdef X is active and
						// #ifndef X is not.
						dontSkipLine = dontSkipLine && (keypresent && (replIfndef == 0) || (!keypresent && (replIfndef > 0)));
						skipThisLineOnElseOnly = true;
						break;

					case "#else":
					{
						if (StringTools.nullOrEmpty(preprocessorArg))
						{
							boolean getskipstatebeforeifdef = getStackBoolean(); // leer => true
							// im else nur true, wenn wir sowohl vor dem ifdef und davor und mit
							// false noch nicht weitermachen
							dontSkipLine = getskipstatebeforeifdef && !dontSkipLine;
							skipThisLineOnElseOnly = true;
						} // if preprocessor arg null or emptzy
					} // case else
						break;

					case "#end":
					case "#endif":
						if (StringTools.nullOrEmpty(preprocessorArg))
						{
							// bei leerem Stack wieder alle Zeilen durchlassen
							dontSkipLine = true;
							// Restores the state from before the matching #ifdef. An #endif with
							// no open block lets all lines through again.
							if (!filterStack.empty()) dontSkipLine = filterStack.pop();
							skipThisLineOnElseOnly = true;
						} // if preprocessor arg null
					// #end or #endif with an argument reaches here and is returned as an ordinary
					// line.
					default: // eigentlich überflüssig
						break;
				} // switch actual command
			} // if else nächste Zeile # oder nicht
			
			if (skipThisLineOnElseOnly || !dontSkipLine)
			{
				continue;
			} 

			return line;
		} // while
	} // getNextLine


	@Override
	public String getActualFilenameOrNull()
	{
		return (source == null) ? null : source.getActualFilenameOrNull();
	}

	@Override
	public Integer getLineNumber()
	{
		return (source == null) ? 0 : source.getLineNumber();
	}

	@Override
	public void addMessage(String msg)
	{
		if (source != null)
		{
			source.addMessage(msg);
		}
	}

	@Override
	public ArrayList<String> getMessages()
	{
		return (source != null) ? source.getMessages() : null;
	}


} // Preprocessor
