/*
 * Reads and updates survey-level configuration: the survey order kept in surveyaccess.json under
 * the config root, and the list of survey directories under the survey root that a login may see.
 * The constructor casts the given IResourceAccess to FileAccess, so any other implementation
 * throws ClassCastException. File read errors are logged and yield null instead of being thrown.
 */
package quabedex.base.filesystem;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.LoginID;

public class FileAccessSurveys {

    private final FileAccess ra;
    private final String configRoot;
    private final String surveyRoot;

    public FileAccessSurveys(SurveyServer server, IResourceAccess ra) {
        this.ra = (FileAccess) ra;
        this.configRoot = server.getConfigRoot();
        this.surveyRoot = server.getSurveyRoot();
    }

    /**
     * I/O and JSON syntax errors are logged together with the file's absolute path, and null is
     * returned.
     */
    private <T> T readJsonFile(File file, Class<T> classOfT, String encoding) {
        T result = null;
        try {
            result = FileTools.readFromJsonFile(file, classOfT, encoding);
        } catch (IOException | JsonSyntaxException e) {
            this.ra.addServerLog(LOGLEVEL.ERROR, String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), file.getAbsolutePath()));
        }
        return result;
    }

    /**
     * A missing file gives a new empty order, but an existing file that cannot be read gives null.
     */
    public synchronized SurveyOrder getSurveyOrder() {
        File file = FileAccess.getFileObject(this.configRoot, "surveyaccess.json");
        if (!file.exists()) return new SurveyOrder();
        return readJsonFile(file, SurveyOrder.class, "UTF-8");
    }

    /**
     * Returns false without writing when key or value is null or empty, or when the order file
     * cannot be read. Otherwise the whole order is rewritten with the new pair added.
     */
    public synchronized boolean add2SurveyOrder(String key, String value) {
        boolean result = false;
        if (!StringTools.anyNullOrEmpty(key, value)) {
            SurveyOrder surveyOrder = this.getSurveyOrder();
            if (surveyOrder != null) {
                surveyOrder.add(key, value);
                File file = FileAccess.getFileObject(this.configRoot, "surveyaccess.json");
                try {
                    FileTools.writeJsonToFile(file, surveyOrder, "UTF-8");
                    result = true;
                } catch (IOException ex) {
                    this.ra.addServerLog(LOGLEVEL.ERROR, String.format("%s [%s]", Resources.getResourceString("ERR_WRITE_FILE"), file.getAbsolutePath()));
                }
            }
        }
        return result;
    }

    /**
     * Not synchronized. A null login or a missing survey root gives an empty list. A subdirectory
     * is kept only if its settings load and the login either holds the viewallsurveys right or has
     * its id in the access list. With activeOnly set, the survey must also be active.
     */
    public StringList getSurveyList(LoginID loginID, boolean activeOnly) {
        StringList slResult = new StringList();
        File ldir = new File(this.surveyRoot);
        if (loginID != null && ldir.isDirectory() && ldir.exists()) {
            // listFiles gives no guaranteed order, so the result follows the file system's listing
            // order.
            for (File file : ldir.listFiles()) {
                if (file.isDirectory()) {
                    String surveyName = file.getName();
                    SurveySettings ss = ra.getSurveySettings(surveyName);
                    if (ss != null) {
                        if (loginID.hasRight(USERRIGHT.viewallsurveys) || ss.getAccess().contains(loginID.getId())) {
                            if (!activeOnly || ss.getActive()) {
                                slResult.add(surveyName);
                            }
                        }
                    }
                }
            }
        }
        return slResult;
    }
}
