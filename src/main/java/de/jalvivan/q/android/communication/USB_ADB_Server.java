/*
 * Serves single-request commands from a desktop over a loopback TCP socket, on one background
 * thread obtained through getInstance. Each accepted connection carries one ADB_PROTOCOL_COMMAND
 * read as a serialized object, then any arguments, then one reply, after which the socket is
 * closed and the loop waits for the next client. Commands read device and survey status, hand
 * completed or cancelled cases to ADBRequest.sendCase, receive survey zips, toggle the blocking
 * services and their autostart flags, license the app, delete surveys, reset the app and clear
 * device ownership. User feedback goes through toast, which posts to the UI thread of the Main
 * activity.
 */
package de.jalvivan.q.android.communication;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import de.jalvivan.q.android.FileStructure;
import de.jalvivan.q.android.QUABEDEX;
import de.jalvivan.q.android.R;
import de.jalvivan.q.android.main.Main;
import de.jalvivan.q.android.services.GNBService;
import de.jalvivan.q.android.services.Licensing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import quabedex.base.QDataInfo;
import quabedex.base.datatransfer.android.usb.ADBRequest;
import quabedex.base.datatransfer.requests.admin.CapiLicenseRequest;
import quabedex.base.enums.ADB_PROTOCOL_COMMAND;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.SU_RETURN_CODE;
import quabedex.base.enums.USERROLE;
import quabedex.base.filesystem.FileDataManager;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.Survey;
import quabedex.html.server.login.LoginID;

/**
 * A Thread subclass: getInstance hands out the instance held in singleton, and the caller starts
 * it.
 */
public class USB_ADB_Server extends Thread {
    /**
     * Fixed TCP port, bound in run on the loopback address only, so clients must reach it from the
     * device itself.
     */
    private static final int SERVERPORT = 38300;
    /**
     * Replaced by getInstance whenever it is null or its thread is not alive, so a finished server
     * gives way to a fresh one on the next call.
     */
    private static USB_ADB_Server singleton;

    private final QUABEDEX ctxt;
    private final Main mainActivity;
    /**
     * File and survey store taken from the server once at construction; every survey command in
     * run goes through it.
     */
    private final IResourceAccess resourceAccess;

    private USB_ADB_Server(final QUABEDEX ctxt, final Main mainActivity) {
        this.ctxt = ctxt;
        this.mainActivity = mainActivity;
        this.resourceAccess = QUABEDEX.getServer().getFileAccess();
    }

    /**
     * Synchronized so that two callers cannot both see a dead singleton and create two instances.
     * A created but unstarted thread reports isAlive false, so calling getInstance again before
     * start() replaces it.
     */
    public synchronized static USB_ADB_Server getInstance(final QUABEDEX ctxt, final Main mainActivity) {
        if (singleton == null || !singleton.isAlive()) {
            singleton = new USB_ADB_Server(ctxt, mainActivity);
        }
        return singleton;
    }

    /**
     * Reports TERMINATED when no instance exists; otherwise it reports the thread's own state,
     * which is NEW until start() is called.
     */
    public static State checkState() {
        return singleton == null ? State.TERMINATED : singleton.getState();
    }

    /**
     * True for any state except TERMINATED, including NEW, so an instance that was created but not
     * started counts as running.
     */
    public static boolean isRunning() {
        return checkState() != State.TERMINATED;
    }

    /**
     * Delegates the check to Licensing and reports the outcome with a long toast: the error text
     * on failure, otherwise the licensee and the remaining time from getRemain() formatted by
     * msToString. Returns true only when the result holds no error; run sends that boolean back
     * for LICENSE_APP.
     */
    private boolean evaluateLicensing(final String androidId, final CapiLicenseRequest capiLicenseRequest) {
        final var result = Licensing.INSTANCE.evaluateLicensing(androidId, capiLicenseRequest, ctxt);
        if (result.isError()) {
            toast(result.getError(), Toast.LENGTH_LONG);
        } else {
            toast(String.format(mainActivity.getString(R.string.main_license_info), Licensing.INSTANCE.getLicensee(), ctxt.msToString(capiLicenseRequest.getRemain())), Toast.LENGTH_LONG);
        }
        return !result.isError();
    }

