package quabedex.base.linesources;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.SkriptReplaceParams;
import quabedex.base.StringList;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.StringTools;
import quabedex.tokenizer.LineCounter;
import quabedex.tokenizer.QScriptTokenizer;
import quabedex.tokenizer.tokens.Token;

/**
 * Übernahme Stringlist
 * 
 */
public class StringListLineSource implements ILineSource
{
	List<String> messages = new ArrayList<>();
	private final String scriptFilename;
	protected StringList lines;
	private final String survey;
	private final IResourceAccess ressourceAccess;
	private final ApplicationContext appContext;
	protected MacroCache macroCache;
	/**
	 * Nested sources for includes, macro calls and #domacro expansions. The top one is read first
	 * until it is exhausted.
	 */
	protected Deque<ILineSource> lineSourceStack;
	protected SkriptReplaceParams replaceParams;
	private final LineCounter lineCounter;

	private static final String macroKeyword = "#macro";

	public StringListLineSource(String scriptFilename, String survey, IResourceAccess ressourceAccess, ApplicationContext appContext,
								MacroCache macroCache)
	{
		this(scriptFilename, null, survey, ressourceAccess, appContext, macroCache, null);
	} // StringListLineSource(String, String, IResourceAccess, ApplicationContext, MacroCache)

	public StringListLineSource(String scriptFilename, StringList input, String survey, IResourceAccess ressourceAccess, ApplicationContext appContext,
								MacroCache macroCache, SkriptReplaceParams replaceParams)
	{
		this.scriptFilename = scriptFilename;
		this.lines = input;
		if (input != null)
		{
			// Rewinds the list so reading starts at its first line.
			input.reset();
		}

		this.survey = survey;
		this.ressourceAccess = ressourceAccess;
		this.appContext = appContext;
		this.macroCache = macroCache;

		this.lineSourceStack = new ArrayDeque<>();
		this.replaceParams = replaceParams;

		this.lineCounter = new LineCounter();
	} // StringListLineSource(String, StringList, String, IResourceAccess, ApplicationContext,
		// MacroCache, SkriptReplaceParams)

	public StringListLineSource(String scriptFilename, StringList input, String survey, IResourceAccess ressourceAccess, ApplicationContext appContext)
	{
		this(scriptFilename, input, survey, ressourceAccess, appContext, new MacroCache(), null);
	} // StringListLineSource(String, StringList, String, IResourceAccess, ApplicationContext)

	/**
	 * With numeric expansion, "1:3 a" gives [1, 2, 3, a]. "3:1" gives nothing because the loop is
	 * empty. "a:b" and "1:2:3" are kept as single entries.
	 */
	public static List<String> parseReplaceList(String str, boolean parseToNumericRangeList)
	{
		if (parseToNumericRangeList && !StringTools.nullOrEmpty(str))
		{
			List<String> reti = new ArrayList<>(); // geparste String[] list
			int from, to;

			List<String> strList = simpleStringTokenize(str);
			for (String s : strList)
			{
				String strCut[] = s.split(":");
				if (strCut.length != 2)
				{
					reti.add(s);
					continue;
				} // if falsche Anzahl Parameter

				try
				{
					from = Integer.parseInt(strCut[0]);
					to = Integer.parseInt(strCut[1]);
					for (int i = from; i <= to; i++)
					{
						reti.add("" + i);
					}
				} // try
				catch (NumberFormatException ex)
				{
					reti.add(s);
				} // catch NumberFormatException
			} // for String s

			return reti;
		} // if list soll interpretiert werden
		else
		{
			return simpleStringTokenize(str);
		}
	} // parseReplaceList(String)


