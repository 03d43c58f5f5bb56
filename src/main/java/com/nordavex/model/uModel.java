/*
 * One UUID entry with notify, read and write flags that start false, and a characteristic
 * reference that starts null.
 */
package com.nordavex.model;

import android.bluetooth.BluetoothGattCharacteristic;

public class uModel {
    public String uuid="";
    public boolean notify=false;
    public boolean read=false;
    public boolean write=false;
    public BluetoothGattCharacteristic bluetoothGattCharacteristic;
}
