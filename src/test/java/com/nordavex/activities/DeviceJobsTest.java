/*
 * Tests the app's Bluetooth paths end to end. They cover scanning and connecting, the home
 * screen's live values, the intensity and pause/stop controls and the error dialogs. They also
 * cover session records stored in the database and uploaded, and reconnection through the retry
 * scan and its device chooser. Each test adds one StandInDevice and usually opens MainActivity
 * through home(), which waits in app time for the reads; host, server, main and the screen helpers
 * are inherited from ServerScreens. Assertions check the device's own fields, broadcasts tagged
 * with a characteristic UUID, the views, the database and what the server received.
 */
package com.nordavex.activities;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.apputils.AppConstant;
import com.nordavex.apputils.BleUtil;
import com.nordavex.apputils.ParseContent;
import com.nordavex.fragment.HomeFragment;
import com.nordavex.fragment.MyUsageFragment;
import com.nordavex.fragment.ServerScreens;
import com.nordavex.model.MyUsage;
import com.nordavex.stubs.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens and services that talk to the device, against the stand-in device and server. */
public class DeviceJobsTest extends ServerScreens {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInDevice device;

    @Before
    public void addDevice() {
        device = StandInDevice.add("00:11:22:33:44:55", "Device A");
    }

    /** MainActivity opened for the device, as the Splash does, after waiting the given time. */
    private HomeFragment home(long millis) {
        Intent intent = new Intent(app, MainActivity.class);
        intent.putExtra(MainActivity.EXTRAS_DEVICE_ADDRESS, device.address);
        main = host.start(MainActivity.class, intent);
        host.advance(millis);
        return (HomeFragment) main.getFragment();
    }

    /** Home once every read and notification of the connection is done. */
    private HomeFragment home() {
        return home(30000);
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or the latest one was dismissed, so a test can assert that
        // a dialog closed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The actions BleService broadcast for a characteristic (by its UUID). */
    private List<String> broadcasts(Object uuid) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Compared case-insensitively against UUID.toString(); the order of broadcasting is
            // kept.
            if (uuid.toString().equalsIgnoreCase(intent.getStringExtra("com.nordavex.EXTRA_UUID"))) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    private int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** A session started on the device, 2 s at 0 % then 4 s at 3 %; its start by the device's clock. */
    private long sessionAtThreePercent(HomeFragment home) {
        long start = device.clock();
        device.pressButton();
        host.advance(2000);
        // Clicks come 300 ms apart, so the session lasts 2000 + 3 × 300 + 3100 = 6000 ms; the
        // upload's mean of 2.0 matches (2 × 0 + 4 × 3) / 6.
        for (int i = 0; i < 3; i++) {
            home.btnIncrease.performClick();
            host.advance(300);
        }
        host.advance(3100);
        return start;
    }

    @Test
    public void splashScanFindsTheDeviceAndMainActivityConnects() {
        SplashActivity splash = host.start(SplashActivity.class);
        splash.findViewById(R.id.tvSkip).performClick();
        host.advance(5500);
        main = (MainActivity) host.top();
        assertEquals(device.address, main.getIntent().getStringExtra(MainActivity.EXTRAS_DEVICE_ADDRESS));
        host.advance(24000);
        assertTrue(device.isLinked());
        assertEquals(BluetoothProfile.STATE_CONNECTED, App.getInstance().mConnectionState);
        assertEquals("SN334455", ((HomeFragment) main.getFragment()).tvSerialNumber.getText().toString());
    }

    @Test
    public void anAdvertisementWithASixteenBitServiceListIsReadToTheEnd() {
        // 27 bytes in total: a 16-bit UUID list (length 3, type 3), a 128-bit list (length 17,
        // type 7) holding SERVICE least significant bits first, and a complete local name (length
        // 4, type 9). That is 4 + 18 + 5 = 27, so the name is found only if parsing continues past
        // both lists.
        ByteBuffer record = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{3, 3, 0x0F, 0x18, 17, 7})
                .putLong(StandInDevice.SERVICE.getLeastSignificantBits()).putLong(StandInDevice.SERVICE.getMostSignificantBits())
                .put(new byte[]{4, 9, 'A', 'B', 'C'});
        BleUtil.BleAdvertisedData data = new BleUtil().parseAdertisedData(record.array());
        assertTrue(data.getUuids().contains(StandInDevice.SERVICE));
        assertEquals("ABC", data.getName());
    }

