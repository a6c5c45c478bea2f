/*
 * Reads its run from system properties: readers as comma-separated mac/name pairs, firmware, the
 * MAC of a reader that refuses, a whitelist, hex commands and an animal ID. It builds one
 * Lid710Reader per pair, saves the whitelist if one is given, starts the service, waits one scan
 * cycle and advertises all readers until the first connected broadcast. For the connected reader,
 * unless it refuses, it waits for the clock write, queues the commands, may send the ID, then
 * waits for the command writes and a version broadcast. Broadcasts are printed and cleared before
 * and after that exchange, followed by each value written to P0.
 */
package com.example.trovanconnector;

import com.example.trovanconnector.bluetooth.BluetoothService;
import com.example.trovanconnector.bluetooth.BluetoothUtils;
import com.example.trovanconnector.reader.Lid710Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start, not a test: runs BluetoothService in Robolectric beside stand-in readers and prints
 * each broadcast it sends. The README's start command runs it with -Dtest=ServiceStart and its
 * input as system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStart {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Host host = new Host();
        List<Lid710Reader> readers = new ArrayList<>();
        // With no property one reader runs, 00:11:22:33:44:55 named LID710. Each entry must hold a
        // slash, or macAndName[1] throws ArrayIndexOutOfBoundsException; every reader gets the
        // same firmware text.
        for (String reader : System.getProperty("readers", "00:11:22:33:44:55/LID710").split(",")) {
            String[] macAndName = reader.split("/");
            Lid710Reader added = new Lid710Reader(macAndName[0], macAndName[1], System.getProperty("firmware", "LID710 1.0"));
            // The refuse MAC is compared as exact text, so its letter case must match the readers
            // property.
            added.refuse = added.mac.equals(System.getProperty("refuse"));
            readers.add(added);
        }
        if (System.getProperty("whitelist") != null) {
            DBHelper.init(host.app);
            // Entries are saved as written and split on commas only, so a space after a comma
            // stays inside the next entry.
            DBHelper.saveWhiteList(Arrays.asList(System.getProperty("whitelist").split(",")));
        }
        BluetoothService service = host.start();
        host.nextScanCycle();
        // The await result is not checked: with no connection within 10 s, get(0) on the next line
        // throws IndexOutOfBoundsException.
        host.advertiseUntil(BluetoothService.ACTION_GATT_CONNECTED, 1, readers.toArray(new Lid710Reader[0]));
        // The connected broadcast carries the reader's MAC as its data; a refused attempt sends
        // one too.
        String mac = host.received(BluetoothService.ACTION_GATT_CONNECTED).get(0).getStringExtra(BluetoothService.ACTION_GATT_EXTRA_DATA);
        print(host);
        for (Lid710Reader reader : readers) {
            // Only the reader the service picked gets the command exchange, and a refusing reader
            // is skipped since it never takes writes.
            if (reader.mac.equals(mac) && !reader.refuse) {
                // The clock command comes first; the client sends its commands after it.
                host.await(() -> reader.received.size() == 1);
                // For example commands=52 01,57 02 queues two writes; empty entries are skipped.
                List<String> commands = Arrays.asList(System.getProperty("commands", "").split(","));
                for (String command : commands) {
                    if (!command.isEmpty()) {
                        service.addToQueue(BluetoothUtils.stringToByteArr(command));
                    }
                }
                if (System.getProperty("id") != null) {
                    reader.notifyId(BluetoothUtils.stringToByteArr(System.getProperty("id")));
                }
                // Waits for the clock write plus one write per command entry, and for a version
                // broadcast; after 10 s it goes on either way.
                host.await(() -> reader.received.size() > commands.size()
                        && !host.received(BluetoothService.ACTION_GATT_VERSION).isEmpty());
                print(host);
                for (byte[] bytes : reader.received) {
                    System.out.println("READER " + reader.mac + " received on P0: " + BluetoothUtils.bytesToHexString(bytes));
                }
            }
        }
        host.stop();
    }

    /**
     * Prints each broadcast's action, its data and its second extra; a list of DeviceInfo prints
     * as one [name mac] per device.
     */
    private static void print(Host host) {
        for (Intent intent : host.broadcasts) {
            Object data = intent.getExtras().get(BluetoothService.ACTION_GATT_EXTRA_DATA);
            if (data instanceof List) {
                StringBuilder devices = new StringBuilder();
                for (Object device : (List<?>) data) {
                    devices.append('[').append(((DeviceInfo) device).deviceName).append(' ').append(((DeviceInfo) device).deviceAddress).append(']');
                }
                data = devices;
            }
            System.out.println("BROADCAST " + intent.getAction() + " " + data + " "
                    + intent.getExtras().get(BluetoothService.ACTION_GATT_EXTRA_DATA2));
        }
        // Clearing makes the second print show only broadcasts sent after the first.
        host.broadcasts.clear();
    }
}
