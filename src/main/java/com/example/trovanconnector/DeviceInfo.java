package com.example.trovanconnector;

import java.io.Serializable;

/**
 * A device seen by the scan. Two entries are the same device when their addresses match.
 */
public class DeviceInfo implements Serializable {
    public String deviceName;
    public String deviceAddress;

    public DeviceInfo(String name, String address){
        deviceName = name;
        deviceAddress = address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceInfo && deviceAddress.equals(((DeviceInfo) o).deviceAddress);
    }

    @Override
    public int hashCode() {
        return deviceAddress.hashCode();
    }
}
