/*
 * Holds the UUID strings of the services and characteristics used. BluetoothService parses them
 * with UUID.fromString to subscribe to notifications, write commands and read the version.
 */
package com.example.trovanconnector.bluetooth;

public class BluetoothUUID {
    public static final String ALERT_SERVICE = "00001811-0000-1000-8000-00805f9b34fb";
    public static final String LID710_SERVICE = "11223344-5566-7788-9900-aabbccddeeff";
    public static final String NEW_ALERT_CHARACTERISTIC = "00002a46-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_P0 =     "01020304-0506-0708-0900-0a0b0c0d0e00";
    public static final String CHARACTERISTIC_P1 =    "01020304-0506-0708-0900-0a0b0c0d0e01";
    public static final String CHARACTERISTIC_P2 =         "01020304-0506-0708-0900-0a0b0c0d0e02";

    public static final String VERSION ="00002a26-0000-1000-8000-00805f9b34fb";
}
