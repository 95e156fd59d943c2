package quabedex.base.enums;

/**
 * constants that are usually not
 * inserted as html attribute value, but only in translation texts
 */
public enum CSS_CLASS
{
    /**
     * Renaming or reordering a constant changes its name() and ordinal(), and any translation text
     * or lookup that refers to it depends on them.
     */
    ACTIVE,                 // for links or items in the menu
    ADDABLE,                // an upload area can accept files for upload
    CLICKABLE,              // link to click/do something
    CLICKABLE_AREA,         // for clickable columns - a clickable link hidden underneath a text
    DATA_RANGE,             // the div containing the from/to datepicker items
    DATEINPUT,              // input field of type date
    DEFAULT_TABLE,          // default table like HtmlTable.DEFAULT
    DELETABLE,              // an upload area can support deletion of files
    DOWNLOADABLE,           // an upload area can support downloading of files
    EDITABLE,               // a table where the names/xxx can be edited
    EDIT_COLMAPTABLE,       // CSS editing of colmap
    EDIT_GTCTABLE,          // CSS editing of gtctable
    EDIT_MAINTABLE,         // CSS editing of maintable
    EDIT_VARINCTABLE,       // CSS editing of varinc table
    ERROR_MSG,              // basically a red x
    FILENAME,               // for upload files
    ICON_TEXT,              // an area with an icon/image and text
    IDS_TABLE,              // overview of IDS
    IMPORTABLE,             // can import zip files into this upload area
    INACTIVE,               // for links or items in the menu
    INFO_MSG,               // basically an i
    LANGUAGE_TABLE,         // overview table for languages
    LINK,                   // link to be clicked
    MENU_BUTTON,            // a list of menu buttons
    MENU_BUTTON_INACTIVE,   // a list of deactivated menu button (used for images)
    NO_USB_ANDROID,         // used to communicate if USB is available on Android
    NONE,                   // generic not set value
    OVERVIEW_TABLE,         // an editable table
    QUOTA_BAR,              // infinity if this is an endless bar
    QUOTA_BAR_BACK,         // the 'full' bar
    QUOTA_BAR_FRONT,        // the 'done' bar
    QUOTA_DESC,             // text value of the quota
    /**
     * QUOTA_FULL, QUOTA_OVERFULL and QUOTA_UNDERFULL describe where a quota stands against its
     * target.
     */
    QUOTA_FULL,             // a quota that was reached
    QUOTA_ID,               // the 'id' neded for the progress bar
    QUOTA_TARGET,           // symbol for target % per threshold
    QUOTA_OVERFULL,         // current value is sligthly above the target, but still ok
    QUOTA_UNDERFULL,        // not reached the per threshold
    REFRESHABLE,            // an upload area can support refreshing / update items
    RUNNABLE,               // a stoplight to launch commands
    SCRIPTCHECK_ERROR,      // line with an error from the syntax check
    SCRIPTCHECK_TABLE,      // table element for the scriptcheck output
    SCRIPTCHECK_WARNING,    // line with a warning from the syntax check
    SPACER,                 // a visual spacing item (e.g. translation list)
    START_TABLE,            // starting table
    STATISTICS_DESC,
    STATISTICS_ABSOLUTE,
    STATISTICS_PERCENT,
    STATISTICS_TABLE,
    SUCCESS_MSG,            // success message (green OK kind of thing)
    TITLE_INFO,
    SERVER_UPLOAD_TABLE,    // table for server uploads
    USER_TABLE,             // overview table for users
    WARNING_MSG;            // basically a ! in a circle
}
