// Stand-in side of one BLE address: what answers there, a StandInDevice or, in boot mode, its
// bootloader. The adapter shadow advertises it; the GATT shadow links it and hands it reads and writes.
package com.nordavex.stubs;

import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public interface StandInPeripheral {

    /** The advertised complete name. */
    String name();

    /** The advertised 128-bit service. */
    UUID service();

    /** A fresh GATT table for a discovery (StandInBluetoothGatt.characteristic builds the rows). */
    List<BluetoothGattService> services();

    /** The value of a read, or null when the characteristic cannot be read. */
    byte[] read(UUID characteristic);

    /** A write from the app. */
    void write(UUID characteristic, byte[] value);

    /** The link through gatt came up (true) or went down (false). */
    void linked(StandInBluetoothGatt gatt, boolean up);
}
