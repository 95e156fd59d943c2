/*
 * Keeps survey feedback as a JSON list in feedback/feedback.json under each survey's directory,
 * with a PNG screenshot stored beside it. writeFeedback decodes the uploaded image and saves it
 * under a millisecond timestamp name. It then appends the entry through add2File and write2File,
 * which read the whole list and rewrite it. editFeedback reads and rewrites the same file, getAll
 * reads it, and getScreenshot streams a stored image back. The public methods are synchronized on
 * the instance, so one manager's read-modify-write cycles on the JSON list do not interleave.
 */
package quabedex.base.filesystem;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.model.Feedback;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.PlatformSpecTools;

public class FeedbackManager {
    private final String surveyRoot;

    public FeedbackManager(String surveyRoot) {
        this.surveyRoot = surveyRoot;
    }
    
    /**
     * Returns an empty list when the file is missing or a read error occurs; the error is only
     * printed.
     */
    public synchronized List<Feedback> getAll(String survey) {
        File fbFile = FileAccess.getFileObject(this.surveyRoot, survey, "feedback", "feedback.json");
        List<Feedback> allFeedback = new LinkedList<>();
        if (fbFile.exists()) {
            try {
                Type listType = new TypeToken<List<Feedback>>() {}.getType();
                allFeedback = FileTools.readFromJsonFile(fbFile, listType, "UTF-8");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return allFeedback;
    }
    
    public synchronized boolean getScreenshot(String survey, String filename, OutputStream out) {
        // Accepts only a plain file name. Empty names, "." and "..", and any name containing '/'
        // or '\' return false before any file is touched.
        if (filename == null || filename.isEmpty() || filename.equals(".") || filename.equals("..")
                || filename.indexOf('/') >= 0 || filename.indexOf('\\') >= 0) return false;
        File file = FileAccess.getFileObject(this.surveyRoot, survey, "feedback", filename);
        if (!isInsideSurveyRoot(file)) return false;
        if (!file.exists()) return false;
        return PlatformSpecTools.getInstance().streamImage(file, out);
    }
    
    /**
     * Appending the separator to the base path means a sibling such as "/srv/surveys2" does not
     * pass as lying inside "/srv/surveys". If a canonical path cannot be resolved, the result is
     * false.
     */
    private boolean isInsideSurveyRoot(File file) {
        try {
            String base = new File(this.surveyRoot).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }
    
    public synchronized boolean writeFeedback(Feedback feedback, InputStream data) {
        Date now;
        File screenshotFile;
        boolean success;
        
        // The current millisecond becomes the file name. The loop repeats while a file with that
        // name exists, so two uploads in the same millisecond wait for the clock to move on.
        do {
            now = new Date();
            screenshotFile = FileAccess.getFileObject(this.surveyRoot, feedback.getSurvey(), "feedback", now.getTime() + ".png");
            success = false;
        } while (screenshotFile.exists());
        
        // Creates the feedback directory on first use, and gives up if it cannot be created.
        if (!screenshotFile.getParentFile().exists() && !screenshotFile.getParentFile().mkdirs()) return false;

        // the first line holds a base64 data URL; its 22-character prefix is skipped
        try {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(data, "UTF-8"))) {
                try (FileOutputStream os = new FileOutputStream(screenshotFile)) {
                    // Only the first line of the upload is read, and anything after it is ignored.
                    String dataString = br.readLine();
                    if (dataString == null) throw new IOException("No data received");
                    byte[] image = dataString.substring(22).getBytes();
                    os.write(PlatformSpecTools.getInstance().b64decode(image));
                }
            }
            success = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        if (success) {
            feedback.setScreenshot(screenshotFile.getName());
            // The entry's date is the same instant that named the screenshot file.
            feedback.setDate(now);
            success = add2File(feedback);
        }
        
        // If decoding or the JSON update fails after the image was created, the image is removed
        // so no screenshot is left without an entry. The delete result is ignored.
        if (!success && screenshotFile.exists()) {
            screenshotFile.delete();
        }
        
        return success;
    }
    
    /**
     * A read error returns false without writing. This keeps an unreadable feedback.json from
     * being replaced by a list holding only the new entry.
     */
    private boolean add2File(Feedback feedback) {
        File fbFile = FileAccess.getFileObject(this.surveyRoot, feedback.getSurvey(), "feedback", "feedback.json");
        List<Feedback> allFeedback = new LinkedList<>();
        if (fbFile.exists()) {
            try {
                Type listType = new TypeToken<List<Feedback>>() {}.getType();
                allFeedback = FileTools.readFromJsonFile(fbFile, listType, "UTF-8");
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        allFeedback.add(feedback);
        return write2File(feedback.getSurvey(), allFeedback);
    }
    
    /**
     * A null list or a write error gives false; the write error is only printed.
     */
    private boolean write2File(String survey, List<Feedback> allFeedback) {
        if (allFeedback == null) return false;
        boolean success = false;
        File fbFile = FileAccess.getFileObject(this.surveyRoot, survey, "feedback", "feedback.json");
        try {
            FileTools.writeJsonToFile(fbFile, allFeedback, "UTF-8");
            success = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return success;
    }
    
    /**
     * Updates the done flag and comment of every entry whose millisecond value equals date, which
     * may be more than one. The file is rewritten only if at least one entry matched. If getAll
     * hits a read error, it returns an empty list, so nothing matches and nothing is written.
     */
    public synchronized boolean editFeedback(String survey, long date, boolean b, String comment) {
        List<Feedback> allFeedback = this.getAll(survey);
        
        boolean success = false;
        for (Feedback fb : allFeedback) {
            if (fb.getMillis() == date) {
                fb.setDone(b);
                fb.setComment(comment);
                success = true;
            }
        }
        
        if (success) {
            success = this.write2File(survey, allFeedback);
        }
        
        return success;
    }
}
