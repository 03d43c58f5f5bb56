/*
 * Finds a device in bootloader mode and hands it over to the OTA upgrade fragment. onCreate sets
 * up the views and dialogs, then calls init, which shows a loader fragment, stops any earlier
 * BluetoothLeService and, after 2000 ms, starts a BLE scan and starts the service. Scan results
 * are collected in mLeDevices, and mScanCallback polls that list every SCAN_PERIOD. When exactly
 * one device is found, it binds the service, and the connection callback connects to that address
 * and swaps in OTAFirmwareUpgradeFragment. mHandler, mScanning and mLeDevices are shared by these
 * steps, and onDestroy cancels them.
 */
package com.nordavex.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordavex.OTAFirmwareUpdate.OTAFirmwareUpgradeFragment;
import com.nordavex.R;
import com.nordavex.apputils.BleUtil;
import com.nordavex.apputils.L;
import com.nordavex.apputils.PreferenceHelper;
import com.nordavex.fragment.LoaderFragment;

import java.util.ArrayList;
import java.util.UUID;

public class FirmwareUpdateActivity extends AppCompatActivity {
    public Intent gattServiceIntent = null;
 
    /**
     * Scan results arrive on a Bluetooth thread. Posting to the UI thread keeps every access to
     * mLeDevices on the main thread, the same thread mScanCallback runs on through mHandler.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            FirmwareUpdateActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The mScanning check drops results that are still delivered after the scan
                    // was stopped.
                    if ((device != null) && mScanning) {
                        try {
                            BleUtil bleUtil = new BleUtil();
                            BleUtil.BleAdvertisedData mAdvertisedData = bleUtil.parseAdertisedData(scanRecord);
                            // keep devices advertising the OTA bootloader service
                            for (int i = 0; i < mAdvertisedData.getUuids().size(); i++) {
                                UUID id = mAdvertisedData.getUuids().get(i);
                                // The contains check means a device that advertises the OTA
                                // service UUID more than once is still added only once.
                                if (!mLeDevices.contains(device) && id.toString().equalsIgnoreCase(BluetoothLeService.OTA_SERVICE))
                                    mLeDevices.add(device);
                            }
                            // Also keeps devices whose name contains "OTA". A device with no name
                            // makes getName() return null, and the exception goes to the catch
                            // below, so such a device is kept only if the UUID loop already added
                            // it.
                            if (mLeDevices != null && !mLeDevices.contains(device) && device.getName().contains("OTA")) {
                                L.e("");
                                mLeDevices.add(device);
                            } else {
                                L.e("mLeDevices is null");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
    };
    /**
     * Recreated on each scan start. It holds each matching device once, in the order found.
     */
    private ArrayList<BluetoothDevice> mLeDevices;
    private Dialog dialog;
    public BluetoothLeService mBleBootService;
    public String mDeviceAddress;
    public String mDeviceName;
    /**
     * A polling interval, not a scan limit: the scan keeps running until at least one device has
     * been collected.
     */
    private static final long SCAN_PERIOD = 1000;
    private boolean mScanning;
    private Handler mHandler;
    public PreferenceHelper preferenceHelper;
    private ProgressDialog mProgressDialog;
    public BluetoothAdapter mBluetoothAdapter;
    private AlertDialog mAlert;
    public ImageView imgHome, imgblootuth, imgbattery;
    public LinearLayout llleft;
    public boolean isFrom;

