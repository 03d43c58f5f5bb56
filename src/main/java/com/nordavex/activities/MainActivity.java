/*
 * Runs the app's main screen: it connects to a Bluetooth LE device, shows the values that device
 * reports, and swaps the fragments in the main container. onCreate starts and binds the
 * session-upload service, then init registers mGattUpdateReceiver and starts and binds BleService.
 * When BleService connects, it connects to mDeviceAddress and begins reading characteristics.
 * Those readings come back as broadcasts, which displayData and sessionData turn into
 * home-fragment UI changes, shared App state and database updates. Device scanning, timeout
 * dialogs and session start and end flags (App.isStart, isSessionStart, isSessionEnd) are shared
 * across these callbacks, which all run on the main thread.
 */
package com.nordavex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.apputils.AppConstant;
import com.nordavex.apputils.AsyncTaskCompleteListener;
import com.nordavex.apputils.BleUtil;
import com.nordavex.apputils.HttpRequester;
import com.nordavex.apputils.L;
import com.nordavex.apputils.MultipleDevice;
import com.nordavex.apputils.ParseContent;
import com.nordavex.apputils.PreferenceHelper;
import com.nordavex.fragment.BootFragment;
import com.nordavex.fragment.FaqFragment;
import com.nordavex.fragment.HomeFragment;
import com.nordavex.fragment.MenuLeftFragment;
import com.nordavex.fragment.MyUsageFragment;
import com.nordavex.fragment.PadPlacementFragment;
import com.nordavex.interfaces.MultiDeviceInterface;
import com.nordavex.model.CMSModel;
import com.nordavex.model.MyUsage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Implements MultiDeviceInterface so the MultipleDevice picker can report the user's choice
 * through onSelectDevice, and AsyncTaskCompleteListener so HttpRequester can deliver the
 * notification-check result.
 */
public class MainActivity extends AppCompatActivity implements MultiDeviceInterface<BluetoothDevice>, AsyncTaskCompleteListener {

    /**
     * Intent extra keys read in onCreate to preset the device name and address before BleService
     * is bound.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Scan length in milliseconds; when it runs out, mScanCallback stops the scan and decides what
     * to do with the devices it found.
     */
    private static final long SCAN_PERIOD = 5000L;
    /**
     * dialog is the connection-timeout dialog, dialogError shows device error codes, and
     * dialogRetry offers a rescan; each is dismissed and rebuilt whenever it is shown again.
     */
    public Dialog dialog, dialogError, dialogRetry;
    public PreferenceHelper preferenceHelper;
    public DrawerLayout drawerLayout;
    public LinearLayout llleft;
    public MenuLeftFragment mFrag;
    public BluetoothAdapter mBluetoothAdapter;
    public ImageView imgbattery;
    /**
     * Set only once the upload service binds and cleared when it disconnects, so every caller
     * checks it for null first.
     */
    public SessionUploadService mSessionServer;
    public ImageView imgHome, imgblootuth;

