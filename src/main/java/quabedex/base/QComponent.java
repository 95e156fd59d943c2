package quabedex.base;

/**
 * Generic helper struct that represents either a command, a pool of variables
 * or a module BUT is NOT an item.
 */
public class QComponent {
	/**
	 * This is not set by the constructor, so it stays null until setGeneralHeader is called.
	 */
	private String generalHeader;
	private final String name;
	private final String content;
	
	/**
	 * At initialization, the name and a string with its content (tokens/methods that haven't been
	 * executed yet) have to be delivered.
	 * 
	 * @param name
	 * @param content
	 */
	QComponent(String name, String content) {
		this.name = name;
		this.content = content;
	}//constructor

	/**
	 * @return name of the QComponent
	 */
	public String getName() {
		return this.name;
	}//getName

	/**
	 * Enables this class to act like a method that can be replaced
	 * @param params
	 * @param consumer	may be null
	 * @return
	 */
	public String replace(SkriptReplaceParams params, InterviewDocument consumer) {
		// content is kept as raw text and substituted on every call, so each replace starts from
		// the unchanged original. consumer may be null.
		return params.replaceWithSubstitute(this.content, consumer);
	}//Replace

	/**
	 * @return the general header text
	 */
	public String getGeneralHeader() {
		return generalHeader;
	}

	/**
	 * Writes the given text as the general header to this QComponent
	 * @param generalHeader
	 */
	public void setGeneralHeader(String generalHeader) {
		this.generalHeader = generalHeader;
	}
}
