// Stand-in for the LID710 animal-ID reader, a Bluetooth LE device. It works Robolectric's Bluetooth
// shadows from the device's side: it advertises, takes or refuses the connection, offers the alert,
// LID710 and device-information services, answers the VERSION read, keeps what is written to P0 and
// sends notifications.
package com.example.trovanconnector.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.example.trovanconnector.bluetooth.BluetoothUUID;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Lid710Reader {
    private static final String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String CLIENT_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";

    public final String mac;
    public final BluetoothDevice device;
    /** Every value written to P0, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** When set, connection attempts fail with GATT status 133. */
    public volatile boolean refuse;

    private final BluetoothGattCharacteristic alert = notifying(BluetoothUUID.NEW_ALERT_CHARACTERISTIC);
    private final BluetoothGattCharacteristic p1 = notifying(BluetoothUUID.CHARACTERISTIC_P1);
    private final BluetoothGattCharacteristic version;
    private volatile BluetoothGatt gatt;

    public Lid710Reader(String mac, String name, String firmware) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        version = new BluetoothGattCharacteristic(UUID.fromString(BluetoothUUID.VERSION),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        version.setValue(firmware.getBytes(StandardCharsets.UTF_8));
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Hands the device to every running LE scan, as an advertisement does. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // Each sighting reports RSSI -60 and an empty scan record, unlike a real LE
            // advertisement, which carries its advertising data.
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Sends an animal ID on NEW_ALERT_CHARACTERISTIC. */
    public void notifyId(byte[] id) {
        notify(alert, id);
    }

    /** Sends a LID710 update on CHARACTERISTIC_P1. */
    public void notifyUpdate(byte[] value) {
        notify(p1, value);
    }

    /** Drops the link from the reader's side. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        if (refuse) {
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattService alertService = service(BluetoothUUID.ALERT_SERVICE, alert);
        BluetoothGattCharacteristic p0 = new BluetoothGattCharacteristic(UUID.fromString(BluetoothUUID.CHARACTERISTIC_P0),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received.add(value.clone());
                return super.setValue(value);
            }
        };
        BluetoothGattService lid710Service = service(BluetoothUUID.LID710_SERVICE, p0, p1,
                new BluetoothGattCharacteristic(UUID.fromString(BluetoothUUID.CHARACTERISTIC_P2),
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (BluetoothGattService service : new BluetoothGattService[] {
                alertService, lid710Service, service(DEVICE_INFORMATION_SERVICE, version)}) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(gatt).allowCharacteristicNotification(alert);
        shadowOf(gatt).allowCharacteristicNotification(p1);
        shadowOf(gatt).notifyConnection(mac);
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private static BluetoothGattCharacteristic notifying(String uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CLIENT_CONFIGURATION),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }
}
