/*
 * Walks the app from launch through the tutorial, the scan and connection, and one session on the
 * device, printing each screen's description whenever it changes. Host launches and settles the
 * activities. show compares host.describe() with the last printed text, so a state that repeats is
 * printed once. System output is silenced during the run so that only these descriptions reach the
 * saved console stream. The finally block restores both streams, clears the server property and
 * stops the server, even when a step fails.
 */
package com.nordavex;

import android.app.Activity;
import android.view.View;

import com.nordavex.activities.SplashActivity;
import com.nordavex.stubs.StandInDevice;
import com.nordavex.stubs.VendorServer;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app as a new user would, from the launcher, with the
 * server stand-in and one stand-in device, and prints what each screen shows as it goes.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public final Host host = new Host();
    private String shown = "";
    /** The console: what the app and Robolectric print themselves is left out. */
    private final PrintStream console = System.out;
    private final PrintStream errors = System.err;

    private void show(String step) {
        String now = host.describe();
        if (!now.equals(shown)) {
            console.println("\n== " + step + "\n" + now);
            shown = now;
        }
    }

    private void run(long millis, String step) {
        // Advances in 1 s steps and shows after each; for example, run(6000, …) checks the screen
        // six times and prints only the changes.
        for (long done = 0; done < millis; done += 1000) {
            host.advance(1000);
            show(step);
        }
    }

    private void tap(int id, String step) {
        View view = host.top().findViewById(id);
        view.performClick();
        host.settle();
        show(step);
    }

    @Test
    public void start() throws Exception {
        VendorServer server = new VendorServer().start();
        System.setProperty("nordavex.server", server.baseUrl());
        StandInDevice device = StandInDevice.add("00:11:22:33:44:55", "Nordavex");
        // System.err goes to the same null stream, so output from the app and from Robolectric is
        // dropped until finally.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        System.setErr(System.out);
        try {
            host.start(SplashActivity.class);
            show("the launcher: the tutorial from the server");
            Activity splash = host.top();
            // Taps Next until its label reads FINISH or another activity has taken over; one more
            // tap on FINISH then starts the scan.
            while (host.top() == splash && !"FINISH".contentEquals(((android.widget.TextView) splash.findViewById(R.id.tvNext)).getText())) {
                tap(R.id.tvNext, "Next");
            }
            tap(R.id.tvNext, "FINISH: scanning for the device");
            run(6000, "the device is found: MainActivity connects");
            run(30000, "the home screen fills in from the device");
            device.pressButton();
            run(5000, "a session started on the device runs");
            tap(R.id.btnIncrease, "increase");
            run(1000, "increase");
            tap(R.id.btnPause, "pause");
            run(2000, "paused");
            tap(R.id.btnStop, "stop");
            run(6000, "stopped: the session record is read, stored and uploaded");
            console.println("\nrecords on the server: " + server.records());
        } finally {
            System.setOut(console);
            System.setErr(errors);
            System.clearProperty("nordavex.server");
            server.stop();
        }
    }
}
