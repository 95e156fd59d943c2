/*
 * Contract for pulling script lines one at a time with position and message tracking.
 */
package quabedex.base.linesources;

import java.util.ArrayList;

public interface ILineSource
{
	String getNextLine();

	String getActualFilenameOrNull();

	Integer getLineNumber();

	void addMessage(String msg);

	ArrayList<String> getMessages();
}
