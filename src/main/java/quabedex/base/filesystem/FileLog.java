/*
 * Keeps a per-survey log file, surveylog.lst, with one SurveyLogAction per line as written by its
 * toString and read back through its String constructor. Appends add a single line, and reads load
 * the whole file in UTF-8 and return empty results when the file is absent. Marking entries
 * deleted rewrites the file into _surveylog.lst and swaps it in only when the copy finished
 * without an exception, so a failed pass leaves the original file in place. Every public method is
 * synchronized on the instance, so calls through one FileLog run one at a time.
 */
package quabedex.base.filesystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.QPrintStream;
import quabedex.base.StringList;
import quabedex.base.SurveyLogAction;
import quabedex.base.misc.FileTools;

public class FileLog
{
private QPrintStream log;
private String surveyRoot;

public FileLog(String basePath, QPrintStream log) {
  this.log=log;
  surveyRoot = basePath;
}
public synchronized void addLog(String surveyID, SurveyLogAction sla)
	{
	StringList l=new StringList();
	l.add(sla.toString());
	File f = FileAccess.getFileObject(surveyRoot,surveyID,"surveylog.lst");
	l.appendToFile(f.getAbsolutePath(),"UTF-8",log);
	}
public synchronized LinkedList<SurveyLogAction> getList(String surveyID) {
  LinkedList<SurveyLogAction> result = new LinkedList<SurveyLogAction>();
  File f = FileAccess.getFileObject(surveyRoot,surveyID,"surveylog.lst");
  if (f.exists()) {
    StringList l = new StringList();
    l.loadFromFile2(f.getAbsolutePath(),"UTF-8");
    l.reset();
    while(l.hasNext()) {
      result.add(new SurveyLogAction(l.next()));
    }
  }
  return result;
}
public synchronized StringList getLogFile(String surveyID) {
  StringList l = new StringList();
  File f = FileAccess.getFileObject(surveyRoot,surveyID,"surveylog.lst");
  if (f.exists()) {
    l.loadFromFile2(f.getAbsolutePath(),"UTF-8");
  }
  return l;
}
public synchronized void setDeleted(String surveyID, List<String> folderIDs, boolean doDelete)
  {
  File surveylog = FileAccess.getFileObject(surveyRoot,surveyID,"surveylog.lst");
  // Nothing is rewritten for a null or empty id list; entries whose getLfd matches an id get
  // doDelete, and all others are copied unchanged.
  if (surveylog.exists() && folderIDs != null && !folderIDs.isEmpty()) {
    File out = FileAccess.getFileObject(surveyRoot,surveyID,"_surveylog.lst");
    boolean hasErrors = false;
    try (BufferedReader reader = FileTools.getUTF8BufferedReader(surveylog);
         BufferedWriter writer = new BufferedWriter(FileTools.getUTF8FileOutputStreamWriter(out,false))
       ) {
      String line;
      while((line = reader.readLine()) != null) {
        SurveyLogAction sla = new SurveyLogAction(line);
        if (folderIDs.contains(sla.getLfd())) {
          sla.setDeleted(doDelete);
        }
        writer.write(sla.toString());
        writer.newLine();
      }
    }
    catch(Exception e) {e.printStackTrace();hasErrors = true;}
    if(!hasErrors) {
      surveylog.delete();
      out.renameTo(surveylog);
    }
  }
}

public synchronized void resetSurvey(String surveyID)
	{
	File f=FileAccess.getFileObject(surveyRoot,surveyID,"surveylog.lst");
	if (f.exists()) f.delete();
	}
}
