/*
 * Scans for BLE devices, connects to the first new device that matches the whitelist, and sends
 * results to the app as local broadcasts. A timer restarts the scan every 2500 ms until a
 * connection attempt starts. After connecting, the service subscribes to two notification
 * characteristics, queues a time command and reads the firmware version. Any connection or
 * notification failure resets the shared flags mIsDiscovering, mIsConnected and mMac, forgets the
 * device and scans again. Writes are serialized through mQueue, so only one characteristic write
 * is outstanding at a time. Clients reach the instance through BluetoothBinder.
 */
package com.example.trovanconnector.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.example.trovanconnector.DBHelper;
import com.example.trovanconnector.DeviceInfo;
import com.example.trovanconnector.logs.Ln;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.internal.RxBleLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

public class BluetoothService extends Service {

    private final IBinder mBinder = new BluetoothBinder();

    /**
     * Broadcast with the full list of devices seen so far, as an ArrayList of DeviceInfo under
     * ACTION_GATT_EXTRA_DATA.
     */
    public static final String ACTION_GATT_NEW_DEVICES = "io.trovanscanner.bluetooth.NEW_DEVICES";

    public static final String ACTION_GATT_VERSION = "io.trovanscanner.bluetooth.VERSION";
    /**
     * Holds the device list, the version string or the MAC, depending on the action;
     * ACTION_GATT_EXTRA_DATA2 carries the connected flag.
     */
    public static final String ACTION_GATT_EXTRA_DATA = "extra_data";
    public static final String ACTION_GATT_EXTRA_DATA2= "extra_data2";
    /**
     * Sent both when a connection succeeds and when it fails, with the outcome in
     * ACTION_GATT_EXTRA_DATA2.
     */
    public static final String ACTION_GATT_CONNECTED = "io.trovanscanner.bluetooth.CONNECTED";

    BluetoothAdapter mAdapter;
    RxBleClient mRxBleClient;
    /**
     * Set once a connection is established; addToQueue drops commands while it is null.
     */
    RxBleConnection mConn;

    Subscription mDiscoverSub;
    private Subscription mConnSub;
    private Observable<byte[]> mAlertObs, m710Obs;

    /**
     * Stops discover() from starting a second scan; cleared by the timer runnable, connectByMac
     * and subscribeFailure.
     */
    private boolean mIsDiscovering = false;
    /**
     * MAC of the current connection attempt; set to "" on failure so the same device can be tried
     * again.
     */
    private String mMac;
    private boolean mIsConnected = false;

    private Handler mHandler = new Handler();

    private List<String> whitelist;

    private int mConnectedMode = -1;
    private Handler mScanDelayed;
    private Runnable mScanRunnable;

