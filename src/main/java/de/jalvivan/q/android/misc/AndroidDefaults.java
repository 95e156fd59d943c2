/*
 * Holds the Android client's constants and small helpers: storage paths under the external storage
 * directory, the licensing and update server addresses, a JavaScript snippet that sends survey
 * form submits to a native interface, a stock alert dialog, and line-based reading and regex
 * rewriting of text files. The directory helpers build on getRoot, so each returns null when
 * external storage is unavailable, and none of them creates the folder it names. Both file helpers
 * turn every line ending into \r\n.
 */
package de.jalvivan.q.android.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import de.jalvivan.q.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class AndroidDefaults {

    /**
     * Folder names carry their leading slash because they are appended directly to an absolute
     * path.
     */
    private static final String FOLDER_ROOT = "/quabedex";
    private static final String FOLDER_SURVEYS = "/surveys";
    private static final String FOLDER_MEDIA_ROOT = "/root";
    public static final String LATEST_VERSION = "/latest.txt";
    private static final String licenseServerUrl = "http://licensing.example/license/Licensing";
    private static final String updateServerUrl = "https://updates.example/files/software/android";

    /**
     * Name under which page scripts reach the native side as window.Android; showFinishedScreen in
     * HTMLMainFrame builds its call from this constant.
     */
    public static final String JAVASCRIPT_INTERFACE_NAME = "Android";

    /**
     * Adds hidden qcontinue, qback and qcancel fields to the form named test when they are
     * missing, and copies the name of the clicked submit button into the matching field. Every
     * form submit is replaced by a call to submitForm on the first form. Each $ is written as \$,
     * which a replaceAll replacement such as the one in replaceInFile turns into a plain $;
     * inserted verbatim, the backslashes would stay in the page.
     */
    public static final String JAVASCRIPT_INTERFACE_NEXT_SCRIPT = "" +
            "<script type=\"text/javascript\">\r\n" +
            "( function(\\$){\r\n" +
            "  if (\\$('form[name=\"test\"] #qcontinue').length == 0) {\r\n" +
            "    \\$('form[name=\"test\"]').append(\"<input type='hidden' name='qcontinue' id='qcontinue' value=''>\");\r\n" +
            "  }\r\n" +
            "  if (\\$('form[name=\"test\"] #qback').length == 0) {\r\n" +
            "    \\$('form[name=\"test\"]').append(\"<input type='hidden' name='qback' id='qback' value=''>\");\r\n" +
            "  }\r\n" +
            "  if (\\$('form[name=\"test\"] #qcancel').length == 0) {\r\n" +
            "    \\$('form[name=\"test\"]').append(\"<input type='hidden' name='qcancel' id='qcancel' value=''>\");\r\n" +
            "  }\r\n" +
            "  \\$(\"input[type=submit]\").click(function(){\r\n" +
            "    if(\\$(this).attr(\"name\") == \"qcontinue\"){\r\n" +
            "      \\$(\"#qcontinue\").attr(\"value\", \"qcontinue\");\r\n" +
            "    }else if(\\$(this).attr(\"name\") == \"qback\"){\r\n" +
            "      \\$(\"#qback\").attr(\"value\", \"qback\");\r\n" +
            "    }else if(\\$(this).attr(\"name\") == \"qcancel\"){\r\n" +
            "      \\$(\"#qcancel\").attr(\"value\", \"qcancel\");\r\n" +
            "    }\r\n" +
            "  });\r\n" +
            "  \\$('form').submit(function() {\r\n" +
            "    submitForm(document.forms[0]);\r\n" +
            "    return false;\r\n" +
            "  });\r\n" +
            "})(jQuery);\r\n" +
            "</script>\r\n";


    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static File getRoot(){
        // Example: a storage directory of /sdcard gives /sdcard/quabedex.
        File externalDir = Environment.getExternalStorageDirectory();
        // The null carries on, so getSurveyDir and getMediaRootDir return null in the same case.
        if (externalDir == null)
            return null;
        String root = externalDir.getAbsolutePath() + FOLDER_ROOT;        
        return new File(root);
    }

    public static File getSurveyDir(){
        File rootDir = getRoot();
        if (rootDir == null)
            return null;
        return new File(rootDir.getAbsolutePath() + FOLDER_SURVEYS);
    }

    public static File getMediaRootDir(){
        File rootDir = getRoot();
        if (rootDir == null)
            return null;
        return new File(rootDir.getAbsolutePath() + FOLDER_MEDIA_ROOT);
    }

    public static String getLicenseServerUrl(){
        return licenseServerUrl;
    }

    public static String getUpdateServerUrl(){
        return updateServerUrl;
    }

    @SuppressWarnings("deprecation")
    public static AlertDialog getDefaultAlertDialog(Activity activity, String message){
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.b_logo)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.ok), null)
                .create();
    }

    /**
     * original is a regular expression and replacement follows replaceAll rules, so $ and
     * backslash are special in both. After the rewrite every line ends with \r\n, whatever it used
     * before. The new text is written to a sibling file with .tmp appended to the name, which then
     * replaces the original, so a failed write leaves the original as it was. Returns false on
     * IOException or when the replacement cannot be moved into place.
     */
    public static boolean replaceInFile(File file, String original, String replacement){
        try {
            StringBuilder conf = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                // readLine strips \n, \r or \r\n, so a last line without a terminator also gains
                // \r\n. An empty file gives an empty string, and the pattern still runs on it.
                while ((line = reader.readLine()) != null) {
                    conf.append(line).append("\r\n");
                }
            }
            String replaced = conf.toString().replaceAll(original, replacement);
            File temp = new File(file.getPath() + ".tmp");
            try (FileWriter writer = new FileWriter(temp)) {
                writer.write(replaced);
            }
            // If renameTo then returns false, the method returns false and the new text remains
            // only in the .tmp file.
            file.delete();
            return temp.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles lines the same way as replaceInFile, but I/O errors reach the caller instead of
     * being printed.
     */
    public static String readFile(File file) throws IOException {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\r\n");
            }
        }
        return content.toString();
    }
}