    /**
     * mBleBootService is set before connect is called and before the upgrade fragment replaces the
     * loader, so both can use the same service instance.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleBootService = ((BluetoothLeService.LocalBinder) service).getService();
            mBleBootService.connect(mDeviceAddress, mDeviceName, FirmwareUpdateActivity.this);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_fragment, new OTAFirmwareUpgradeFragment());
            transaction.commit();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            L.e("");
            mBleBootService = null;
        }
    };

    /**
     * With enable true, it closes any shown dialog, cancels a pending poll and schedules a new
     * one, so only one polling chain runs. With enable false, it clears mScanning before stopping
     * the scan.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
            if (mHandler != null) {
                mHandler.removeCallbacks(mScanCallback);
            }
            mHandler = new Handler();
            mHandler.postDelayed(mScanCallback, SCAN_PERIOD);
            // The list is created before startLeScan, so the first results land in the new list
            // rather than in a list left from an earlier scan.
            mLeDevices = new ArrayList<>();
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }



    @Override
    public void onBackPressed() {
        // Back asks for confirmation. "No" only closes the dialog. "Yes" finishes the activity,
        // and onDestroy then stops the scan and the service.
        final Dialog dialog = new Dialog(FirmwareUpdateActivity.this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_stop);
        dialog.setTitle(null);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(FirmwareUpdateActivity.this, android.R.color.transparent)));
        TextView tvyes = (TextView) dialog.findViewById(R.id.yes);
        TextView tvno = (TextView) dialog.findViewById(R.id.no);
        tvno.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                finish();

            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot);
        imgHome = (ImageView) findViewById(R.id.imgHome);
        imgblootuth = (ImageView) findViewById(R.id.imgblootuth);

        imgbattery = (ImageView) findViewById(R.id.imgbattery);

        llleft = (LinearLayout) findViewById(R.id.llleft);
        imgbattery.setVisibility(View.GONE);
        imgblootuth.setVisibility(View.GONE);
        imgHome.setVisibility(View.GONE);
        llleft.setVisibility(View.GONE);
        // The "from" extra must be present: without it getStringExtra returns null and this line
        // throws. isFrom is true only for "splash", in any letter case.
        isFrom = getIntent().getStringExtra("from").equalsIgnoreCase("splash");

        llleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        preferenceHelper = new PreferenceHelper(getApplicationContext());

        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Writes true only when the key is absent, so a value already stored is kept.
        if (!BleUtil.ifContainsSharedPreference(FirmwareUpdateActivity.this, "PREF_PAIR_CACHE_STATUS")) {
            BleUtil.setBooleanSharedPreference(FirmwareUpdateActivity.this, "PREF_PAIR_CACHE_STATUS", true);
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);

        mAlert = new AlertDialog.Builder(this).create();
        mAlert.setMessage(getResources().getString(R.string.alert_message_bluetooth_reconnect));
        mAlert.setCancelable(false);
        mAlert.setTitle(getResources().getString(R.string.app_name));
        // OK finishes the activity and starts it again with the same intent, so the whole init
        // sequence runs from the start.
        mAlert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.alert_message_exit_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = getIntent();
                finish();
                overridePendingTransition(R.anim.slide_left, R.anim.push_left);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right, R.anim.push_right);
            }
        });
        mAlert.setCanceledOnTouchOutside(false);
        init();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        L.e("");
        // removeCallbacksAndMessages(null) clears every pending runnable on this handler, both the
        // delayed init step and the polling callback.
        if (mHandler != null) {
            // The delayed start of init and the scan's polling end with the activity.
            mHandler.removeCallbacksAndMessages(null);
        }
        // The scan is stopped before the service is stopped and unbound, so no late result can
        // trigger a new bind.
        scanLeDevice(false);
        stopBootService();
        super.onDestroy();
    }

    public void stopBootService() {
        try {
            // The started service is stopped first: unbindService throws if nothing is bound, as
            // on the first call from init, and the catch absorbs that.
            if (gattServiceIntent != null) {
                stopService(gattServiceIntent);
            }
            if (mServiceConnection != null) {
                unbindService(mServiceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs every SCAN_PERIOD. With 0 devices it reposts itself, so after 1000 ms it checks again.
     * With 1 device it stops the scan and binds the service to it. With 2 or more it stops the
     * scan, logs, binds nothing and does not repost.
     */
    private Runnable mScanCallback = new Runnable() {
        @Override
        public void run() {
            L.e("Size::" + mLeDevices.size());
            if (mLeDevices.size() > 0) {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                if(mLeDevices.size() > 1)
                {
                    L.e("Device Not Found");
                }else{

                    L.e("");
                    mDeviceAddress = mLeDevices.get(0).getAddress();
                    mDeviceName = mLeDevices.get(0).getName();
                    // gattServiceIntent is non-null here: init's delayed runnable assigns it right
                    // after scanLeDevice(true), and the first poll comes SCAN_PERIOD later. The
                    // service is already started, so BIND_AUTO_CREATE binds to the running
                    // instance.
                    bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                }
            } else {
                L.e("");
                mHandler.postDelayed(mScanCallback, SCAN_PERIOD);
            }
        }
    };
    /**
     * Shows the loader fragment first, then clears any previous service, then waits 2000 ms before
     * scanning, so an earlier connection is torn down before the new scan begins.
     */
    public void init() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment, new LoaderFragment());
        transaction.commit();

        stopBootService();
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanLeDevice(true);
                // Assigned after scanLeDevice(true) has only queued the first poll, which runs
                // 1000 ms later, so the intent is ready before mScanCallback can bind with it.
                gattServiceIntent = new Intent(FirmwareUpdateActivity.this, BluetoothLeService.class);
                startService(gattServiceIntent);
            }
        }, 2000);

    }


}
