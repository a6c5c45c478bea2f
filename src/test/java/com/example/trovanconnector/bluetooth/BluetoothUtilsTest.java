/*
 * Checks BluetoothUtils' byte helpers: the seven-byte clock command, and conversions between hex
 * text and bytes in both directions.
 */
package com.example.trovanconnector.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

public class BluetoothUtilsTest {

    private static byte[] clock(Calendar c) {
        // Calendar.MONTH counts from 0, hence the +1; only the last two digits of the year are
        // kept.
        return new byte[] {0x54, (byte) (c.get(Calendar.YEAR) % 100), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    @Test
    public void timeCommandHoldsTheClockOneByteAField() {
        // Reading the clock before and after the call lets the test pass even when a second ticks
        // over in between.
        byte[] before = clock(Calendar.getInstance());
        byte[] command = BluetoothUtils.getTimeCommand();
        byte[] after = clock(Calendar.getInstance());
        assertTrue(Arrays.equals(before, command) || Arrays.equals(after, command));
    }

    @Test
    public void hexTextBecomesBytes() {
        // Hex pairs may be split by spaces or tabs, and ff becomes -1 because bytes are signed.
        assertArrayEquals(new byte[] {0x54, 0x0e, -1}, BluetoothUtils.stringToByteArr("54 0e\tff"));
        // A leading space is rejected, so text must start with a hex digit.
        assertThrows(NumberFormatException.class, () -> BluetoothUtils.stringToByteArr(" 54"));
    }

    @Test
    public void bytesBecomeUpperCaseHexText() {
        assertEquals("540EFF", BluetoothUtils.bytesToHexString(new byte[] {0x54, 0x0e, -1}));
        // Null and an empty array both give null rather than empty text.
        assertNull(BluetoothUtils.bytesToHexString(null));
        assertNull(BluetoothUtils.bytesToHexString(new byte[0]));
    }
}
