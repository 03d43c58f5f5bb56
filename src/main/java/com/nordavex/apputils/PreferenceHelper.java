/*
 * Keeps the app's small persistent values in one preferences file: firmware and hardware version
 * strings, a second-file flag, user, session and device ids, a device token, cached update and
 * menu responses, contact details, a launch counter, caller-keyed web content and a MyUsage object
 * stored as JSON. Most values pair a getter that falls back to a default, usually the empty
 * string, with a setter that writes just that key. Constructing the helper also derives a device
 * id from build properties, Wi-Fi and the Android ID, hashes it with MD5 and stores it. Later
 * constructions reuse the stored id.
 */
package com.nordavex.apputils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nordavex.model.MyUsage;
import com.google.gson.Gson;

import java.security.MessageDigest;

/**
 * Wraps the app's private "NORDAVEX" preferences file. Every setter writes with commit(), which
 * blocks the calling thread until the value is written.
 */
public class PreferenceHelper {

    /**
     * Key names in the preferences file; renaming one leaves values already stored under the old
     * name unreadable.
     */
    private final String USER_ID = "user_id";
    private final String TOTAL_USED = "total_used";
    private final String CONTACT_EMAIL = "contact_email";
    private final String UPDATE = "update";
    private final String MENU = "menu";
    private final String CONTACT_PHONE = "contact_phone";
    private final String SESSION_ID = "session_id";
    private final String FIRMWARE_VERSION = "firmware";
    private final String HARDWARE_VERSION = "hardware";
    private final String IS_SECOND_FILE = "seconffile";
    private final String DEVICE_ID = "device_id";
    private final String DEVICE_TOKEN = "device_token";


    private Context context;
    private SharedPreferences appPrefs;
    private final String SELECTIONMSG = "selectionMsg";

    /**
     * getDeviceUID runs before any caller can read the device id: the first construction computes
     * and stores the hash, and later constructions find the stored value and write it back
     * unchanged.
     */
    public PreferenceHelper(Context context) {
        this.context = context;
        appPrefs = context.getSharedPreferences("NORDAVEX", Context.MODE_PRIVATE);
        putDeviceId(getDeviceUID(context));
    }


    public String getFirmwareVersion() {
        return appPrefs.getString(FIRMWARE_VERSION, "");
    }

