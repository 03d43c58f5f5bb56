/*
 * Runs a bound Android service that keeps one GATT link to a BLE device, reads from and subscribes
 * to a fixed set of characteristics, and turns each value into a broadcast Intent for the rest of
 * the app. Binding registers the characteristic list in uuidModel. connect() then opens the link,
 * the connection callback starts service discovery, and discovery fills currentServiceData, binds
 * each registered model to its live characteristic and schedules timed reads on the handlers. Each
 * read, notification and write result passes through responseFromDevice, which decodes the value
 * by characteristic UUID and broadcasts it, with the action for session and firmware values chosen
 * from flags held in App. mBluetoothGatt, uuidModel and incr are shared by the callbacks, the
 * runnables and the public methods, and unbinding tears the link down through disconnect().
 */
package com.nordavex.activities;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.apputils.AppConstant;
import com.nordavex.apputils.L;
import com.nordavex.apputils.PreferenceHelper;
import com.nordavex.model.CharacteristicModel;
import com.nordavex.model.SampleGattAttributes;
import com.nordavex.model.ServiceModel;
import com.nordavex.model.UUIDModel;
import com.nordavex.model.uModel;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleService extends Service {

    /**
     * Returned by onBind to each client; LocalBinder hands this service instance straight to
     * callers in the same package.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Characteristic UUIDs kept as upper-case text. UUID.toString() yields lower case, so every
     * comparison with these constants uses equalsIgnoreCase.
     */
    public static final String DATATOREAD = "E928F306-9EF6-424F-ABA5-DB329D726BC3";
    public static final String TIME = "E928F303-9EF6-424F-ABA5-DB329D726BC3";
    public static final String INTENSITY = "E928F302-9EF6-424F-ABA5-DB329D726BC3";
    public static final String SESSIONID = "E928F301-9EF6-424F-ABA5-DB329D726BC3";
    public static final String MODE = "E928F304-9EF6-424F-ABA5-DB329D726BC3";
    public static final String COMMAND = "E928F309-9EF6-424F-ABA5-DB329D726BC3";
    public static final String ERROR = "E928F305-9EF6-424F-ABA5-DB329D726BC3";
    public static final String SYSTEMTIME = "E928F308-9EF6-424F-ABA5-DB329D726BC3";
    public static final String DATA = "E928F307-9EF6-424F-ABA5-DB329D726BC3";
    public static final String BATTERYLEVEL = "00002A19-0000-1000-8000-00805F9B34FB";
    public static final String SERIALNUMBER = "00002A25-0000-1000-8000-00805F9B34FB";
    public static final String MODELNUMBER = "00002A24-0000-1000-8000-00805F9B34FB";
    public static final String MANUFACTURERNAME = "00002A29-0000-1000-8000-00805F9B34FB";
    public static final String FIRMWAREREVISION = "00002A26-0000-1000-8000-00805F9B34FB";
    public static final String HARDWAREREVISION = "00002A27-0000-1000-8000-00805F9B34FB";
    public static final String BOOTLOADER = "00060001-F8CE-11E4-ABF4-0002A5D5C51B";
    /**
     * Assigned only in onStartCommand. The firmware and hardware branches of responseFromDevice
     * write through this field, so the service must have been started as well as bound before
     * those values arrive.
     */
    public PreferenceHelper preferenceHelper;
    /**
     * Index of the next model for readAllRunnable. connect() resets it to 0, and only
     * readAllRunnable advances it.
     */
    public int incr = 0;
    /* descriptor UUID */
    UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /* discovered services and their characteristics */
    ArrayList<ServiceModel> currentServiceData = new ArrayList<ServiceModel>();
    /**
     * Built on each bind by setCharacteristicNotification(), so it is null until the first bind,
     * and the runnables and getUuuidmodel() callers depend on a bind having happened.
     */
    UUIDModel uuidModel;

    /**
     * Created when the service object is constructed, so posted runnables run on that thread's
     * looper, which for a Service is the main thread. Separate handlers let each kind of timed
     * read be posted and removed on its own.
     */
    Handler sessionHandler = new Handler();
    Handler firmwareHandler = new Handler();
    Handler hardwareHandler = new Handler();
    Handler readHandler = new Handler();
    /**
     * Walks the registered models one at a time, one every 1500 ms. Notifications are enabled at
     * once and the read follows 500 ms later. Android's GATT client runs one request at a time and
     * rejects a new one while another is pending, so the spacing keeps the descriptor write and
     * the read apart. With the 16 models registered in setCharacteristicNotification(), a full
     * pass takes about 24 s.
     */
    Runnable readAllRunnable = new Runnable() {
        public void run() {
            // The chain ends once incr reaches the list size, because the else branch posts
            // nothing. A later sweep finds incr at the end and reads nothing until connect()
            // resets it.
            if (incr < getUuuidmodel().getModel().size()) {
                final uModel model = getUuuidmodel().getModel().get(incr);
                L.e("UUID:::" + model.uuid);
                if (model.notify) {
                    setCharacteristicNotification(model);//set true
                }
                // model is captured as final, so this delayed read uses the model of this step
                // even though incr moves on right after.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (model.read) {
                            L.e("");
                            readCharacteristic(model);
                        }
                    }
                }, 500);


                // Advanced before the next step is posted, so each post handles the following
                // model. The 1500 ms step leaves 1000 ms after the delayed read.
                incr = incr + 1;
                readHandler.postDelayed(readAllRunnable, 1500);
            } else {
                readHandler.removeCallbacks(readAllRunnable);
            }
        }
    };
    /**
     * Reads the first registered FIRMWAREREVISION model that allows reads. If no model qualifies,
     * the loop ends without a request. The value comes back through onCharacteristicRead into the
     * FIRMWAREREVISION branch of responseFromDevice.
     */
    Runnable readFirmwareRunnable = new Runnable() {
        public void run() {
            for (int i = 0; i < getUuuidmodel().getModel().size(); i++) {
                uModel model = getUuuidmodel().getModel().get(i);
                if (FIRMWAREREVISION.equalsIgnoreCase(model.uuid)) {
                    if (model.read) {
                        L.e("");
                        readCharacteristic(model);
                        break;
                    }
                }
            }
        }
    };
    /**
     * Performs the same search as readFirmwareRunnable, for HARDWAREREVISION. Its result sets the
     * home-screen click flag in responseFromDevice.
     */
    Runnable readHardwareRunnable = new Runnable() {
        public void run() {
            for (int i = 0; i < getUuuidmodel().getModel().size(); i++) {
                uModel model = getUuuidmodel().getModel().get(i);
                if (HARDWAREREVISION.equalsIgnoreCase(model.uuid)) {
                    if (model.read) {
                        L.e("");
                        readCharacteristic(model);
                        break;
                    }
                }
            }
        }
    };
    /**
     * Handles only the model at index 1, which is SESSIONID, the second model
     * setCharacteristicNotification() registers. It enables notification and reads 500 ms later,
     * like one step of readAllRunnable, but leaves incr untouched.
     */
    Runnable readSessionRunnable = new Runnable() {
        public void run() {
            final uModel model = getUuuidmodel().getModel().get(1);
            L.e("UUID:::" + model.uuid);
            if (model.notify) {
                setCharacteristicNotification(model);
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (model.read) {
                        L.e("");
                        readCharacteristic(model);
                    }
                }
            }, 500);

        }
    };
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Besides broadcasting, records the state in App.mConnectionState, so code elsewhere can
        // check it without listening for broadcasts.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = "com.nordavex.ACTION_GATT_CONNECTED";
                L.e("responseFromDevice2 " + intentAction);
                responseFromDevice("com.nordavex.ACTION_GATT_CONNECTED");
                L.e("Connected to GATT server.");
                App.getInstance().mConnectionState = BluetoothProfile.STATE_CONNECTED;

                // Discovery finishes asynchronously in onServicesDiscovered. Nothing can be read
                // before then, because models are bound to characteristics only after discovery.
                mBluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                L.e("Disconnected from GATT server.");
                responseFromDevice("com.nordavex.ACTION_GATT_DISCONNECTED");
                App.getInstance().mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                mBluetoothGatt.close();
                mBluetoothGatt.disconnect();
                // Cleared so that a later connect() to the same address opens a new link instead
                // of taking the reuse branch, which needs a non-null mBluetoothGatt.
                mBluetoothGatt = null;
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged. No models are bound and no timed reads start, so
            // the device stays connected with nothing read.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                responseFromDevice("com.nordavex.ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                L.e("onServicesDiscovered received: " + status);
            }
        }

        // Reads, notifications and write confirmations share one decoder and the same base action.
        // The characteristic UUID, not the callback type, chooses the decoding.
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                responseFromDevice("com.nordavex.ACTION_DATA_NORDAVEX", characteristic);
            }
        }

        @Override
        // Characteristic notification
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            responseFromDevice("com.nordavex.ACTION_DATA_NORDAVEX", characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // write() uses WRITE_TYPE_DEFAULT, so a successful write is confirmed here, and
                // the value just written is broadcast like a read value.
                responseFromDevice("com.nordavex.ACTION_DATA_NORDAVEX", characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            L.e("onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Sent without extras, so receivers see ACTION_DATA_NORDAVEX with no EXTRA_UUID after
            // each descriptor write, including those from stopCharacteristicNotification.
            final Intent intent = new Intent("com.nordavex.ACTION_DATA_NORDAVEX");
            sendBroadcast(intent);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

    };
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Kept together with mBluetoothGatt so connect() can decide whether an existing link can be
     * reused.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;


    // Clears the cached GATT database through the hidden BluetoothGatt.refresh() method.
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Reflection is needed because refresh is not public API. Any failure to find or invoke it
        // is logged and returned as false, and the callers in this class ignore the result.
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            L.i("An exception occured while refreshing device");
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new helper is made on every start command, replacing the previous one in the field.
        preferenceHelper = new PreferenceHelper(getApplicationContext());
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Rebuilds uuidModel on every bind, dropping any characteristic bindings. They come back
        // only when the next service discovery runs bindCharacteristics.
        setCharacteristicNotification();
        return mBinder;
    }

    public UUIDModel getUuuidmodel() {
        return uuidModel;
    }

    /**
     * Reuses the existing GATT object when the address matches the last one and the link object is
     * still held; otherwise it opens a new link. Either way, the outcome arrives later in
     * onConnectionStateChange.
     */
    public void connect(final String address) {

        // Restarts the sweep index so the sweep after discovery begins at the first registered
        // model.
        incr = 0;
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                L.e("Faild mBluetoothManager");
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            L.e("Unable to obtain a BluetoothAdapter.");
        }

        if (mBluetoothAdapter == null || address == null) {
            L.e("BluetoothAdapter not initialized or unspecified address.");
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            L.e("Trying to use an existing mBluetoothGatt for connection.");
            // connect() on an existing object only requests reconnection. The result is logged
            // without detail, and this path does not refresh the cache.
            if (mBluetoothGatt.connect()) {
                L.e("");
            } else {
                L.e("");
            }
            return;
        }

        if (address != null) {
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                L.e("Device not found.  Unable to connect.");
            }
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            L.e("Trying to create a new connection. ");
            // Requests a cache refresh on the new object right after connectGatt, before discovery
            // runs.
            refreshDeviceCache(mBluetoothGatt);
            // Stored only when a new link is created; the reuse branch compares against it.
            mBluetoothDeviceAddress = address;
        }
    }

    public void startReadSesstionChar() {
        // After one call on the home screen, the timeline is: session notify at 1000 ms and read
        // at 1500, firmware reads at 3000 and 3500, session again at 4000 and 4500, hardware at
        // 5000 and 6000, then the sweep from 6500 ms with one model every 1500 ms.
        L.e("");
        // On the home screen the full sweep also runs, once these timed reads are done (see
        // startReadChar); other screens get only the timed reads. Each call to this method adds
        // two more runs of each runnable.
        if (App.screen == App.SCREEN.HOME) {

            // get session after 1000 ms
            sessionHandler.postDelayed(readSessionRunnable, 1000);
            // repeat session after 4000 ms
            sessionHandler.postDelayed(readSessionRunnable, 4000);
            startReadChar();
        } else {

            sessionHandler.postDelayed(readSessionRunnable, 1000);
            sessionHandler.postDelayed(readSessionRunnable, 4000);

        }

        // get firmware after 3000 ms
        firmwareHandler.postDelayed(readFirmwareRunnable, 3000);
        // repeat firmware after 3500 ms, clear of the session's repeat at 4000 ms
        firmwareHandler.postDelayed(readFirmwareRunnable, 3500);

        // get hardware after 5000 ms
        hardwareHandler.postDelayed(readHardwareRunnable, 5000);
        // repeat hardware after 6000 ms
        hardwareHandler.postDelayed(readHardwareRunnable, 6000);
    }

    /**
     * Can also be called on its own. It then only schedules the sweep 6500 ms later, starting from
     * wherever incr stands.
     */
    public void startReadChar() {
        L.e("");

        // Removing pending runs first keeps a single sweep chain; two chains would each advance
        // incr. The sweep starts after the timed reads of startReadSesstionChar (the last at 6000
        // ms), as the stack refuses a request made while another is pending.
        if (readHandler != null)
            readHandler.removeCallbacks(readAllRunnable);
        readHandler.postDelayed(readAllRunnable, 6500);
    }

    /**
     * Handles connection-level events. Connect and disconnect are rebroadcast unchanged, while
     * discovery is consumed here and turned into bound models and timed reads instead of a
     * broadcast.
     */
    private void responseFromDevice(final String action) {

        if (action.equals("com.nordavex.ACTION_GATT_CONNECTED")) {
            L.e("responseFromDevice " + "com.nordavex.ACTION_GATT_CONNECTED");
            sendBroadcast(new Intent(action));
        } else if (action.equals("com.nordavex.ACTION_GATT_SERVICES_DISCOVERED")) {

            // Read from the field, so this step needs the link to still be held when discovery
            // reports.
            List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
            if (gattServices == null) return;
            String uuid = null;

            String unknownServiceString = getResources().getString(R.string.unknown_service);
            String unknownCharaString = getResources().getString(R.string.unknown_characteristic);


            // Loops through available GATT Services.
            for (BluetoothGattService gattService : gattServices) {
                uuid = gattService.getUuid().toString();
                ServiceModel servicemodel = new ServiceModel();
                servicemodel.uuid = uuid;
                // lookup falls back to the resource text when the UUID has no known name; the same
                // applies to characteristics below.
                servicemodel.name = SampleGattAttributes.lookup(uuid, unknownServiceString);
                servicemodel.bluetoothGattService = gattService;
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                // Loops through available Characteristics.
                for (final BluetoothGattCharacteristic gattCharacteristic :
                        gattCharacteristics) {
                    uuid = gattCharacteristic.getUuid().toString();
                    CharacteristicModel charModel = new CharacteristicModel();
                    charModel.name = SampleGattAttributes.lookup(uuid, unknownCharaString);
                    charModel.uuid = uuid;

                    charModel.bluetoothGattCharacteristic = gattCharacteristic;
                    servicemodel.mGattCharacteristics.add(charModel);
                }
                // Appended and never replaced, so a second discovery adds a second set of entries.
                // bindCharacteristics then leaves each model bound to the last match it meets.
                currentServiceData.add(servicemodel);
            }
            // Binding must come before the timed reads, which all go through
            // model.bluetoothGattCharacteristic.
            bindCharacteristics();
            startReadSesstionChar();
        } else if (action.equals("com.nordavex.ACTION_GATT_DISCONNECTED")) {
            L.e("");
            sendBroadcast(new Intent(action));
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void responseFromDevice(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        if (SESSIONID.equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] b = characteristic.getValue();
            ByteBuffer buf = ByteBuffer.wrap(b);
            // array() returns the wrapped array itself, so DataReceiver gets the bytes exactly as
            // received. The order call matters only for the getShort and get reads in other
            // branches.
            final byte[] charValues = buf.order(ByteOrder.LITTLE_ENDIAN).array();
            DataReceiver dr = new DataReceiver();
            dr = dr.getSession(charValues);
            PreferenceHelper preferenceHelper = new PreferenceHelper(getApplicationContext());

            String current = "" + dr.sessoinid;
            L.e("current.sessoinid::" + current);
            L.e("previous.sessoinid::" + preferenceHelper.getSessionID());

            // The checks run in this order. First, an ID of "0" on the home screen during a
            // running session ends it, even if the stored ID is also "0". Next comes a match with
            // the stored ID, then a mismatch while a session runs. Outside those cases the action
            // stays ACTION_DATA_NORDAVEX.
            if (current.equals("0") && App.screen == App.SCREEN.HOME && App.getInstance().isStart) {
                L.e("");
                intent.setAction("com.nordavex.END_SESSION");
            } else if (preferenceHelper.getSessionID().equals("" + current)) {
                L.e("");
                intent.setAction("com.nordavex.PREVIOUS_SESSION");
            } else if (App.getInstance().isStart) {
                L.e("");
                intent.setAction("com.nordavex.NOT_MATCH_SESSION");
            }
            intent.putExtra("com.nordavex.EXTRA_DATA", (current + ""));
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
        } else if (INTENSITY.equalsIgnoreCase(characteristic.getUuid().toString())) {
            L.e("responseFromDevice " + "INTENSITY");
            final int rawIntensity = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // The raw byte is halved: 7 becomes 3.5 and 255 becomes 127.5. It is formatted with
            // one decimal using the default locale's separator.
            float intensity = (float) rawIntensity / 2;
            intent.putExtra("com.nordavex.EXTRA_DATA", String.format("%.1f", intensity).trim());
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
            L.e("responseFromDevice " + "INTENSITY " + intensity);
        } else if (TIME.equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] b = characteristic.getValue();
            ByteBuffer buf = ByteBuffer.wrap(b);
            // Reads the first two bytes little-endian as a signed short: 0x2C 0x01 gives 300,
            // which secondsToString turns into "05:00". The value needs at least two bytes.
            short charValue = buf.order(ByteOrder.LITTLE_ENDIAN).getShort();
            String s = String.valueOf(charValue);
            intent.putExtra("com.nordavex.EXTRA_DATA", secondsToString(Integer.parseInt(s.trim())));
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
        } else if (MODE.equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] b = characteristic.getValue();
            ByteBuffer buf = ByteBuffer.wrap(b);
            // Only the first byte is used, as a signed value: 0x05 gives "5" and 0xFF gives "-1".
            // Byte order has no effect on a single byte.
            byte charValue = buf.order(ByteOrder.LITTLE_ENDIAN).get();
            String s = String.valueOf(charValue);
            intent.putExtra("com.nordavex.EXTRA_DATA", (s + "").trim());
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
        } else if (ERROR.equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] b = characteristic.getValue();
            ByteBuffer buf = ByteBuffer.wrap(b);
            // Decodes the first byte as a signed value, exactly like MODE.
            byte charValue = buf.order(ByteOrder.LITTLE_ENDIAN).get();
            String s = String.valueOf(charValue);
            intent.putExtra("com.nordavex.EXTRA_DATA", (s + "").trim());
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
        } else if (DATATOREAD.equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] b = characteristic.getValue();
            ByteBuffer buf = ByteBuffer.wrap(b);
            // Decodes the first byte as a signed value, exactly like MODE and ERROR.
            byte charValue = buf.order(ByteOrder.LITTLE_ENDIAN).get();
            String s = String.valueOf(charValue);
            intent.putExtra("com.nordavex.EXTRA_DATA", (s + "").trim());
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
        } else if (SYSTEMTIME.equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] b = characteristic.getValue();
            ByteBuffer buf = ByteBuffer.wrap(b);
            final byte[] charValues = buf.order(ByteOrder.LITTLE_ENDIAN).array();
            DataReceiver dr = new DataReceiver();
            dr = dr.getSystemTime(charValues);
            // Only the decoded timestamp is sent, as text built by string concatenation.
            intent.putExtra("com.nordavex.EXTRA_DATA", "" + dr.timestamp);
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
        } else if (BATTERYLEVEL.equalsIgnoreCase(characteristic.getUuid().toString())) {
            // FORMAT_UINT8 at offset 0 reads the first byte unsigned, giving 0 to 255, sent as
            // plain digits.
            final int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            intent.putExtra("com.nordavex.EXTRA_DATA", (batteryLevel + ""));
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
        } else if (SERIALNUMBER.equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] b = characteristic.getValue();
            ByteBuffer buf = ByteBuffer.wrap(b);
            final byte[] charValues = buf.order(ByteOrder.LITTLE_ENDIAN).array();
            DataReceiver dr = new DataReceiver();
            dr = dr.getSerialNumber(charValues);
            L.e("dr.serialNumber::" + dr.serialNumber);
            // Decoding happens in DataReceiver; only its serialNumber field is sent.
            intent.putExtra("com.nordavex.EXTRA_DATA", (dr.serialNumber + ""));
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
        } else if (MODELNUMBER.equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] b = characteristic.getValue();
            ByteBuffer buf = ByteBuffer.wrap(b);
            // Reads two bytes little-endian as a signed short: 0x10 0x00 gives "16".
            short charValue = buf.order(ByteOrder.LITTLE_ENDIAN).getShort();
            String s = String.valueOf(charValue);
            intent.putExtra("com.nordavex.EXTRA_DATA", (s + "").trim());
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
        } else if (FIRMWAREREVISION.equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] b = characteristic.getValue();
            ByteBuffer buf = ByteBuffer.wrap(b);
            final byte[] charValues = buf.order(ByteOrder.LITTLE_ENDIAN).array();
            DataReceiver dr = new DataReceiver();
            // Firmware is read at 3000 and 3500 ms after each startReadSesstionChar call, so this
            // branch normally runs twice per connection and writes the preference each time.
            dr = dr.getFirmwareVersion(charValues);
            L.e("dr.firmwareVersion::" + dr.firmwareVersion);
            preferenceHelper.putFirmwareVersion(dr.firmwareVersion);
            // isChecked makes CHECK_FOR_NOTIFICATION go out once while App keeps the flag set.
            // Later firmware reads go out as ACTION_DATA_NORDAVEX.
            if (!App.getInstance().isChecked) {
                App.getInstance().isChecked = true;
                intent.setAction("com.nordavex.CHECK_FOR_NOTIFICATION");
            }
            intent.putExtra("com.nordavex.EXTRA_DATA", dr.firmwareVersion);
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
        } else if (HARDWAREREVISION.equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] b = characteristic.getValue();
            ByteBuffer buf = ByteBuffer.wrap(b);
            final byte[] charValues = buf.order(ByteOrder.LITTLE_ENDIAN).array();
            DataReceiver dr = new DataReceiver();
            dr = dr.getHardwareVersion(charValues);
            L.e("dr.hardwareVersion::" + dr.hardwareVersion);
            preferenceHelper.putHardwareVersion(dr.hardwareVersion);
            intent.putExtra("com.nordavex.EXTRA_DATA", dr.hardwareVersion);
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
            // Set whenever a hardware revision arrives, which on the timed schedule is first about
            // 5000 ms after discovery.
            AppConstant.enableUIClickOfHomeFrg = true;
        } else if (DATA.equalsIgnoreCase(characteristic.getUuid().toString())) {
            byte[] b = characteristic.getValue();
            ByteBuffer buf = ByteBuffer.wrap(b);
            final byte[] charValues = buf.order(ByteOrder.LITTLE_ENDIAN).array();
            DataReceiver dr = new DataReceiver();
            dr = dr.getSessionData(charValues);
            // Halved like INTENSITY: a maxIntensity of 9 becomes 4.5, and the same rule applies to
            // the two mean values.
            dr.fmaxIntensity = (float) dr.maxIntensity / 2;
            dr.fmeanIntensity = (float) dr.meanIntensity / 2;
            dr.fmeanImpedance = (float) dr.meanImpedance / 2;
            dr.fsessoinid = "" + dr.sessoinid;
            L.e("previous session data sessoinid :: " + dr.fsessoinid);
            L.e("previous session data  fmaxIntensity :: " + dr.fmaxIntensity);
            L.e("previous session data  fmeanIntensity :: " + dr.fmeanIntensity);
            L.e("previous session data  fmeanImpedance :: " + dr.fmeanImpedance);
            // The whole DataReceiver is the extra, so it must be Parcelable or Serializable.
            // Receivers find it under FINAL_DATA, not EXTRA_DATA.
            intent.putExtra("com.nordavex.FINAL_DATA", dr);
            intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());

        } else {
            L.e("");
            // Fallback for other UUIDs, such as MANUFACTURERNAME. The bytes become text in the
            // platform default charset and are trimmed; an empty value adds no extras, but the
            // Intent is still sent.
            final byte[] data = characteristic.getValue();
            L.e("" + data.length);
            if (data != null && data.length > 0) {
                intent.putExtra("com.nordavex.EXTRA_DATA", new String(data).trim());
                intent.putExtra("com.nordavex.EXTRA_UUID", characteristic.getUuid().toString());
            }
        }
        // Each completed call ends here, so one value produces one broadcast.
        sendBroadcast(intent);
    }

    @SuppressLint("DefaultLocale")
    private String placeZeroIfNeeded(int number) {
        return (number >= 10) ? Integer.toString(number) : String.format("0%s", Integer.toString(number));
    }

    /**
     * Splits seconds into minutes and seconds without capping minutes: 125 gives "02:05", and 3600
     * gives "60:00".
     */
    private String secondsToString(int pTime) {
        int minutes = pTime / 60;
        int seconds = pTime % 60;
        return String.format("%s:%s", placeZeroIfNeeded(minutes)
                , placeZeroIfNeeded(seconds));
    }

    /**
     * Turns off notifications, requests a cache refresh, then drops and closes the link and nulls
     * mBluetoothGatt, so a later connect() to the same address builds a new link. Returns at once
     * when nothing is connected, and any exception is printed and swallowed.
     */
    public void disconnect() {
        try {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                return;
            }
            stopCharacteristicNotification();
            refreshDeviceCache(mBluetoothGatt);
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the disable value to the descriptor of each notifying model and turns off local
     * delivery. One try covers the whole loop, so the first model without a bound characteristic
     * or descriptor stops the loop for the rest.
     */
    public void stopCharacteristicNotification() {
        L.e("");
        try {
            for (int index = 0; index < getUuuidmodel().uuidlist.size(); index++) {
                uModel model = getUuuidmodel().getModel().get(index);
                if (model.notify) {
                    BluetoothGattDescriptor descriptor = model.bluetoothGattCharacteristic.getDescriptor(descriptorUuid);
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                    mBluetoothGatt.setCharacteristicNotification(model.bluetoothGattCharacteristic, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Runs when all clients have unbound, tearing down the GATT link before the default
        // handling.
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Compares every discovered characteristic with every registered model by UUID text, ignoring
     * case, and copies the live characteristic into matching models. Models the device does not
     * expose keep their old value, which is null after a fresh onBind, and the notify and write
     * helpers then fall into their catch blocks for them.
     */
    public void bindCharacteristics() {
        L.e("");
        for (int i = 0; i < currentServiceData.size(); i++) {

            for (int j = 0; j < currentServiceData.get(i).mGattCharacteristics.size(); j++) {

                for (int k = 0; k < uuidModel.getModel().size(); k++) {
                    if (currentServiceData.get(i).mGattCharacteristics.get(j).uuid.equalsIgnoreCase(uuidModel.getModel().get(k).uuid)) {
                        uuidModel.getModel().get(k).bluetoothGattCharacteristic = currentServiceData.get(i).mGattCharacteristics.get(j).bluetoothGattCharacteristic;
                    }
                }
            }
        }
    }

    /**
     * Writes the descriptor first and then sets local delivery; both follow model.notify, so a
     * model registered without notify gets the disable value. If the characteristic lacks that
     * descriptor, getDescriptor returns null and the catch skips both steps.
     */
    public void setCharacteristicNotification(uModel model) {
        L.e("");
        try {
            BluetoothGattDescriptor descriptor = model.bluetoothGattCharacteristic.getDescriptor(descriptorUuid);
            descriptor.setValue(model.notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
            mBluetoothGatt.setCharacteristicNotification(model.bluetoothGattCharacteristic, model.notify);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only queues the request; its boolean result is ignored, and the value, if any, arrives in
     * onCharacteristicRead. Exceptions are logged, including the one raised when mBluetoothGatt is
     * null after a disconnect.
     */
    public void readCharacteristic(uModel model) {
        try {
            mBluetoothGatt.readCharacteristic(model.bluetoothGattCharacteristic);

        } catch (Exception e) {
            L.e("readCharacteristic Exception :: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the model list from scratch. The order of these calls is the order readAllRunnable
     * walks, and readSessionRunnable relies on SESSIONID being second.
     */
    public void setCharacteristicNotification() {
        L.e("");
        uuidModel = new UUIDModel();

        uuidModel.setModel(SERIALNUMBER, false, true, false);
        uuidModel.setModel(SESSIONID, true, true, false);

        uuidModel.setModel(INTENSITY, true, true, false);

        uuidModel.setModel(TIME, true, true, false);

        uuidModel.setModel(MODE, true, true, false);
        uuidModel.setModel(ERROR, true, true, false);
        uuidModel.setModel(DATATOREAD, true, true, false);
        uuidModel.setModel(DATA, true, true, false);
        uuidModel.setModel(SYSTEMTIME, true, true, true);

        uuidModel.setModel(COMMAND, false, false, true);


        uuidModel.setModel(BATTERYLEVEL, true, true, false);

        uuidModel.setModel(MANUFACTURERNAME, false, true, false);


        uuidModel.setModel(MODELNUMBER, false, true, false);

        uuidModel.setModel(FIRMWAREREVISION, false, true, false);

        uuidModel.setModel(HARDWAREREVISION, false, true, false);

        uuidModel.setModel(BOOTLOADER, false, false, true);

    }

    /**
     * Writes to every registered model whose UUID matches, ignoring case; an unknown UUID writes
     * nothing. For BOOTLOADER, isBootMode reflects whether writeCharacteristic accepted the
     * request, not whether the device acted on it.
     */
    public void write(byte b[], String uuid) {
        for (int i = 0; i < uuidModel.getModel().size(); i++) {
            if (uuid.equalsIgnoreCase(uuidModel.getModel().get(i).uuid)) {
                uModel model = uuidModel.getModel().get(i);
                try {
                    model.bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    L.e("data length::" + b.length);
                    model.bluetoothGattCharacteristic.setValue(b);
                    boolean status = mBluetoothGatt.writeCharacteristic(model.bluetoothGattCharacteristic);
                    L.e("status::" + status);
                    if (status) {
                        if (uuid.equalsIgnoreCase(BOOTLOADER)) {
                            App.getInstance().isBootMode = true;
                        }
                    } else {
                        if (uuid.equalsIgnoreCase(BOOTLOADER)) {
                            App.getInstance().isBootMode = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Binder given to clients
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service instance this way.
         */
        BleService getService() {
            // Return this service instance so clients can call public methods
            return BleService.this;
        }
    }
}
