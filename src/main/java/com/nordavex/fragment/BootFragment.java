/*
 * Runs a firmware update screen whose update button label selects the next step: a version check,
 * a download, or a switch of the device into boot mode. The check sends the stored firmware
 * version through HttpRequester, and onTaskCompleted fills the shared UpdateModel um and relabels
 * the button for download. Downloading runs DownloadFile tasks one after another, stack file then
 * app file for type B, feeding a notification and showProgress, which picks a bar from
 * um.file_type and isSecondFileDownloaded. After the last file the button offers the update, which
 * writes a one-byte command through MainActivity.write and has MainActivity show the boot screen.
 */
package com.nordavex.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.activities.BleService;
import com.nordavex.activities.MainActivity;
import com.nordavex.apputils.AppConstant;
import com.nordavex.apputils.AsyncTaskCompleteListener;
import com.nordavex.apputils.HttpRequester;
import com.nordavex.apputils.L;
import com.nordavex.apputils.ParseContent;
import com.nordavex.model.UpdateModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BootFragment extends Fragment implements AsyncTaskCompleteListener {

    public MainActivity activity;
    public UpdateModel um;
    public TextView tvFirmwareVersion, tvStackVersion, tvAvailableVersion, btnUpdate, stackPercentage, appPercentage;
    /**
     * Notification id for the current download; it is set to 2 for the second file of a type B
     * update and stays 2 afterwards.
     */
    int id = 1;
    private String className;
    private NotificationCompat.Builder build;
    private NotificationManager mNotifyManager;
    /**
     * True once the app file of a type B update has started; it sends progress to the bottom bar
     * and stops onPostExecute from starting a third download.
     */
    boolean isSecondFileDownloaded = false;
    private LinearLayout llprogressBarTop, llprogressBarBottom;
    private SeekBar mProgressTop, mProgressBottom;
    /**
     * Holds the package name once a download starts and serves as the channel id for both
     * notification builders.
     */
    private String CHANNEL_ID = "";

    /**
     * Deletes a tree depth first and ignores whether each child delete succeeds; the result is
     * only whether the top entry itself was removed, and false when it didn't exist. When
     * listFiles returns null, as for a plain file, it returns true without deleting anything.
     */
    public static boolean deleteDirectory(File file) {
        if (file.exists()) {
            File[] files = file.listFiles();
            if (null == files) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (file.delete());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, because its views, preferenceHelper and write are used
        // throughout.
        activity = (MainActivity) getActivity();
        activity.imgbattery.setVisibility(View.GONE);
        activity.imgblootuth.setVisibility(View.GONE);
        activity.llleft.setVisibility(View.VISIBLE);
        App.screen = App.SCREEN.BOOTFRAGMENT;
        // The arguments bundle must be present and carry className, which onCreateView compares
        // with HomeFragment's class name.
        className = getArguments().getString("className");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_firmware, container, false);

        // When the screen is opened from HomeFragment, HOME is recorded as the last screen.
        if (this.className.equalsIgnoreCase(HomeFragment.class.getName())) {
            App.lastscreen = App.SCREEN.HOME;
        }
        btnUpdate = view.findViewById(R.id.btnUpdate);
        tvFirmwareVersion = view.findViewById(R.id.tvFirmwareVersion);
        tvStackVersion = view.findViewById(R.id.tvStackVersion);
        tvAvailableVersion = view.findViewById(R.id.tvAvailableVersion);
        stackPercentage = view.findViewById(R.id.stackPercentage);
        appPercentage = view.findViewById(R.id.appPercentage);
        llprogressBarTop = view.findViewById(R.id.llprogress_bar_top);
        llprogressBarBottom = view.findViewById(R.id.llprogress_bar_bottom);
        mProgressTop = view.findViewById(R.id.upgrade_progress_bar_top);
        mProgressBottom = view.findViewById(R.id.upgrade_progress_bar_bottom);

        mProgressTop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consume touches so the user cannot move the progress bar.
                return true;
            }
        });
        mProgressBottom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consume touches so the user cannot move the progress bar.
                return true;
            }
        });
        tvFirmwareVersion.setText("Current firmware version: " + activity.preferenceHelper.getFirmwareVersion());
        tvStackVersion.setText("Current hardware version: " + activity.preferenceHelper.getHardwareVersion());

        // Both bars start hidden; DownloadFile and showProgress reveal the ones the update type
        // needs.
        mProgressTop.setVisibility(View.GONE);
        mProgressBottom.setVisibility(View.GONE);

        llprogressBarTop.setVisibility(View.GONE);
        llprogressBarBottom.setVisibility(View.GONE);

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button label is the state: its text is compared with the download, chkupdate
                // and update strings to pick a step.
                if (btnUpdate.getText().equals(getString(R.string.download))) {
                    if (AppConstant.isNetworkAvailable(getActivity())) {
                        // Without a model from a successful check, the tap does nothing.
                        if (um != null) {

                            File file = new File(Environment.getExternalStorageDirectory() + File.separator + getActivity().getResources().getString(R.string.app_name) + "/");
                            // The app-named folder on external storage is cleared first, so files
                            // from an earlier update don't stay beside the new ones.
                            deleteDirectory(file);
                            // Resetting the flag makes the next DownloadFile treat its file as the
                            // first one.
                            isSecondFileDownloaded = false;
                            btnUpdate.setText("Downloading");
                            CHANNEL_ID = getActivity().getApplicationContext().getPackageName();
                            mNotifyManager = (NotificationManager)
                                    getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                            build = new NotificationCompat.Builder(getActivity(), CHANNEL_ID);
                            build.setContentTitle("Download")
                                    .setContentText("Download in progress")
                                    .setOnlyAlertOnce(true)
                                    .setSmallIcon(R.mipmap.appicon);
                            // Type A fetches only the app file; every other type starts with the
                            // stack file, and for B onPostExecute then fetches the app file.
                            new DownloadFile().execute(um.file_type.equals("A") ? um.app_file_path : um.stack_file_path);
                        }
                    } else {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), "Internet not available", Snackbar.LENGTH_LONG).show();
                    }
                } else if (btnUpdate.getText().equals(getString(R.string.chkupdate))) {
                    AppConstant.showSimpleProgressDialog(getActivity());
                    Map<String, String> map = new HashMap<>();
                    map.put("url", "https://api.device-vendor.example/API3.0/check_verison.php?");
                    map.put("version_number", activity.preferenceHelper.getFirmwareVersion());
                    // This fragment is the listener, and onTaskCompleted handles only service code
                    // 7.
                    new HttpRequester(getActivity(), map, 7, true, BootFragment.this);
                } else if (btnUpdate.getText().equals(getString(R.string.update))) {

                    final Dialog dialogBootMode = new Dialog(getActivity());
                    dialogBootMode.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialogBootMode.setContentView(R.layout.dialog_bootmode);
                    dialogBootMode.setTitle(null);
                    // Back presses and outside taps can't dismiss the dialog; only its two buttons
                    // close it.
                    dialogBootMode.setCancelable(false);
                    dialogBootMode.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), android.R.color.transparent)));

                    TextView okButton = (TextView) dialogBootMode.findViewById(R.id.ok);
                    TextView cancelButton = (TextView) dialogBootMode.findViewById(R.id.cancel);

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogBootMode.dismiss();
                        }
                    });

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // When App already reports boot mode, OK does nothing and the dialog
                            // stays open.
                            if (!App.getInstance().isBootMode) {
                                byte[] bootMode = new byte[]{7};
                                // The one-byte command is written before navigating, and the
                                // second-file preference is reset to false.
                                activity.write(bootMode, BleService.COMMAND);
                                activity.preferenceHelper.putSecondFile(false);
                                dialogBootMode.dismiss();
                                activity.navigationToBootScreen();
                            }
                        }
                    });

                    dialogBootMode.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialogBootMode.show();
                }
            }
        });

        return view;
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode, ParseContent parseContent) {
        // The progress dialog opened by the check is removed whatever the outcome.
        AppConstant.removeSimpleProgressDialog();
        if (serviceCode == 7) {
            if (parseContent.isStatusOk(response)) {
                // The response is saved in preferences and then parsed back from there.
                activity.preferenceHelper.putUpdateResponce(response);
                try {
                    JSONObject jObj = new JSONObject(activity.preferenceHelper.getUpdateResponce());
                    JSONObject dataobject = jObj.getJSONObject("data");
                    // um is assigned before its fields are read, so a missing key leaves a partly
                    // filled model while the button and version text stay as they were.
                    um = new UpdateModel();
                    um.file_type = dataobject.getString("file_type");      //  S,B,A
                    um.version_name = dataobject.getString("version_name");
                    // Type B reads both name and path pairs, A only the app pair and S only the
                    // stack pair; any other type reads neither and still moves the button to
                    // download.
                    if (um.file_type.equals("B")) {
                        um.app_file_name = dataobject.getString("app_file_name");
                        um.app_file_path = dataobject.getString("app_file_path");
                        um.stack_file_name = dataobject.getString("stack_file_name");
                        um.stack_file_path = dataobject.getString("stack_file_path");
                    } else if (um.file_type.equals("A")) {
                        um.app_file_name = dataobject.getString("app_file_name");
                        um.app_file_path = dataobject.getString("app_file_path");
                    } else if (um.file_type.equals("S")) {
                        um.stack_file_name = dataobject.getString("stack_file_name");
                        um.stack_file_path = dataobject.getString("stack_file_path");
                    }
                    btnUpdate.setText(R.string.download);
                    tvAvailableVersion.setText(jObj.getString("message") + ":\n" + um.version_name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A status that isn't OK clears the offered version and shows the server message
                // in a dialog with a single OK button.
                tvAvailableVersion.setText("");
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("message");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(status + "");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onError() {
        AppConstant.removeSimpleProgressDialog();
        // The fragment may have no activity when the request fails, so the snackbar is shown only
        // when one is attached.
        if (getActivity() != null) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getResources().getString(R.string.nointernetconnection), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads one URL into the app-named folder on external storage; each task handles one file,
     * and onPostExecute starts the next task for type B.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {

        private String folder;
        private String fileName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The notification starts at 0 of 100 and the top bar is shown; for type A,
            // showProgress hides it again on the first update.
            build.setProgress(100, 0, false);
            mNotifyManager.notify(id, build.build());
            mProgressTop.setVisibility(View.VISIBLE);
            llprogressBarTop.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // The length comes from this first connection, while the bytes come from a second
                // stream opened by openStream.
                int lenghtOfFile = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // The file name is the text after the last slash, so a/b/c.bin gives c.bin.
                fileName = params[0].substring(params[0].lastIndexOf('/') + 1, params[0].length());
                folder = Environment.getExternalStorageDirectory() + File.separator + getActivity().getResources().getString(R.string.app_name) + "/";
                File directory = new File(folder);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                OutputStream output = new FileOutputStream(folder + fileName);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // No percentage without a length (-1 when the server sends none).
                    if (lenghtOfFile > 0) {
                        // total is a long, so total * 100 doesn't overflow; 512 of 2048 bytes
                        // publishes 25.
                        publishProgress((int) ((total * 100) / lenghtOfFile));
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                return "Downloaded at: " + folder + fileName;
            } catch (Exception e) {
                // Any exception falls through to the fallback message, which onPostExecute treats
                // as a failure because it lacks the Downloaded prefix.
                Log.e("Error: ", e.getMessage());
            }
            return "Something went wrong";
        }

        protected void onProgressUpdate(Integer... progress) {
            // Each percentage updates the notification and, through showProgress, the matching bar
            // and label.
            build.setProgress(100, progress[0], false);
            mNotifyManager.notify(id, build.build());

            showProgress((float) progress[0], 100f);

            super.onProgressUpdate(progress);

        }

        @Override
        protected void onPostExecute(String message) {
            // Log the result of the download

            L.e("" + message);
            build.setContentText("Download complete");
            // Removes the progress bar
            build.setProgress(0, 0, false);
            // The final state is posted and then cancelled at once, so no notification remains
            // after the download.
            mNotifyManager.notify(id, build.build());

            mNotifyManager.cancel(id);
            // A failed download offers the download again, not the update.
            if (!message.startsWith("Downloaded")) {
                btnUpdate.setText(R.string.download);
                Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
                return;
            }

            // The first file of a type B update starts the app file download under id 2 with a
            // fresh builder; the second pass, or any type A or S download, relabels the button for
            // the update.
            if (um.file_type.equals("B") && !isSecondFileDownloaded) {
                if (um != null) {
                    mProgressBottom.setVisibility(View.VISIBLE);
                    llprogressBarBottom.setVisibility(View.VISIBLE);

                    id = 2;

                    L.e("Second file dowload start");

                    // The flag is set before execute, so the new task's progress goes to the
                    // bottom bar and its completion ends the chain.
                    isSecondFileDownloaded = true;
                    CHANNEL_ID = getActivity().getApplicationContext().getPackageName();
                    build = new NotificationCompat.Builder(getActivity(), CHANNEL_ID);
                    build.setContentTitle("Download")
                            .setContentText("Download in progress")
                            .setOnlyAlertOnce(true)
                            .setSmallIcon(R.mipmap.appicon);

                    new DownloadFile().execute(um.app_file_path);
                }
            } else {
                btnUpdate.setText(R.string.update);
            }
        }
    }

    /**
     * Routes a percentage to a bar: the second B file and type A use the bottom bar and app label,
     * while type S and the first B file use the top bar and stack label, and S and A also hide the
     * other bar. With max 100 the label equals the progress, so 37 gives 37%.
     */
    private void showProgress(float progress, float max) {


        if (isSecondFileDownloaded) {
            mProgressBottom.setProgress((int) progress);
            mProgressBottom.setMax((int) max);
            appPercentage.setText((int) ((progress / max) * 100) + "%");
        } else if (um.file_type.equals("S")) {
            mProgressBottom.setVisibility(View.GONE);
            llprogressBarBottom.setVisibility(View.GONE);
            mProgressTop.setVisibility(View.VISIBLE);
            llprogressBarTop.setVisibility(View.VISIBLE);
            mProgressTop.setProgress((int) progress);
            mProgressTop.setMax((int) max);
            stackPercentage.setText((int) ((progress / max) * 100) + "%");
        } else if (um.file_type.equals("A")) {
            mProgressBottom.setVisibility(View.VISIBLE);
            llprogressBarBottom.setVisibility(View.VISIBLE);
            mProgressTop.setVisibility(View.GONE);
            llprogressBarTop.setVisibility(View.GONE);
            mProgressBottom.setProgress((int) progress);
            mProgressBottom.setMax((int) max);
            appPercentage.setText((int) ((progress / max) * 100) + "%");
        } else {
            mProgressTop.setProgress((int) progress);
            mProgressTop.setMax((int) max);
            stackPercentage.setText((int) ((progress / max) * 100) + "%");
        }
    }
}
