/*
 * Collects static helpers for a Bluetooth LE app: decoding GATT characteristic values into strings
 * and numbers, converting between byte arrays and hex, binary or ASCII text, formatting the
 * current date and time, reading and writing one private SharedPreferences file, and parsing
 * advertisement payloads into service UUIDs and a device name. The bonding dialog helpers share
 * two static fields. bondingProgressDialog stores the dialog and the Timer, setDialogTimer's task
 * dismisses whatever dialog is stored when it fires, and stopDialogTimer cancels the stored timer.
 * Most other methods are stateless and independent of one another.
 */
package com.nordavex.apputils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.nordavex.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.UnknownFormatConversionException;

public class BleUtil {
	/**
	 * Every preference getter and setter opens this one file in private mode, so keys of every
	 * value type share one namespace.
	 */
	private static final String SHARED_PREF_NAME = "NordaVex";
	/**
	 * Set by bondingProgressDialog and read by the timer task only when it fires, so the task
	 * dismisses the dialog that is current at that moment, not necessarily the one shown when the
	 * timer started.
	 */
	private static ProgressDialog mProgressDialog;
	/**
	 * Holds the timer from the latest show; stopDialogTimer cancels it but keeps the reference,
	 * and cancelling a Timer a second time has no effect.
	 */
	private static Timer mTimer;

	public static String getManufacturerNameString(BluetoothGattCharacteristic characteristic) {
		// Reads the whole value from offset 0 as a UTF-8 string; the five string getters below
		// decode their characteristics the same way.
		return characteristic.getStringValue(0);
	}

	public static String getModelNumberString(BluetoothGattCharacteristic characteristic) {
		return characteristic.getStringValue(0);
	}

	public static String getSerialNumberString(BluetoothGattCharacteristic characteristic) {
		return characteristic.getStringValue(0);
	}

	public static String getHardwareRevisionString(BluetoothGattCharacteristic characteristic) {
		return characteristic.getStringValue(0);
	}

	public static String getFirmwareRevisionString(BluetoothGattCharacteristic characteristic) {
		return characteristic.getStringValue(0);
	}

	public static String getSoftwareRevisionString(BluetoothGattCharacteristic characteristic) {
		return characteristic.getStringValue(0);
	}

	public static String getPNPID(BluetoothGattCharacteristic characteristic) {
		// Renders each byte as two uppercase hex digits and a space, so 3 bytes become 9
		// characters with a trailing space; a null or empty value gives an empty string.
		byte[] data = characteristic.getValue();
		final StringBuilder stringBuilder = new StringBuilder();
		if (data != null && data.length > 0)
			for (byte byteChar : data)
				stringBuilder.append(String.format("%02X ", byteChar));
		return String.valueOf(stringBuilder);
	}

	public static String getSYSID(BluetoothGattCharacteristic characteristic) {
		// Same hex rendering as getPNPID, including the trailing space and the empty result for a
		// null or empty value.
		byte[] data = characteristic.getValue();
		final StringBuilder stringBuilder = new StringBuilder();
		if (data != null && data.length > 0)
			for (byte byteChar : data)
				stringBuilder.append(String.format("%02X ", byteChar));
		return String.valueOf(stringBuilder);
	}





	/**
	 * Builds the filter a receiver registers with to hear this app's GATT, OTA and write
	 * broadcasts together with the platform's adapter state, ACL disconnect, pairing and bond
	 * state broadcasts; removing an action here stops that broadcast reaching the receiver.
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.nordavex.ACTION_OTA_STATUS");
		intentFilter.addAction("com.nordavex.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.nordavex.ACTION_GATT_CONNECTING");
		intentFilter.addAction("com.nordavex.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.nordavex.ACTION_GATT_DISCONNECTED_OTA");
		intentFilter.addAction("com.nordavex.ACTION_GATT_CONNECT_OTA");
		intentFilter.addAction("com.nordavex.ACTION_GATT_SERVICES_DISCOVERED_OTA");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("com.nordavex.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.nordavex.ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL");
		intentFilter.addAction("com.nordavex.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction("com.nordavex.ACTION_GATT_CHARACTERISTIC_ERROR");
		intentFilter.addAction("android.bluetooth.device.action.ACTION_WRITE_SUCCESS");
		intentFilter.addAction("android.bluetooth.device.action.ACTION_WRITE_FAILED");
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.EXTRA_BOND_STATE);
		intentFilter.addAction("android.bluetooth.device.action.ACTION_WRITE_COMPLETED");

		return intentFilter;
	}
	/**
	 * Formats like getPNPID; an empty array also yields an empty string because the loop never
	 * runs. A negative byte prints as its unsigned value, so -1 gives FF.
	 */
	public static String ByteArraytoHex(byte[] bytes) {
		String data = "";
		if (bytes != null) {
			final StringBuilder stringBuilder = new StringBuilder();
			for (byte byteChar : bytes)
				stringBuilder.append(String.format("%02X ", byteChar));
			data =  stringBuilder.toString();
		}
		return data;
	}

