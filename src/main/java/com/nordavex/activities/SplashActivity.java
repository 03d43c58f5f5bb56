/*
 * Waits for the tutorial's skip callback, then scans for five seconds and keeps each device whose
 * advertisement lists the app's service UUID. When the timer fires, the scan stops and
 * MainActivity opens with the first device found, in order of discovery. With none, the shared App
 * flag proceedAnyWay is set instead. The splash finishes either way.
 */
package com.nordavex.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.nordavex.App;
import com.nordavex.apputils.BleUtil;
import com.nordavex.apputils.L;
import com.nordavex.fragment.TutorialFragment;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The launcher: shows the tutorial, then scans for the device as MainActivity does and opens
 * MainActivity with the device found, or without one (proceed anyway).
 */
public class SplashActivity extends AppCompatActivity implements TutorialFragment.TutorilSkip {

    private static final long SCAN_PERIOD = 5000L;
    private BluetoothAdapter mBluetoothAdapter;
    private ArrayList<BluetoothDevice> mLeDevices = new ArrayList<>();
    private boolean mScanning;

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Results that arrive after the timer cleared mScanning are ignored, and a
                    // device reported again by later advertisements is added once.
                    if (device != null && mScanning && !mLeDevices.contains(device)) {
                        try {
                            for (UUID uuid : new BleUtil().parseAdertisedData(scanRecord).getUuids()) {
                                if (uuid.toString().equals("e928f300-9ef6-424f-aba5-db329d726bc3")) {
                                    mLeDevices.add(device);
                                    break;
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

    private Runnable mScanCallback = new Runnable() {
        @Override
        public void run() {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            L.e("Size::" + mLeDevices.size());
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            // With three devices found, only the first one's address and name are passed on.
            if (mLeDevices.size() > 0) {
                intent.putExtra(MainActivity.EXTRAS_DEVICE_ADDRESS, mLeDevices.get(0).getAddress());
                intent.putExtra(MainActivity.EXTRAS_DEVICE_NAME, mLeDevices.get(0).getName());
            } else {
                App.getInstance().proceedAnyWay = true;
            }
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // On recreation the fragment manager restores the tutorial, so it is added only on a fresh
        // start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, TutorialFragment.getIntance(this))
                    .commit();
        }
    }

    @Override
    public void setnavigation() {
        // A second skip during the scan would start a second scan and a second timer, which would
        // open MainActivity twice.
        if (mScanning) {
            return;
        }
        L.e("");
        mLeDevices.clear();
        // Set before the scan starts so the callback accepts the first results.
        mScanning = true;
        new Handler().postDelayed(mScanCallback, SCAN_PERIOD);
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }
}
