/*
 * Drives BluetoothService under Robolectric through Host against Lid710Reader devices: scan
 * timing, reports of new devices, the whitelist, the steps after connecting, refused connections,
 * link loss, disconnecting, binding and destroying. JUnit builds a new instance per test, so each
 * test gets a fresh Host and fresh readers. Progress is judged from local broadcasts, the LE scan
 * callbacks the shadow adapter holds, and log lines counted by prefix.
 */
package com.example.trovanconnector.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.example.trovanconnector.DBHelper;
import com.example.trovanconnector.DeviceInfo;
import com.example.trovanconnector.Host;
import com.example.trovanconnector.reader.Lid710Reader;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private final Host host = new Host();
    /**
     * Both readers share a name and differ only by MAC; V2.1 is the firmware the version broadcast
     * is expected to carry.
     */
    private final Lid710Reader a = new Lid710Reader("00:11:22:33:44:55", "LID710", "V2.1");
    private final Lid710Reader b = new Lid710Reader("66:77:88:99:AA:BB", "LID710", "V2.1");

    @After
    public void stop() {
        // The controller is null when a test never started the service, or when it destroyed it
        // itself and cleared it.
        if (host.controller != null) {
            host.stop();
        }
    }

    /**
     * A scan is running while at least one LE scan callback is registered with the shadow adapter.
     */
    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    /**
     * A refused attempt also sends the connected broadcast, so the returned service may not be
     * linked; the refusal test relies on this.
     */
    private BluetoothService connectedTo(Lid710Reader reader) throws Exception {
        BluetoothService service = host.start();
        host.nextScanCycle();
        assertTrue(host.advertiseUntil(BluetoothService.ACTION_GATT_CONNECTED, 1, reader));
        return service;
    }

    @Test
    public void scansFirstAfterTwoAndAHalfSecondsThenAnewEachCycle() throws Exception {
        host.start();
        // No scan at 2400 ms and one at 2500 ms pins the first cycle to 2.5 s after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertEquals(0, logged("Discovering..."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, logged("Discovering..."));
        // The scan starts on RxAndroidBle's thread, so the callback shows up only after waiting.
        assertTrue(host.await(this::scanning));
        BluetoothAdapter.LeScanCallback first = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        host.nextScanCycle();
        assertEquals(2, logged("Discovering..."));
        assertTrue(host.await(() -> scanning()
                && shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback() != first));
    }

    @Test
    public void reportsEachNewDeviceWithTheWholeListOnce() throws Exception {
        DBHelper.init(host.app);
        DBHelper.saveWhiteList(Collections.singletonList("AA:AA:AA:AA:AA:AA"));
        host.start();
        host.nextScanCycle();
        // The readers advertise again on each poll, so exactly two reports for two devices shows a
        // device seen again is not reported again.
        assertTrue(host.advertiseUntil(BluetoothService.ACTION_GATT_NEW_DEVICES, 2, a, b));
        Lid710Reader c = new Lid710Reader("AB:CD:EF:01:23:45", "LID710", "V2.1");
        assertTrue(host.advertiseUntil(BluetoothService.ACTION_GATT_NEW_DEVICES, 3, a, b, c));
        List<Intent> reports = host.received(BluetoothService.ACTION_GATT_NEW_DEVICES);
        assertEquals(3, reports.size());
        // DeviceInfo equality compares addresses only, so the null names match whatever names the
        // service reported.
        assertEquals(Collections.singletonList(new DeviceInfo(null, a.mac)),
                reports.get(0).getSerializableExtra(BluetoothService.ACTION_GATT_EXTRA_DATA));
        assertEquals(Arrays.asList(new DeviceInfo(null, a.mac), new DeviceInfo(null, b.mac)),
                reports.get(1).getSerializableExtra(BluetoothService.ACTION_GATT_EXTRA_DATA));
        // The whitelist holds only an address no reader has, so nothing is connected.
        assertTrue(host.received(BluetoothService.ACTION_GATT_CONNECTED).isEmpty());
    }

    @Test
    public void connectsOnlyToAWhitelistedDevice() throws Exception {
        DBHelper.init(host.app);
        // The entry has text before the MAC and b is still taken, so an entry need not equal the
        // address to match.
        DBHelper.saveWhiteList(Collections.singletonList("reader " + b.mac));
        host.start();
        host.nextScanCycle();
        assertTrue(host.advertiseUntil(BluetoothService.ACTION_GATT_CONNECTED, 1, a, b));
        assertEquals(b.mac, host.received(BluetoothService.ACTION_GATT_CONNECTED).get(0)
                .getStringExtra(BluetoothService.ACTION_GATT_EXTRA_DATA));
        int scans = logged("Discovering...");
        host.nextScanCycle();
        // No new scan after another cycle shows that scanning stops once connected.
        assertEquals(scans, logged("Discovering..."));
    }

    @Test
    public void connectsToTheFirstDeviceSetsItsClockReadsItsVersionAndSendsQueuedCommands() throws Exception {
        BluetoothService service = host.start();
        service.addToQueue(new byte[] {0x4D, 0x00});
        host.nextScanCycle();
        assertTrue(host.advertiseUntil(BluetoothService.ACTION_GATT_CONNECTED, 1, a));
        Intent connected = host.received(BluetoothService.ACTION_GATT_CONNECTED).get(0);
        assertEquals(a.mac, connected.getStringExtra(BluetoothService.ACTION_GATT_EXTRA_DATA));
        // The second extra is true for a link that came up.
        assertTrue(connected.getBooleanExtra(BluetoothService.ACTION_GATT_EXTRA_DATA2, false));
        assertEquals(a.mac, Hawk.get("lastMac", null));

        // The command queued before connecting is not among the writes: P0 gets the clock first,
        // then only the two commands queued after it.
        assertTrue(host.await(() -> a.received.size() == 1));
        // The clock command is 0x54 plus six one-byte fields, the layout BluetoothUtilsTest
        // checks.
        assertEquals(7, a.received.get(0).length);
        assertEquals(0x54, a.received.get(0)[0]);
        service.addToQueue(new byte[] {0x52, 0x01});
        service.addToQueue(new byte[] {0x57, 0x02});
        assertTrue(host.await(() -> a.received.size() == 3 && !host.received(BluetoothService.ACTION_GATT_VERSION).isEmpty()));
        assertArrayEquals(new byte[] {0x52, 0x01}, a.received.get(1));
        assertArrayEquals(new byte[] {0x57, 0x02}, a.received.get(2));
        assertEquals("V2.1", host.received(BluetoothService.ACTION_GATT_VERSION).get(0)
                .getStringExtra(BluetoothService.ACTION_GATT_EXTRA_DATA));

        // An ID on the alert characteristic and an update on P1 must each be logged once.
        a.notifyId(new byte[] {1, 2, 3});
        a.notifyUpdate(new byte[] {4});
        assertTrue(host.await(() -> logged("new id scanned") == 1 && logged("onGetLid710Update") == 1));
    }

    /**
     * Counts every log line of the test that starts with the message, so counts grow over the
     * test.
     */
    private static int logged(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(message)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aRefusedConnectionForgetsTheDeviceUntilItIsSeenAgain() throws Exception {
        // The refusal makes the connection fail with GATT status 133, which the service reports as
        // a connected broadcast with false.
        a.refuse = true;
        connectedTo(a);
        assertFalse(host.received(BluetoothService.ACTION_GATT_CONNECTED).get(0)
                .getBooleanExtra(BluetoothService.ACTION_GATT_EXTRA_DATA2, true));
        // Scanning resumes at once, so the reader may be seen and refused again before it gives in.
        a.refuse = false;
        host.nextScanCycle();
        // Each poll advertises again and looks only at the latest connected broadcast, so earlier
        // refusals do not end the wait.
        assertTrue(host.await(() -> {
            a.advertise();
            List<Intent> connected = host.received(BluetoothService.ACTION_GATT_CONNECTED);
            return connected.get(connected.size() - 1).getBooleanExtra(BluetoothService.ACTION_GATT_EXTRA_DATA2, false);
        }));
        // Each attempt followed a new sighting: every refusal forgot the device.
        assertEquals(host.received(BluetoothService.ACTION_GATT_CONNECTED).size(),
                host.received(BluetoothService.ACTION_GATT_NEW_DEVICES).size());
    }

    @Test
    public void aLostLinkForgetsTheDeviceAndScansAgainAtOnce() throws Exception {
        BluetoothService service = connectedTo(a);
        // Waits until notifications are set up and the clock is written, so the link is fully up
        // before it drops.
        assertTrue(host.await(() -> logged("LID710 notifications has been set up") == 1 && a.received.size() == 1));
        a.dropLink();
        // Losing the link fails both subscriptions and restarts the scan without waiting for a
        // cycle.
        assertTrue(host.await(() -> scanning() && logged("Alert subscribe failure") == 1 && logged("LID710 subscribe failure") == 1));
        int scans = logged("Discovering...");
        host.nextScanCycle();
        // Exactly one more scan per cycle shows the scans keep their 2.5 s rhythm after the loss.
        assertEquals(scans + 1, logged("Discovering..."));
        service.addToQueue(new byte[] {0x4D, 0x01});
        // With no link, the queued command fails to write and is logged.
        assertTrue(host.await(() -> logged("Writing error") == 1));
        // Three connected broadcasts: the first link, the loss reported with false, and the
        // reconnection.
        assertTrue(host.advertiseUntil(BluetoothService.ACTION_GATT_CONNECTED, 3, a));
        // A second new-device report shows the loss made the service forget the reader.
        assertEquals(2, host.received(BluetoothService.ACTION_GATT_NEW_DEVICES).size());
        assertFalse(host.received(BluetoothService.ACTION_GATT_CONNECTED).get(1)
                .getBooleanExtra(BluetoothService.ACTION_GATT_EXTRA_DATA2, true));
        assertTrue(host.await(() -> a.received.size() == 2));
        // The reconnection writes a fresh clock command, and the command that failed is not
        // written again.
        assertEquals(0x54, a.received.get(1)[0]);
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        BluetoothService service = connectedTo(a);
        assertTrue(a.isConnected());
        service.disconnect();
        assertTrue(host.await(() -> !a.isConnected()));
    }

    @Test
    public void bindsRebindsAndStaysSticky() {
        BluetoothService service = host.start();
        assertSame(host.controller.get(), service);
        // onUnbind returns true, so a later bind calls onRebind rather than onBind.
        assertTrue(service.onUnbind(new Intent()));
        service.onRebind(new Intent());
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
    }

    @Test
    public void destroyStopsEveryScanAndSaysSo() throws Exception {
        host.start();
        // Three cycles, each checked to have a scan running before destroying.
        for (int cycle = 0; cycle < 3; cycle++) {
            host.nextScanCycle();
            assertTrue(host.await(this::scanning));
        }
        host.stop();
        // Cleared so the @After method does not destroy the service a second time.
        host.controller = null;
        assertEquals("destroy", ShadowToast.getTextOfLatestToast());
        assertTrue(host.await(() -> !scanning()));
    }
}