	/**
	 * Expects an even count of hex digits with no spaces or prefix: "1AFF" gives {0x1A, (byte)
	 * 0xFF}. With an odd length the last pair reads one character past the end and throws.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}

		return data;
	}

	/**
	 * Writes 8 characters per byte, most significant bit first: each step shifts the byte left by
	 * i % 8 and tests bit 0x80, so {0x05} gives "00000101".
	 */
	public static String BytetoBinary( byte[] array ) {
		StringBuilder sb = new StringBuilder( array.length * Byte.SIZE );

		for( int i = 0; i < Byte.SIZE * array.length; i++ ) {
			sb.append((array[i / Byte.SIZE] << i % Byte.SIZE & 0x80) == 0 ? '0' : '1');
		}
		return sb.toString();
	}

	/**
	 * Parses whitespace-separated tokens such as "0x1A 0xFF" into {0x1A, (byte) 0xFF}, one byte
	 * per token and in order.
	 */
	public static byte[] convertingTobyteArray(String msg){
		String convertstringtobyte[] = msg.split("\\s+");
		byte[] bArray = new byte[convertstringtobyte.length];
		for(int n=0;n<convertstringtobyte.length;n++){
			// Tokens of two characters or fewer, such as "0x" or "7", become 0; a longer token
			// must contain an x, and the text after it is parsed as hex. A value above FF keeps
			// only its low 8 bits after the cast.
			if(convertstringtobyte[n].length() > 2){
				String hex[] = convertstringtobyte[n].split("x");
				bArray[n] = (byte) convertstringtobyte(hex[1]);
			}else{
				bArray[n] =0;
			}
		}
		return bArray;
	}

	private static int convertstringtobyte(String hex){
		return Integer.parseInt(hex, 16);
	}

	/**
	 * Bytes 32 to 126 are printed as characters and any other byte as its unsigned decimal value
	 * plus a space, so {0x41, 0x0A} gives "A10 ".
	 */
	public static String byteToASCII(byte[] array) {
		StringBuffer result = new StringBuffer();
		for (byte s : array) {
			if(s >=32 && s <127)
				result.append(String.format("%c", s));
			else
				result.append(String.format("%d ", (s & 0xff)));
		}
		return result.toString();
	}

