/*
 * Exception whose only message is the localized ERR_UTF8BOM text.
 */
package quabedex.base.exceptions;

import quabedex.base.Resources;

public class UTF8BOMException extends QException{
	private static final long serialVersionUID = -4498359986004773756L;
	
	public UTF8BOMException() {
		super(Resources.getResourceString("ERR_UTF8BOM"));
	}
}