    @Override
    public void run() {
        /* Protocol
         * One client socket per request: the client sends a command, the app answers on the same socket.
         * Any exception ends the server.
         */
        ServerSocket serverSocket = null;
        Socket socket = null;
        try {
            // Backlog of 50 pending connections, bound to the loopback address only; connections
            // are served one after another on this thread.
            serverSocket = new ServerSocket(SERVERPORT, 50, InetAddress.getLoopbackAddress());
            while (true) {
                // Blocks until a client connects; the outer variable keeps the latest socket so
                // finally can close it if an exception leaves the loop mid-request.
                socket = serverSocket.accept();
                // Opened before the output stream: its constructor reads the client's stream
                // header, so the client must write its header first.
                var ois = new ObjectInputStream(new BufferedInputStream(socket.getInputStream())) {
                    // The desktop's ADBRequest sends commands, return codes, strings, booleans and file chunks: no other class is read
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        var cls = super.resolveClass(desc);
                        // Enum.class must pass because reading an enum's class descriptor also
                        // resolves java.lang.Enum as its superclass. Strings are not checked here
                        // because serialization writes them without a class descriptor, and values
                        // read with readBoolean are primitives.
                        if (cls != ADB_PROTOCOL_COMMAND.class && cls != SU_RETURN_CODE.class && cls != Enum.class && cls != byte[].class)
                            throw new InvalidClassException(desc.getName(), "not sent by the desktop");
                        return cls;
                    }
                };
                // A SU_RETURN_CODE would pass resolveClass but fail this cast; either failure ends
                // the server through the outer catch.
                var adbCommand = (ADB_PROTOCOL_COMMAND) ois.readObject(); //1. Read operation
                var oos = new ObjectOutputStream(socket.getOutputStream());
                // Default reply for the survey upload commands; it stays NACK when the name check
                // or the file transfer fails.
                var srrc = SU_RETURN_CODE.NACK;
                switch (adbCommand) {
                    case DEVICE_INFO:
                        var androidDevice = new AndroidDevice();
                        androidDevice.setDevicename(String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
                        androidDevice.setAndroidOS(String.format("Android %s", Build.VERSION.RELEASE));
                        androidDevice.setLfd(ctxt.getLfd());
                        // Evaluate license
                        androidDevice.setLicenseEnd(Licensing.INSTANCE.getLicenseExpiringTimestamp());
                        androidDevice.setqVersion(ctxt.VERSION);
                        androidDevice.setDeviceOwner(((DevicePolicyManager) ctxt.getSystemService(Context.DEVICE_POLICY_SERVICE)).isDeviceOwnerApp(mainActivity.getPackageName()));
                        androidDevice.setRunningNetblock(ctxt.isGNBServiceRunning());
                        androidDevice.setAutostartNetblock(ctxt.isAutostartNetBlock());
                        androidDevice.setRunningAppblock(ctxt.isGABServiceRunning());
                        androidDevice.setAutostartAppblock(ctxt.isAutostartAppBlock());
                        // Lists surveys as a LoginID with role full. For each survey, the title,
                        // the completed and cancelled counts, the per-type media counts and the
                        // assigned users are copied into a Survey object.
                        var svsl = resourceAccess.getSurveyList(new LoginID("", "", "", "", "", USERROLE.full));
                        for (var surveyName : svsl.getStrings()) {
                            var svts = resourceAccess.getSurveySettings(surveyName);
                            var svt = new Survey(surveyName);
                            svt.setTitle(svts.getTitle());
                            var lstDIcmpl = resourceAccess.getCmplDIList(surveyName);
                            svt.setNumCmpl(lstDIcmpl.size());
                            var videoCount = 0;
                            var audioCount = 0;
                            var photoCount = 0;
                            // Media files are summed over every completed case, e.g. two cases
                            // with 1 and 3 photos give a photo count of 4.
                            for (var di : lstDIcmpl) {
                                //Get media count per survey
                                audioCount += resourceAccess.getCapturedMediaFileList(surveyName, MEDIA_TYPE.audio, di.lfd).size();
                                videoCount += resourceAccess.getCapturedMediaFileList(surveyName, MEDIA_TYPE.video, di.lfd).size();
                                photoCount += resourceAccess.getCapturedMediaFileList(surveyName, MEDIA_TYPE.photo, di.lfd).size();
                            }
                            //Media count completed
                            svt.setNumCmplAudio(audioCount);
                            svt.setNumCmplVideo(videoCount);
                            svt.setNumCmplPhoto(photoCount);
                            //Get canceled DI List
                            var lstDIBrk = resourceAccess.getCnclDIList(surveyName);
                            svt.setNumBrk(lstDIBrk.size());
                            // Reset before the cancelled cases so that their totals do not include
                            // the completed ones.
                            audioCount = videoCount = photoCount = 0;
                            for (var di : lstDIBrk) {
                                //Get media count per survey
                                audioCount += resourceAccess.getCapturedMediaFileList(surveyName, MEDIA_TYPE.audio, di.lfd).size();
                                videoCount += resourceAccess.getCapturedMediaFileList(surveyName, MEDIA_TYPE.video, di.lfd).size();
                                photoCount += resourceAccess.getCapturedMediaFileList(surveyName, MEDIA_TYPE.photo, di.lfd).size();
                            }
                            //Media count broken
                            svt.setNumBrkAudio(audioCount);
                            svt.setNumBrkVideo(videoCount);
                            svt.setNumBrkPhoto(photoCount);
                            //Get assigned users
                            for (var ausr : svts.getAccess()) {
                                svt.addAssignedUser(ausr);
                            }
                            androidDevice.addSurvey(svt);
                        }
                        //2. Write response
                        oos.writeObject(androidDevice);
                        break;
                    case IMPORT_COMPLETED:
                        var cmplSurveyName = (String) ois.readObject();
                        var lstDataFiles = resourceAccess.getDataFileList(cmplSurveyName, false);
                        int cntCmpl = 0;
                        // Sends one case per data file in turn. The last argument is true while
                        // more files follow, so for three files it is true, true, false.
                        for (var dataFile : lstDataFiles) {
                            cntCmpl++;
                            toast(String.format("%s (%2d/%2d)", ctxt.getString(R.string.sending_data), cntCmpl, lstDataFiles.size()), Toast.LENGTH_SHORT);
                            // sendCase gets both streams, so it can exchange further messages with
                            // the client for each case before the next one starts.
                            ADBRequest.sendCase(cmplSurveyName, FileDataManager.getLfdByFilename(dataFile.name), oos, ois, resourceAccess, lstDataFiles.size() > cntCmpl);
                        }
                        break;
                    case IMPORT_CANCELLED:
                        var cnclSurveyName = (String) ois.readObject();
                        List<QDataInfo> lstQDIcncl = resourceAccess.getCancelledList(cnclSurveyName);
                        int cnt = 0;
                        for (var qdi : lstQDIcncl) {
                            cnt++;
                            toast(String.format("%s (%2d/%2d)", ctxt.getString(R.string.sending_data), cnt, lstQDIcncl.size()), Toast.LENGTH_SHORT);
                            ADBRequest.sendCase(cnclSurveyName, FileDataManager.getLfdByFilename(qdi.filename), oos, ois, resourceAccess, (lstQDIcncl.size() > cnt) ? true : false);
                        }
                        break;
                    case SURVEY_UPLOAD_REQUEST:
                        var uploadSurveyName = (String) ois.readObject();
                        // Only checks the name: SURVEY_EXISTS if a survey of that name exists,
                        // otherwise ACK; nothing is written to storage.
                        srrc = resourceAccess.surveyExists(uploadSurveyName) ? SU_RETURN_CODE.SURVEY_EXISTS : SU_RETURN_CODE.ACK;
                        oos.writeObject(srrc);
                        break;
                    case SURVEY_UPLOAD:
                        var uploadZipSurveyName = (String) ois.readObject();
                        var zipFile = new File(FileStructure.INSTANCE.zip().getAbsolutePath() + "/" + uploadZipSurveyName + ".zip");
                        // Accepts the name only if the zip resolves to a file directly in the zip
                        // folder. A name such as "a/b" or one containing ".." yields a different
                        // parent, and NACK is sent without reading the file.
                        if (!FileStructure.INSTANCE.zip().getCanonicalFile().equals(zipFile.getCanonicalFile().getParentFile())) {
                            oos.writeObject(srrc);
                            break;
                        }
                        //Receive file from client
                        var readCompleted = ADBRequest.receiveFile(ois, zipFile, false);
                        //2. Do action
                        if (readCompleted) {
                            var uploadCompleted = resourceAccess.unzipSurvey(null, zipFile, uploadZipSurveyName);
                            srrc = uploadCompleted ? SU_RETURN_CODE.ACK : SU_RETURN_CODE.NACK;
                        }
                        oos.writeObject(srrc);
                        break;
                    case STOP_NETBLOCK:
                        ctxt.stopService(new Intent(ctxt, GNBService.class));
                        // After the stop request, setSwitches is called with true. The reply is
                        // whether the service still counts as running, read right after the
                        // request.
                        GNBService.setSwitches(ctxt, true);
                        oos.writeBoolean(ctxt.isGNBServiceRunning());
                        break;
                    case STOP_APPBLOCK:
                        ctxt.stopGABService();
                        oos.writeBoolean(ctxt.isGABServiceRunning());
                        break;
                    case START_NETBLOCK:
                        ctxt.startService(new Intent(ctxt, GNBService.class));
                        oos.writeBoolean(ctxt.isGNBServiceRunning());
                        break;
                    case START_APPBLOCK:
                        ctxt.startGABService();
                        oos.writeBoolean(ctxt.isGABServiceRunning());
                        break;
                    case SET_AUTOSTART_NETBLOCK:
                        // The desired flag arrives as a primitive boolean; the reply is the stored
                        // value read back after setting it.
                        var autostartNetblock = ois.readBoolean();
                        ctxt.setAutostartNetBlock(autostartNetblock);
                        oos.writeBoolean(ctxt.isAutostartNetBlock());
                        break;
                    case SET_AUTOSTART_APPBLOCK:
                        var autostartAppblock = ois.readBoolean();
                        ctxt.setAutostartAppBlock(autostartAppblock);
                        oos.writeBoolean(ctxt.isAutostartAppBlock());
                        break;
                    case LICENSE_APP:
                        // The device id sent by the client drives both the license request and its
                        // evaluation. The reply is a Boolean object written with writeObject,
                        // unlike the primitive replies of the service commands.
                        var androidId = (String) ois.readObject();
                        //Evaluate licensing
                        var capiLicenseRequest = Licensing.INSTANCE.getLicenseRequest(androidId);
                        // Write response
                        oos.writeObject(evaluateLicensing(androidId, capiLicenseRequest));
                        break;
                    case DELETE_SURVEY:
                        String delSurveyName = (String) ois.readObject();
                        resourceAccess.deleteSurvey(delSurveyName);
                        // Replies with a Boolean object true once deleteSurvey returns.
                        oos.writeObject(true);
                        break;
                    case FACTORY_RESET:
                        // Perform factory reset
                        oos.writeObject(ctxt.factoryReset(mainActivity));
                        break;
                    case UNSET_DEVICE_OWNER:
                        DevicePolicyManager myDPM = (DevicePolicyManager) ctxt.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        myDPM.clearDeviceOwnerApp(mainActivity.getPackageName());
                        // Replies whether the app is still device owner after clearing, so false
                        // means the call took effect.
                        oos.writeBoolean(myDPM.isDeviceOwnerApp(mainActivity.getPackageName()));
                        break;
                    // Unknown commands get no reply; the socket is only flushed and closed.
                    default:
                        break;
                }
                // Flushing before closing pushes any buffered reply to the client; the next loop
                // turn then accepts a new connection.
                oos.flush();
                socket.close();
            }
        } catch (Exception e) {
            // Any exception, including a dropped client or a rejected class, ends the loop and the
            // thread; getInstance will then create a new server.
            Log.e("Main", "Exception in USB_ADB_Server");
            e.printStackTrace();
        } finally {
            try {
                // Closing the server socket frees the port so that a new instance can bind it.
                if (serverSocket != null) {
                    serverSocket.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e("Main", "Cannot close server socket" + e);
            }
        }
    }

    private void toast(final String msg, final int length) {
        // run executes on the server thread, so the toast is posted to the activity's UI thread,
        // with msg and length captured by the lambda.
        mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, msg, length).show());
    }
}
