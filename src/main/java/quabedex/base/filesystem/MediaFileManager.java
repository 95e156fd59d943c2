/*
 * Stores media files under mediaRoot/<survey>, one directory per survey. writeMediaFile checks the
 * target path through resolveMediaFile, moves any existing file of that name into a backup
 * subdirectory under a timestamp prefix, and then writes the new bytes. The other methods list,
 * create, copy or remove survey directories.
 */
package quabedex.base.filesystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import quabedex.base.StringList;
import quabedex.base.misc.FileTools;

/**
 * manages media files on the file system
 */
public class MediaFileManager {
    private String mediaRoot;

    public MediaFileManager(String mediaRoot) {
        this.mediaRoot = mediaRoot;
    }

    public String getMediaRoot(String survey) {
        return mediaRoot + "/" + survey;
    }

    /**
     * Lists the names in the survey directory, or creates the directory and returns an empty list
     * when it is missing.
     */
    public StringList getMediaFileList(String survey) {
        StringList result = new StringList();
        String dir = mediaRoot + "/" + survey;
        File fnl = new File(dir);
        if (fnl.exists()) {
            String[] fn = fnl.list();
            result = new StringList(fn);
        } else {
            // create a directory
            fnl.mkdir();
        }
        return result;
    }

    /**
     * Copies the file to backup/<time>_<filename>, with the current time in yyyyMMdd_HHmmss form,
     * then deletes the original. Returns whether the copy exists; returns false when there is no
     * original or the copy throws.
     */
    private boolean backupMediaFile(String survey, String filename) {
        File mediaFile = new File(mediaRoot + "/" + survey + "/" + filename);
        if (mediaFile.exists()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String s = sdf.format(new Date());
            File bupDir = new File(mediaRoot + "/" + survey + "/backup/");
            File bupFile = new File(mediaRoot + "/" + survey + "/backup/" +
                    s + "_" +
                    filename);
            if (!bupDir.exists()) {
                bupDir.mkdir();
            }
            try {
                FileTools.copyFile(mediaFile, bupFile);
                // now we delete the original file
                mediaFile.delete();
                return bupFile.exists(); // should be true if all went well
            } catch (IOException ex) {
            }
        }
        return false;
    }

    private File resolveMediaFile(String survey, String filename) throws IOException {
        Path root = new File(mediaRoot + "/").toPath().toAbsolutePath().normalize();
        Path surveyDir = new File(mediaRoot + "/" + survey).toPath().toAbsolutePath().normalize();
        Path target = new File(mediaRoot + "/" + survey + "/" + filename).toPath().toAbsolutePath().normalize();
        // After normalizing, the survey directory must lie strictly inside mediaRoot and the
        // target strictly inside the survey directory. A filename such as ../other/x.png
        // normalizes to mediaRoot/other/x.png and is therefore rejected.
        if (!surveyDir.startsWith(root) || surveyDir.equals(root)
                || !target.startsWith(surveyDir) || target.equals(surveyDir)) {
            throw new IOException("Invalid media file path: " + survey + "/" + filename);
        }
        return target.toFile();
    }

    public void writeMediaFile(String survey, String filename, byte[] filecontent) throws IOException {
        File mediaFile = resolveMediaFile(survey, filename);
        // Writing is refused when an existing file cannot be moved to backup, so an older version
        // is never overwritten without a copy.
        if (mediaFile.exists()) {
            // make a backup first
            if (!backupMediaFile(survey, filename)) {
                throw new IOException("Could not back up media file: " + survey + "/" + filename);
            }
        }
        try (FileOutputStream fos = new FileOutputStream(mediaFile)) {
            fos.write(filecontent);
        }
    }

    public void mkdir(String survey) {
        String directory = mediaRoot + "/" + survey;
        File file = new File(directory);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * Copies the directory tree mediaRoot/s to mediaRoot/new_name; an IOException is only printed.
     */
    public void copy(String s, String new_name) {
        File source = new File(mediaRoot + "/" + s);
        File dest = new File(mediaRoot + "/" + new_name);
        StringList errlist = new StringList();
        try {
            FileTools.copyDir(source, dest, errlist);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void deleteSurvey(String survey) {
        String delRootDir = mediaRoot + "/" + survey;
        FileTools.rmdir(delRootDir);
    }
}
