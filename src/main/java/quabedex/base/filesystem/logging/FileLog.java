/*
 * Keeps a per-survey log in surveylog.lst in the survey folder under the root, with one
 * SurveyLogAction per line. addLog appends a line, getList and getLogFile read the lines back as
 * objects or raw lines, setDeleted rewrites the file with changed deleted flags, and resetSurvey
 * removes it. Every method is synchronized on the instance, so a rewrite by setDeleted cannot
 * overlap an append made through the same FileLog.
 */
package quabedex.base.filesystem.logging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.StringList;
import quabedex.base.SurveyLogAction;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.misc.FileTools;

public class FileLog {
  
  /** root folder of the surveys */
  private final String surveyRoot;
  
  public FileLog(String surveyRoot) {
    this.surveyRoot = surveyRoot;
  }
  
  public synchronized void addLog(String survey, SurveyLogAction logAction) {
    File file = FileAccess.getFileObject(surveyRoot,
        survey,
        "surveylog.lst");
    try {
      // Rows end with CRLF and are encoded as UTF-8, which matches the UTF-8 reads in getList and
      // getLogFile.
      String row = logAction.toString()+"\r\n";
      Files.write(file.toPath(), row.getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (IOException e) {
      e.printStackTrace();
    }    
  }
  
  public synchronized LinkedList<SurveyLogAction> getList(String survey) {
    LinkedList<SurveyLogAction> result = new LinkedList<>();
    
    File file = FileAccess.getFileObject(surveyRoot,
        survey, "surveylog.lst");
    // A missing log file gives an empty list, not an error.
    if (file.exists()) {
      StringList log = new StringList();
      log.loadFromFile2(file.getAbsolutePath(),"UTF-8");
      log.reset();
      while (log.hasNext()) {
        result.add(new SurveyLogAction(log.next()));
      }      
    }
    return result;
  }
  
  public synchronized StringList getLogFile(String survey) {
    StringList log = new StringList();
    File file = FileAccess.getFileObject(surveyRoot,
        survey, "surveylog.lst");
    
    if (file.exists()) {
      log.loadFromFile2(file.getAbsolutePath(),"UTF-8");
    }
    
    return log;
  }
  
  public synchronized void setDeleted(String survey,
      List<String> lfdToDelete,
      boolean deleted) {
    File fileIn = FileAccess.getFileObject(surveyRoot,
        survey, "surveylog.lst");
    
    // Nothing is written when the log file is missing or no lfd values are given.
    if (!fileIn.exists())
      return;
    if (lfdToDelete==null||lfdToDelete.isEmpty())
      return;
    File fileOut = FileAccess.getFileObject(surveyRoot,
        survey, "_surveylog.lst");
    // Each line is parsed and written to _surveylog.lst through toString(), and only entries whose
    // lfd is in the list get the new flag. newLine() writes the platform separator, not the CRLF
    // that addLog uses.
    try (BufferedReader reader = FileTools.
          getUTF8BufferedReader(fileIn); 
        BufferedWriter writer = new BufferedWriter(FileTools.
            getUTF8FileOutputStreamWriter(fileOut, false))){
      String line;
      SurveyLogAction action;
      while ((line=reader.readLine())!=null) {
        action= new SurveyLogAction(line);
        if (lfdToDelete.contains(action.getLfd())) {
          action.setDeleted(deleted);
        }
        writer.write(action.toString());
        writer.newLine();
      }
    } catch (Exception e) {
      e.printStackTrace();
      // After any read or write failure the original surveylog.lst is kept unchanged.
      return;
    }
    // if no error during handling
    fileIn.delete();
    // The rewritten copy replaces the original only after the whole file has been processed
    // without an exception.
    fileOut.renameTo(fileIn);
  }
  
  
  public synchronized void resetSurvey(String survey) {
    File file = FileAccess.getFileObject(surveyRoot,
        survey, "surveylog.lst");
    
    if (file.exists()) {
      file.delete();
    }  
  }

}