    /**
     * Write commands waiting to be sent. The head stays queued until its write ends, so only
     * one write is in flight.
     */
    private Queue<byte[]> mQueue = new LinkedList<>();
    /**
     * Every distinct device seen; removing a failed device lets a later scan treat it as new,
     * broadcast it and connect again.
     */
    private List<DeviceInfo> mDevices = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Hawk must be initialized before the scan callback reads the whitelist.
        DBHelper.init(this);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mRxBleClient = RxBleClient.create(this);
        RxBleClient.setLogLevel(RxBleLog.VERBOSE);
        mScanDelayed = new Handler();
        // Clearing the flag first lets discover() pass its guard and replace the running scan with
        // a fresh one.
        mScanRunnable = new Runnable() {
            @Override
            public void run() {
                mIsDiscovering = false;
                discover();
            }
        };
        // The first scan starts 2500 ms after creation, not inside onCreate.
        mScanDelayed.postDelayed(mScanRunnable, 2500);
    }

    public void discover(){
        if(mIsDiscovering){
            return;
        }
        mIsDiscovering = true;
        Ln.d("Discovering...");
        // Only one scan subscription is kept alive, so a restart drops the previous one.
        if(mDiscoverSub != null){
            mDiscoverSub.unsubscribe();
        }
        mDiscoverSub = mRxBleClient.scanBleDevices()
                .subscribe(new Action1<RxBleScanResult>() {
                    @Override
                    public void call(RxBleScanResult rxBleScanResult) {
                        Ln.d("on rxBleResult");
                        // Resolves the device through the adapter to get its name for DeviceInfo.
                        BluetoothDevice bluetoothDevice = mAdapter.getRemoteDevice(rxBleScanResult.getBleDevice().getMacAddress());
                        DeviceInfo deviceInfo = new DeviceInfo(bluetoothDevice.getName(), bluetoothDevice.getAddress());
                        Ln.d("new new device mac = " + deviceInfo.deviceAddress);
                        // Repeated results for a known device are ignored, so each device is
                        // broadcast and checked against the whitelist once.
                        if (!mDevices.contains(deviceInfo)) {
                            mDevices.add(deviceInfo);
                            // The broadcast gets its own copy of the list, separate from mDevices.
                            ArrayList<DeviceInfo> newdevices = new ArrayList<DeviceInfo>();
                            newdevices.addAll(mDevices);
                            Intent newDevicesIntent = new Intent(ACTION_GATT_NEW_DEVICES);
                            newDevicesIntent.putExtra(ACTION_GATT_EXTRA_DATA, newdevices);
                            LocalBroadcastManager.getInstance(BluetoothService.this).sendBroadcast(newDevicesIntent);

                            // Read from storage on each new device; with nothing stored, a
                            // one-entry list holding this device is used, so the first new device
                            // found is connected.
                            whitelist = DBHelper.getWhiteList();
                            if(whitelist == null){
                                whitelist = new ArrayList<>();
                                whitelist.add(deviceInfo.deviceAddress);
                            }
                            for(String mac : whitelist) {
                                // Uses contains, so an entry matches when the device address
                                // appears anywhere within it.
                                if (mac.contains(bluetoothDevice.getAddress())) {
                                    connectByMac(bluetoothDevice.getAddress(), rxBleScanResult.getScanRecord());
                                }
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Ln.e("Can't start discovering: " + throwable.getMessage());
                        throwable.printStackTrace();
                    }
                });
        // Reschedules the runnable to fire 2500 ms after this call, so the scan restarts on that
        // period.
        mScanDelayed.removeCallbacks(mScanRunnable);
        mScanDelayed.postDelayed(mScanRunnable, 2500 );
    }

    public void connectByMac(final String mac, byte[] scanRecord){
        // Skips when already connected or when this MAC is the one being tried.
        if(mIsConnected || mac.equals(mMac)){
            return;
        }
        // Ends any previous connection subscription before starting a new one.
        disconnect();
        Ln.d("Connecting to " + mac);
        mMac = mac;
        if(mac != null){
            DBHelper.saveCurrentDeviceMac(mac);
        }

        // Scanning stops once a connection attempt starts, until a failure path calls discover().
        mDiscoverSub.unsubscribe();
        // Cancels the restart timer and clears the flag, so a later discover() from a failure path
        // starts at once.
        mScanDelayed.removeCallbacks(mScanRunnable);
        mIsDiscovering = false;

        final RxBleDevice device = mRxBleClient.getBleDevice(mac);

        if(device == null){
            return;
        }

        // autoConnect is false, so the attempt is direct and an error goes to the failure callback
        // below.
        mConnSub = device.establishConnection(BluetoothService.this, false)
                .subscribe(new Action1<RxBleConnection>() {
                    @Override
                    public void call(RxBleConnection rxBleConnection) {
                        // Connected
                        mIsConnected = true;
                        mConn = rxBleConnection;
                        // Sends the connected broadcast before notifications are set up.
                        deviceConnectedBroadcast(mIsConnected, device.getMacAddress());//called when connection state change

                        // subscribe to chars
                        DeviceInfo deviceInfo = new DeviceInfo(device.getName(), device.getMacAddress());
                        // Both subscriptions use mConn, so it must be assigned before these calls.
                        BluetoothService.this.subscribeToChar(BluetoothUUID.NEW_ALERT_CHARACTERISTIC, "Alert", deviceInfo);
                        BluetoothService.this.subscribeToChar(BluetoothUUID.CHARACTERISTIC_P1, "LID710", deviceInfo);
                        // The time command becomes the first entry in the write queue for this
                        // connection.
                        addToQueue(BluetoothUtils.getTimeCommand());
                        startRssiUpdating();

                        //read firmware
                        mConn.readCharacteristic(UUID.fromString(BluetoothUUID.VERSION)).subscribe(new Action1<byte[]>() {
                            @Override
                            public void call(byte[] bytes) {
                                 onVersionRead(bytes);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Ln.d("read error");
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        // Resets state and removes the device, so the next scan rediscovers it,
                        // broadcasts it and, if whitelisted, connects again.
                        mIsConnected = false;
                        mMac = "";
                        DeviceInfo deviceInfo = new DeviceInfo(device.getName(), device.getMacAddress());
                        if(mDevices.contains(deviceInfo)){
                            mDevices.remove(deviceInfo);
                        }
                        deviceConnectedBroadcast(mIsConnected, device.getMacAddress());// called when connection state change
                        stopRssiUpdating();
                        discover();
                    }
                });
    }

    private void onVersionRead(byte[] bytes) {
        try{
            // Bytes are decoded as UTF-8 and broadcast; a decoding exception is only logged.
            String firmware_version = new String(bytes, "UTF-8");
            verLocalBroadcast(firmware_version);
            Ln.d("Firmware version: " + firmware_version);
        }catch (Exception ignored){
            Ln.d("Firmware byte->string error");
        }
    }

    private void verLocalBroadcast(String firmware_version) {
        Intent fw_version = new Intent(ACTION_GATT_VERSION);
        fw_version.putExtra(ACTION_GATT_EXTRA_DATA, firmware_version);
        LocalBroadcastManager.getInstance(BluetoothService.this).sendBroadcast(fw_version);
    }

    private void stopRssiUpdating(){
    }

    private void startRssiUpdating(){
    }

    private void deviceConnectedBroadcast(boolean isConnected, String macAddress) {
        Intent GattConnected = new Intent(ACTION_GATT_CONNECTED);
        GattConnected.putExtra(ACTION_GATT_EXTRA_DATA, macAddress);
        GattConnected.putExtra(ACTION_GATT_EXTRA_DATA2, isConnected);
        LocalBroadcastManager.getInstance(BluetoothService.this).sendBroadcast(GattConnected);
    }

    /**
     * Only ends the connection subscription; mIsConnected, mMac and mConn are left unchanged.
     */
    public void disconnect(){
        if(mConnSub != null){
            mConnSub.unsubscribe();
        }
    }

    /**
     * setupNotification emits an inner observable once notifications are on; flatMap flattens it
     * into a stream of byte arrays.
     */
    private void subscribeToChar(final String uuid, final String name, final DeviceInfo deviceInfo){
        Observable<byte[]> obs = mConn.setupNotification(UUID.fromString(uuid))
                .doOnNext(new Action1<Observable<byte[]>>() {
                    @Override
                    public void call(Observable<byte[]> observable) {
                        Ln.d(name +  " notifications has been set up");
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> observable) {
                        return observable;
                    }
                });

        obs.subscribe(new Action1<byte[]>() {
            @Override
            public void call(byte[] bytes) {
                // Any UUID other than the alert characteristic goes to the LID710 handler.
                if(uuid.equals(BluetoothUUID.NEW_ALERT_CHARACTERISTIC)){
                    onNewIdScanned(bytes);
                }else{
                    onGetLid710Update(bytes);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable t) {
                BluetoothService.this.subscribeFailure(t, name, deviceInfo);
            }
        });

        if(uuid.equals(BluetoothUUID.NEW_ALERT_CHARACTERISTIC)){
            mAlertObs = obs;
        }else {
            m710Obs = obs;
        }
    }

    private void onNewIdScanned(byte[] bytes) {
        Ln.d("new id scanned");
    }

    private void onGetLid710Update(byte[] bytes) {
        Ln.d("onGetLid710Update");
    }

    /**
     * Same reset as a connection failure, except that no broadcast is sent; clearing
     * mIsDiscovering lets discover() start a scan at once.
     */
    private void subscribeFailure(Throwable t, String from, DeviceInfo deviceInfo){
        Ln.d(from + " subscribe failure: " + t.toString());
        Ln.d("Before removing: " + mDevices.size());
        if(mDevices.contains(deviceInfo)){
            mDevices.remove(deviceInfo);
        }
        Ln.d("After removing: " + mDevices.size());
        mIsDiscovering = false;
        mIsConnected = false;
        mMac = "";
        discover();
    }

    public BluetoothService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Ln.d("BluetoothService onBind()");
        return mBinder;
    }

    /**
     * Gives bound clients the service instance for direct calls such as discover and addToQueue.
     */
    public class BluetoothBinder extends Binder {
        public BluetoothService getService(){
            return BluetoothService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ln.d("BluetoothService onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Ln.d("BluetoothService onUnbind()");
        super.onUnbind(intent);
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        Toast.makeText(BluetoothService.this, "destroy", Toast.LENGTH_SHORT).show();
        // Stops the scan, cancels the restart timer and ends the connection, so no callbacks run
        // after destruction.
        if (mDiscoverSub != null && !mDiscoverSub.isUnsubscribed()) {
            mDiscoverSub.unsubscribe();
        }
        mDiscoverSub = null;
        mScanDelayed.removeCallbacks(mScanRunnable);
        if (mConnSub != null && !mConnSub.isUnsubscribed()) {
            mConnSub.unsubscribe();
        }
        mConnSub = null;
        Ln.d("BluetoothService onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Ln.d("BluetoothService onRebind()");
        super.onRebind(intent);
    }


    /**
     * Dropped when there is no connection. A write starts at once only if the queue was empty.
     * Otherwise the previous write's callback picks it up.
     */
    public void addToQueue(byte[] data){
        if(mConn == null){
            return;
        }
        mQueue.add(data);
        if(mQueue.size() == 1){
            executeFromQueue();
        }
    }

    /**
     * Example: adding A to an empty queue writes A at once; adding B leaves it waiting; when A's
     * write ends, A is polled and B is written.
     */
    private void executeFromQueue(){
        if(mQueue.size() < 1){
            return;
        }
        // Peek, not poll: the entry is removed when its write succeeds or fails.
        byte[] data = mQueue.peek();
        Ln.d("Executing from queue: " + BluetoothUtils.bytesToHexString(data));
        if(data == null){
            return;
        }
        writeData(data);
    }

    private void writeData(byte[] data) {
        mConn.writeCharacteristic(UUID.fromString(BluetoothUUID.CHARACTERISTIC_P0), data)
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        Ln.d("Write success");
                        // Both success and error remove the head and move on, so a failed command
                        // never blocks the commands behind it.
                        mQueue.poll();
                        executeFromQueue();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Ln.d("Writing error");
                        mQueue.poll();
                        executeFromQueue();
                    }
                });
    }
}