	/**
	 * tokenize replace list <qs>..."with blank"...</qs>
	 * 
	 * @param inputStr
	 * @return Liste aller Teile ohne Leerzeichen und in Anfuehrungszeichen
	 */
	private static List<String> simpleStringTokenize(final String inputStr)
	{
		List<String> reti = new ArrayList<>();

		if (StringTools.nullOrEmpty(inputStr)) return reti;

		StringBuilder buffer = new StringBuilder();
		boolean escape = false;
		boolean insideQuotes = false;

		for (int i = 0; i < inputStr.length(); i++)
		{
			char ch = inputStr.charAt(i);

			if (escape)
			{
				if ((ch == '\\') || (ch == '"'))
				{
					buffer.append(ch);
					escape = false;
					continue;
				} // if \" or \\
				else
				{
					buffer.append('\\');
				} // else \ followed by another character
				escape = false;
			} // if escape

			if (insideQuotes)
			{
				// inside quotes, every char will be added to the Object,
				// except of quotes (end of object) or escapes (an escaped
				// quote or backslash is inserted literally)
				if (ch == '\\')
				{
					// start a escape sequence
					escape = true;
				} // if '\\'
				else if (ch == '"')
				{
					// found another quote, the quoted object has ended.
					reti.add(buffer.toString());
					buffer = new StringBuilder();
					insideQuotes = false;
				} // if '"' ends object
				else
				{
					// every other char is inserted
					buffer.append(ch);
				} // if every other char
			} // if insideQuotes
			else
			{
				if (ch == '"')
				{
					// start of an object
					insideQuotes = true;
				} // if '"' starts object
				else if (Character.isWhitespace(ch))
				{
					// outside quotes, whitespaces end the object.
					if (buffer.length() > 0)
					{
						reti.add(buffer.toString());
						buffer = new StringBuilder();
					}
				} // if whitespace ends word
				else
				{
					
					// Char wird eingefügt auch wenn es ein Punktkomma ist
					buffer.append(ch);
				} // normaler Buchstabe
			} // else
		} // for i

		// remaining content
		if (buffer.length() > 0)
		{
			reti.add(buffer.toString());
		}
		return reti;
	} // simpleStringTokenize(String)

	@Override
	public String getNextLine()
	{
		while (true)
		{
			// Stacked sources take precedence; own lines are read only after all of them are
			// exhausted.
			String nextLine = processLayers();

			if (nextLine != null) return nextLine;

			if (!this.lines.hasNext()) return null;

			String line = this.lines.next();
			lineCounter.inc();

			// Replacement runs before directive detection, so replaced text can form a directive
			// or macro call.
			if ((replaceParams != null) && (replaceParams.size() != 0))
			{
				line = replaceParams.replace(line);
			}

			// Durchsuche die Zeile nach Macros
			String s = line.trim();

			int len = s.length();

			// A trimmed line shorter than 3 characters can hold no directive and is returned
			// unchanged.
			if (len < 3) return line;

			// A consumed directive is never returned. A line starting with & for an unknown macro
			// is returned as it stands.
			if (((s.charAt(0) == '#') && (handleMacroDefine(s, len) || handleIncludeDefine(s, len) || handleDoMacroDefine(s, len)))
				|| ((s.charAt(0) == '&') && handleMacroRefCall(s)))
			{
				continue;
			}
			return line;
		}
	} // getNextLine

	@Override
	public String getActualFilenameOrNull()
	{
		// Reports the innermost active source, so messages point into include files and macros.
		if (!lineSourceStack.isEmpty())
		{
			return lineSourceStack.peek().getActualFilenameOrNull();
		} // if
		return this.scriptFilename;
	}

	@Override
	public Integer getLineNumber()
	{
		if (lineCounter == null)
		{
			return 0;
		}

		if (!lineSourceStack.isEmpty())
		{
			return lineSourceStack.peek().getLineNumber();
		} // if
		return this.lineCounter.getLineNumber();
	}

	public ApplicationContext getAppContext()
	{
		return appContext;
	}

	/**
	 * macro defined ?
	 * 
	 * @param line
	 * @param len
	 * @return true, bearbeitet zuende, auch bei Fehler; false, muss noch bearbeitet werden
	 */
	private boolean handleDoMacroDefine(String line, int len)
	{
		final String doMacroKeyword = "#domacro";

		// The bare keyword with nothing after it is not handled and passes through as an ordinary
		// line.
		if (len < doMacroKeyword.length() + 1) return false;

		if (!line.substring(0, 8).equalsIgnoreCase(doMacroKeyword)) return false;

		StringList temp = new StringList();
		List<String> list = performDoMacro(line.substring(8));

		temp.addAll(list);

		// If the expansion is empty, for example after an error, nothing is pushed, but the line
		// is still consumed.
		if (!temp.isEmpty())
		{
			ILineSource lineSource = new StringListLineSource(this.scriptFilename, temp, survey, ressourceAccess, appContext, macroCache,
																new SkriptReplaceParams(replaceParams));
			lineSourceStack.push(lineSource);
		} // if

		return true;
	} // handleDoMacroDefine(String, int)

