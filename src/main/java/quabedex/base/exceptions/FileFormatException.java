/*
 * Reports a file format error with the localized ERR_FILE_FORMAT message and keeps the line that
 * caused it.
 */
package quabedex.base.exceptions;

import java.util.List;

import quabedex.base.Resources;

public class FileFormatException extends QException{
	private static final long serialVersionUID = -4498359986004773756L;
	private String line;
	
	public FileFormatException(String line) {
		super(Resources.getResourceString("ERR_FILE_FORMAT"));
		this.line=line;
	}

	@Override
	public List<String> getQErrorMessage() {
		List<String> list=super.getQErrorMessage();
		// Adds the stored line as a second entry, so the line abc shows as >>abc<<.
		list.add(String.format(">>%s<<",line));
		return list;
	}

}
