package com.nordavex;

import android.app.Application;

import com.nordavex.apputils.DatabaseHelper;
import com.nordavex.model.MyUsage;

/**
 * The application: one instance per process, holding the state that the screens, the services and
 * the session records share.
 */
public class App extends Application {

    public enum SCREEN {NONE, HOME, PADPLACEMENT, MYUSAGE, FAQ, BOOTFRAGMENT, TUTORIAL, USAGEINSTRUCTION, VIDEO}

    public static SCREEN screen = SCREEN.NONE;
    public static SCREEN lastscreen = SCREEN.NONE;

    private static App instance;

    public DatabaseHelper db;
    public MyUsage myUsage = new MyUsage();
    public String Intensity = "0 %";
    public String Serialnumber = "";
    public boolean isStart, isPause, isBootMode, isChecked, proceedAnyWay;
    public int mConnectionState;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        db = new DatabaseHelper(this);
    }
}