    /**
     * On binding, takes the service from its LocalBinder and asks it to upload right away; on
     * disconnect the reference is dropped.
     */
    private final ServiceConnection mSessionUpload = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mSessionServer = ((SessionUploadService.LocalBinder) service).getService();
            L.e("SessionUploadService 1");
            mSessionServer.uploadData();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            L.e("");
            mSessionServer = null;
        }
    };
    /**
     * mDeviceAddress comes from the launch intent or from the device chosen after a scan, and is
     * what BleService.connect is given.
     */
    String mDeviceName, mDeviceAddress;
    Intent intent, sessionIntent;
    CountDownTimer countDownTimer;
    Intent gattServiceIntent = null;
    /**
     * The device most recently passed to connectToDevice.
     */
    BluetoothDevice device;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            L.e("ggggg onServiceConnected");
            mBleService = ((BleService.LocalBinder) service).getService();
            mBleService.connect(mDeviceAddress);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBleService.startReadChar();
                }
            }, 1500);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            L.e("");
            L.e("ggggg onServiceDisconnected");
            mBleService = null;
        }
    };
    /**
     * Set when MODE first reports "2"; together with isSessionEnd it decides whether sessionData
     * calls stopDialog.
     */
    public boolean isSessionStart = false;
    /**
     * Number of stored sessions still to request from the device; each request writes 0x05 to the
     * COMMAND characteristic and lowers it by one.
     */
    int numberofsession = 0;
    BleService mBleService;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    /**
     * Posts mScanCallback to end a scan after SCAN_PERIOD.
     */
    private Handler mHandler;
    /**
     * Devices found in the current scan; replaced with a new list at each scan start and kept free
     * of duplicates by the contains check in mLeScanCallback.
     */
    private ArrayList<BluetoothDevice> mLeDevices;
    /**
     * Set for the duration of a scan so results that arrive after it stops are ignored.
     */
    private boolean mScanning;
    /**
     * Dispatches on the broadcast action; only the actions added in makeGattUpdateIntentFilter
     * reach here.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nordavex.ACTION_GATT_CONNECTED".equals(action)) {
                // updateConnectionState acts only on the disconnected string, so in this branch
                // only the options menu is refreshed.
                updateConnectionState(getString(R.string.connected));
                invalidateOptionsMenu();
            } else if ("com.nordavex.ACTION_GATT_DISCONNECTED".equals(action)) {
                // In boot mode a disconnect is expected, so the reconnect dialog is not raised.
                if (!App.getInstance().isBootMode) {
                    updateConnectionState(getString(R.string.disconnected));
                }
                invalidateOptionsMenu();
            } else if ("com.nordavex.END_SESSION".equalsIgnoreCase(action)) {
                L.e("");
                L.e("EndSession 1 " + App.getInstance().myUsage.sessionid);
                hideProgrssDialog();
                // Only a running session is ended; isSessionEnd is later read by sessionData and
                // mScanCallback to finish quietly instead of showing a timeout.
                if (App.getInstance().isStart == true) {
                    L.e("");
                    L.e("EndSession 2 " + App.getInstance().myUsage.sessionid);
                    isSessionEnd = true;
                    App.getInstance().isStart = false;
                    moveToHome();
                }
            } else if ("com.nordavex.PREVIOUS_SESSION".equalsIgnoreCase(action)) {
                L.e("");
                moveToHome();
            } else if ("com.nordavex.NOT_MATCH_SESSION".equalsIgnoreCase(action)) {
                L.e("");
                hideProgrssDialog();
                // Acts only when the home screen is showing and a session is running.
                if (App.screen == App.SCREEN.HOME) {
                    if (App.getInstance().isStart) {
                        moveToHome();
                    }
                }
            } else if ("com.nordavex.CHECK_FOR_NOTIFICATION".equalsIgnoreCase(action)) {
                L.e("");
                // Request code 8 identifies this call when HttpRequester reports back through
                // onTaskCompleted; it sends the stored firmware version and device token.
                Map<String, String> params = new HashMap<>();
                params.put("url", "https://app.vendor.example/API3.0/send_push.php?");
                params.put("version_number", new PreferenceHelper(getApplicationContext()).getFirmwareVersion());
                params.put("token", new PreferenceHelper(getApplicationContext()).getDeviceToken());
                params.put("device", "Android");
                new HttpRequester(getApplicationContext(), params, 8, true, MainActivity.this);
            } else if ("com.nordavex.ACTION_DATA_NORDAVEX".equalsIgnoreCase(action)) {
                // A single characteristic value arrives with its UUID and goes to displayData; a
                // finished session record arrives as a serialized DataReceiver and goes to
                // sessionData.
                if (intent.hasExtra("com.nordavex.EXTRA_DATA")) {
                    L.e("receiving broadcast");
                    displayData(intent.getStringExtra("com.nordavex.EXTRA_DATA"), intent.getStringExtra("com.nordavex.EXTRA_UUID").toString());
                } else if (intent.hasExtra("com.nordavex.FINAL_DATA")) {
                    DataReceiver finalSessionData = (DataReceiver) intent.getSerializableExtra("com.nordavex.FINAL_DATA");
                    sessionData(finalSessionData);
                }
            }
        }
    };
    /**
     * Separate handlers let a pending show and a pending hide be cancelled independently.
     */
    private Handler handlerShowProgress, handlerHideProgress;
    private Runnable mShowProgressDialogCallback = new Runnable() {
        @Override
        public void run() {
            try {
                // The check is on App.screen, not on the fragment actually shown, so a mismatch is
                // handled by the ClassCastException catch below.
                if (App.screen == App.SCREEN.HOME) {
                    // While proceedAnyWay is set, the spinner is not shown.
                    if (!App.getInstance().proceedAnyWay) {
                        AppConstant.showSimpleProgressDialog(MainActivity.this);
                    }
                    HomeFragment homeFragment = ((HomeFragment) getFragment());
                    // A null here means the container holds no fragment yet; setting screen to
                    // NONE lets moveToHome pass its guard and install HomeFragment, after the
                    // shown duration and intensity are reset to zero values.
                    if (homeFragment == null) {
                        L.e("HomeFragment null");
                        App.screen = App.SCREEN.NONE;
                        App.getInstance().myUsage.duration = "00:00";
                        App.getInstance().Intensity = "0 %";
                        moveToHome();
                    }
                } else if (App.screen == App.SCREEN.PADPLACEMENT) {
                    ((PadPlacementFragment) getFragment()).showPrograss();
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Mirror of mShowProgressDialogCallback; the pad-placement fragment is null-checked because it
     * may already have been replaced.
     */
    private Runnable mHideProgressDialogCallback = new Runnable() {
        @Override
        public void run() {
            try {
                if (App.screen == App.SCREEN.HOME) {
                    if (!App.getInstance().proceedAnyWay) {
                        AppConstant.removeSimpleProgressDialog();
                    }
                } else if (App.screen == App.SCREEN.PADPLACEMENT) {
                    PadPlacementFragment padPlacementFragment = (PadPlacementFragment) getFragment();
                    if (padPlacementFragment != null) {
                        padPlacementFragment.hidePrograss();
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Ends a scan: with two or more matches the MultipleDevice picker is shown and answers through
     * onSelectDevice; with exactly one it connects directly; with none it either resets the
     * session flags (if a session just ended) or shows the timeout dialog. For example, two
     * matching devices lead to the picker.
     */
    private Runnable mScanCallback = new Runnable() {

        @Override
        public void run() {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            L.e("Size::" + mLeDevices.size());
            if (mLeDevices.size() > 0) {
                if (mLeDevices.size() > 1) {
                    L.e("");
                    hideProgrssDialog();
                    L.e("");
                    new MultipleDevice(MainActivity.this, mLeDevices, MainActivity.this);
                } else {
                    connectToDevice(mLeDevices.get(0));
                }
            } else {
                if (isSessionEnd) {
                    L.e("stopDialog 1");
                    L.e("EndSession 4 " + App.getInstance().myUsage.sessionid);
                    stopDialog();
                } else {
                    L.e("POSTPAIN connection time out");
                    L.e("EndSession connectionTimeOut 5 " + App.getInstance().myUsage.sessionid);
                    connectionTimeOut();
                }
            }
        }
    };
    /**
     * Moves each result onto the UI thread so mLeDevices is only touched there, alongside
     * mScanCallback. A device is kept once if any UUID in its advertisement equals the fixed
     * service UUID; a record that fails to parse is skipped by the catch.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (device != null && mScanning) {
                        try {
                            BleUtil.BleAdvertisedData mBleAdvertisedData = new BleUtil().parseAdertisedData(scanRecord);
                            for (int i = 0; i < mBleAdvertisedData.getUuids().size(); i++) {
                                UUID uuid = mBleAdvertisedData.mUuids.get(i);
                                if (!mLeDevices.contains(device)) {
                                    if (uuid.toString().equals("e928f300-9ef6-424f-aba5-db329d726bc3")) {
                                        L.e("");
                                        mLeDevices.add(device);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    };
    boolean isSessionEnd = false;
    /**
     * Request code for the firmware-update activity, matched in onActivityResult.
     */
    private static final int BOOTACTIVIY = 1256;

    /**
     * Lists the seven actions mGattUpdateReceiver handles; an action missing here never reaches
     * onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordavex.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordavex.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordavex.PREVIOUS_SESSION");
        intentFilter.addAction("com.nordavex.NOT_MATCH_SESSION");
        intentFilter.addAction("com.nordavex.ACTION_DATA_NORDAVEX");
        intentFilter.addAction("com.nordavex.END_SESSION");
        intentFilter.addAction("com.nordavex.CHECK_FOR_NOTIFICATION");
        return intentFilter;
    }

    /**
     * Relies on mBleService already being bound. If proceedAnyWay was set, it is cleared and the
     * menu fragment is rebuilt before the connect.
     */
    private void connectToDevice(BluetoothDevice device) {
        if (App.getInstance().proceedAnyWay) {
            App.getInstance().proceedAnyWay = false;
            loadRightMenu();
        }

        this.device = device;

        mDeviceAddress = this.device.getAddress();
        mDeviceName = this.device.getName();

        mBleService.connect(mDeviceAddress);

    }

    /**
     * Stores one finished session and keeps fetching the rest. A record with a zero id or zero
     * timestamp is not written to the database, but it still drives the fetch count and the
     * upload.
     */
    private void sessionData(DataReceiver finalData) {
        if (finalData != null) {
            L.e("DATA:sessoinid:" + finalData.sessoinid);
            L.e("DATA:duration:" + finalData.duration);
            L.e("DATA:maxIntensity:" + finalData.fmaxIntensity);
            L.e("DATA:meanIntensity:" + finalData.fmeanIntensity);
            L.e("DATA:meanImpedance:" + finalData.fmeanImpedance);
            L.e("DATA:timestamp:" + finalData.timestamp);

            if (finalData.sessoinid != 0 && finalData.timestamp != 0) {
                // Also updates the shared myUsage id, which markForUpload later receives.
                String currentSessionid = "" + finalData.sessoinid;
                App.getInstance().myUsage.sessionid = currentSessionid;
                L.e("myUsage.sessionid::" + App.getInstance().myUsage.sessionid);
                L.e("myUsage.sessionid::" + currentSessionid);

                L.e("");

                MyUsage usg = new MyUsage();
                usg.sessionid = "" + finalData.sessoinid;
                usg.duration = "" + finalData.duration;
                usg.maxintensity = "" + finalData.fmaxIntensity;
                usg.meanintensity = "" + finalData.fmeanIntensity;
                usg.meanimpedance = "" + finalData.fmeanImpedance;
                usg.timestamp = "" + finalData.timestamp;


                App.getInstance().db.updateFinalSessionData(usg);

            }

            // Chains the fetches: after DATATOREAD reports 3, displayData sends the first request
            // (count 2), and each sessionData sends another (count 1, then 0), so three requests
            // are made in all, and the third record sends none.
            if (numberofsession > 0) {
                numberofsession = numberofsession - 1;
                L.e("SessionUploadService numberofsession " + numberofsession);
                byte[] value = new byte[]{0x05};
                write(value, BleService.COMMAND);
            } else {
                // Only after every pending record is fetched, and only if a session both started
                // and ended, are the flags reset.
                if (isSessionStart && isSessionEnd) {
                    isSessionStart = false;
                    L.e("EndSession 3 " + App.getInstance().myUsage.sessionid);
                    L.e("");

                    L.e("stopDialog 2");
                    stopDialog();

                }
            }
            // Every record received triggers an upload attempt if the upload service is bound.
            if (mSessionServer != null) {
                L.e("SessionUploadService 2");
                uploadDataToServer();
            } else {
                L.e("mSessionServer null");
            }
        } else {
            L.e("sessionData null");
        }
    }

    /**
     * Routes one characteristic value. Away from home, only intensity is tracked in App state; on
     * home, each UUID updates its view or stored value. The drawer is locked while home-screen
     * clicks are disabled.
     */
    private void displayData(String data, String uuid) {
        if (drawerLayout != null) {
            if (App.screen == App.SCREEN.HOME && !AppConstant.enableUIClickOfHomeFrg) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
        try {
            // Each value received counts as a sign of life, so any pending spinner is hidden.
            hideProgrssDialog();
            if (data != null && App.screen != App.SCREEN.HOME) {
                if (uuid.equalsIgnoreCase(BleService.INTENSITY)) {
                    // DecimalFormat("#") rounds to a whole number, so "42.6" becomes "43".
                    data = new DecimalFormat("#").format(Float.valueOf(data));
                    App.getInstance().myUsage.intensity = data;
                    App.getInstance().Intensity = App.getInstance().myUsage.intensity;
                    // App.Intensity holds the display text, for example "43 %", while
                    // myUsage.intensity keeps the bare number.
                    App.getInstance().Intensity = App.getInstance().Intensity + " %";
                    L.e("INTENSITY::Not Home Screen " + data);
                }
            }

            /***Home Page*****/
            if (data != null && App.screen == App.SCREEN.HOME) {

                // May be null or a different fragment type; any resulting failure below is caught
                // by the outer catch, and that value is dropped.
                HomeFragment homeFragment = ((HomeFragment) getFragment());

                if (uuid.equalsIgnoreCase(BleService.SESSIONID)) {
                    L.e("SESSIONID::" + data);
                    // A session id of "0" is ignored; any other id is saved to preferences and a
                    // new usage row is inserted.
                    if (!data.equals("0")) {
                        App.getInstance().myUsage.sessionid = data;

                        preferenceHelper.putSessionID(data);

                        App.getInstance().db.insertMyUsage(App.getInstance().myUsage);
                    }
                } else if (uuid.equalsIgnoreCase(BleService.INTENSITY)) {
                    data = new DecimalFormat("#").format(Float.valueOf(data));
                    homeFragment.ivIntencity.setText(data + " %");
                    App.getInstance().myUsage.intensity = data;
                    L.e("INTENSITY::" + data);
                } else if (uuid.equalsIgnoreCase(BleService.TIME)) {
                    homeFragment.ivTime.setText(data);
                    App.getInstance().myUsage.duration = data;
                } else if (uuid.equalsIgnoreCase(BleService.MODE)) {
                    L.e("");

                    // Seeing "2" while no session runs starts one, clears isSessionEnd and closes
                    // the timeout dialog.
                    if (!App.getInstance().isStart) {
                        if (data.equals("2")) {
                            App.getInstance().isStart = true;
                            isSessionStart = true;
                            isSessionEnd = false;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }

                    // While a session runs, "0" or "4" ends it; for example, "4" mid-session
                    // clears isStart and resets the flags, then the pause styling below still
                    // applies.
                    if (App.getInstance().isStart) {
                        if (data.equals("0") || data.equals("4")) {
                            App.getInstance().isStart = false;
                            L.e("");
                            L.e("EndSession 6 " + App.getInstance().myUsage.sessionid);
                            L.e("stopDialog 3");
                            stopDialog();
                        }
                    }
                    // Every mode other than "2" is shown as paused, with a dimmed pause button and
                    // blinking text.
                    if (data.equals("2")) {
                        L.e("");
                        App.getInstance().isPause = false;
                        homeFragment.btnPause.setAlpha(1.0f);
                        homeFragment.blinkText(false);

                    } else {
                        L.e("");
                        App.getInstance().isPause = true;
                        homeFragment.btnPause.setAlpha(0.5f);
                        homeFragment.blinkText(true);

                    }
                    L.e("MODE::" + data);
                } else if (uuid.equalsIgnoreCase(BleService.ERROR)) {
                    // Warnings are made visible first. Code 0 hides them and closes the error
                    // dialog; codes 1 to 9 show strings e2 to e10, one number higher than the
                    // code; any other code leaves the warnings showing with no dialog. A
                    // non-numeric value throws in parseInt and is dropped by the outer catch.
                    if (!TextUtils.isEmpty(data)) {
                        int error = Integer.parseInt(data);
                        homeFragment.imgWarningTop.setVisibility(View.VISIBLE);
                        homeFragment.imgWarningBottom.setVisibility(View.VISIBLE);
                        if (error == 0) {
                            homeFragment.imgWarningTop.setVisibility(View.INVISIBLE);
                            homeFragment.imgWarningBottom.setVisibility(View.GONE);
                            if (dialogError != null) {
                                dialogError.dismiss();
                            }
                        } else if (error == 1) {
                            connectionError(getString(R.string.e2));
                        } else if (error == 2) {
                            connectionError(getString(R.string.e3));
                        } else if (error == 3) {
                            connectionError(getString(R.string.e4));
                        } else if (error == 4) {
                            connectionError(getString(R.string.e5));
                        } else if (error == 5) {
                            connectionError(getString(R.string.e6));
                        } else if (error == 6) {
                            connectionError(getString(R.string.e7));
                        } else if (error == 7) {
                            connectionError(getString(R.string.e8));
                        } else if (error == 8) {
                            connectionError(getString(R.string.e9));
                        } else if (error == 9) {
                            connectionError(getString(R.string.e10));
                        }
                        App.getInstance().myUsage.status = data;
                    }
                } else if (uuid.equalsIgnoreCase(BleService.DATATOREAD)) {

                    L.e("DATATOREAD::" + data);
                    // Starts the fetch chain that sessionData continues, sending the first request
                    // here; a count of 0 sends nothing.
                    numberofsession = Integer.parseInt(data);
                    if (numberofsession > 0) {
                        numberofsession = numberofsession - 1;
                        byte[] value = new byte[]{0x05};
                        write(value, BleService.COMMAND);
                    }

                } else if (uuid.equalsIgnoreCase(BleService.SYSTEMTIME)) {
                    // nothing to do for this characteristic
                } else {
                    if (uuid.equalsIgnoreCase(BleService.BATTERYLEVEL)) {
                        if (!TextUtils.isEmpty(data)) {
                            int battery = Integer.parseInt(data);
                            // Maps the level to ten icons in steps of 10, so 35 shows b40; 0 or
                            // below shows b10, and above 100 leaves the icon unchanged.
                            if (battery <= 10) { /*** Use Below 10%*/
                                imgbattery.setImageResource(R.mipmap.b10);
                            } else if (battery <= 20) {/*** 11% to 20%*/
                                imgbattery.setImageResource(R.mipmap.b20);
                            } else if (battery <= 30) {/*** 21% to 30%*/
                                imgbattery.setImageResource(R.mipmap.b30);

                            } else if (battery <= 40) { /*** 31% to 40%*/
                                imgbattery.setImageResource(R.mipmap.b40);
                            } else if (battery <= 50) { /*** 41% to 50%*/
                                imgbattery.setImageResource(R.mipmap.b50);
                            } else if (battery <= 60) { /*** 51% to 60%*/
                                imgbattery.setImageResource(R.mipmap.b60);
                            } else if (battery <= 70) { /*** 61% to 70%*/
                                imgbattery.setImageResource(R.mipmap.b70);
                            } else if (battery <= 80) { /*** 71% to 80%*/
                                imgbattery.setImageResource(R.mipmap.b80);


                            } else if (battery <= 90) { /*** 81% to 90%*/
                                imgbattery.setImageResource(R.mipmap.b90);
                            } else if (battery <= 100) {/*** 91% to 100%*/

                                imgbattery.setImageResource(R.mipmap.b100);

                            }
                        }

                    } else if (uuid.equalsIgnoreCase(BleService.SERIALNUMBER)) {
                        L.e("SERIALNUMBER " + data);
                        // The serial number is shown on screen, kept in myUsage and written to the
                        // current usage row.
                        homeFragment.tvSerialNumber.setText(data);
                        App.getInstance().myUsage.serialnumber=data;
                        App.getInstance().db.updateSerial(App.getInstance().myUsage);

                    } else if (uuid.equalsIgnoreCase(BleService.FIRMWAREREVISION)) {
                        L.e("FIRMWAREREVISION::" + data);
                        // This stored firmware version is what the CHECK_FOR_NOTIFICATION request
                        // sends.
                        preferenceHelper.putFirmwareVersion(data);
                    } else if (uuid.equalsIgnoreCase(BleService.HARDWAREREVISION)) {
                        L.e("HARDWAREREVISION::" + data);
                        preferenceHelper.putHardwareVersion(data);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any open error dialog, so only one shows. It cannot be cancelled with the back
     * button; only its OK view closes it.
     */
    private void connectionError(String msg) {
        if (dialogError != null) {
            dialogError.dismiss();
        }
        dialogError = new Dialog(this);
        dialogError.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogError.setContentView(R.layout.dialog_error);
        dialogError.setTitle(null);
        dialogError.setCancelable(false);
        dialogError.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
        TextView ok = (TextView) dialogError.findViewById(R.id.ok);
        TextView tvErrorMsg = (TextView) dialogError.findViewById(R.id.tvErrorMsg);
        tvErrorMsg.setText("" + msg);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogError.dismiss();
            }
        });
        dialogError.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogError.show();
    }

    /**
     * Clears both session flags, so sessionData's stop condition and mScanCallback's session-end
     * branch stay false until the next session starts.
     */
    public void stopDialog() {
        L.e("");

        isSessionStart = false;
        isSessionEnd = false;


        L.e("SessionUploadService 3");
    }

    /**
     * Marks the current usage record for upload before asking the service to send it, then hides
     * the spinner.
     */
    private void uploadDataToServer() {
        App.getInstance().db.markForUpload(App.getInstance().myUsage);
        if (mSessionServer != null) {
            L.e("");
            L.e("SessionUploadService 4");
            mSessionServer.uploadData();
        } else {
            L.e("mSessionServer uploadDataToServer null");
        }
        L.e("");
        hideProgrssDialog();
    }

    /**
     * Opens the drawer on the right edge, even though the method name says left.
     */
    public void openLeftDrawer() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * On home, the default back action applies; on any other screen, back returns to home.
     */
    @Override
    public void onBackPressed() {
        L.e("backPress :: screen " + App.screen + " last screen " + App.lastscreen);
        if (App.screen == App.SCREEN.HOME) {
            super.onBackPressed();
        } else if (App.screen == App.SCREEN.BOOTFRAGMENT) {
            moveToHome();
        } else {
            moveToHome();
        }
    }

    /**
     * The receiver is registered before BleService is bound, so broadcasts sent once the service
     * connects reach it. The home screen and spinner then show until the first value arrives and
     * hideProgrssDialog runs.
     */
    public void init() {

        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        gattServiceIntent = new Intent(this, BleService.class);
        startService(gattServiceIntent);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        moveToHome();
        showProgrssDialog();
    }

    /**
     * The upload service is both started and bound, so it keeps running until onDestroy stops it.
     * The address extras are read here, before mServiceConnection uses mDeviceAddress to connect.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferenceHelper = new PreferenceHelper(getApplicationContext());

        preferenceHelper.putTimeUsedApp();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        sessionIntent = new Intent(this, SessionUploadService.class);
        startService(sessionIntent);
        bindService(sessionIntent, mSessionUpload, BIND_AUTO_CREATE);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        imgHome = (ImageView) findViewById(R.id.imgHome);
        imgblootuth = (ImageView) findViewById(R.id.imgblootuth);
        imgbattery = (ImageView) findViewById(R.id.imgbattery);
        llleft = (LinearLayout) findViewById(R.id.llleft);

        // The left header area acts as a back button.
        llleft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        imgHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Home-screen clicks stay disabled until AppConstant.enableUIClickOfHomeFrg is
                // set, and connectionError and connectionErrorRetry clear that flag.
                if (App.screen == App.SCREEN.HOME && !AppConstant.enableUIClickOfHomeFrg) {
                    return;
                }
                openLeftDrawer();
            }
        });
        intent = getIntent();
        if (intent.hasExtra(EXTRAS_DEVICE_ADDRESS)) {
            mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        }
        if (intent.hasExtra(EXTRAS_DEVICE_NAME)) {
            mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        }

        loadRightMenu();
        init();

    }

    /**
     * Builds a new menu fragment each call; commitAllowingStateLoss lets it run even after the
     * activity state has been saved.
     */
    public void loadRightMenu() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        mFrag = new MenuLeftFragment();
        ft.replace(R.id.menu_frame_left, mFrag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Debounces by 200 ms: a second call within that window cancels the first. Show and hide queue
     * independently, so a show at 0 ms and a hide at 100 ms run at 200 ms and 300 ms, and the hide
     * wins.
     */
    public void showProgrssDialog() {
        if (handlerShowProgress != null) {
            handlerShowProgress.removeCallbacks(mShowProgressDialogCallback);
        }
        handlerShowProgress = new Handler();
        handlerShowProgress.postDelayed(mShowProgressDialogCallback, 200);
    }

    public void hideProgrssDialog() {
        if (handlerHideProgress != null) {
            handlerHideProgress.removeCallbacks(mHideProgressDialogCallback);
        }
        handlerHideProgress = new Handler();
        handlerHideProgress.postDelayed(mHideProgressDialogCallback, 200);
    }

    /**
     * The Bluetooth icon is dimmed to half opacity while the adapter is off.
     */
    public void checkedBLE() {
        if (mBluetoothAdapter.isEnabled()) {
            imgblootuth.setAlpha(1.0f);
        } else {
            imgblootuth.setAlpha(0.5f);
        }

    }

    /**
     * With enable set, it closes the timeout dialog, replaces any pending scan end, starts a new
     * device list and a scan that mScanCallback ends after SCAN_PERIOD. With silent set, no
     * spinner is shown or hidden. Disabling stops the scan but leaves a queued mScanCallback in
     * place.
     */
    public void scanLeDevice(final boolean enable, boolean silent) {
        if (enable) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (mHandler != null) {
                mHandler.removeCallbacks(mScanCallback);
            }
            if (!silent) {
                showProgrssDialog();
            }

            mHandler = new Handler();
            mHandler.postDelayed(mScanCallback, SCAN_PERIOD);

            mLeDevices = new ArrayList<>();
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (!silent) {
                L.e("");
                hideProgrssDialog();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The "update" extra is removed so the same intent does not open the boot fragment twice.
        if (intent.hasExtra("update")) {
            intent.removeExtra("update");
            bootFragment();
        }
    }

    /**
     * Shows the reconnect dialog; its OK view is hidden, so Retry, which starts a visible rescan,
     * is the only way out. The isDestroyed check keeps the dialog from being shown on a finished
     * activity.
     */
    public void connectionError() {
        hideProgrssDialog();
        L.e("");
        AppConstant.enableUIClickOfHomeFrg = false;
        if (dialogRetry != null) {
            dialogRetry.dismiss();
        }
        dialogRetry = new Dialog(this);
        dialogRetry.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogRetry.setContentView(R.layout.dialog_connection);
        dialogRetry.setTitle(null);
        dialogRetry.setCancelable(false);
        dialogRetry.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
        TextView ok = (TextView) dialogRetry.findViewById(R.id.ok);
        ok.setText("CANCEL");
        ok.setVisibility(View.GONE);
        TextView retry = (TextView) dialogRetry.findViewById(R.id.retry);
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                scanLeDevice(true, false);
                dialogRetry.dismiss();
            }
        });
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogRetry.dismiss();
            }
        });
        dialogRetry.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!isDestroyed()) {
            dialogRetry.show();
        }
    }

    /**
     * Reached through updateConnectionState when the device disconnects.
     */
    public void connectionErrorRetry() {
        hideProgrssDialog();
        AppConstant.enableUIClickOfHomeFrg = false;
        connectionTimeOut();
    }


    /**
     * Removes the spinner directly rather than through the 200 ms handler. Retry sets screen to
     * NONE, opens SplashActivity and finishes this activity, restarting the connection flow.
     */
    private void connectionTimeOut() {
        AppConstant.removeSimpleProgressDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connection);
        dialog.setTitle(null);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
        TextView ok = (TextView) dialog.findViewById(R.id.ok);
        ok.setText("CANCEL");
        ok.setVisibility(View.GONE);
        TextView retry = (TextView) dialog.findViewById(R.id.retry);
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                App.screen = App.SCREEN.NONE;
                Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();
            }
        });
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Each time the activity comes back to the foreground, another upload attempt is made.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mSessionServer != null) {
            L.e("SessionUploadService 5");
            mSessionServer.uploadData();
        }

    }

    /**
     * Replaces the container only when App.screen is not HOME, so repeated calls from broadcasts
     * do nothing while home shows. commitAllowingStateLoss tolerates calls after the state has
     * been saved.
     */
    public void moveToHome() {
        L.e("");
        if (App.screen != App.SCREEN.HOME) {
            L.e("");
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            HomeFragment homeFragment = new HomeFragment();
            fragmentTransaction.replace(R.id.main_fragment, homeFragment);
            fragmentTransaction.commitAllowingStateLoss();
            checkedBLE();
        }
    }

    /**
     * Passes the class name of the fragment being replaced as the "className" argument; unlike
     * moveToHome, it uses commit().
     */
    public void moveToPadPlacement() {
        String objClassName = getFragment().getClass().getName();
        L.e("" + objClassName);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        PadPlacementFragment padPlacementFragment = new PadPlacementFragment();
        Bundle bundle = new Bundle();
        bundle.putString("className", objClassName);
        padPlacementFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.main_fragment, padPlacementFragment);
        fragmentTransaction.commit();
        checkedBLE();

    }

    public void launchChart() {
        L.e("");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.main_fragment, new MyUsageFragment());
        fragmentTransaction.commit();
        checkedBLE();

    }

    /**
     * Hands the CMS content to the FAQ fragment as a serializable argument.
     */
    public void faqFragment(CMSModel cmsModel) {
        L.e("");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FaqFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("cmsModel", cmsModel);
        fragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.main_fragment, fragment);
        fragmentTransaction.commit();
        checkedBLE();
    }

    /**
     * Like moveToPadPlacement, it passes the replaced fragment's class name so the boot screen
     * knows where it came from.
     */
    public void bootFragment() {
        String objClassName = getFragment().getClass().getName();
        L.e("");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        BootFragment bootFragment = new BootFragment();
        Bundle bundle = new Bundle();
        bundle.putString("className", objClassName);
        bootFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.main_fragment, bootFragment);
        fragmentTransaction.commit();
        checkedBLE();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mScanCallback);
        }
        scanLeDevice(false, true);
        stopBleConnection();
        try {
            L.e("");
            unbindService(mSessionUpload);
            if (sessionIntent != null) {
                stopService(sessionIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();

    }

    /**
     * Called from both navigationToBootScreen and onDestroy; on the second call,
     * unregisterReceiver throws and the catch skips the already-done unbind and stop.
     */
    public void stopBleConnection() {
        AppConstant.enableUIClickOfHomeFrg = false;
        try {
            L.e("");
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
            if (gattServiceIntent != null) {
                stopService(gattServiceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBleService = null;
        L.e("ggggg stopBleConnection");
    }

    /**
     * The BLE link is torn down before the firmware-update screen opens, and isBootMode tells the
     * receiver's disconnect branch not to prompt a reconnect.
     */
    public void navigationToBootScreen() {
        stopBleConnection(); /** Disconnect Nordavex before boot screen*/
        App.getInstance().isBootMode = true;
        Intent intent = new Intent(this, FirmwareUpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("from", "main");
        startActivityForResult(intent, BOOTACTIVIY);
        overridePendingTransition(R.anim.slide_right, R.anim.push_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful firmware update finishes this activity and restarts from SplashActivity;
        // any other result leaves it as is.
        if (requestCode == BOOTACTIVIY && resultCode == Activity.RESULT_OK) {
            finish();
            startActivity(new Intent(this, SplashActivity.class));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns null when the main container is empty.
     */
    public Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode, ParseContent parseContent) {

    }

    @Override
    public void onError() {

    }

    /**
     * Only the disconnected status string leads to an action, the timeout dialog; every other
     * status is ignored.
     */
    private void updateConnectionState(final String status) {

        if (status.equals(getString(R.string.disconnected))) {
            connectionErrorRetry();
        }
    }

    /**
     * Without a bound BleService, nothing is written and the reconnect dialog is shown instead.
     */
    public void write(byte[] value, String uuid) {
        if (mBleService != null) {
            mBleService.write(value, uuid);
        } else {
            L.e("from write connectionError");
            connectionError();
        }
    }

    @Override
    public void onSelectDevice(BluetoothDevice device, boolean isReconnect, boolean isCancel) {
        if (isReconnect) {
            scanLeDevice(true, false);
        } else if (isCancel) {
            finish();
        } else if (device != null) {
            connectToDevice(device);
        }
    }
}
