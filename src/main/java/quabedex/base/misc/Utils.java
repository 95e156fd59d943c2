package quabedex.base.misc;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVReaderHeaderAware;
import com.opencsv.CSVReaderHeaderAwareBuilder;

import java.io.IOException;
import java.io.Reader;
import java.security.SecureRandom;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class contains some implementations that are possibly needed for common tasks.
 */
public class Utils
{
	/**
	 * Alphabet of 10 digits, 26 lowercase and 26 uppercase letters: 62 characters in all.
	 */
	private static final char[] symbols;
	static
	{
		StringBuilder tmp = new StringBuilder();
		for (char ch = '0'; ch <= '9'; ++ch)
			tmp.append(ch);
		for (char ch = 'a'; ch <= 'z'; ++ch)
			tmp.append(ch);
		for (char ch = 'A'; ch <= 'Z'; ++ch)
			tmp.append(ch);
		
		symbols = tmp.toString()
				.toCharArray();
	}
	// Characters that are easily confused when reading
	private static final char[] restrictedChars = new char[]{ 'I', 'l', '0', 'O' };
	private static final SecureRandom secureRandom = new SecureRandom();
	
	/** Returns a weak random integer between a lower and upper bound (both inclusive) */
	public static int randInt(int lowerBound, int upperBound)
	{
		// The width is upper - lower + 1, so both ends are reachable. For (1, 6), Math.random() *
		// 6 truncates to 0..5, giving 1..6. The int arithmetic overflows for ranges wider than
		// Integer.MAX_VALUE.
		return lowerBound + (int)(Math.random() * ((upperBound - lowerBound) + 1));
	}
	
	/** Returns a weak random long between a lower and upper bound (both inclusive) */
	public static long randLong(long lowerBound, long upperBound)
	{
		return lowerBound + (long)(Math.random() * ((upperBound - lowerBound) + 1));
	}
	
	/**
	 * Generates a random string of mixed case alphanumeric characters (A-Za-z0-9).
	 * 
	 * @param length
	 *            The length of the string to generate.
	 * @return Returns a random string of mixed case alphanumeric characters (A-Za-z0-9).
	 */
	public static String randString(int length)
	{
		return randString(length, false);
	}
	
	/**
	 * Generates a random string of mixed case alphanumeric characters (A-Za-z0-9) that excludes some characters for
	 * readability if wanted.
	 * 
	 * @param length
	 *            The length of the string to generate.
	 * @param readable
	 *            Whether to exclude some confusing-to-read characters.
	 * @return Returns a random string of mixed case alphanumeric characters (A-Za-z0-9).
	 */
	public static String randString(int length, boolean readable)
	{
		// A length of zero gives "". A negative length throws NegativeArraySizeException.
		char[] buf = new char[length];
		for (int idx = 0; idx < length; idx++)
		{
			char randomAssignedChar = symbols[secureRandom.nextInt(symbols.length)];
			if (readable)
			{
				if (!ArrayUtils.contains(restrictedChars, randomAssignedChar))
					buf[idx] = randomAssignedChar;
				else
					idx--;
			} else
				buf[idx] = randomAssignedChar;
		}
		
		return new String(buf);
	}
	
	/**
	 * Creating a CSVReader (semicolon = delimiter, doublequote = quotechar).
	 */
	public static CSVReader getDefaultCSVRReader(Reader r) throws IOException
	{
		// Must match the writer settings in StringTools.toCSV.
		CSVParser p = new CSVParserBuilder().withSeparator(';')
				.withQuoteChar('"')
				.build();
		
		return new CSVReaderBuilder(r).withCSVParser(p)
				.build();
	}
	
	/**
	 * Creating a CSVReaderHeaderAware (semicolon = delimiter, doublequote = quotechar).
	 */
	public static CSVReaderHeaderAware getDefaultCSVRReaderHeaderAware(Reader r) throws IOException
	{
		CSVParser p = new CSVParserBuilder().withSeparator(';')
				.withQuoteChar('"')
				.build();
		
		return new CSVReaderHeaderAwareBuilder(r).withCSVParser(p)
				.build();
	}
	
	/**
	 * Decrypts the provided CipherText and returns the case number of the participant
	 * 
	 * @param cipherText
	 *            The encrypted case number
	 * @return The case number in plain text, or null if decryption fails
	 */
	public static String decryptLfd(String cipherText)
	{
		String lfd = null;
		try
		{
			// Only the part before the first '-' is returned: "123-abc" gives "123". Any
			// exception, including one from a null argument, yields null.
			lfd = EncryptUtils.aesDecrypt(cipherText, true)
					.split("-", 2)[0];
		} catch (Exception e)
		{
			// Invalid cipher text yields null
		}
		
		return lfd;
	}
	
	/**
	 * Generates a case number specific cipher text - The participant specific case number (lfd) is encrypted together
	 * with the given survey name.
	 * 
	 * @param lfd
	 *            Current case number
	 * @param survey
	 *            Survey name, appended to the case number before encryption
	 * @return Returns a new CipherText of the given case number and survey name.
	 */
	public static String encryptLfd(String lfd, String survey)
	{
		return EncryptUtils.encryptLfd(lfd, survey);
	}
}