    @Test
    public void homeScreenFollowsTheDevice() {
        HomeFragment home = home();
        assertEquals("0 %", home.ivIntencity.getText().toString());
        assertEquals("SN334455", home.tvSerialNumber.getText().toString());
        assertEquals(R.mipmap.b80, image(main.imgbattery));
        assertEquals(1.0f, main.imgblootuth.getAlpha(), 0);
        // idle (mode 0) shows as paused: faded pause button, blinking time
        assertEquals(0.5f, home.btnPause.getAlpha(), 0);
        assertNotNull(home.ivTime.getAnimation());

        // The button press starts a session; after 3 s the timer reads 00:03, the pause button
        // turns solid and the blinking stops.
        device.pressButton();
        host.advance(3000);
        assertEquals("00:03", home.ivTime.getText().toString());
        assertEquals(1.0f, home.btnPause.getAlpha(), 0);
        assertNull(home.ivTime.getAnimation());
        assertTrue(App.getInstance().isStart);
    }

    @Test
    public void controlsReachTheDeviceOnlyOnceTheHardwareRevisionIsRead() {
        // At 3 s the gate is still closed, so these two clicks must send nothing, even after it
        // opens 21 s later.
        HomeFragment home = home(3000);
        assertFalse(AppConstant.enableUIClickOfHomeFrg);
        home.btnIncrease.performClick();
        home.btnPause.performClick();
        host.advance(21000);
        assertTrue(broadcasts(StandInDevice.COMMAND).isEmpty());
        assertTrue(AppConstant.enableUIClickOfHomeFrg);

        // From 0 %, +, + and − leave 1 %.
        device.pressButton();
        home.btnIncrease.performClick();
        host.advance(300);
        home.btnIncrease.performClick();
        host.advance(300);
        home.btnDecrease.performClick();
        host.advance(300);
        assertEquals("1 %", home.ivIntencity.getText().toString());

        // held: a step every 250 ms from the long-press timeout on, and one more on release
        home.btnIncrease.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Within those 600 ms, steps come at 0, 250 and 500 ms past the timeout, plus one on
        // release: 4 steps take 1 % to 5 %, and the device holds twice the percent, 10.
        host.advance(ViewConfiguration.getLongPressTimeout() + 600);
        home.btnIncrease.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        host.advance(1000);
        assertEquals(2 * 5, device.intensity);
        assertEquals("5 %", home.ivIntencity.getText().toString());

        // the limits: nothing is sent at "100 %" up or at "0 %" down
        device.intensity = 198;
        // 198 + 2 = 200 shows 100 %; sent counts the commands up to this point.
        home.btnIncrease.performClick();
        host.advance(500);
        assertEquals("100 %", home.ivIntencity.getText().toString());
        int sent = broadcasts(StandInDevice.COMMAND).size();
        // This increase at 100 % and the last decrease at 0 % send nothing, so only the decrease
        // from 2 to 0 adds a command.
        home.btnIncrease.performClick();
        device.intensity = 2;
        home.btnDecrease.performClick();
        host.advance(500);
        assertEquals("0 %", home.ivIntencity.getText().toString());
        home.btnDecrease.performClick();
        host.advance(500);
        assertEquals(sent + 1, broadcasts(StandInDevice.COMMAND).size());

        home.btnPause.performClick();
        host.advance(500);
        assertEquals(StandInDevice.PAUSED, device.mode);
        home.btnstop.performClick();
        host.advance(500);
        assertEquals(StandInDevice.FINISHED, device.mode);
        // Stopping also resets the device's session id to 0.
        assertEquals(0, device.sessionId);
    }

    @Test
    public void aHeldButtonStopsRepeatingWhenItsTouchIsCancelledOrTheScreenChanges() {
        HomeFragment home = home();
        device.pressButton();
        home.btnIncrease.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.advance(ViewConfiguration.getLongPressTimeout() + 600);
        home.btnIncrease.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // The cancel comes after repeating has begun, and the intensity must not move in the next
        // second.
        int held = device.intensity;
        host.advance(1000);
        assertEquals(held, device.intensity);

        home.btnDecrease.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.advance(ViewConfiguration.getLongPressTimeout() + 300);
        // Here the screen changes while the button is still held, with no up or cancel event; the
        // repeating must stop all the same.
        main.launchChart();
        host.settle();
        held = device.intensity;
        host.advance(1000);
        assertEquals(held, device.intensity);
    }

