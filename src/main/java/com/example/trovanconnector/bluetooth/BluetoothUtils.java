/*
 * Converts between space-separated hex text and bytes. getTimeCommand writes the current local
 * time as hex tokens, and stringToByteArr turns each token into one byte.
 */
package com.example.trovanconnector.bluetooth;

import java.util.Calendar;

public class BluetoothUtils {
    public static final String MODE = "4D";
    public static final String TIME = "54";
    public static final String READ = "52";
    public static final String WRITE = "57";
    public static final String SECTOR = "45";
    public static final String BLOCK = "42";
    public static final String NAMES = "48";

    /**
     * Produces seven bytes: the TIME prefix, then year mod 100, month, day, hour, minute and
     * second. Each value is written in hex and padded to two digits. Calendar months start at 0,
     * hence the +1. Example: hour 13 becomes "d", is padded to "0d" and is parsed to byte 0x0D.
     */
    public static byte[] getTimeCommand(){
        Calendar calendar = Calendar.getInstance();
        StringBuilder command = new StringBuilder(TIME + " ");
        int year = calendar.get(Calendar.YEAR) % 100;
        String hex = Integer.toHexString(year);
        if(hex.length() == 1) hex = "0" + hex;
        command
                .append(hex)
                .append(" ");

        int month = calendar.get(Calendar.MONTH) + 1;
        hex = Integer.toHexString(month);
        if(hex.length() == 1) hex = "0" + hex;
        command
                .append(hex)
                .append(" ");

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        hex = Integer.toHexString(day);
        if(hex.length() == 1) hex = "0" + hex;
        command
                .append(hex)
                .append(" ");

        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        hex = Integer.toHexString(hours);
        if(hex.length() == 1) hex = "0" + hex;
        command
                .append(hex)
                .append(" ");

        int min = calendar.get(Calendar.MINUTE);
        hex = Integer.toHexString(min);
        if(hex.length() == 1) hex = "0" + hex;
        command
                .append(hex)
                .append(" ");

        int sec = calendar.get(Calendar.SECOND);
        hex = Integer.toHexString(sec);
        if(hex.length() == 1) hex = "0" + hex;
        command
                .append(hex);

        return stringToByteArr(command.toString());
    }

    public static byte[] stringToByteArr(String s){
        // Splits on runs of whitespace and parses each token in base 16 before the cast, so "ff"
        // gives 255, stored as byte -1. A leading space produces an empty first token, and
        // Integer.parseInt throws NumberFormatException on it.
        String[] spl = s.split("\\s+");
        byte[] arr = new byte[spl.length];
        int k = 0;
        for(String token : spl){
            arr[k++] = (byte) Integer.parseInt(token, 16);
        }
        return arr;
    }

    public static String bytesToHexString(byte[] src) {
        // Returns null for null or empty input. Each byte becomes two uppercase digits plus a
        // space, and the spaces are stripped at the end, so {0x0A, -1} gives "0AFF".
        if (null != src && src.length > 0) {
            StringBuilder stringBuilder = new StringBuilder(src.length);
            for (byte byteChar : src) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            return stringBuilder.toString().replaceAll(" ", "");
        }
        return null;
    }
}