    public void putFirmwareVersion(String firmwareVersion) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putString(FIRMWARE_VERSION, firmwareVersion);
        prefsEditor.commit();
    }

    public boolean getSecondFile() {
        return appPrefs.getBoolean(IS_SECOND_FILE, false);
    }

    public void putSecondFile(boolean secondFile) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putBoolean(IS_SECOND_FILE, secondFile);
        prefsEditor.commit();
    }


    public String getHardwareVersion() {
        return appPrefs.getString(HARDWARE_VERSION, "");
    }

    public void putHardwareVersion(String hardwareVersion) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putString(HARDWARE_VERSION, hardwareVersion);
        prefsEditor.commit();
    }

    public String getDeviceId() {
        return appPrefs.getString(DEVICE_ID, "");

    }

    public void putDeviceId(String deviceId) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putString(DEVICE_ID, deviceId);
        prefsEditor.commit();
    }

    public void putDeviceToken(String deviceToken) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putString(DEVICE_TOKEN, deviceToken);
        prefsEditor.commit();
    }

    public String getDeviceToken() {
        return appPrefs.getString(DEVICE_TOKEN, "");

    }


    public void putUserId(String userId) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putString(USER_ID, userId);
        prefsEditor.commit();
    }

    public String getUserId() {
        return appPrefs.getString(USER_ID, "");

    }

    /**
     * The first call only creates the key with 0, and each later call adds one, so after three
     * calls getTotalUsed returns 2.
     */
    public void putTimeUsedApp() {
        int used = 0;
        if (appPrefs.contains(TOTAL_USED))
            used = appPrefs.getInt(TOTAL_USED, 0) + 1;
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putInt(TOTAL_USED, used);
        prefsEditor.commit();
    }

    public int getTotalUsed() {
        return appPrefs.getInt(TOTAL_USED, 0);
    }


    public void putUpdateResponce(String response) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putString(UPDATE, response);
        prefsEditor.commit();
    }

    public void putMenuList(String menuList) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putString(MENU, menuList);
        prefsEditor.commit();
    }

    public String getMenuList() {
        return appPrefs.getString(MENU, "");

    }

    public String getUpdateResponce() {
        return appPrefs.getString(UPDATE, "");

    }


    public void putContactEmail(String email) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putString(CONTACT_EMAIL, email);
        prefsEditor.commit();
    }

    /**
     * Falls back to a built-in address until putContactEmail has stored one; getContactPhone below
     * works the same way.
     */
    public String getContactEmail() {
        return appPrefs.getString(CONTACT_EMAIL, "info@support.example");

    }


    public void putContactPhone(String phone) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putString(CONTACT_PHONE, phone);
        prefsEditor.commit();
    }

    public String getContactPhone() {
        return appPrefs.getString(CONTACT_PHONE, "1-555-010-0199");

    }

    public void putSessionID(String sessionID) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putString(SESSION_ID, sessionID);
        prefsEditor.commit();
    }

    public String getSessionID() {
        return appPrefs.getString(SESSION_ID, "");

    }


    /**
     * The caller's key shares the file with the fixed keys above, so a key such as "menu" would
     * overwrite the menu list; getWebViewData reads these keys back, or "" if absent.
     */
    public void putWebviewOffline(String key, String data) {
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putString(key, data);
        prefsEditor.commit();
    }

    public String getWebViewData(String key) {
        return appPrefs.getString(key, "");

    }

    /**
     * Gson serialises the object to JSON under the fixed key "MyObject", replacing any earlier
     * value.
     */
    public void putMyUsage(MyUsage myObj) {
        final SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putString("MyObject", new Gson().toJson(myObj));
        prefsEditor.commit();
    }

    /**
     * With nothing stored, the empty default string makes Gson return null, so callers must handle
     * a null MyUsage.
     */
    public MyUsage getMyUsage() {
        final String json = appPrefs.getString("MyObject", "");
        MyUsage myObject = new Gson().fromJson(json, MyUsage.class);
        return myObject;
    }


    /**
     * méthode qui permet de récupérer l'UID d'un device unique à chaque device
     *
     * @return uniqueID
     */
    public String getDeviceUID(Context context) {

        // A stored non-empty id skips the whole derivation, which keeps the value stable across
        // launches even if the inputs below change.
        if (!TextUtils.isEmpty(getDeviceId()))
            return getDeviceId();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Thirteen single digits follow the fixed prefix, each the length of one build property
        // modulo 10; for example a 7-character MODEL contributes 7 and a 12-character BOARD
        // contributes 2.
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +(Build.USER.length() % 10) ;

        String serial = android.provider.Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); // Current Value of Hardware ANDROID ID Returned as a Serial String

        // The Wi-Fi MAC string is appended only when the Wi-Fi service exists, and the Android ID
        // is appended after it in either case.
        if (wm != null) {
            m_szDevIDShort = m_szDevIDShort + wm.getConnectionInfo().getMacAddress(); // Age old Wi-Fi MacId
        }

        m_szDevIDShort = m_szDevIDShort + serial;
        System.out.println("m_szLongID " + m_szDevIDShort);
        // Telephony fallback: the input becomes the device id followed by the subscriber id.
        // Without READ_PHONE_STATE the method returns "" instead of a hash, and since an empty
        // stored id does not skip the derivation, the next construction tries again.
        if (TextUtils.isEmpty(m_szDevIDShort)) {
            TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String szImei;
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            String SubscriberId = TelephonyMgr.getSubscriberId();
            szImei = TelephonyMgr.getDeviceId() + SubscriberId;
            m_szDevIDShort = szImei;
        }

        // MD5 turns the collected string of any length into a fixed 16-byte digest.
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {

            e.printStackTrace();
        }

        messageDigest.update(m_szDevIDShort.getBytes(), 0, m_szDevIDShort.length());

        byte p_md5Data[] = messageDigest.digest();

        String m_szUniqueID = new String();

        // Each byte becomes two hex digits: 0x0A masks to 10 and is padded to "0a", and -1 masks
        // to 255, giving "ff". The 16 bytes give 32 characters, uppercased afterwards.
        for (int i = 0; i < p_md5Data.length; i++) {
            int b = (0xFF & p_md5Data[i]);
            // if it is a single digit, make sure it have 0 in front (proper
            // padding)
            if (b <= 0xF)
                m_szUniqueID += "0";
            // add number to string
            m_szUniqueID += Integer.toHexString(b);
        }
        // hex string to uppercase
        m_szUniqueID = m_szUniqueID.toUpperCase();

        return m_szUniqueID;
    }


}