    @Test
    public void deviceErrorsOpenTheErrorDialogAndZeroHidesTheWarnings() {
        HomeFragment home = home();
        int[] messages = {R.string.e2, R.string.e3, R.string.e4, R.string.e5, R.string.e6, R.string.e7,
                R.string.e8, R.string.e9, R.string.e10};
        // Error codes 1 to 9 map to strings e2 to e10 (code n uses messages[n − 1]); each one
        // shows in tvErrorMsg with the top warning visible, and 100 ms lets the notification
        // arrive.
        for (int error = 1; error <= 9; error++) {
            device.setError(error);
            host.advance(100);
            assertEquals(main.getString(messages[error - 1]), text(dialog().getWindow().getDecorView(), R.id.tvErrorMsg));
            assertEquals(View.VISIBLE, home.imgWarningTop.getVisibility());
        }
        // Code 0 closes the dialog and hides both warnings: the top one becomes INVISIBLE and the
        // bottom one GONE.
        device.setError(0);
        host.advance(100);
        assertNull(dialog());
        assertEquals(View.INVISIBLE, home.imgWarningTop.getVisibility());
        assertEquals(View.GONE, home.imgWarningBottom.getVisibility());
    }

    @Test
    public void aSessionEndsAsAnUploadedRecordListedByMyUsage() {
        HomeFragment home = home();
        long start = sessionAtThreePercent(home);
        home.btnstop.performClick();
        // 3 s for reading the record from the device, storing it and uploading it.
        host.advance(3000);

        List<Map<String, String>> uploads = server.records();
        assertEquals(1, uploads.size());
        Map<String, String> upload = uploads.get(0);
        assertEquals("1", upload.get("session_id"));
        // Duration 6, max 3.0 and mean 2.0 all follow from sessionAtThreePercent's timing.
        assertEquals("6", upload.get("duration"));
        assertEquals("3.0", upload.get("maxintensity"));
        assertEquals("2.0", upload.get("meanintensity"));
        assertEquals("500.0", upload.get("meanimpedance"));
        assertEquals("" + start, upload.get("timestamp"));
        Cursor row = App.getInstance().db.getReadableDatabase().rawQuery(
                "SELECT id, maxintensity, isuploadedtolive FROM bodyrecord WHERE sessionid = ?", new String[]{"1"});
        assertTrue(row.moveToFirst());
        // The uploaded db_id is the row's id and isuploadedtolive is 1; the device's DATATOREAD
        // count is back to 0 once the record has been read.
        assertEquals(upload.get("db_id"), row.getString(0));
        assertEquals("3.0", row.getString(1));
        assertEquals("1", row.getString(2));
        assertEquals(0, device.read(StandInDevice.DATATOREAD)[0]);

        // The record then appears in My usage as an average max intensity of 3.0%.
        tapRow(main.getString(R.string.myusge));
        host.advance(500);
        assertTrue(screen() instanceof MyUsageFragment);
        assertEquals("3.0%", text(R.id.tvAvgMaxIntensity));
    }

    @Test
    public void aSuccessReplyWithoutTheRecordsIdSendsTheRecordNoMore() {
        main = openMain();
        MyUsage usage = new MyUsage();
        usage.sessionid = "9";
        App.getInstance().db.insertMyUsage(usage);
        // A record marked for upload, followed by a success reply that names no record id: nothing
        // more reaches the server after settling.
        App.getInstance().db.markForUpload(usage);
        main.mSessionServer.onTaskCompleted("{\"status\":\"success\"}", 1, new ParseContent());
        host.settle();
        assertTrue(server.records().isEmpty());
    }

    @Test
    public void aDatabaseUpgradeBuildsTheRecordTableAnew() {
        MyUsage usage = new MyUsage();
        usage.sessionid = "9";
        App.getInstance().db.insertMyUsage(usage);
        // An upgrade from 1 to 2 rebuilds the table, so it comes back empty.
        App.getInstance().db.onUpgrade(App.getInstance().db.getWritableDatabase(), 1, 2);
        assertEquals(0, App.getInstance().db.getReadableDatabase().rawQuery("SELECT * FROM bodyrecord", null).getCount());
    }

