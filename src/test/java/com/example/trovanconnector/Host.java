package com.example.trovanconnector;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.example.trovanconnector.bluetooth.BluetoothService;
import com.example.trovanconnector.reader.Lid710Reader;
import com.orhanobut.hawk.Hawk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's and the app's part around BluetoothService in Robolectric: Bluetooth on, location
 * granted, the service created and bound, and every local broadcast it sends kept.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> broadcasts = new ArrayList<>();
    public ServiceController<BluetoothService> controller;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public Host() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // LocalBroadcastManager and Hawk keep their state for the process; each run starts anew.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Hawk.class, "storage", null);
        IntentFilter filter = new IntentFilter(BluetoothService.ACTION_GATT_NEW_DEVICES);
        filter.addAction(BluetoothService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothService.ACTION_GATT_VERSION);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Creates the service and binds to it as the app does. */
    public BluetoothService start() {
        controller = Robolectric.buildService(BluetoothService.class).create();
        return ((BluetoothService.BluetoothBinder) controller.get().onBind(new Intent())).getService();
    }

    public void stop() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    public List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Lets the 2.5 s scan cycle run once. */
    public void nextScanCycle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    /**
     * RxAndroidBle works on its own threads in real time while broadcasts arrive on the main
     * looper: idles the looper in short steps until done holds or 10 s have passed.
     */
    public boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** Advertises the readers until the service has sent count broadcasts of the action. */
    public boolean advertiseUntil(String action, int count, Lid710Reader... readers) throws InterruptedException {
        return await(() -> {
            for (Lid710Reader reader : readers) {
                reader.advertise();
            }
            return received(action).size() >= count;
        });
    }
}
