/*
 * Lists the model folders available for new surveys and creates a survey by copying a model's
 * folder, plus its media folder if it has one, into the survey and media roots.
 */
package quabedex.base.filesystem;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.misc.FileTools;
import quabedex.html.server.SurveyServer;

public class SurveyModelManager {

    private final String  mediaRoot;
    private final String  modelRoot;
    private final String  surveyRoot;

    public SurveyModelManager(SurveyServer server) {
        this.mediaRoot    = server.getMediaRoot();
        this.modelRoot    = server.getModelRoot();
        this.surveyRoot   = server.getSurveyRoot();
    }

    public synchronized List<String> getModels() {
        List<String> res = new LinkedList<>();

        File modelDir = new File(modelRoot);
        if (!modelDir.exists()) {
            // A missing model root gives an empty list.
            return res;
        }

        File[] dirs = modelDir.listFiles();
        for (File d : dirs) {
            // Only subdirectories count as models, so plain files in the model root are skipped.
            if (d.isDirectory()) {
                res.add(d.getName());
            }
        }

        return res;
    }

    public synchronized boolean createSurvey(String survey, String model) {
        // A model keeps its survey files in modelRoot/model/model and its media in
        // modelRoot/model/media/model; these are copied to surveyRoot/survey and mediaRoot/survey.
        File srcDir       = FileAccess.getFileObject(modelRoot, model, model);
        File dstDir       = FileAccess.getFileObject(surveyRoot, survey);
        File srcMedia     = FileAccess.getFileObject(modelRoot, model, "media", model);
        File dstMedia     = FileAccess.getFileObject(mediaRoot, survey);

        try {
            FileTools.copyDir(srcDir, dstDir);
            // Media Optional
            if (srcMedia.exists()) {
                FileTools.copyDir(srcMedia, dstMedia);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // After any copy error, both target folders are deleted if present and false is
            // returned, so no half-copied survey is left behind.
            if (dstDir.exists()) {
                FileTools.deleteRecursively(dstDir);
            }
            if (dstMedia.exists()) {
                FileTools.deleteRecursively(dstMedia);
            }
            return false;
        }
        return true;
    }
}
