// Stand-in for the phone's GATT link to a stand-in device (a Robolectric shadow of BluetoothGatt):
// connection, discovery, reads, writes and notifications go to and from the StandInPeripheral
// serving the address, each callback posted to the main looper; other addresses get the stock shadow.
// As Android's stack, it takes one request at a time: a read or write made while another awaits its
// callback is refused.
package com.nordavex.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps Android's rule of one request at a time, but not its property checks, its status codes for
 * the value-taking writes or the delay before a device receives a write.
 */
@Implements(BluetoothGatt.class)
public class StandInBluetoothGatt extends ShadowBluetoothGatt {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Status of a link lost without a disconnect request (the stack's connection timeout). */
    private static final int LINK_LOST = 8;

    @RealObject
    private BluetoothGatt gatt;
    private boolean standIn, closed, busy;
    /** The peripheral while the link is up. */
    private StandInPeripheral peripheral;
    private List<BluetoothGattService> services = new ArrayList<>();
    /** Characteristics whose 0x2902 descriptor was written on, and those registered locally. */
    private final Set<UUID> subscribed = new HashSet<>(), registered = new HashSet<>();

    /** Adds a characteristic to service; notifying ones get the 0x2902 descriptor. */
    public static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** connectGatt hands the callback over here: a stand-in address then connects. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        standIn = StandInDevice.at(gatt.getDevice().getAddress()) != null;
        if (standIn && callback != null) {
            link();
        }
    }

    private void link() {
        post(new Runnable() {
            public void run() {
                StandInPeripheral p = StandInDevice.at(gatt.getDevice().getAddress());
                if (closed || peripheral != null || p == null) {
                    return;
                }
                peripheral = p;
                p.linked(StandInBluetoothGatt.this, true);
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /** Ends the link from the device's side (out of range, restart): the app gets the disconnect. */
    public void drop() {
        unlink(LINK_LOST);
    }

    private void unlink(final int status) {
        if (peripheral == null) {
            return;
        }
        peripheral.linked(this, false);
        peripheral = null;
        post(new Runnable() {
            public void run() {
                if (!closed) {
                    getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        });
    }

    /** A notification from the device; delivered when the app enabled it on both ends. */
    public void send(final UUID uuid, final byte[] value) {
        post(new Runnable() {
            public void run() {
                BluetoothGattCharacteristic c = find(uuid);
                if (peripheral != null && !closed && c != null && subscribed.contains(uuid) && registered.contains(uuid)) {
                    c.setValue(value);
                    getGattCallback().onCharacteristicChanged(gatt, c, value);
                }
            }
        });
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService s : services) {
            if (s.getCharacteristic(uuid) != null) {
                return s.getCharacteristic(uuid);
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (!standIn) {
            return super.connect();
        }
        link();
        return !closed;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (!standIn) {
            super.disconnect();
            return;
        }
        unlink(BluetoothGatt.GATT_SUCCESS);
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        if (peripheral != null) {
            peripheral.linked(this, false);
            peripheral = null;
        }
        super.close();
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!standIn) {
            return super.discoverServices();
        }
        if (peripheral == null) {
            return false;
        }
        post(new Runnable() {
            public void run() {
                if (peripheral != null && !closed) {
                    services = peripheral.services();
                    getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return standIn ? services : super.getServices();
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        if (!standIn) {
            return super.getService(uuid);
        }
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(uuid)) {
                return s;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        if (!standIn) {
            return super.setCharacteristicNotification(c, enable);
        }
        if (enable) {
            registered.add(c.getUuid());
        } else {
            registered.remove(c.getUuid());
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(final BluetoothGattCharacteristic c) {
        if (!standIn) {
            return super.readCharacteristic(c);
        }
        // Android's readCharacteristic returns false for a characteristic without PROPERTY_READ;
        // here the read is posted anyway, and only a null answer from the peripheral fails it,
        // with GATT_READ_NOT_PERMITTED.
        if (peripheral == null || busy) {
            return false;
        }
        busy = true;
        post(new Runnable() {
            public void run() {
                busy = false;
                if (peripheral == null || closed) {
                    return;
                }
                byte[] value = peripheral.read(c.getUuid());
                if (value == null) {
                    getGattCallback().onCharacteristicRead(gatt, c, new byte[0], BluetoothGatt.GATT_READ_NOT_PERMITTED);
                } else {
                    c.setValue(value);
                    getGattCallback().onCharacteristicRead(gatt, c, value, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        return standIn ? write(c, c.getValue()) : super.writeCharacteristic(c);
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] value, int writeType) {
        if (!standIn) {
            return super.writeCharacteristic(c, value, writeType);
        }
        // Android returns BluetoothStatusCodes from this call and from writeDescriptor with a
        // value, with distinct codes such as one for a busy link; here every refusal gives
        // GATT_FAILURE, and success gives GATT_SUCCESS, the same 0 as
        // BluetoothStatusCodes.SUCCESS.
        return write(c, value) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    /** The device takes the write at once (it is on air before a following disconnect). */
    private boolean write(final BluetoothGattCharacteristic c, byte[] value) {
        // Android refuses a write when neither PROPERTY_WRITE nor PROPERTY_WRITE_NO_RESPONSE is
        // set; here no property is checked and the write type is never looked at.
        if (peripheral == null || value == null || busy) {
            return false;
        }
        busy = true;
        post(new Runnable() {
            public void run() {
                busy = false;
                if (!closed) {
                    getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
        // A real device gets the write later over the air; here the peripheral acts on it before
        // this returns, and whatever it posts, a notification or a dropped link, follows
        // onCharacteristicWrite.
        peripheral.write(c.getUuid(), Arrays.copyOf(value, value.length));
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
        return standIn ? writeDescriptor(d, d.getValue()) == BluetoothGatt.GATT_SUCCESS : super.writeDescriptor(d);
    }

    @Implementation
    @Override
    protected int writeDescriptor(final BluetoothGattDescriptor d, byte[] value) {
        if (!standIn) {
            return super.writeDescriptor(d, value);
        }
        if (peripheral == null || value == null || busy) {
            return BluetoothGatt.GATT_FAILURE;
        }
        busy = true;
        UUID uuid = d.getCharacteristic().getUuid();
        if (CCCD.equals(d.getUuid()) && value.length > 0 && (value[0] & 3) != 0) {
            subscribed.add(uuid);
        } else if (CCCD.equals(d.getUuid())) {
            subscribed.remove(uuid);
        }
        post(new Runnable() {
            public void run() {
                busy = false;
                if (!closed) {
                    getGattCallback().onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
        return BluetoothGatt.GATT_SUCCESS;
    }
}
