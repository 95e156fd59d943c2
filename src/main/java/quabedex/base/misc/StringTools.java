package quabedex.base.misc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.filesystem.ConfigFile;
import quabedex.interview.InterviewDocument;

/**
 * Shared string, CSV and JSON helpers. Each Gson instance is built once and reused for every call.
 */
public class StringTools
{
	public static final String	DF_YYYYMMDD_HHMMSS_SSS	= "yyyy-MM-dd HH:mm:ss:SSS";
	/**
	 * The whole name must match: 1 to 255 characters, each a letter, digit, dot or underscore.
	 */
	public static final String	REGEX_FILENAME			= "^[A-Za-z\\d._]{1,255}$";
	public static final String	NEW_LINE				= "\r\n";
	private static final Gson	gson					= new Gson();
	/**
	 * Same conversion as gson. The only difference is indentation and line breaks in the output.
	 */
	private static final Gson	gsonPretty				= new GsonBuilder().setPrettyPrinting().create();
	
	// Constants to escape
	private static final CharSequence	BACKSLASH			= "\\";
	private static final CharSequence	BACKSLASH_ESCAPED	= "\\\\";
	private static final CharSequence	DBLQUOTE			= "\"";
	private static final CharSequence	DBLQUOTE_ESCAPED	= "\\\"";
	
	/**
	 * Returns the text with backslashes and double quotes escaped.
	 * 
	 * @param text
	 *            to escape additional. Nullable
	 * @return Returns the text with escaped backslashes and double quotes added. Nullable
	 */
	public static String escape(String text)
	{
		if (text == null)
			return null;
		
		// Backslashes must be escaped first, or the backslash added before a quote would be
		// doubled. For a"b this order gives a\"b, the reverse order gives a\\"b.
		return text.replace(BACKSLASH, BACKSLASH_ESCAPED).replace(DBLQUOTE, DBLQUOTE_ESCAPED);
	}
	
	/**
	 * Checks if any of the given Strings are null or empty Strings.
	 * 
	 * @param requiredNotNullOrEmpty
	 *            First String to check
	 * @param requiredNotNullOrEmpty2
	 *            Second String to check
	 * @param optionalToCheckAlso
	 *            Any additional String to check
	 * @return Returns true if any of the given Strings are null or empty.
	 */
	public static boolean anyNullOrEmpty(String requiredNotNullOrEmpty, String requiredNotNullOrEmpty2,
						 String... optionalToCheckAlso)
	{
		// Returns true at the first null or empty value. Optional values are checked only if both
		// required ones pass.
		if (nullOrEmpty(requiredNotNullOrEmpty) || nullOrEmpty(requiredNotNullOrEmpty2))
			return true;
		
		for (String s : optionalToCheckAlso)
			if (s == null || s.isEmpty())
				return true;
		
		return false;
	}
	
	/**
	 * Checks if the given String is null or empty. This method is array-index safe for {@link String#charAt} is not called.
	 * 
	 * @param s
	 *            The String to check and possibly return null or empty
	 * @return True if the string is null or empty
	 */
	public static boolean nullOrEmpty(String s)
	{
		return (s == null || s.isEmpty());
	}
	
	/**
	 * Checks if the given String is not null and not empty. This method is array-index safe for {@link String#charAt} is
	 * not called.
	 * 
	 * @param s
	 *            The String to check and possibly return null or empty
	 * @return True if the string is not null and not empty
	 */
	public static boolean notNullOrEmpty(String s)
	{
		return !nullOrEmpty(s);
	}
	
	/**
	 * Counts a character within a string.
	 * 
	 * @param str
	 *            Input string.
	 * @param c
	 *            Character to be counted.
	 * @return Returns the count of this character inside the string.
	 */
	public static int countChar(String str, char c)
	{
		int counter = 0;
		// str must not be null. Compares single UTF-16 units, so a character outside the BMP
		// cannot be counted here.
		for (int index = 0; index < str.length(); index++)
			if (str.charAt(index) == c)
				counter++;
		return counter;
	}
	
