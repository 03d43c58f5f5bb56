/*
 * Builds a title-less, non-cancelable dialog that lists BluetoothDevices and reports the user's
 * one choice to the MultiDeviceInterface listener. Rows are built in the order of the devices
 * list, so a clicked row's position indexes that same list. Each of the three actions dismisses
 * the dialog before it calls the listener, so anything the listener opens is not stacked under
 * this dialog. The dialog is shown only if the activity is not yet destroyed; otherwise it is
 * built but never appears, and no callback can fire.
 */
package com.nordavex.apputils;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nordavex.R;
import com.nordavex.interfaces.MultiDeviceInterface;

import java.util.ArrayList;

/**
 * Shown when a scan finds more than one device: one row per device (name and address). Picking a
 * row, scanning again or cancelling closes it and tells the listener through
 * onSelectDevice(device, isReconnect, isCancel): (device, false, false), (null, true, false) or
 * (null, false, true).
 */
public class MultipleDevice {

    private Dialog dialog;

    public MultipleDevice(Activity activity, final ArrayList<BluetoothDevice> devices, final MultiDeviceInterface<BluetoothDevice> listener) {
        dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_multiple_device);
        // Back and outside touches cannot close it, so the user must take one of the three
        // actions, and the listener hears how the dialog closed.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, android.R.color.transparent)));

        ArrayList<String> rows = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            // Each row reads "name\naddress", e.g. "Device B\n00:11:22:33:44:66", and row i comes
            // from devices.get(i), which the click handler relies on.
            rows.add(device.getName() + "\n" + device.getAddress());
        }
        ListView lvDevices = (ListView) dialog.findViewById(R.id.lvDevices);
        lvDevices.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                listener.onSelectDevice(devices.get(position), false, false);
            }
        });
        dialog.findViewById(R.id.rescan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onSelectDevice(null, true, false);
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onSelectDevice(null, false, true);
            }
        });
        // Set after the content view so the window spans the full screen width and wraps its
        // height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!activity.isDestroyed()) {
            dialog.show();
        }
    }
}