    @Test
    public void twoRecordsWaitingAtReconnectionEachFillTheirOwnRow() {
        long start = sessionAtThreePercent(home());
        device.dropLink();
        host.advance(500);
        // The link drops mid-session. While the app is away, the device ends the seen session 1,
        // runs a second session for 2 s and ends it, leaving 2 records to read.
        device.pressButton();   // the seen session ends on the device, a second one runs there alone
        device.pressButton();
        host.advance(2000);
        device.pressButton();
        assertEquals(2, device.read(StandInDevice.DATATOREAD)[0]);

        // Retry leads to the Splash, and Skip scans and reconnects; 30 s covers reading both
        // records.
        dialog().findViewById(R.id.retry).performClick();
        host.settle();
        host.top().findViewById(R.id.tvSkip).performClick();
        host.advance(30000);

        assertEquals(0, device.read(StandInDevice.DATATOREAD)[0]);
        Map<String, String> upload = null;
        // Takes the last upload with session_id 1; it and its database row must hold session 1's
        // values, not those of the second session.
        for (Map<String, String> record : server.records()) {
            if ("1".equals(record.get("session_id"))) {
                upload = record;
            }
        }
        assertNotNull(upload);
        assertEquals("6", upload.get("duration"));
        assertEquals("3.0", upload.get("maxintensity"));
        assertEquals("" + start, upload.get("timestamp"));
        Cursor row = App.getInstance().db.getReadableDatabase().rawQuery(
                "SELECT duration, maxintensity FROM bodyrecord WHERE sessionid = ?", new String[]{"1"});
        assertTrue(row.moveToFirst());
        assertEquals("6", row.getString(0));
        assertEquals("3.0", row.getString(1));
    }

    @Test
    public void aLostLinkOffersRetryWhichStartsTheSplashAgain() {
        home();
        device.dropLink();
        host.advance(500);
        assertFalse(AppConstant.enableUIClickOfHomeFrg);
        // Retry puts a new Splash on top, and Host destroys the finished MainActivity.
        dialog().findViewById(R.id.retry).performClick();
        host.settle();
        assertTrue(host.top() instanceof SplashActivity);
        assertTrue(main.isDestroyed());
    }

