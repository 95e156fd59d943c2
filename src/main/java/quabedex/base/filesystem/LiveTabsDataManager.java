/*
 * Handles live-tabs data directories kept under <root>/temp/livetabs. A prepared directory is
 * moved in, can be given a data.json metadata file, is zipped on request and can be deleted.
 * Directories are named by the caller or, for error bundles, by the current time in milliseconds.
 * clean removes directories last modified more than five minutes ago, and importDataDir stamps
 * each moved directory with the current time so its age counts from import. All public methods are
 * synchronized on the instance.
 */
package quabedex.base.filesystem;

import de.jalvivan.q.livetabs.LiveTabsMetadata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.ZipOutputStream;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.FileTools;

/**
 * manages live tabs data directories in the file system
 */
public class LiveTabsDataManager {
    /**
     * Age limit in milliseconds used by clean: 5 * 60 * 1000 = 300000.
     */
    private final long MAX_AGE;
    private IResourceAccess ra;
    private String root;

    public LiveTabsDataManager(IResourceAccess ra, String root) {
        MAX_AGE = 5 * 60 * 1000; // 5 minutes
        this.ra = ra;
        this.root = FileAccess.getFileObject(root, "temp", "livetabs").getAbsolutePath();
    }

    /**
     * Moves dataDir under the live-tabs root, keeping its name. Returns false for null, missing or
     * non-directory input, and logs an error when renameTo fails.
     */
    public synchronized boolean importDataDir(File dataDir) {
        if (dataDir != null && dataDir.exists() && dataDir.isDirectory()) {
            File target = FileAccess.getFileObject(root, dataDir.getName());
            target.getParentFile().mkdirs();
            if (dataDir.renameTo(target)) {
                target.setLastModified(new Date().getTime());
                return true;
            } else {
                ra.addServerLog(LOGLEVEL.ERROR,
                        "Couldn't rename " + dataDir.getAbsolutePath() + " to " + target.getAbsolutePath());
                return false;
            }
        }
        return false;
    }

    /**
     * Writes the title and description as data.json into an existing directory; returns false if
     * the directory is missing or writing fails.
     */
    public synchronized boolean addMetadata(String name, String title, String description) {
        File root = FileAccess.getFileObject(this.root, name);
        if (!root.exists()) {
            return false;
        }

        File metaDataFile = FileAccess.getFileObject(this.root, name, "data.json");
        LiveTabsMetadata metadata = new LiveTabsMetadata(title, description);
        try {
            FileTools.writeJsonToFile(metaDataFile, metadata, "UTF-8");
            return true;
        } catch (IOException e) {
            ra.addServerLog(LOGLEVEL.ERROR, "Couldn't create " + metaDataFile.getAbsolutePath());
            return false;
        }
    }

    /**
     * Zips the named directory into <name>.zip beside it at call time, replacing any earlier zip
     * of that name; returns null if the directory is missing or zipping fails.
     */
    public synchronized File getLiveTabsDataZip(String name) {
        File root = FileAccess.getFileObject(this.root, name);
        if (!root.exists()) {
            return null;
        }

        // late creation of zip
        File zipFile = FileAccess.getFileObject(this.root, name + ".zip");

        try {
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()))) {
                FileTools.addFolderToZip("", root.getAbsolutePath(), out, null);
            }
        } catch (Exception ex) {
            ra.addServerLog(LOGLEVEL.ERROR, "Couldn't create " + zipFile.getAbsolutePath());
            return null;
        }
        return zipFile;
    }

    /**
     * Builds a zip holding only a data.json with the given title, using a temporary directory
     * named after the current time in milliseconds.
     */
    public synchronized File getLiveTabsErrorDataZip(String title) {
        // find free folder name
        File tempLtdDir = null;
        // Keeps taking a fresh timestamp until the name is not taken, so a folder left by a call
        // in the same millisecond is not reused.
        while (tempLtdDir == null || tempLtdDir.exists()) {
            tempLtdDir = FileAccess.getFileObject(this.root, new Date().getTime() + "");
        }
        if (!tempLtdDir.mkdirs()) {
            ra.addServerLog(LOGLEVEL.ERROR, "Couldn't create " + tempLtdDir.getAbsolutePath());
            return null;
        }
        // add metadata
        File metaDataFile = FileAccess.getFileObject(tempLtdDir.getAbsolutePath(), "data.json");
        LiveTabsMetadata metadata = new LiveTabsMetadata(title);
        try {
            FileTools.writeJsonToFile(metaDataFile, metadata, "UTF-8");
        } catch (IOException e) {
            ra.addServerLog(LOGLEVEL.ERROR, "Couldn't create " + metaDataFile.getAbsolutePath());
            FileTools.deleteRecursively(tempLtdDir);
            return null;
        }

        // now the zip
        File zipFile = FileAccess.getFileObject(this.root, tempLtdDir.getName() + ".zip");

        // The finally block removes the temporary directory whether zipping succeeds or fails, so
        // only the zip file remains.
        try {
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()))) {
                FileTools.addFolderToZip("", tempLtdDir.getAbsolutePath(), out, null);
            }
        } catch (Exception ex) {
            ra.addServerLog(LOGLEVEL.ERROR, "Couldn't create " + zipFile.getAbsolutePath());
            return null;
        } finally {
            // remove temp dir on any exit
            FileTools.deleteRecursively(tempLtdDir);
        }
        return zipFile;
    }

    public synchronized LiveTabsMetadata getLiveTabsMetadata(String name) {
        File metaDataFile = FileAccess.getFileObject(this.root, name, "data.json");
        if (!metaDataFile.exists()) {
            return null;
        }
        try {
            return FileTools.readFromJsonFile(metaDataFile, LiveTabsMetadata.class, "UTF-8");
        } catch (IOException e) {
            ra.addServerLog(LOGLEVEL.ERROR, "Couldn't read " + metaDataFile.getAbsolutePath());
            return null;
        }
    }

    /**
     * Returns true both when the directory was already absent and after deletion; the result does
     * not report whether deletion succeeded.
     */
    public synchronized boolean deleteLiveTabsDataDir(String name) {
        File file = FileAccess.getFileObject(this.root, name);
        if (!file.exists()) {
            return true; // success - target doesn't exist anymore
        }
        FileTools.deleteRecursively(file);
        return true;
    }

    /**
     * folders that are older than MAX_AGE are deleted
     */
    public synchronized void clean() {
        File root = FileAccess.getFileObject(this.root);
        if (!root.exists()) {
            return;
        }

        // check the age of each directory
        long maxAgeMillis = new java.util.Date().getTime() - MAX_AGE;

        // Only directories are checked, so zip files lying in the root are never removed here.
        for (File file : root.listFiles()) {
            if (file.isDirectory()) {
                if (file.lastModified() < maxAgeMillis) {
                    FileTools.deleteRecursively(file);
                }
            }
        }
    }
}
