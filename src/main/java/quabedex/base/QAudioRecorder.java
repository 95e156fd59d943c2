/*
 * Keeps the InterviewDocument in a protected field for subclasses. start and finish each print a
 * fixed marker line, and isRunning returns false.
 */
package quabedex.base;

import quabedex.interview.InterviewDocument;

/**
 * Platzhalter-Implementierung ohne Aufnahmefunktion; Aufrufe werden nur auf der Konsole ausgegeben.
 */
public class QAudioRecorder {
  protected InterviewDocument interview;
  
  public QAudioRecorder(InterviewDocument iview) {
    this.interview = iview;
  }
  
  public void start()
  {
    System.out.println("*** QAudioRecorder.start ***");
  }
  
  public void finish()
  {
    System.out.println("*** QAudioRecorder.finish ***");    
  }
  
  public boolean isRunning()
  {
    return false;
  }

}