    @Test
    public void aWriteWithNoServiceRetriesByScanningAndTwoDevicesOpenTheChooser() {
        StandInDevice other = StandInDevice.add("00:11:22:33:44:66", "Device B");
        HomeFragment home = home();
        // Keeps the service's binder so the test can hand it back later, as a rebind would.
        IBinder binder = ReflectionHelpers.getField(main.mBleService, "mBinder");
        ServiceConnection connection = ReflectionHelpers.getField(main, "mServiceConnection");
        // With the service disconnected, the pause click finds no service and opens the retry
        // dialog.
        connection.onServiceDisconnected(null);
        home.btnPause.performClick();
        host.advance(300);
        dialog().findViewById(R.id.retry).performClick();
        connection.onServiceConnected(null, binder);   // the service is back, as Android rebinds it
        // 5.5 s of retry scanning finds both devices, so the MultipleDevice chooser opens with 2
        // rows.
        host.advance(5500);

        ListView devices = (ListView) dialog().findViewById(R.id.lvDevices);
        assertEquals(2, devices.getCount());
        // Rescan closes the chooser at once and scans again; row 1 is Device B, which is picked
        // and linked.
        dialog().findViewById(R.id.rescan).performClick();
        assertNull(dialog());
        host.advance(5500);
        devices = (ListView) dialog().findViewById(R.id.lvDevices);
        assertEquals("Device B\n" + other.address, devices.getItemAtPosition(1));
        shadowOf(devices).performItemClick(1);
        host.advance(3000);
        assertTrue(other.isLinked());
        host.advance(6000);   // the retry cleared the controls' gate; the hardware read sets it again

        // The second round ends with Cancel, which finishes MainActivity.
        connection.onServiceDisconnected(null);
        home.btnPause.performClick();
        host.advance(300);
        dialog().findViewById(R.id.retry).performClick();
        host.advance(5500);
        dialog().findViewById(R.id.cancel).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void leavingDuringTheRetryScanEndsTheScan() {
        HomeFragment home = home(8000);
        ((ServiceConnection) ReflectionHelpers.getField(main, "mServiceConnection")).onServiceDisconnected(null);
        home.btnPause.performClick();
        host.advance(300);
        dialog().findViewById(R.id.retry).performClick();
        // main finishes right after Retry; by 5.5 s no LE scan callback may remain on the adapter.
        main.finish();
        host.advance(5500);
        assertTrue(shadowOf(main.mBluetoothAdapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void theFirstFirmwareRevisionReadIsSentToTheServerOnce() {
        device.firmware = "1.0.2";
        home();
        // Only one push over all 30 s of reads, carrying 1.0.2 and the device name Android.
        List<Map<String, String>> pushes = server.pushes();
        assertEquals(1, pushes.size());
        assertEquals("1.0.2", pushes.get(0).get("version_number"));
        assertEquals("Android", pushes.get(0).get("device"));
    }

    @Test
    public void sessionIdIsMatchedAgainstTheStoredOneAndZeroEndsARunningSession() {
        home();
        device.pressButton();
        host.advance(1000);
        // The press stored session id 1; reading the session characteristic again finds the same
        // id and broadcasts PREVIOUS_SESSION.
        assertEquals("1", main.preferenceHelper.getSessionID());
        shadowOf(app).clearBroadcastIntents();
        main.mBleService.startReadSesstionChar();
        host.advance(6500);
        assertEquals("com.nordavex.PREVIOUS_SESSION", broadcasts(StandInDevice.SESSIONID).get(0));

        // A stored 7 no longer matches the device's 1, which gives NOT_MATCH_SESSION.
        main.preferenceHelper.putSessionID("7");
        shadowOf(app).clearBroadcastIntents();
        main.mBleService.startReadSesstionChar();
        host.advance(2000);
        assertEquals("com.nordavex.NOT_MATCH_SESSION", broadcasts(StandInDevice.SESSIONID).get(0));

        // the session ended on the device while the link was down: the reconnection reads 0
        device.dropLink();
        host.advance(500);
        device.pressButton();
        shadowOf(app).clearBroadcastIntents();
        // connect reconnects the dropped link, reads 0, and the app ends its session: END_SESSION
        // and isStart false.
        main.mBleService.connect(device.address);
        host.advance(3000);
        assertEquals("com.nordavex.END_SESSION", broadcasts(StandInDevice.SESSIONID).get(0));
        assertFalse(App.getInstance().isStart);
    }

    @Test
    public void connectingAgainToTheLinkedDeviceReusesItsClient() {
        home();
        shadowOf(app).clearBroadcastIntents();
        // A second connect to the address that is already linked must not open a new connection:
        // no ACTION_GATT_CONNECTED broadcast, and the link stays up.
        main.mBleService.connect(device.address);
        host.advance(1000);
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("com.nordavex.ACTION_GATT_CONNECTED".equals(intent.getAction()));
        }
        assertTrue(device.isLinked());
    }

    @Test
    public void batteryIconFollowsTheLevelInTenPercentBands() {
        home();
        // Bands of ten percent, rounding up: 5 and 10 show b10, 11 shows b20, 31 shows b40, and 91
        // and 100 show b100; each level gets 100 ms to arrive.
        int[][] bands = {{5, R.mipmap.b10}, {10, R.mipmap.b10}, {11, R.mipmap.b20}, {30, R.mipmap.b30},
                {31, R.mipmap.b40}, {50, R.mipmap.b50}, {60, R.mipmap.b60}, {70, R.mipmap.b70},
                {90, R.mipmap.b90}, {91, R.mipmap.b100}, {100, R.mipmap.b100}};
        for (int[] band : bands) {
            device.setBattery(band[0]);
            host.advance(100);
            assertEquals("battery " + band[0], band[1], image(main.imgbattery));
        }
    }

    @Test
    public void modeTwoRunsOtherModesPauseAndFourEndsTheSession() {
        HomeFragment home = home();
        device.pressButton();
        host.advance(500);
        // Right after the press the session runs with isPause false. Pausing fades the button,
        // starts the blinking and freezes the timer for 2 s; pausing again resumes, and stop
        // clears isStart while the stored session id stays 1.
        assertFalse(App.getInstance().isPause);
        home.btnPause.performClick();
        host.advance(1500);
        assertTrue(App.getInstance().isPause);
        assertEquals(0.5f, home.btnPause.getAlpha(), 0);
        assertNotNull(home.ivTime.getAnimation());
        String time = home.ivTime.getText().toString();
        host.advance(2000);
        assertEquals(time, home.ivTime.getText().toString());
        home.btnPause.performClick();
        host.advance(500);
        assertFalse(App.getInstance().isPause);
        assertTrue(App.getInstance().isStart);
        home.btnstop.performClick();
        host.advance(500);
        assertFalse(App.getInstance().isStart);
        assertTrue(main.preferenceHelper.getSessionID().equals("1"));
    }
}
