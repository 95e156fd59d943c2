/*
 * Builds a table of media file links per case from a list of files and writes it as a CSV or an
 * HTML page. convert passes the files to readMediafiles, which groups them into one CaseContent
 * per case number, keyed by variable name, then hands that list to writeCaseContents with a
 * semicolon separator. writeCaseContents writes a header row, a row of question descriptions
 * looked up in the InterviewDocument, and one row per case, with an empty .CODE column beside
 * every variable. Cases appear in the order their first file is listed, while variables are sorted
 * by name.
 */
package quabedex.base.misc.dataconverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.ParserTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.questions.Question;

public class MediaConverter
{
	private static LinkedList<CaseContent> readMediafiles(List<File> mediafiles, RESULT_TYPE resultType)
	{
		// Fill iedamedia caseContents depending on the mediafile list
		LinkedList<CaseContent> iedaResults = new LinkedList<CaseContent>();

		if (mediafiles == null)
			return iedaResults;

		for (File f : mediafiles)
		{
			// Split filename
			String[] strs = f.getName().split("-", 3);

			// Names must split into exactly three parts on the first two dashes, or the file is
			// skipped. For "123-x-Q5.jpg" the case is "123", the middle part is ignored and the
			// variable is "Q5.jpg" before its extension is cut.
			if (strs.length == 3)
			{
				String casenum = strs[0];
				String variable = strs[strs.length - 1];

				// Remove extension
				if (variable.contains("."))
				{
					// Cuts at the first dot, so "Q5.a.jpg" gives the variable "Q5".
					variable = variable.substring(0, variable.indexOf("."));
				}

				CaseContent content = new CaseContent(casenum);

				// CaseContent.equals compares only case numbers, so this finds a case already
				// added by an earlier file and keeps a single entry per case.
				if (!iedaResults.contains(content))
				{
					iedaResults.add(content);
				}

				StringBuilder value = new StringBuilder();

				if (resultType == RESULT_TYPE.HTML)
				{
					value.append("<a href=\"")
						 .append(f.getName())
							 .append("\">FILE</a>");
				} else
				{
					// CSV cells hold a spreadsheet HYPERLINK formula on the bare file name.
					value.append("=HYPERLINK(\"")
						 .append(f.getName())
							 .append("\")");
				}

				// A later file with the same case and variable overwrites the earlier link.
				iedaResults.get( iedaResults.indexOf(content) )
						   .put(variable, value.toString());
			}
		}

		return iedaResults;
	}