	/**
	 * includefile defined ?
	 * 
	 * @param line
	 * @param len
	 * @return true, bearbeitet. false, noch nicht gemacht
	 */
	private boolean handleIncludeDefine(String line, int len)
	{
		final String includeCmdKeyword = "#include";
		final String includeCmdKeywordIfExists = "#includeifexists";

		if (len < includeCmdKeyword.length() + 1) return false;

		// This prefix also matches #includeifexists.
		if (!line.substring(0, 8).equalsIgnoreCase(includeCmdKeyword)) return false;

		// Find the include file reference string
		QScriptTokenizer lineParser = new QScriptTokenizer(line, this.lineCounter);

		Token[] tokens = lineParser.getTokenArray();
		if (tokens.length < 2)
		{
			appContext.syntaxErrorOnDebug("Include file name missing: " + line, this.scriptFilename, this.lineCounter.getLineNumber());
			return true;
		} // if no file name
		// The file name is taken from the second token.
		String filename = tokens[1].getText();

		StringList incFile = ressourceAccess.getTextResource(survey, filename);

		if (incFile == null)
		{
			String message = "Include file not found: " + filename;

			// A missing file is a warning for #includeifexists and a syntax error otherwise. The
			// line is consumed either way.
			if ((len > includeCmdKeywordIfExists.length()) && tokens[0].is(includeCmdKeywordIfExists))
			{
				appContext.warningOnDebug(message, this.scriptFilename, this.lineCounter.getLineNumber());
			} // if
			else
			{
				appContext.syntaxErrorOnDebug(message, this.scriptFilename, this.lineCounter.getLineNumber());
			} // else
		} // if incFile == null
		else
		{
			SkriptReplaceParams replaceParams = new SkriptReplaceParams(this.replaceParams);

			if (lineParser.hasMore())
			{
				// Tokens after the file name become replacement parameters for the included file.
				replaceParams.parseTokens(lineParser, appContext);
			}

			// Create line source for the file; the wrapper marks begin and end of the include file
			StringListLineSource il = new StringListLineSource(filename, incFile, survey, ressourceAccess, appContext, macroCache, replaceParams);

			// The wrapper adds begin and end messages around the include.
			IncludeFileWrapper ifw = new IncludeFileWrapper(il);

			lineSourceStack.push(ifw);
		} // else
		return true;
	} // handleIncludeDefine(String, int)

	/**
	 * macro defined ?
	 * 
	 * @param line
	 * @param len
	 * @return true, bearbeitet zuende, auch bei Fehler; false, muss noch bearbeitet werden
	 */
	private boolean handleMacroDefine(String line, int len)
	{
		if (len < macroKeyword.length() + 1) return false;

		if (!line.substring(0, 6).equalsIgnoreCase(macroKeyword)) return false;

		// Extract macro id and optional macro params
		String[] macroInfo = line.substring(6).trim().split("\\s", 2);
		String macroName = macroInfo[0];
		String[] macroParams = null;

		if (macroInfo.length == 2)
		{
			macroParams = macroInfo[1].split("\\s");
		} // if second token => macro has parameters)

		if (macroCache.containsKey(macroName))
		{
			appContext.syntaxErrorOnDebug("duplicate macro definition: " + line, this.scriptFilename, this.lineCounter.getLineNumber());
		} // if
		else
		{
			// The macro reads its body from this.lines, so those lines are never returned here.
			// The macro name also serves as its file name.
			MacroLineSource macro = new MacroLineSource(macroName, macroName, macroParams, this.lines, survey, ressourceAccess, appContext, macroCache);
			addMessage("Macro defined: " + macroName + " " + macro.lines.size() + " lines");

			macroCache.add(macro);
			// Counts the body plus the closing line, because the #macro line was already counted.
			// For example, a 3-line body adds 4.
			this.lineCounter.inc(macro.lines.size()+1);
		}
		return true;
	} // handleMacroDefine(String, int)

	private boolean handleMacroRefCall(String line)
	{
		if (line.charAt(0) == '&')
		{
			// Extract macro id and optional macro params
			QScriptTokenizer lineParser = new QScriptTokenizer(line, this.lineCounter);
			Token params[] = lineParser.getTokenArray();

			// Strips the leading & to get the macro name.
			String macroName = params[0].getText().substring(1);
			MacroLineSource macro = macroCache.get(macroName);

			if (macro != null)
			{
				SkriptReplaceParams tempReplaceParams = new SkriptReplaceParams(this.replaceParams);
				if (lineParser.hasMore())
				{
					tempReplaceParams.parseTokens(lineParser, appContext);
				}
				macro.setReplaceParams(tempReplaceParams);
				// Each call replays the shared macro object from its first line.
				macro.resetLines();

				lineSourceStack.push(macro);
				addMessage("Macro inserted: " + macroName + " " + macro.lines.size() + " lines");
				return true;
			}
		} // if beginnt mit &
		return false;
	} // handleMacroRefCall(String)