	/**
	 * Parse a CSV-string into the array of its values.
	 * 
	 * @param str
	 *            A string in CSV-format.
	 * @return A string array with the values in the line.
	 */
	public static String[] fromCSV(String str)
	{
		// Try-with-resource opens a resource and closes it automatically
		try (CSVReader reader = Utils.getDefaultCSVRReader(new StringReader(str)))
		{
			// Only the first record is read and any further lines are ignored. A quoted value may
			// span lines. Returns null for empty input or after a parse error.
			return reader.readNext();
		} catch (IOException | CsvValidationException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Assembles a CSV-line from a list of strings. Used opencsv as conversion tool
	 * 
	 * @param list
	 *            The String-list converte into one line of CSV
	 * @return A CSV-line of the input list.
	 */
	public static String toCSV(List<String> list)
	{
		// list must not be null. Null elements are passed on unchanged.
		return toCSV(list.toArray(new String[0]));
	}
	
	/**
	 * Assembles a CSV-line from a String-array. Used opencsv as conversion tool.
	 * 
	 * @param strs
	 *            The array Strings to convert into CSV.
	 * @return A CSV-Line.
	 */
	public static String toCSV(String[] strs)
	{
		if (strs == null)
			return null;
		
		// Line breaks are replaced first so that each record stays on a single output line.
		String[] noLinebreaks = cleanLinebreaks(strs); // Add central linebreak cleaning
		
		StringWriter writer = new StringWriter();
		try
		{
			// Separator ';' and quote '"', with '"' also as escape char, so inner quotes are
			// doubled. The empty line end leaves no trailing newline. These match
			// Utils.getDefaultCSVRReader, so fromCSV can read the result back.
			CSVWriter csvWriter = new CSVWriter(writer, ';', '"', '"', "");
			csvWriter.writeNext(noLinebreaks);
			// Closing flushes into the StringWriter, which must happen before toString.
			csvWriter.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// After an IOException this returns whatever was written up to that point.
		return writer.toString();
	}
	
	/*
	 * Removes linebreaks " \r\n" (or variants) and replaces it with a "|"
	 */
	private static String[] cleanLinebreaks(String[] strs)
	{
		if (strs == null)
			return null;
		
		String[] ret = new String[strs.length];
		
		for (int i = 0; i < strs.length; i++)
		{
			String s = strs[i];
			
			if (s != null)
				s = s.replaceAll("\r?\n", "|");
			
			ret[i] = s;
		}
		
		return ret;
	}
	
	/**
	 * Reads JSON from a reader and converts it to a POJO of the given type.
	 * 
	 * @param r
	 *            Any reader instance.
	 * @param type
	 *            the target type to convert to.
	 * @return Returns the target type of the given type.
	 */
	@SuppressWarnings("javadoc")
	public static <T> T fromJson(Reader r, Class<T> type)
	{
		return gson.fromJson(r, type);
	}
	
	@SuppressWarnings("javadoc")
	public static <T> T fromJson(Reader r, Type type)
	{
		return gson.fromJson(r, type);
	}
	
	@SuppressWarnings("javadoc")
	public static <T> T fromJson(String json, Class<T> type)
	{
		// Gson returns null for a null or empty json string.
		return gson.fromJson(json, type);
	}
	
	/**
	 * This version of fromJson takes a generic Type, e.g. for Lists and Maps.
	 * 
	 * @param json
	 *            A JSON String.
	 * @param type
	 *            to convert to.
	 * @return Returns an instance of the given type of the given JSON String.
	 */
	public static <T> T fromJson(String json, Type type)
	{
		return gson.fromJson(json, type);
	}
	
	/**
	 * Converts a POJO into a JSON String.
	 * 
	 * @param pojo
	 *            Any instance of any class.
	 * @return Returns a condensed JSON String.
	 */
	public static String toJson(Object pojo)
	{
		return toJson(pojo, false);
	}
	
	/**
	 * Writes a POJO into a JSON String.
	 * 
	 * @param pojo
	 *            Any instance of any class.
	 * @param writer
	 *            Writer to write to.
	 */
	public static void writeJson(Object pojo, PrintWriter writer)
	{
		// The writer is neither flushed nor closed here; the caller keeps ownership.
		gson.toJson(pojo, writer);
	}
	
	/**
	 * Converts a POJO into a JSON String and leaves you the choice whether to create a condensed or a human-readable
	 * format.
	 * 
	 * @param pojo
	 *            Any instance of any class.
	 * @param humanReadable
	 *            This leaves you the option whether to create a condensed or a human-readable version.
	 * @return Returns the JSON String.
	 */
	public static String toJson(Object pojo, boolean humanReadable)
	{
		return humanReadable ? gsonPretty.toJson(pojo) : gson.toJson(pojo);
	}
	
	/**
	 * Returns a List with the timestamp, respID, lfd, current screen, mode and (in sample mode) interviewer of the
	 * given document.
	 * 
	 * @param doc
	 *            The interview document. Nullable
	 * @return The log base fields, or an empty list if doc is null.
	 */
	public static List<String> getCsvLogBase(InterviewDocument doc)
	{
		if (doc == null)
			return new LinkedList<String>();
		
		// The interviewer is filled only in sample mode. Otherwise an empty string keeps the list
		// at six entries.
		boolean isSampleMode = doc.getSettings().getCapiMode() == CAPI_INTERVIEW_MODE.sample;
		return getCsvLogBase(doc.getMainframe().getRespID(), doc.getLfd(), doc.getCurrentScreen(), doc.getMode(),
				isSampleMode ? doc.getInterviewer() : "");
	}
	
	public static List<String> getCsvLogBase(String respID, String lfd, String screen, String mode,
					 String interviewer)
	{
		List<String> cons = new LinkedList<String>();
		
		// Add timestamp
		String timestamp;
		// The millisecond format is used only when the config reports a value for datesWithMillis.
		if (!ConfigFile.INSTANCE.hasValue("datesWithMillis"))
		{
			// If option is not set, no millis are needed...
			timestamp = Resources.DF_YYYYMMDD_HHMMSS.format(new Date());
		} else
			// Add custom format with millis
			timestamp = getDateTimeMillisString();
			
		// Fixed order: timestamp, respID, lfd, screen, mode, interviewer.
		cons.add(timestamp);
		cons.add(respID);
		cons.add(lfd);
		cons.add(screen);
		cons.add(mode);
		cons.add(interviewer);
		
		return cons;
	}
	
	/**
	 * Allow A-Z, a-z, 0-9, . (dot), _ (underscore)
	 */
	public static boolean validateFilename(String filename)
	{
		if (filename == null)
			return false;
		
		// A null name is rejected above, because matches would throw on null.
		return filename.matches(REGEX_FILENAME);
	}
	
	/**
	 * Uses the system default time zone. Note the ':' before the milliseconds in
	 * DF_YYYYMMDD_HHMMSS_SSS.
	 */
	public static String getDateTimeMillisString()
	{
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), ZoneId.systemDefault())
				.format(DateTimeFormatter.ofPattern(DF_YYYYMMDD_HHMMSS_SSS));
	}
}
