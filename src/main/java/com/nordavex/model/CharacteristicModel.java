/*
 * Pairs a name and UUID string with a Bluetooth GATT characteristic object, which starts null.
 */
package com.nordavex.model;

import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicModel {
    public String name = "";
    public String uuid = "";
    public BluetoothGattCharacteristic bluetoothGattCharacteristic=null;
}
