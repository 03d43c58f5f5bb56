/*
 * Maps uppercase Bluetooth GATT service and characteristic UUID strings to readable names. The map
 * is filled once, in a static block, when the class loads.
 */
package com.nordavex.model;

import java.util.HashMap;

public class SampleGattAttributes {
/**
 * Public and non-final, so assigning a new value later changes this field but not the key already
 * stored in attributes.
 */
public static String NORDAVEX_SERVICE = "E928F300-9EF6-424F-ABA5-DB329D726BC3";
public static String SESSION_ID = "E928F301-9EF6-424F-ABA5-DB329D726BC3";

private static HashMap<String,String> attributes = new HashMap();

static
{
    attributes.put(NORDAVEX_SERVICE,"Nordavex");
    attributes.put("0000180F-0000-1000-8000-00805F9B34FB","Battery");//Battery service
    attributes.put("0000180A-0000-1000-8000-00805F9B34FB","Device Information");//Device service
    attributes.put("00060000-F8CE-11E4-ABF4-0002A5D5C51B","Cypress Bootloader");
    // This literal equals SESSION_ID, so lookup(SESSION_ID, ...) returns SessionID.
    attributes.put("E928F301-9EF6-424F-ABA5-DB329D726BC3","SessionID");
    attributes.put("E928F302-9EF6-424F-ABA5-DB329D726BC3","Intensity");
    attributes.put("E928F303-9EF6-424F-ABA5-DB329D726BC3","Time");
    attributes.put("E928F304-9EF6-424F-ABA5-DB329D726BC3","Mode");
    attributes.put("E928F305-9EF6-424F-ABA5-DB329D726BC3","Error");
    attributes.put("E928F306-9EF6-424F-ABA5-DB329D726BC3","DataToRead");
    attributes.put("E928F307-9EF6-424F-ABA5-DB329D726BC3","Data");
    attributes.put("E928F308-9EF6-424F-ABA5-DB329D726BC3","SystemTime");
    attributes.put("E928F309-9EF6-424F-ABA5-DB329D726BC3","Command");
    attributes.put("00002A19-0000-1000-8000-00805F9B34FB","Battery Level");//Battery level characteristic
    attributes.put("00002A29-0000-1000-8000-00805F9B34FB","Manufacturer Name String");//Manufacturer name characteristic
    attributes.put("00002A24-0000-1000-8000-00805F9B34FB","Model Number String");//Model characteristic
    attributes.put("00002A25-0000-1000-8000-00805F9B34FB", "Serial Number String");//Serial characteristic
    attributes.put("00002A26-0000-1000-8000-00805F9B34FB", "Firmware Revision String");
    attributes.put("00002A27-0000-1000-8000-00805F9B34FB", "Hardware Revision String");
    // Two different UUIDs map to the name Command, so the name alone does not tell which one
    // matched.
    attributes.put("00060001-F8CE-11E4-ABF4-0002A5D5C51B","Command");

}

    /**
     * Matching is an exact, case-sensitive string comparison.
     * lookup("0000180F-0000-1000-8000-00805F9B34FB", "Unknown") returns Battery, but the same UUID
     * in lowercase, as java.util.UUID.toString() produces, returns Unknown. A null uuid also
     * returns defaultName, because HashMap.get accepts a null key.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
