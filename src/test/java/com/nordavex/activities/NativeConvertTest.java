/*
 * Tests DataReceiver's byte-parsing methods, each of which fills fields from a device payload and
 * returns a DataReceiver, so the calls chain. The payloads are little-endian. The tests cover
 * unsigned 32-bit reads, zero-terminated text, and input too short to change anything.
 */
package com.nordavex.activities;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;

/** The native 'convert' library on bytes laid out as the device sends them. */
public class NativeConvertTest {

    @Test
    public void sessionDataFieldsComeFromTheFourteenByteRecord() {
        // The layout the asserts trace: bytes 0-3 are the session id, 4-5 the duration, 6 the max
        // intensity, 7 the mean intensity, 8-9 the mean impedance and 10-13 the timestamp, 14
        // bytes in all.
        byte[] data = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(70001).putShort((short) 1500).put((byte) 180).put((byte) 90)
                .putShort((short) 40000).putInt((int) 3000000000L).array();
        DataReceiver dr = new DataReceiver().getSessionData(data);
        assertEquals(70001, dr.sessoinid);
        assertEquals(1500, dr.duration);
        assertEquals(180, dr.maxIntensity);
        assertEquals(90, dr.meanIntensity);
        assertEquals(40000, dr.meanImpedance);
        assertEquals(3000000000L, dr.timestamp);
    }

    @Test
    public void sessionAndSystemTimeAreUnsigned32BitValues() {
        DataReceiver dr = new DataReceiver()
                .getSession(new byte[]{0x39, 0x30, 0, 0})
                .getSystemTime(new byte[]{0, 0x5E, (byte) 0xD0, (byte) 0xB2});
        // Little-endian: 0x39 + 0x30 * 256 = 57 + 12288 = 12345.
        assertEquals(12345, dr.sessoinid);
        // The bytes read as 0xB2D05E00, which is 3000000000 and above Integer.MAX_VALUE, so it
        // only fits unsigned in a long.
        assertEquals(0xB2D05E00L, dr.timestamp);
    }

    @Test
    public void textValuesEndAtTheFirstZeroByte() {
        DataReceiver dr = new DataReceiver()
                .getSerialNumber(new byte[]{'S', 'N', '4', '2', 0, 'x'})
                .getFirmwareVersion(new byte[]{'1', '.', '0', '.', '3', 0, 0})
                .getHardwareVersion(new byte[]{'H', '2'});
        assertEquals("SN42", dr.serialNumber);
        assertEquals("1.0.3", dr.firmwareVersion);
        assertEquals("H2", dr.hardwareVersion);
    }

    @Test
    public void aValueShorterThanItsLayoutChangesNothing() {
        // Two bytes where the session needs four, and ten where the record needs fourteen: both
        // calls leave the fields at their defaults.
        DataReceiver dr = new DataReceiver().getSession(new byte[]{1, 2}).getSessionData(new byte[10]);
        assertEquals(0, dr.sessoinid);
        assertEquals(0, dr.duration);
    }
}
