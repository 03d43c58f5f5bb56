// Stand-in for the device's OTA bootloader: takes each command packet written on 00060001-...
// and returns the notification it answers with (none for exit), keeping the rows it programmed.
package com.nordavex.stubs;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

public class StandInBootloader {
    public static final int OK = 0, ERR_LENGTH = 3, ERR_COMMAND = 5, ERR_CHECKSUM = 8, ERR_ARRAY = 9, ERR_ROW = 10;

    public int siliconId = 0x4E56A001, siliconRev = 0x11;
    /** One flash array (id 0); the stack's rows lie below appFirstRow, the application's from it. */
    public int firstRow = 0x20, lastRow = 0x7F, appFirstRow = 0x60, rowSize = 32;
    /** Programmed rows by number; a new stack drops the application's rows (it must follow). */
    public final TreeMap<Integer, byte[]> rows = new TreeMap<>();
    /** What the device runs after its restart: the application, or the bootloader again. */
    public boolean application = true;
    private final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
    private boolean entered;

    /** The answer packet to a written packet; null for exit, after which the device restarts. */
    public byte[] answer(byte[] p) {
        int len = p.length < 7 ? -1 : (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
        if (len + 7 != p.length || p[0] != 1 || p[p.length - 1] != 0x17) return packet(ERR_LENGTH);
        if (((sum(p, 0, len + 4) + (p[len + 4] & 0xFF) + ((p[len + 5] & 0xFF) << 8)) & 0xFFFF) != 0)
            return packet(ERR_CHECKSUM);
        int cmd = p[1] & 0xFF;
        if (cmd != 0x38 && !entered) return packet(ERR_COMMAND);
        if ((cmd == 0x32 || cmd == 0x39 || cmd == 0x3A) && (len < 1 || p[4] != 0)) return packet(ERR_ARRAY);
        int row = len < 3 ? -1 : (p[5] & 0xFF) | (p[6] & 0xFF) << 8;
        switch (cmd) {
            case 0x38:
                entered = true;
                chunk.reset();
                return packet(OK, siliconId, siliconId >> 8, siliconId >> 16, siliconId >> 24, siliconRev, 1, 0, 0);
            case 0x32:
                return packet(OK, firstRow, firstRow >> 8, lastRow, lastRow >> 8);
            case 0x37:
                chunk.write(p, 4, len);
                return packet(chunk.size() > rowSize ? ERR_LENGTH : OK);
            case 0x39:
                if (row < firstRow || row > lastRow) return packet(ERR_ROW);
                chunk.write(p, 7, len - 3);
                byte[] data = chunk.toByteArray();
                chunk.reset();
                if (data.length != rowSize) return packet(ERR_LENGTH);
                if (row < appFirstRow) rows.tailMap(appFirstRow).clear();
                rows.put(row, data);
                return packet(OK);
            case 0x3A:
                byte[] stored = rows.get(row);
                return stored == null ? packet(ERR_ROW) : packet(OK, -sum(stored, 0, stored.length));
            case 0x31:
                return packet(OK, valid() ? 1 : 0);
            case 0x3B:
                entered = false;
                application = valid() && rows.ceilingKey(appFirstRow) != null;
                return null;
            default:
                return packet(ERR_COMMAND);
        }
    }

    /** Every image's bytes add up to 0 (mod 256), so what is stored must too. */
    private boolean valid() {
        int total = 0;
        for (byte[] r : rows.values()) total += sum(r, 0, r.length);
        return !rows.isEmpty() && (total & 0xFF) == 0;
    }

    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += b[i] & 0xFF;
        return s;
    }

    private static byte[] packet(int status, int... data) {
        byte[] p = new byte[data.length + 7];
        p[0] = 1;
        p[1] = (byte) status;
        p[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++) p[4 + i] = (byte) data[i];
        int c = -sum(p, 0, data.length + 4);
        p[data.length + 4] = (byte) c;
        p[data.length + 5] = (byte) (c >> 8);
        p[data.length + 6] = 0x17;
        return p;
    }
}
