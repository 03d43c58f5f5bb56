// Stand-in for the phone's Bluetooth adapter (a Robolectric shadow of BluetoothAdapter): Bluetooth is
// on, and an LE scan hears every stand-in address advertise once a second on the main looper.
package com.nordavex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * Calls the scan callbacks, which Robolectric's stock shadow only records.
 */
@Implements(BluetoothAdapter.class)
public class StandInBluetoothAdapter extends ShadowBluetoothAdapter {

    private static final int INTERVAL = 1000, RSSI = -60;

    @RealObject
    private BluetoothAdapter adapter;

    public StandInBluetoothAdapter() {
        setState(BluetoothAdapter.STATE_ON);
    }

    /** The advertisement: flags, complete 128-bit service list (type 7, low byte first), name. */
    private static byte[] advertisement(UUID service, String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 1, 6}, 0, 3);
        out.write(ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array(), 0, 18);
        out.write(text.length + 1);
        out.write(9);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    @Implementation
    @Override
    protected boolean startLeScan(final UUID[] uuids, final BluetoothAdapter.LeScanCallback callback) {
        if (!super.startLeScan(uuids, callback)) {
            return false;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (!getLeScanCallbacks().contains(callback)) {
                    return;
                }
                for (Map.Entry<String, StandInPeripheral> e : new ArrayList<>(StandInDevice.all().entrySet())) {
                    StandInPeripheral p = e.getValue();
                    // Android passes a result only when its advertisement lists every requested
                    // UUID, and treats an empty array as no filter; here one match of the
                    // advertised service suffices, and an empty array matches nothing.
                    if (uuids == null || Arrays.asList(uuids).contains(p.service())) {
                        BluetoothDevice device = adapter.getRemoteDevice(e.getKey());
                        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(p.name());
                        callback.onLeScan(device, RSSI, advertisement(p.service(), p.name()));
                    }
                }
                handler.postDelayed(this, INTERVAL);
            }
        });
        return true;
    }
}
