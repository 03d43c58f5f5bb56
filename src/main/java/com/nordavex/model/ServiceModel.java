package com.nordavex.model;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;

/**
 * Wraps a GATT service with its name, UUID and characteristics. The list starts empty and the
 * service starts null.
 */
public class ServiceModel {
    public String name = "";
    public String uuid = "";
    public BluetoothGattService bluetoothGattService=null;
    public ArrayList<CharacteristicModel> mGattCharacteristics=new ArrayList<>();
}