	/**
	 * Erzeugt für jeden Wert der Liste einen Makroaufruf.
	 * 
	 * @param line
	 * @return Liste der Makroaufrufe
	 */
	private List<String> performDoMacro(String line)
	{
		// Extract macro id and optional macro params
		List<String> reti = new LinkedList<>();
		String[] tokens;

		if (StringTools.nullOrEmpty(line))
			tokens = new String[0];
		else
			tokens = line.trim().split("\\s", 2);

		// Requires a macro name and a value list.
		if (tokens.length < 2)
		{
			this.appContext.syntaxErrorOnDebug(String.format("#DOMACRO missing parameters [%s:%d]", this.scriptFilename, this.lineCounter.getLineNumber()));
			return reti;
		} // if less than 2 params

		MacroLineSource macro = this.macroCache.get(tokens[0]);

		// Macroname invalid or unknown
		if (macro == null)
		{
			this.appContext
				.syntaxErrorOnDebug(String.format("#DOMACRO first param invalid or macro unknown [%s:%d]", this.scriptFilename, this.lineCounter.getLineNumber()));
			return reti;
		} // if macro null

		String placeholder[] = macro.getPlaceholder();

		if ((placeholder == null) || (placeholder.length == 0))
		{
			this.appContext.syntaxErrorOnDebug(String.format("#DOMACRO placeholder names at macro %s required [%s:%d]", macro.getName(), this.scriptFilename,
																this.lineCounter.getLineNumber()));
			return reti;
		} // if no names for placeholder

		// try to extract a list of numeric values
		String[] paramLists = tokens[1].split(";", 2);
		// Only the part before the first ';' gives the iteration values. The part after it fills
		// the remaining placeholders.
		List<String> valueList = parseReplaceList(paramLists[0], true);
		List<String> s = new LinkedList<>();
		if (paramLists.length == 2)
		{
			s = parseReplaceList(paramLists[1], false);
		}

		for (String value : valueList)
		{
			StringBuilder macroLine = new StringBuilder();
			// For example, "#domacro m 1:2;v" with placeholders [x, y] gives &m;x="1";y="v"; and
			// &m;x="2";y="v";. Placeholders without a value are left out.
			macroLine.append(String.format("&%s;%s=\"%s\";", macro.getName(), placeholder[0], StringTools.escape(value)));

			for (int i = 1; i < placeholder.length; i++)
			{
				if (s.size() >= i)
				{
					String value1 = s.get(i - 1);
					macroLine.append(String.format("%s=\"%s\";", placeholder[i], StringTools.escape(value1)));
				} // if
			} // for all placeholders to initialize
			reti.add(macroLine.toString());
		} // for
		return reti;
	} // performDoMacro

	/**
	 * Durchsuche den Strom von StringListLineSources und liefere das zuoberst auf dem Stack liegende
	 * zurück.
	 * 
	 * @return liegt gerade oben drauf
	 */
	private String processLayers()
	{
		String nextLine = null;

		while (!lineSourceStack.isEmpty())
		{
			nextLine = lineSourceStack.peek().getNextLine();

			if (nextLine != null) break;

			// Exhausted sources are popped, so the next read falls through to the source below.
			lineSourceStack.pop();
		} // while source aktiv ist
		return nextLine;
	} // processLayers


	public void resetLines()
	{
		if (lines != null)
		{
			lines.reset();
			// Rewinding also restarts the line count for this source.
			lineCounter.reset();
		}
	} // resetLines

	public String getScriptFilename()
	{
		return scriptFilename;
	}

	@Override
	public void addMessage(String msg)
	{
		// Messages go to the active nested source and are read back from it while it stays on the
		// stack.
		if (!lineSourceStack.isEmpty())
		{
			// Delegation befindet sich die nächste lineSource on top
			lineSourceStack.peek().addMessage(msg);
			return;
		}
		messages.add(msg);
	}

	@Override
	public ArrayList<String> getMessages()
	{
		if (!lineSourceStack.isEmpty())
		{
			// Delegation befindet sich die nächste lineSource on top
			return lineSourceStack.peek().getMessages();
		}

		// Returns null when there is nothing to report. Otherwise it returns a copy and empties
		// the list, so each message is returned once.
		if (messages.isEmpty())
		{
			return null;
		}
		ArrayList<String> m = new ArrayList<String>(messages);
		messages.clear();
		return m;
	}
} // StringListLineSource
