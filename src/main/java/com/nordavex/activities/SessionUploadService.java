/*
 * Drains the records kept in App's database to the server in a chain. uploadData sends the fields
 * of whatever record db.getRecord() returns through HttpRequester, with this as the listener.
 * onTaskCompleted marks the record by the db_id read from the reply and calls uploadData again, so
 * the next upload starts only after the previous reply. The chain ends when getRecord returns
 * null. Clients reach the service through LocalBinder, and mBound reflects the bind state.
 */
package com.nordavex.activities;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.nordavex.App;
import com.nordavex.apputils.AsyncTaskCompleteListener;
import com.nordavex.apputils.HttpRequester;
import com.nordavex.apputils.L;
import com.nordavex.apputils.ParseContent;
import com.nordavex.apputils.PreferenceHelper;
import com.nordavex.model.MyUsage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads locally stored session records to the server, one record at a time.
 */
public class SessionUploadService extends Service implements AsyncTaskCompleteListener {


    private final IBinder mBinder = new LocalBinder();
    public boolean mBound;

    @Override
    public void onCreate() {
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.e("");
        // START_NOT_STICKY: the system does not recreate the service after killing it. Uploading
        // starts only from uploadData calls made by a bound client.
        return START_NOT_STICKY;
    }


    public class LocalBinder extends Binder {
        /**
         * Returns a reference to this service
         */

        public SessionUploadService getService() {
            return SessionUploadService.this;
        }
    }

    public void uploadData() {
        MyUsage myUsage = App.getInstance().db.getRecord();
        if (myUsage != null) {
            L.e("");
            L.e("SessionUploadService uploading data");
            Map<String, String> map = new HashMap<>();
            map.put("url", "https://app.vendor.example/API3.0/save_data.php?");
            map.put("user_id", new PreferenceHelper(getApplicationContext()).getUserId());
            map.put("duration", myUsage.duration);
            map.put("serialnumber", myUsage.serialnumber);
            map.put("session_id", myUsage.sessionid);
            // onTaskCompleted reads db_id back from the reply's data object to mark the local
            // record, so this value links each request to its record.
            map.put("db_id", myUsage.id + "");
            map.put("meanintensity", myUsage.meanintensity);
            map.put("maxintensity", myUsage.maxintensity);
            map.put("meanimpedance", myUsage.meanimpedance);
            map.put("timestamp", myUsage.timestamp);
            map.put("total_time_used_in_app", "" + new PreferenceHelper(getApplicationContext()).getTotalUsed());

            // Service code 1 and this listener are passed on, so the result comes back through
            // onTaskCompleted or onError.
            new HttpRequester(getApplicationContext(), map, 1, true, this);
        } else
            L.e("SessionUploadService myUsage null");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode, ParseContent parseContent) {
        // A failed status, a reply without the echoed db_id, or onError ends the chain. Records
        // left behind wait for the next uploadData call.
        if (parseContent.isStatusOk(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response).getJSONObject("data");
                //data uploaded, update the local record
                App.getInstance().db.uploadedRecordToLive(jsonObject.getInt("db_id") + "");
                // A call from the completion callback rather than a loop. Each record is sent only
                // after the previous one was marked, and the chain stops once getRecord returns
                // null.
                uploadData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError() {
    }

}
