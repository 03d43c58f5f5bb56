/*
 * Wraps the native 'convert' library, which decodes raw byte arrays read from the device. Each
 * public method passes its bytes to the matching native method and returns this, so calls can be
 * chained. Only the firmware and hardware version methods assign a field on the Java side, by
 * turning the returned bytes into UTF-8 strings. The other four return this without assigning
 * anything in Java.
 */
package com.nordavex.activities;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Implements Serializable so that an instance, with its public result fields, can be written out
 * or passed along as a serialized object.
 */
public class DataReceiver implements Serializable{
    public int sessoinid =0;
    public int duration=0;
    public int meanIntensity =0;
    public int maxIntensity =0;
    public int meanImpedance =0;
    public float fmeanIntensity=0;
    public float fmaxIntensity=0;
    public float fmeanImpedance=0;
    public String fsessoinid="";
    public String serialNumber;
    public String hardwareVersion;
    public String firmwareVersion;
    public long timestamp=0;



    // Loads the 'convert' native library when the class is initialised.
    static {
        System.loadLibrary("convert");
    }
    public DataReceiver getSessionData(byte[] data){
         getjSessionData(data);
         return this;
    }
    public DataReceiver getSerialNumber(byte[] data){
        getjSerialNumber(data);
        return this;
    }
    public DataReceiver getFirmwareVersion(byte[] data){
        try {
            // If the UTF-8 charset name were rejected, the catch only prints the trace.
            // firmwareVersion then keeps its previous value, which is null if it was never set,
            // and this is still returned.
            firmwareVersion= new String(getjFirmwareVersion(data), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this;
    }
    public DataReceiver getHardwareVersion(byte[] data){
        try {
            // Follows the same rule as the firmware version: on an encoding failure
            // hardwareVersion is left unchanged, and may be null.
            hardwareVersion= new String(getjHardwareVersion(data), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this;
    }
    public DataReceiver getSession(byte[] data){
         getjSession(data);
         return this;
    }
    public DataReceiver getSystemTime(byte[] data){
        getjSystemTime(data);
        return this;
    }

    /**
     * Native methods implemented by the 'convert' native library.
     */
    public native void getjSessionData(byte[] data);
    public native void getjSerialNumber(byte[] data);
    public native byte[] getjFirmwareVersion(byte[] data);
    public native byte[] getjHardwareVersion(byte[] data);
    public native void getjSession(byte[] data);
    public native void getjSystemTime(byte[] data);

}
