// Stand-in for a device in boot mode (after command 7): it advertises the bootloader service under
// an "OTA" name and hands each packet written on 00060001-... to the device's StandInBootloader.
package com.nordavex.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInBootloaderMode implements StandInPeripheral {

    public static final UUID SERVICE = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b"),
            BOOTLOADER = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b");
    /** Each device's bootloader by address; it keeps its flash across restarts. */
    public static final Map<String, StandInBootloader> bootloaders = new HashMap<>();
    private final StandInDevice device;
    private final StandInBootloader bootloader;
    private StandInBluetoothGatt link;

    StandInBootloaderMode(StandInDevice device) {
        this.device = device;
        bootloader = bootloaders.computeIfAbsent(device.address, a -> new StandInBootloader());
    }

    @Override
    public String name() {
        return device.name + " OTA";
    }

    @Override
    public UUID service() {
        return SERVICE;
    }

    @Override
    public List<BluetoothGattService> services() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        StandInBluetoothGatt.characteristic(service, BOOTLOADER,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return Collections.singletonList(service);
    }

    @Override
    public byte[] read(UUID characteristic) {
        return null;
    }

    /** Answers by notification; exit restarts the device into its application, if valid. */
    @Override
    public void write(UUID characteristic, byte[] value) {
        if (!BOOTLOADER.equals(characteristic) || link == null) {
            return;
        }
        byte[] answer = bootloader.answer(value);
        if (answer != null) {
            link.send(BOOTLOADER, answer);
            return;
        }
        if (bootloader.application) {
            device.serve(device);
        }
        link.drop();
    }

    @Override
    public void linked(StandInBluetoothGatt gatt, boolean up) {
        // One phone at a time talks to the bootloader.
        link = up ? gatt : null;
    }
}
