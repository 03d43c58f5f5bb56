/*
 * Tests the over-the-air firmware update as a user meets it. The flow covers the check against
 * VendorServer's release and the download of the stack and application files into the app's
 * external folder. It then covers the confirmation that puts the StandInDevice into
 * StandInBootloaderMode, and the row-by-row programming checked against StandInBootloader. setUp
 * adds one device and starts a fresh server whose base URL goes into the nordavex.server system
 * property, which tearDown clears again. downloadAndUpdate builds on check, while program drives
 * FirmwareUpdateActivity directly with a prepared file and a stored update reply.
 */
package com.nordavex.OTAFirmwareUpdate;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordavex.App;
import com.nordavex.Host;
import com.nordavex.R;
import com.nordavex.activities.BluetoothLeService;
import com.nordavex.activities.FirmwareUpdateActivity;
import com.nordavex.activities.MainActivity;
import com.nordavex.activities.SplashActivity;
import com.nordavex.apputils.BleUtil;
import com.nordavex.apputils.PreferenceHelper;
import com.nordavex.fragment.BootFragment;
import com.nordavex.stubs.StandInBootloader;
import com.nordavex.stubs.StandInBootloaderMode;
import com.nordavex.stubs.StandInDevice;
import com.nordavex.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Rule
    public final Host host = new Host();
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    /**
     * The release the default server offers; downloads and programmed rows are compared with these
     * files byte for byte.
     */
    private final File release = new File("stubs/server/data/firmware/1.1.0");
    private File folder;
    private VendorServer server;
    private StandInDevice device;

    @Before
    public void setUp() throws Exception {
        device = StandInDevice.add("00:11:22:33:44:55", "Device A");
        server = new VendorServer().start();
        System.setProperty("nordavex.server", server.baseUrl());
        // Where downloads are expected: a folder named after the app, under external storage.
        folder = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    @After
    public void tearDown() {
        System.clearProperty("nordavex.server");
        // Null when a test has already stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    /** Home with the device linked and read, then the menu's "Check for update" and its Check. */
    private BootFragment check() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MainActivity.EXTRAS_DEVICE_ADDRESS, device.address);
        MainActivity main = host.start(MainActivity.class, intent);
        // Gives the connection 8 s of app time for its reads before the menu is used.
        host.advance(8000);
        // The menu entry is located by its exact text inside the left menu frame.
        find(main.findViewById(R.id.menu_frame_left), "Check for update").performClick();
        host.settle();
        BootFragment boot = (BootFragment) main.getFragment();
        // On this screen the same button advances through Check, Download and Update; this first
        // click is the Check.
        boot.btnUpdate.performClick();
        host.settle();
        return boot;
    }

    /** Check, Download, Update and its confirmation, as a user does. */
    private void downloadAndUpdate() throws Exception {
        BootFragment boot = check();
        assertEquals("Current firmware version: 1.0.0", boot.tvFirmwareVersion.getText().toString());
        assertEquals("A new firmware version is available:\n1.1.0", boot.tvAvailableVersion.getText().toString());
        // Second click: Download.
        boot.btnUpdate.performClick();
        host.settle();
        assertEquals("Update", boot.btnUpdate.getText().toString());
        for (String name : new String[]{"stack_1.1.0.cyacd", "app_1.1.0.cyacd"}) {
            // Each downloaded file must equal the release file byte for byte; the file name serves
            // as the failure message.
            assertArrayEquals(name, Files.readAllBytes(new File(release, name).toPath()), Files.readAllBytes(new File(folder, name).toPath()));
        }
        // Third click: Update opens a confirmation, and its ok button must be clicked before
        // settling.
        boot.btnUpdate.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        host.settle();
    }

    @Test
    public void checkDownloadsBothFilesAndUpdatePutsTheDeviceInBootMode() throws Exception {
        downloadAndUpdate();
        assertTrue(host.top() instanceof FirmwareUpdateActivity);
        assertTrue(StandInDevice.at(device.address) instanceof StandInBootloaderMode);
    }

    @Test
    public void aBUpdateProgramsTheStackThenTheApplicationAndEndsAtTheSplash() throws Exception {
        downloadAndUpdate();
        // 10 s for finding the bootloader and programming both files.
        host.advance(10000);
        StandInBootloader bootloader = StandInBootloaderMode.bootloaders.get(device.address);
        int rows = 0;
        for (String name : new String[]{"stack_1.1.0.cyacd", "app_1.1.0.cyacd"}) {
            for (String line : Files.readAllLines(new File(release, name).toPath())) {
                // Only lines starting with ':' are rows. After hex decoding, bytes 1 and 2 give
                // the row number, and bytes 5 up to but excluding the last are the data the
                // bootloader must hold for that row.
                if (line.startsWith(":")) {
                    byte[] row = BleUtil.hexStringToByteArray(line.substring(1));
                    assertArrayEquals(line, java.util.Arrays.copyOfRange(row, 5, row.length - 1),
                            bootloader.rows.get((row[1] & 0xFF) << 8 | row[2] & 0xFF));
                    rows++;
                }
            }
        }
        // Equal counts rule out rows beyond those in the two files.
        assertEquals(rows, bootloader.rows.size());
        // The device ends in application mode, back as the same StandInDevice object, with boot
        // mode off in the app and SplashActivity on top.
        assertTrue(bootloader.application);
        assertFalse(App.getInstance().isBootMode);
        assertTrue(StandInDevice.at(device.address) == device);
        assertTrue(host.describe(), host.top() instanceof SplashActivity);
    }

    @Test
    public void leavingBeforeABootloaderIsFoundStopsTheScanAndTheService() {
        // From here on unbindService throws IllegalArgumentException; leaving must still end the
        // LE scan and stop BluetoothLeService.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirmwareUpdateActivity.class);
        FirmwareUpdateActivity update = host.start(FirmwareUpdateActivity.class, intent.putExtra("from", "main"));
        // Finishes 2.5 s in, before any bootloader has been found; the next 3 s let any pending
        // scan timer fire.
        host.advance(2500);
        update.finish();
        host.advance(3000);
        assertTrue(shadowOf(update.mBluetoothAdapter).getLeScanCallbacks().isEmpty());
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadOffersTheDownloadAgainNotTheUpdate() {
        BootFragment boot = check();
        // Stopping the server before the Download click makes the download fail; setting it to
        // null keeps tearDown from stopping it a second time.
        server.stop();
        server = null;
        boot.btnUpdate.performClick();
        host.settle();
        assertEquals("Download", boot.btnUpdate.getText().toString());
    }

    @Test
    public void anUpToDateDeviceIsToldSoAndOfferedNoDownload() {
        // The same version as the release, so the check finds nothing newer.
        device.firmware = "1.1.0";
        BootFragment boot = check();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your firmware is up to date", shadowOf(dialog).getTitle().toString());
        assertEquals("Check for update", boot.btnUpdate.getText().toString());
    }

    @Test
    public void aStackOnlyReleaseDownloadsItsStackFile() throws Exception {
        File root = temp.newFolder();
        File stack = new File("stubs/server/data/firmware/1.0.1/stack_1.0.1.cyacd");
        for (File file : new File[]{new File("stubs/server/data/cms_pages.json"), stack}) {
            // Keeps each path below stubs/server/data/, e.g. firmware/1.0.1/stack_1.0.1.cyacd, so
            // the new root has the same layout but holds only this release.
            File copy = new File(root, file.getPath().substring("stubs/server/data/".length()));
            copy.getParentFile().mkdirs();
            Files.copy(file.toPath(), copy.toPath());
        }
        server.stop();
        // Restarts the server on the reduced root and points the property at its new URL.
        server = new VendorServer(root).start();
        System.setProperty("nordavex.server", server.baseUrl());
        BootFragment boot = check();
        boot.btnUpdate.performClick();
        host.settle();
        assertEquals("Update", boot.btnUpdate.getText().toString());
        assertArrayEquals(Files.readAllBytes(stack.toPath()), Files.readAllBytes(new File(folder, stack.getName()).toPath()));
    }

    /** The OTA screen run on the application file with one line replaced; its message. */
    private String program(int index, String line) throws Exception {
        // Replaces one line of the application file and saves the result as app.cyacd in the
        // download folder. It then stores an update reply of file type A naming that file, so the
        // screen programs it with no check or download first.
        List<String> lines = Files.readAllLines(new File(release, "app_1.1.0.cyacd").toPath());
        lines.set(index, line);
        folder.mkdirs();
        Files.write(new File(folder, "app.cyacd").toPath(), lines);
        new PreferenceHelper(RuntimeEnvironment.getApplication()).putUpdateResponce(
                "{\"status\":\"success\",\"data\":{\"file_type\":\"A\",\"app_file_name\":\"app.cyacd\"}}");
        device.write(StandInDevice.COMMAND, new byte[]{7});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirmwareUpdateActivity.class);
        FirmwareUpdateActivity activity = host.start(FirmwareUpdateActivity.class, intent.putExtra("from", "main"));
        // 4 s for scanning and programming; the screen must still be open, which means it stopped
        // on a message rather than finishing.
        host.advance(4000);
        assertFalse(activity.isFinishing());
        String message = ((TextView) activity.findViewById(R.id.tvOtaStatus)).getText().toString();
        // Finished and settled so that a second call opens a fresh screen.
        activity.finish();
        host.settle();
        return message;
    }

    @Test
    public void aFileForAnotherChipOrARowThatDoesNotVerifyStopsWithoutResult() throws Exception {
        assertEquals("The firmware file is not for this device.", program(0, "4E56A0021100"));
        assertTrue(StandInBootloaderMode.bootloaders.get(device.address).rows.isEmpty());
        String line = Files.readAllLines(new File(release, "app_1.1.0.cyacd").toPath()).get(2);
        // Flips the hex digit at index 20: a '0' becomes '1' and anything else becomes '0'. Index
        // 0 is ':' and indexes 1 to 10 are the five header bytes, so index 20 falls in data byte
        // 9, and the row fails verification.
        String corrupt = line.substring(0, 20) + (line.charAt(20) == '0' ? '1' : '0') + line.substring(21);
        assertEquals("Update stopped: row 0061 did not verify.", program(2, corrupt));
    }

    /**
     * Depth-first search for a TextView whose text matches exactly; returns null if there is none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
