/*
 * Wraps a StringListLineSource for an included file so that reading it adds a begin message on the
 * first read and an end message when the wrapped source first returns null. Line numbers and
 * messages are passed through to the wrapped source.
 */
package quabedex.base.linesources;

import java.util.ArrayList;

import quabedex.base.ApplicationContext;

public class IncludeFileWrapper implements ILineSource
{
	private boolean firstLineHandled = false;
	private boolean lastLineHandled = false;
	private final StringListLineSource source;
	private final String scriptFileName;

	public IncludeFileWrapper(StringListLineSource source)
	{
		this.source = source;
		final String fileName = source.getScriptFilename();
		// An absent name becomes empty, so the begin and end messages and getActualFilenameOrNull
		// never show null.
		this.scriptFileName = (fileName == null) ? "" : fileName;
	}

	@Override
	public String getNextLine()
	{
		if (!firstLineHandled)
		{
			firstLineHandled = true;
			addMessage("Begin of include file: " + scriptFileName);
		}

		String line = source.getNextLine();

		// lastLineHandled keeps the end message to one, even if callers keep reading after the
		// source is exhausted.
		if ((line == null) && !lastLineHandled)
		{
			lastLineHandled = true;
			addMessage("End of include file: " + scriptFileName);
		}

		return line;
	}

	@Override
	public String getActualFilenameOrNull()
	{
		return scriptFileName;
	}

	@Override
	public Integer getLineNumber()
	{
		return source.getLineNumber();
	}

	public void logDebugMessage(String message, boolean addLine)
	{
		final ApplicationContext appContext = source.getAppContext();
		if (appContext != null)
		{
			appContext.printlnOnDebug(message);
			if (addLine)
			{
				appContext.printlnOnDebug("");
			}
		}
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


} // IncludeFileWrapper
