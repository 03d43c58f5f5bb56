/*
 * Runs the bootloader link as a bound service. The connect method opens the GATT link, and the
 * callbacks then step through service discovery and enabling notifications. Each stage ends in a
 * broadcast that OTAFirmwareUpgradeFragment reacts to. The fragment's first command waits for the
 * notification-enable write to finish, and write needs the characteristic that discovery found, so
 * writing works only after that broadcast. Each notified answer becomes one ACTION_OTA_STATUS
 * broadcast, and the fragment sends its next packet only then, so writes do not overlap.
 */
package com.nordavex.activities;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.nordavex.apputils.BleUtil;
import com.nordavex.apputils.L;

import java.util.UUID;

/**
 * Link to a device in OTA bootloader mode: connects, finds the bootloader characteristic, turns
 * its notifications on and writes command packets to it. Events go out as the OTA broadcasts of
 * BleUtil.makeGattUpdateIntentFilter(); answers as ACTION_OTA_STATUS with the hex bytes.
 */
public class BluetoothLeService extends Service {

    public static final String OTA_SERVICE = "00060000-F8CE-11E4-ABF4-0002A5D5C51B";
    /**
     * Handed out by onBind, so local clients reach this instance through LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mOtaCharacteristic;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked; only the new state decides the branch.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent("com.nordavex.ACTION_GATT_CONNECT_OTA"));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                L.e("Disconnected from OTA device");
                // Closing frees the client; clearing the field keeps onUnbind from closing it a
                // second time.
                gatt.close();
                mBluetoothGatt = null;
                sendBroadcast(new Intent("com.nordavex.ACTION_GATT_DISCONNECTED_OTA"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID.fromString(OTA_SERVICE));
            // A failed discovery and a device without the OTA service end the same way, and the
            // fragment stops when it gets this broadcast.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                sendBroadcast(new Intent("com.nordavex.ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL"));
                return;
            }
            // The bootloader answers by notification, so they are enabled before any command.
            mOtaCharacteristic = service.getCharacteristic(UUID.fromString(BleService.BOOTLOADER));
            gatt.setCharacteristicNotification(mOtaCharacteristic, true);
            // Enabling notifications locally is not enough: the device starts sending only after
            // this standard Client Characteristic Configuration descriptor (0x2902) is written.
            BluetoothGattDescriptor descriptor = mOtaCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Sent whatever the write status is; the fragment answers it with the ENTER command.
            sendBroadcast(new Intent("com.nordavex.ACTION_GATT_SERVICES_DISCOVERED_OTA"));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent("com.nordavex.ACTION_OTA_STATUS");
            // The value goes out as a hex string; the fragment removes any spaces before reading
            // the status and data.
            intent.putExtra("com.nordavex.EXTRA_DATA", BleUtil.ByteArraytoHex(characteristic.getValue()));
            sendBroadcast(intent);
        }
    };

    public void connect(String address, String name, Context context) {
        L.e("OTA connect " + name + " " + address);
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothGatt = manager.getAdapter().getRemoteDevice(address).connectGatt(context, false, mGattCallback);
    }

    public void write(byte[] packet) {
        L.e("OTA write " + BleUtil.ByteArraytoHex(packet));
        // The default write type asks the device for a write response.
        mOtaCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mOtaCharacteristic.setValue(packet);
        mBluetoothGatt.writeCharacteristic(mOtaCharacteristic);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Null when the link has already dropped, since the disconnect branch cleared it.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
