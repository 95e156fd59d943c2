package quabedex.base.enums;

/**
 * enum for protocol requests from the server over adb
 */
@SuppressWarnings("unused")
public enum ADB_PROTOCOL_COMMAND
{
    /**
     * Renaming or reordering a constant changes its name() and ordinal(), and anything that sends,
     * stores or compares these commands depends on them.
     */
    DEVICE_INFO,            // get general information about the device
    DELETE_SURVEY,          // stopp/clear survey (remove files)
    FACTORY_RESET,          // reset the device to factory settings
    IMPORT_COMPLETED,       // an import was completed
    IMPORT_CANCELLED,       // an import was cancelled
    LICENSE_APP,            // license the current running app
    SET_AUTOSTART_APPBLOCK, // set auto-start for appblock
    SET_AUTOSTART_NETBLOCK, // set auto-start for netblock
    START_APPBLOCK,         // launch the application for a given survey name
    START_NETBLOCK,         // launch the Netmode from server
    STOP_APPBLOCK,          // stop the running application
    STOP_NETBLOCK,          // stop netmode (if running)
    SURVEY_UPLOAD_REQUEST,  // launch upload from server
    SURVEY_UPLOAD,          // upload started from device
    UNSET_DEVICE_OWNER
}
