package com.nordavex.OTAFirmwareUpdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.activities.FirmwareUpdateActivity;
import com.nordavex.apputils.BleUtil;
import com.nordavex.apputils.L;
import com.nordavex.fragment.TextProgressBar;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Programs one downloaded .cyacd file through the bootloader, one command per answer: enter
 * (silicon id checked against the file), flash size, then per row send data / program row /
 * verify row, then verify the application checksum and exit. For file type "B" the stack goes
 * first; the device restarts into its bootloader and the activity scans again for the application.
 */
public class OTAFirmwareUpgradeFragment extends Fragment {

    private static final int ENTER = 0x38, FLASH_SIZE = 0x32, SEND_DATA = 0x37, PROGRAM_ROW = 0x39,
            VERIFY_ROW = 0x3A, VERIFY_CHECKSUM = 0x31, EXIT = 0x3B;
    /** Data bytes per packet, so that a packet fits a 20-byte write. */
    private static final int SEND_DATA_BYTES = 13, PROGRAM_ROW_BYTES = 10;

    private FirmwareUpdateActivity activity;
    private TextProgressBar progressBar;
    private TextView tvStatus;
    private String fileType, header;
    private List<String> rows = new ArrayList<>();
    private int command, rowIndex, offset, firstRow, lastRow;
    private boolean stopped;

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (stopped) {
                return;
            }
            if ("com.nordavex.ACTION_GATT_SERVICES_DISCOVERED_OTA".equals(action)) {
                send(ENTER, "");
            } else if ("com.nordavex.ACTION_OTA_STATUS".equals(action)) {
                onAnswer(intent.getStringExtra("com.nordavex.EXTRA_DATA").replace(" ", ""));
            } else if ("com.nordavex.ACTION_GATT_DISCONNECTED_OTA".equals(action)) {
                if (command != EXIT) {
                    stop(getString(R.string.ota_connection_lost));
                } else if (fileType.equals("B") && !activity.preferenceHelper.getSecondFile()) {
                    // The new stack restarts into its bootloader and waits for the application.
                    activity.preferenceHelper.putSecondFile(true);
                    activity.init();
                } else {
                    // The device runs its new firmware again.
                    App.getInstance().isBootMode = false;
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            } else if ("com.nordavex.ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL".equals(action)) {
                stop(getString(R.string.ota_connection_lost));
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (FirmwareUpdateActivity) getActivity();
        activity.registerReceiver(mGattUpdateReceiver, BleUtil.makeGattUpdateIntentFilter());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ota_upgrade, container, false);
        progressBar = view.findViewById(R.id.otaProgress);
        tvStatus = view.findViewById(R.id.tvOtaStatus);
        try {
            JSONObject data = new JSONObject(activity.preferenceHelper.getUpdateResponce()).getJSONObject("data");
            fileType = data.getString("file_type");
            boolean stack = fileType.equals("S") || (fileType.equals("B") && !activity.preferenceHelper.getSecondFile());
            String fileName = data.getString(stack ? "stack_file_name" : "app_file_name");
            ((TextView) view.findViewById(R.id.tvOtaFile)).setText(fileName);
            BufferedReader reader = new BufferedReader(new FileReader(new File(Environment.getExternalStorageDirectory()
                    + File.separator + getString(R.string.app_name) + "/" + fileName)));
            header = reader.readLine();
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith(":")) {
                    rows.add(line.substring(1));
                }
            }
            reader.close();
        } catch (Exception e) {
            L.e("" + e.getMessage());
            stop(getString(R.string.ota_no_file));
        }
        return view;
    }

    @Override
    public void onDestroy() {
        activity.unregisterReceiver(mGattUpdateReceiver);
        super.onDestroy();
    }

    /** Packet: 01, command, data length (LSB first), data, checksum of all before (LSB first), 17. */
    private void send(int cmd, String data) {
        command = cmd;
        String packet = String.format("01%02X", cmd) + BleUtil.getMSB(String.format("%04X", data.length() / 2)) + data;
        int sum = 0;
        for (byte b : BleUtil.hexStringToByteArray(packet)) {
            sum += b & 0xFF;
        }
        packet += BleUtil.getMSB(String.format("%04X", -sum & 0xFFFF)) + "17";
        activity.mBleBootService.write(BleUtil.hexStringToByteArray(packet));
    }

    /** Answer: 01, status, data length, data, checksum, 17; numbers in the data LSB first. */
    private void onAnswer(String answer) {
        String status = answer.substring(2, 4);
        String data = answer.substring(8, answer.length() - 6);
        if (!status.equals("00")) {
            stop(getString(R.string.ota_failed, String.format("%02X", command), status));
        } else if (command == ENTER) {
            // The device's silicon id (LSB first) and revision must match the file's header.
            if (!(BleUtil.getMSB(data.substring(0, 8)) + data.substring(8, 10)).equalsIgnoreCase(header.substring(0, 10))) {
                stop(getString(R.string.ota_wrong_device));
            } else {
                send(FLASH_SIZE, rows.get(0).substring(0, 2));
            }
        } else if (command == FLASH_SIZE) {
            firstRow = Integer.parseInt(BleUtil.getMSB(data.substring(0, 4)), 16);
            lastRow = Integer.parseInt(BleUtil.getMSB(data.substring(4, 8)), 16);
            sendRow();
        } else if (command == SEND_DATA) {
            sendRow();
        } else if (command == PROGRAM_ROW) {
            String row = rows.get(rowIndex);
            send(VERIFY_ROW, row.substring(0, 2) + BleUtil.getMSB(row.substring(2, 6)));
        } else if (command == VERIFY_ROW) {
            // The line's checksum plus its five header bytes is the checksum of the row's data.
            byte[] line = BleUtil.hexStringToByteArray(rows.get(rowIndex));
            int expected = line[line.length - 1];
            for (int i = 0; i < 5; i++) {
                expected += line[i];
            }
            if (Integer.parseInt(data, 16) != (expected & 0xFF)) {
                stop(getString(R.string.ota_verify_failed, rows.get(rowIndex).substring(2, 6)));
                return;
            }
            rowIndex++;
            offset = 0;
            int percent = rowIndex * 100 / rows.size();
            progressBar.setProgress(percent);
            progressBar.setProgressText(percent + "%");
            if (rowIndex < rows.size()) {
                sendRow();
            } else {
                send(VERIFY_CHECKSUM, "");
            }
        } else if (command == VERIFY_CHECKSUM) {
            if (data.equals("00")) {
                stop(getString(R.string.ota_checksum_failed));
            } else {
                // No answer comes to exit: the device restarts and drops the link.
                tvStatus.setText(R.string.ota_restarting);
                send(EXIT, "");
            }
        }
    }

    /** Sends the current row's data in chunks, the last one with the program row command. */
    private void sendRow() {
        String row = rows.get(rowIndex);
        int number = Integer.parseInt(row.substring(2, 6), 16);
        if (number < firstRow || number > lastRow) {
            stop(getString(R.string.ota_failed, String.format("%02X", PROGRAM_ROW), row.substring(2, 6)));
            return;
        }
        String rest = row.substring(10 + offset, row.length() - 2);
        if (rest.length() > PROGRAM_ROW_BYTES * 2) {
            String chunk = rest.substring(0, Math.min(rest.length(), SEND_DATA_BYTES * 2));
            offset += chunk.length();
            send(SEND_DATA, chunk);
        } else {
            send(PROGRAM_ROW, row.substring(0, 2) + BleUtil.getMSB(row.substring(2, 6)) + rest);
        }
    }

    private void stop(String message) {
        L.e(message);
        stopped = true;
        tvStatus.setText(message);
    }
}