	private static void writeCaseContents(File target,
										  LinkedList<CaseContent> contents,
										  String separator,
										  String charset,
										  RESULT_TYPE resultType,
										  InterviewDocument doc) throws IOException
	{
		// Collect all VAR names
		LinkedList<String> varnames = new LinkedList<String>();

		for (CaseContent content : contents)
		{
			for (String key : content.keySet())
			{
				if (!varnames.contains(key))
					varnames.add(key);
			}
		}

		// This sorted order fixes the column order for the header, description and data rows
		// alike.
		Collections.sort(varnames);

		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(target, false),
														charset);
		try
		{
		// The comparison is exact, so a charset given as "utf-8" gets no byte order mark.
		if (charset.equals("UTF-8"))
		{
			// Byte order mark
			out.write('\ufeff');
		}

		if (resultType == RESULT_TYPE.HTML)
		{
			out.write("<html>\n");
			out.write("  <head>\n");
			out.write("    <style type='text/css'>\n");
			out.write("      th{ font-weight:bold; }\n");
			out.write("      .coding{ background-color:#eeeeee; }\n");
			out.write("      .qtext{ font-style:italic; color:grey; }\n");
			out.write("    </style>\n");
			out.write("  </head>\n");
			out.write("  <body>\n");
			out.write("    <table>\n");
			out.write("      <tr>");
			out.write("        <th>casenumber</th>");
		} else
		{
			out.write("casenumber" + separator);
		}

		// Write variable names
		for (String varname : varnames)
		{
			if (resultType == RESULT_TYPE.HTML)
			{
				// VARNAME column + CODE column
				out.write("        " + "<th>" + varname + "</th>" + "<th class='coding'>" + varname + ".CODE"
						  + "</th>");
			} else
			{
				// Write variable name
				out.write(varname + separator);
				// Each variable takes two columns, its value and an empty .CODE column, so the
				// later rows write two cells per variable to stay aligned.
				out.write(varname + ".CODE" + separator);
			}
		}
		if (resultType == RESULT_TYPE.HTML)
		{
			out.write("      </tr>\n");
		} else
		{
			out.write("\n");
		}

		// Write the variable descriptions
		if (resultType == RESULT_TYPE.HTML)
		{
			out.write("      <tr>");
			out.write("        <th></th>"); // insert an empty column
		} else
		{
			// The leading empty cell sits under the casenumber column.
			out.write(separator);
		}
		for (String var : varnames)
		{
			String text = var;
			if (text.contains("."))
			{
				text = StringUtils.split(text, ".", 1)[0];
			}

			// Get the question by searching with varname
			Question question = doc.getQuestion(text);

			// Get Question description
			String varDesc = "";

			// Without a matching question the description stays empty. Otherwise it is the
			// question text followed by the title, with HTML removed and line breaks turned into
			// spaces so the cell stays on one row.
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

				// Remove end of line
				varDesc = varDesc.replaceAll("\n", " ")
								 .replaceAll("\r", " ")
								 .trim();
			}

			// In CSV the description is quoted with inner quotes doubled, then a second separator
			// skips the .CODE column.
			if (resultType == RESULT_TYPE.HTML)
			{
				// Insert question (2 cols; var + .CODE)
				out.write("        <td class='qtext' colspan='2'>" + varDesc + "</td>");
			} else
			{
				// Insert question title. Encapsulate, cause title can contain separator or quots
				varDesc = "\"" + varDesc.replaceAll("\"", "\"\"") + "\"";
				// Question text, then empty col for .CODE
				out.write(varDesc + separator + separator);
			}
		}
		if (resultType == RESULT_TYPE.HTML)
		{
			out.write("      </tr>\n");
		} else
		{
			out.write("\n");
		}

		// Write variables and their values
		for (CaseContent content : contents)
		{
			if (resultType == RESULT_TYPE.HTML)
			{
				out.write("      <tr>");
				out.write("        <th>" + content.getCasenumber() + "</th>");
			} else
			{
				out.write(content.getCasenumber() + separator);
			}
			for (String varname : varnames)
			{

				String varvalue = content.get(varname);
				// A case with no file for this variable gets an empty cell.
				if (varvalue == null)
				{
					// If value is null, write empty field (case doesn't have value for var)
					varvalue = "";
				}

				if (resultType == RESULT_TYPE.HTML)
				{
					out.write("        " + "<td>" + varvalue + "</td>" + "<td class='coding'></td>");
				} else
				{
					out.write(varvalue + separator + separator);
				}
			}
			if (resultType == RESULT_TYPE.HTML)
			{
				out.write("      </tr>\n");
			} else
			{
				out.write("\n");
			}
		}

		if (resultType == RESULT_TYPE.HTML)
		{
			out.write("    </table>\n");
			out.write("  </body>\n");
			out.write("</html>\n");
		}
		} finally
		{
			// Closing in finally releases the file even when a write fails partway.
			out.close();
		}
	}

	public static void convert(List<File> mediafiles,
							   File target,
							   String charset,
							   RESULT_TYPE resultType,
							   InterviewDocument doc)
	{
		try
		{
			LinkedList<CaseContent> iedaMediaContents = readMediafiles(mediafiles, resultType);

			// Only I/O errors are caught; they are reported on standard output and the target may
			// be left partly written.
			MediaConverter.writeCaseContents(target,
											 iedaMediaContents,
											 ";",
											 charset,
											 resultType,
											 doc);
		} catch (IOException e)
		{
			System.out.println("MediaConverter I/O Error.");
		}
	}

	/**
	 * Selects both the link format inside each cell and the layout of the whole output.
	 */
	public enum RESULT_TYPE
	{
		CSV,
		HTML;
	}
}