	public static String getBatteryLevel(BluetoothGattCharacteristic characteristic) {
		// Reads one unsigned byte at offset 0 and returns it as decimal text in the range 0 to
		// 255.
		return String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue());
	}

	public static String getAlertLevel(BluetoothGattCharacteristic characteristic) {
		return String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue());
	}

	public static int getTransmissionPower(BluetoothGattCharacteristic characteristic) {
		// Reads byte 0 as signed, so a raw 0xF6 returns -10.
		return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
	}

	public static String GetDateFromLong(long subscribeMilliSeconds) {
		// Formats the given epoch milliseconds in the default zone and locale as a two-digit day,
		// a short month name and a four-digit year.
		Date itemDate = new Date(subscribeMilliSeconds);
		SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(subscribeMilliSeconds);
		return df.format(itemDate);
	}
	public static String GetDateFromMilliseconds() {
		SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
		Calendar calendar = Calendar.getInstance();
		return df.format(calendar.getTime());
	}

	/**
	 * Same fields as GetDateFromLong but for the current moment, separated by hyphens.
	 */
	public static String GetDate() {
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
		Calendar calendar = Calendar.getInstance();
		return df.format(calendar.getTime());
	}

	/**
	 * @return current time in milliseconds, truncated to an int.
	 */
	public static int getTimeInSeconds() {
		return (int) System.currentTimeMillis();
	}

	public static String GetDateSevenDaysBack() {

		DateFormat df = new SimpleDateFormat("dd_MMM_yyyy");
		// Calendar.add moves back across month and year boundaries as needed; the result separates
		// fields with underscores.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, -7);
		return df.format(calendar.getTime());
	}

	public static String GetTimeFromMilliseconds() {
		// 24-hour hour and minute, then seconds and milliseconds separated by spaces.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm ss SSS");
		Calendar calendar = Calendar.getInstance();
		return df.format(calendar.getTime());
	}

	public static String GetTimeandDate() {
		// The brackets and the bar are not pattern letters, so they appear literally around the
		// date and time.
		SimpleDateFormat df = new SimpleDateFormat("[dd-MMM-yyyy|HH:mm:ss]");
		Calendar calendar = Calendar.getInstance();
		return df.format(calendar.getTime());
	}

	public static String GetTimeandDateUpdate() {
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		return df.format(calendar.getTime());
	}

	/**
	 * To set the string values as preferences
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static final void setStringSharedPreference(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// apply saves to disk in the background: readers in this process see the value at once,
		// but the write may not have reached disk if the process dies first.
		editor.apply();
	}

	/**
	 * To get the string values of preferences
	 * 
	 * @param context
	 * @param key
	 */
	public static final String getStringSharedPreference(Context context, String key) {
		// A null context and a missing key both give an empty string, so callers cannot tell an
		// unset key from a stored empty one.
		String value = "";
		if (context != null)
			value = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).getString(key, "");
		return value;
	}

	/**
	 * To set the int values as preferences
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static final void setIntSharedPreference(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.apply();
	}

	/**
	 * To get the int values of preferences
	 * 
	 * @param context
	 * @param key
	 */
	public static final int getIntSharedPreference(Context context, String key) {
		// Returns 0 for a null context or a missing key.
		int value = 0;
		if (context != null)
			value = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).getInt(key, 0);
		return value;
	}

	/**
	 * To set the boolean values as preferences
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static final void setBooleanSharedPreference(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		// commit writes synchronously on the calling thread, unlike the string and int setters.
		editor.commit();
	}

	/**
	 * To get the boolean values of preferences
	 * 
	 * @param context
	 * @param key
	 */
	public static final boolean getBooleanSharedPreference(Context context, String key) {
		// Unlike the string and int getters, this does not check context for null; a missing key
		// reads as false.
		boolean value = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
		return value;
	}

	/**
	 * To set the boolean values as preferences
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static final void setInitialBooleanSharedPreference(Context context, String key, boolean value) {
		// Writes the same keys as setBooleanSharedPreference; only the default used when reading
		// differs.
		SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * To get the boolean values of preferences
	 * 
	 * @param context
	 * @param key
	 */
	public static final boolean getInitialBooleanSharedPreference(Context context, String key) {
		// A missing key reads as true, so a flag not yet written counts as set until something
		// stores false.
		boolean value = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).getBoolean(key, true);
		return value;
	}

	/**
	 * To check preferences value is available or not
	 * 
	 * @param context
	 * @param key
	 */
	public static final boolean ifContainsSharedPreference(Context context, String key) {
		// Lets a caller tell an unset key from one stored with the getter's default value.
		return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).contains(key);
	}

	/**
	 * Not static, so it needs a BleUtil instance; the toast uses the long duration.
	 */
	public void toast(Activity context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void screenShotMethod(View view) {
		// create bitmap screen capture
		if (view != null) {
			// The cache is built before getDrawingCache returns the view's pixels, and the copy is
			// made before caching is turned off because disabling the cache releases that bitmap.
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache(true);
			Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);

			FileOutputStream fout = null;

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Compresses at JPEG quality 100 into memory first, then writes the bytes to the file
			// in one call.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

			// Each capture overwrites the same file; if its folder does not exist the stream
			// cannot be opened, and the IOException is only printed.
			File screenShotFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "CySmart"
					+ File.separator + "file.jpg");

			try {
				fout = new FileOutputStream(screenShotFile);
				fout.write(bytes.toByteArray());
				fout.flush();

				fout.close();

			} catch (IOException e) {

				e.printStackTrace();

			}

		}

	}

	public static boolean isTablet(Context context) {
		// Masks the size bits of screenLayout, so both large and xlarge screens count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** To handle the UI changes of Bonding progress dialog
	 * @param isShown
	 *            : Use to differentiate its for show or hide
	 */
	public static void bondingProgressDialog(Activity context, ProgressDialog mDialog, boolean isShown) {

		// The passed dialog becomes the one the timer dismisses. Each show starts a new 20-second
		// timer kept in mTimer for stopDialogTimer; showing again or hiding cancels the earlier one.
		stopDialogTimer();
		mProgressDialog = mDialog;
		if (isShown) {

			// Title and message come from string resources; setCancelable(false) stops the back
			// button from closing the dialog, leaving dismissal to a hide call or the timer.
			mProgressDialog.setTitle(context.getResources().getString(R.string.alert_message_bonding_title));

			mProgressDialog.setMessage(context.getResources().getString(R.string.alert_message_bonding_message));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			mTimer = setDialogTimer();
		} else {
			// Hiding dismisses the dialog passed in, which has just been stored as the current
			// one.
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Show Progress Dialog for 20 seconds. If not dismissed within 20 seconds close it.
	 * 
	 * @return timer
	 */
	public static Timer setDialogTimer() {
		L.e("Started Timer");
		// Returns the timer without storing it; bondingProgressDialog puts it in mTimer so that
		// stopDialogTimer can cancel it.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task runs on the Timer's own thread 20000 ms later and guards against a null
				// dialog having been stored.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
		}, 20000);

		return timer;
	}

	public static void stopDialogTimer() {

		// Null until the first show.
		if (mTimer != null) {
			L.e("Stopped Timer");
			mTimer.cancel();
		}

	}

	public static final boolean checkNetwork(Context context) {
		boolean value = false;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// A network that is still connecting counts as available; a null context or no active
			// network gives false.
			value = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		}
		return value;
	}

	/**
	 * Reverses the order of two-character pairs, so "A1B2C3" becomes "C3B2A1", turning a
	 * little-endian hex string into most-significant-byte-first order. Needs an even length; with
	 * an odd length the last substring would start at -1 and throw.
	 */
	public static String getMSB(String bytestream){
		StringBuilder s = new StringBuilder();
		for(int i = bytestream.length(); i > 0; i -= 2){
			s.append(bytestream.substring(i - 2 , i));
		}
		return s.toString();
	}

	/**
	 * Result holder for parseAdertisedData; it is an inner, non-static class, so each instance is
	 * tied to a BleUtil object.
	 */
	public class BleAdvertisedData {
		public List<UUID> mUuids;
		public String mName;

		public BleAdvertisedData(List<UUID> uuids, String name) {
			mUuids = uuids;
			mName = name;
		}

		public List<UUID> getUuids() {
			return mUuids;
		}

		public String getName() {
			return mName;
		}
	}

	/**
	 * Walks the payload as a sequence of records, each a length byte, a type byte and length - 1
	 * data bytes. For example, 03 03 0F 18 has length 3, type 3 and one 16-bit UUID read
	 * little-endian as 0x180F. A null payload returns an empty UUID list and a null name.
	 */
	public BleAdvertisedData parseAdertisedData(byte[] advertisedData) {
		List<UUID> uuids = new ArrayList<UUID>();
		String name = null;
		if(advertisedData == null){
			return new BleAdvertisedData(uuids, name);
		}

		ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
		// Stops when two or fewer bytes are left, so a trailing record with no room for data is
		// ignored; a zero length byte marks padding and ends the walk.
		while (buffer.remaining() > 2) {
			byte length = buffer.get();
			if (length == 0)
				break;

			byte type = buffer.get();
			switch (type) {
			case 0x03:
			case 0x02://UUID 16
				// length still counts the type byte, so a length of 3 reads one UUID and leaves 1,
				// which ends the loop; each UUID adds two entries to the list.
				while (length >= 2) {
					try {
						// One 16-bit UUID, read once, in the app's base and in the bootloader's.
						short uuid16 = buffer.getShort();
						// With uuid16 0x180F this adds E928180F-9EF6-424F-ABA5-DB329D726BC3; a
						// negative short still prints as four hex digits.
						uuids.add(UUID.fromString(String.format("E928%04X-9EF6-424F-ABA5-DB329D726BC3", uuid16)));
						uuids.add(UUID.fromString(String.format("0006%04X-F8CE-11E4-ABF4-0002A5D5C51B", uuid16)));
						length -= 2;
					} catch (UnknownFormatConversionException e) {
						L.e(""+e.getMessage());
					}
				}
				break;
			case 0x06:
			case 0x07://for UUID 128
				while (length >= 16) {
					// The 128-bit UUID is stored little-endian, so the low half comes first and is
					// passed second to the UUID constructor.
					long lsb = buffer.getLong();
					long msb = buffer.getLong();
					uuids.add(new UUID(msb, lsb));
					length -= 16;
				}
			break;
			case 0x09:
				// The name takes all length - 1 data bytes; trim then drops leading and trailing
				// spaces and control characters, including zero padding.
				byte[] nameBytes = new byte[length-1];
				buffer.get(nameBytes);
				try {
					name = new String(nameBytes, "utf-8");
					name = name.trim();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			break;
			default:
				((Buffer) buffer).position(buffer.position() + length - 1);
			break;
			}
		}
		L.e("uuids::"+uuids);
		L.e("name::"+name);
		return new BleAdvertisedData(uuids, name);
	}

	

}
