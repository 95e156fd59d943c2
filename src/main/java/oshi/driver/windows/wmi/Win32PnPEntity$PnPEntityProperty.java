/*
 * Enum naming three PnP entity properties: NAME, MANUFACTURER and PNPDEVICEID.
 */
package oshi.driver.windows.wmi;

public enum Win32PnPEntity$PnPEntityProperty {
    NAME, MANUFACTURER, PNPDEVICEID
}
