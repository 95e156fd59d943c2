/*
 * Enum with one USB controller property, PNPDEVICEID.
 */
package oshi.driver.windows.wmi;

public enum Win32USBController$USBControllerProperty {
    PNPDEVICEID
}
