package quabedex.base.misc.dataconverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.ParserTools;
import quabedex.base.misc.FileTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.questions.Question;

/**
 * OPN-Converter: reads opn-files and writes them as CSV, sorting the VARIABLES.
 */
public class OpnConverter
{
	/**
	 * If opnFile is missing, a message is printed and no target file is written.
	 */
	public static void convert(File opnFile, File target, String charset, InterviewDocument doc)
	{
		// Check source file
		if (!opnFile.exists())
		{
			System.out.println("Can't find source file: " + opnFile.getAbsolutePath());
			return;
		}

		try
		{
			// Read opn into list
			List<CaseContent> opnContents = OpnConverter.readOpn(opnFile);

			OpnConverter.writeCaseContents(target, opnContents, ";", charset, doc);
		} catch (UnsupportedEncodingException e)
		{
			System.out.println("OPNConvert Error: Unknown encoding.");
		} catch (FileNotFoundException e)
		{
			System.out.println("OPNConvert Error: File not found.");
		} catch (IOException e)
		{
			System.out.println("OPNConvert I/O Error.");
		}
	}

	// Collect the values of each case and store them in Map<casenumber, CaseContent>
	private static List<CaseContent> readOpn(File opnFile) throws IOException
	{
		Map<String, CaseContent> opnContentMap = new HashMap<String, CaseContent>();

		try ( BufferedReader br = FileTools.getUTF8BufferedReader(opnFile) )
		{
			br.lines()
			  .forEach(line -> {
				  // Splits on runs of tabs into at most four fields: varname, casenumber, an
				  // unused field, and the value. Tabs inside the value are kept. Lines with fewer
				  // fields, such as blank lines, are skipped.
				  String[] strs = line.split("\\t+", 4);
				  if (strs.length < 4)
					  return;
				  String varname = strs[0];
				  String casenumber = strs[1];
				  // Stored already quoted, with inner quotes doubled, so writeCaseContents writes
				  // it as is. "a"b" becomes ""a""b"".
				  String value = "\"" + strs[3].replace("\"", "\"\"") + "\"";

				  // Get CaseContent of the case from map
				  CaseContent caseContent = opnContentMap.get(casenumber);

				  // If no contents exist yet, create new CaseContent
				  if (caseContent == null)
				  {
					  caseContent = new CaseContent(casenumber);
					  opnContentMap.put(casenumber, caseContent);
				  }

				  // A repeated varname for the same case overwrites the earlier value.
				  caseContent.put(varname, value);
			  });

			// List containing all CaseContentes
			return new ArrayList<CaseContent>(opnContentMap.values());
		}
	}

	private static void writeCaseContents(File target, List<CaseContent> contents,
										  String separator, String charset,
										  InterviewDocument doc) throws IOException
	{
		// Collect all VAR names
		List<String> varnames = new LinkedList<String>();

		for (CaseContent content : contents)
		{
			for (String key : content.keySet())
				if (!varnames.contains(key))
					varnames.add(key);
		}

		// Sort the variable names
		Collections.sort(varnames);

		// try-with-resources closes the writer even when a write fails.
		try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(target, false), charset))
		{
			if (charset.equals("UTF-8"))
			{
				// Byte order mark
				out.write('\ufeff'); // 65279
			}

			out.write("casenumber" + separator);

			// Write variable names
			for (String varname : varnames)
				out.write(varname + separator);
			out.write("\n");

			// Write the variable descriptions
			out.write("" + separator);
			for (String var : varnames)
			{
				String text = var;
				if (text.contains("."))
				{
					text = StringUtils.split(text, "\\.")[0];
				}

				// Get the question by searching with varname
				Question question = doc.getQuestion(text);

				// Get Question description
				String varDesc = "";

				if (question != null)
				{
					if (question.getQText() != null)
					{
						varDesc = ParserTools.removeHtml(question.getQText()
																 .toString())
											 .trim();
					}

					if (question.getTitle() != null)
					{
						varDesc = varDesc.concat(" " + ParserTools.removeHtml(question.getTitle()
																					  .toString())
																		  .trim());
					}

					// Insert question title. Encapsulate, cause title can contain separator or quots
					varDesc = "\"" + varDesc.replace("\"", "\"\"") + "\"";

					// Remove all end of line chars
					varDesc = varDesc.replace("\n", " ")
									 .replace("\r", " ")
									 .trim();
				}

				// Write the value
				out.write(varDesc + separator);
			}
			out.write("\n");

			// Write variables and their values
			for (CaseContent content : contents)
			{
				out.write(content.getCasenumber() + separator);
				for (String varname : varnames)
				{
					String varvalue = content.get(varname);

					if (varvalue == null)
					{
						// If value is null, write empty field (case doesn't have value for var)
						varvalue = "";
					}
					// Every value is followed by the separator, matching the header's trailing
					// separator.
					out.write(varvalue + separator);
				}

				out.write("\n");
			}
		}
	}
}
