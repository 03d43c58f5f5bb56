// Stand-in for one therapy device (a BLE peripheral): its GATT table, its state (session, intensity,
// time, mode, error, battery, stored records), its answers to reads and COMMAND writes; and the
// registry of what answers at each stand-in address (a device, or its bootloader in boot mode).
package com.nordavex.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInDevice implements StandInPeripheral {

    public static final UUID SERVICE = f3(0), SESSIONID = f3(1), INTENSITY = f3(2), TIME = f3(3),
            MODE = f3(4), ERROR = f3(5), DATATOREAD = f3(6), DATA = f3(7), SYSTEMTIME = f3(8), COMMAND = f3(9),
            BATTERY = sig(0x2A19), MODEL = sig(0x2A24), SERIAL = sig(0x2A25), FIRMWARE = sig(0x2A26),
            HARDWARE = sig(0x2A27), MANUFACTURER = sig(0x2A29);
    public static final int IDLE = 0, RUNNING = 2, PAUSED = 3, FINISHED = 4;
    /** Intensity step of commands 3 / 4, in the half-percent units of INTENSITY (1 %). */
    static final int STEP = 2, MAX_INTENSITY = 200;

    private static final Map<String, StandInPeripheral> registry = new LinkedHashMap<>();

    public final String address, name;
    public String serial, firmware = "1.0.0", hardware = "1.0", manufacturer = "Stand-in";
    public int model = 1, battery = 80, impedance = 1000;
    /** The device's clock at uptime 0, epoch seconds (SYSTEMTIME and record timestamps). */
    public long epoch = 1700000000L;
    public int sessionId, intensity, time, mode = IDLE, error;
    private int sessions, maxIntensity, intensitySum;
    private long started;
    private final List<byte[]> records = new ArrayList<>();
    private byte[] data = new byte[14];
    private StandInBluetoothGatt link;

    private final Runnable tick = new Runnable() {
        public void run() {
            if (mode == RUNNING) {
                time++;
                intensitySum += intensity;
                send(TIME);
                handler().postDelayed(this, 1000);
            }
        }
    };

    private StandInDevice(String address, String name) {
        this.address = address;
        this.name = name;
        serial = "SN" + address.replace(":", "").substring(6);
    }

    /** A new stand-in device, advertising from now on. */
    public static StandInDevice add(String address, String name) {
        StandInDevice device = new StandInDevice(address, name);
        registry.put(address, device);
        return device;
    }

    /** What answers at address, or null when no stand-in does. */
    public static StandInPeripheral at(String address) {
        return registry.get(address);
    }

    public static Map<String, StandInPeripheral> all() {
        return registry;
    }

    /** Forgets every stand-in device (between tests). */
    public static void reset() {
        registry.clear();
        StandInBootloaderMode.bootloaders.clear();
    }

    private static UUID f3(int n) {
        return UUID.fromString("e928f30" + n + "-9ef6-424f-aba5-db329d726bc3");
    }

    private static UUID sig(int n) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", n));
    }

    private static Handler handler() {
        return new Handler(Looper.getMainLooper());
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Text in a zero-padded 20-byte field. */
    private static byte[] text(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(b, Math.max(20, b.length));
    }

    public long clock() {
        return epoch + SystemClock.uptimeMillis() / 1000;
    }

    /** Hands the address to another object (boot mode) or back to this device; the link drops. */
    public void serve(StandInPeripheral next) {
        registry.put(address, next);
        dropLink();
    }

    /** The device's own button: starts a new session, or stops the one there is. */
    public void pressButton() {
        if (sessionId != 0) {
            stop();
            return;
        }
        sessionId = ++sessions;
        time = 0;
        intensity = 0;
        maxIntensity = 0;
        intensitySum = 0;
        started = clock();
        mode = RUNNING;
        send(SESSIONID);
        send(MODE);
        handler().removeCallbacks(tick);
        handler().postDelayed(tick, 1000);
    }

    public void setError(int error) {
        this.error = error;
        send(ERROR);
    }

    public void setBattery(int battery) {
        this.battery = battery;
        send(BATTERY);
    }

    /** Drops the link as a device going out of range does. */
    public void dropLink() {
        if (link != null) {
            link.drop();
        }
    }

    public boolean isLinked() {
        return link != null;
    }

    private void send(UUID uuid) {
        if (link != null) {
            link.send(uuid, read(uuid));
        }
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public UUID service() {
        return SERVICE;
    }

    @Override
    public List<BluetoothGattService> services() {
        int notify = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService main = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{SESSIONID, INTENSITY, TIME, MODE, ERROR, DATATOREAD, DATA, SYSTEMTIME}) {
            StandInBluetoothGatt.characteristic(main, uuid, notify);
        }
        StandInBluetoothGatt.characteristic(main, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattService battery = new BluetoothGattService(sig(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        StandInBluetoothGatt.characteristic(battery, BATTERY, notify);
        BluetoothGattService info = new BluetoothGattService(sig(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{MODEL, SERIAL, FIRMWARE, HARDWARE, MANUFACTURER}) {
            StandInBluetoothGatt.characteristic(info, uuid, BluetoothGattCharacteristic.PROPERTY_READ);
        }
        return Arrays.asList(main, battery, info);
    }

    @Override
    public byte[] read(UUID uuid) {
        if (uuid.equals(SESSIONID)) return le(4).putInt(sessionId).array();
        if (uuid.equals(INTENSITY)) return new byte[]{(byte) intensity};
        if (uuid.equals(TIME)) return le(2).putShort((short) time).array();
        if (uuid.equals(MODE)) return new byte[]{(byte) mode};
        if (uuid.equals(ERROR)) return new byte[]{(byte) error};
        if (uuid.equals(DATATOREAD)) return new byte[]{(byte) records.size()};
        if (uuid.equals(DATA)) return data;
        if (uuid.equals(SYSTEMTIME)) return le(4).putInt((int) clock()).array();
        if (uuid.equals(BATTERY)) return new byte[]{(byte) battery};
        if (uuid.equals(MODEL)) return le(2).putShort((short) model).array();
        if (uuid.equals(SERIAL)) return text(serial);
        if (uuid.equals(FIRMWARE)) return text(firmware);
        if (uuid.equals(HARDWARE)) return text(hardware);
        if (uuid.equals(MANUFACTURER)) return text(manufacturer);
        return null;
    }

    @Override
    public void write(UUID uuid, byte[] value) {
        if (!uuid.equals(COMMAND) || value.length == 0) {
            return;
        }
        switch (value[0]) {
            case 1:
                stop();
                break;
            case 2:
                if (sessionId != 0) {
                    mode = mode == RUNNING ? PAUSED : RUNNING;
                    send(MODE);
                    handler().removeCallbacks(tick);
                    handler().postDelayed(tick, 1000);
                }
                break;
            case 3:
            case 4:
                intensity = Math.max(0, Math.min(MAX_INTENSITY, intensity + (value[0] == 3 ? STEP : -STEP)));
                maxIntensity = Math.max(maxIntensity, intensity);
                send(INTENSITY);
                break;
            case 5:
                if (!records.isEmpty()) {
                    data = records.remove(0);
                    send(DATA);
                }
                break;
            case 7:
                serve(new StandInBootloaderMode(this));
                break;
            default:
                break;
        }
    }

    /** Ends the session and keeps it as a stored record (the 14-byte DATA layout). */
    private void stop() {
        if (sessionId == 0) {
            return;
        }
        records.add(le(14).putInt(sessionId).putShort((short) time).put((byte) maxIntensity)
                .put((byte) (time == 0 ? 0 : intensitySum / time)).putShort((short) impedance)
                .putInt((int) started).array());
        sessionId = 0;
        mode = FINISHED;
        intensity = 0;
        send(MODE);
        send(SESSIONID);
        send(INTENSITY);
        send(DATATOREAD);
    }

    @Override
    public void linked(StandInBluetoothGatt gatt, boolean up) {
        if (up) {
            link = gatt;
        } else if (link == gatt) {
            link = null;
        }
    }
}
