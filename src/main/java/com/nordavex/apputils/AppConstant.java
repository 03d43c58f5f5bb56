package com.nordavex.apputils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * App-wide flags and small helpers the screens share.
 */
public class AppConstant {

    /**
     * Home screen controls and the menu work only while this is true. BleService sets it when the
     * hardware revision arrives; connection errors clear it.
     */
    public static boolean enableUIClickOfHomeFrg = false;

    private static Dialog progressDialog;

    /**
     * Shows a spinner that cannot be cancelled. One at a time: while one shows, another call does
     * nothing.
     */
    public static void showSimpleProgressDialog(Context context) {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        try {
            progressDialog = ProgressDialog.show(context, null, null, true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeSimpleProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return BleUtil.checkNetwork(context);
    }

    /**
     * The text of a bundled asset, or null when it cannot be read.
     */
    public static String loadJSONFromAsset(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
