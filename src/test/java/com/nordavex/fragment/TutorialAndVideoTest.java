/*
 * Robolectric tests for the splash tutorial, what happens when the splash's scan finds no device,
 * the video list with its external intents, and the usage instructions page. Each test works
 * through the inherited host, server and main fields. A tutorial ends in assertScanOpensMain,
 * which runs the clock on past the scan and then checks the home screen that MainActivity opens
 * with no device. One test swaps the running server for a VendorServer over an empty folder and
 * points the app at it through the "nordavex.server" system property.
 */
package com.nordavex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.activities.MainActivity;
import com.nordavex.activities.SplashActivity;
import com.nordavex.stubs.VendorServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tutorial, the video list and the usage instructions. */
public class TutorialAndVideoTest extends ServerScreens {

    /**
     * Gives each test a fresh empty directory, so a VendorServer rooted there serves no tutorial
     * images.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** After Skip or FINISH the Splash scans; with no device it opens MainActivity's home anyway. */
    private void assertScanOpensMain() {
        Activity splash = host.top();
        // Moving the clock on by 5000 ms lets the splash's scan run out without finding a device.
        host.advance(5000);
        assertTrue(splash.isDestroyed());
        main = (MainActivity) host.top();
        // proceedAnyWay set and no device address extra together show that home was opened on the
        // no-device path.
        assertTrue(App.getInstance().proceedAnyWay);
        assertFalse(main.getIntent().hasExtra(MainActivity.EXTRAS_DEVICE_ADDRESS));
        assertTrue(screen() instanceof HomeFragment);
        // With no device there is no intensity to show, so the label reads "0 %".
        assertEquals("0 %", text(R.id.ivIntencity));
    }

    @Test
    public void tutorialPagesThroughTheServersImagesAndFinishGoesOnToTheScan() {
        Activity splash = host.start(SplashActivity.class);
        ViewPager pager = splash.findViewById(R.id.pager_introduction);
        // The pager and the dot row both hold three entries, one for each image.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) splash.findViewById(R.id.viewPagerCountDots)).getChildCount());
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
        TextView next = splash.findViewById(R.id.tvNext);
        // The first tap moves to page 1 and the label stays NEXT; the second reaches the last page
        // and the label becomes FINISH; the third leaves the tutorial.
        tap(next);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("NEXT", next.getText().toString());
        tap(next);
        assertEquals("FINISH", next.getText().toString());
        tap(next);
        assertScanOpensMain();
        // Shown inside MainActivity rather than the splash, the tutorial hides its Skip button.
        show(new TutorialFragment());
        assertEquals(View.GONE, main.findViewById(R.id.tvSkip).getVisibility());
    }

    @Test
    public void withoutTheServerTheTutorialGoesStraightOnToTheScan() {
        // The server is stopped before the splash starts, so no tutorial can load and the splash
        // goes straight on to the scan.
        server.stop();
        host.start(SplashActivity.class);
        assertScanOpensMain();
    }

    @Test
    public void whenTheServerHasNoTutorialSkipGoesOnToTheScan() throws Exception {
        // The old server is stopped first, then replaced, and the property is set before the
        // splash starts so that the app asks the new, empty server.
        server.stop();
        server = new VendorServer(folder.getRoot()).start();
        System.setProperty("nordavex.server", server.baseUrl());
        Activity splash = host.start(SplashActivity.class);
        assertEquals(0, ((ViewPager) splash.findViewById(R.id.pager_introduction)).getAdapter().getCount());
        host.advance(5000);
        // With an empty tutorial the splash is still on top after 5000 ms, so only Skip moves on
        // to the scan.
        assertTrue(host.top() instanceof SplashActivity);
        tap(splash.findViewById(R.id.tvSkip));
        assertScanOpensMain();
    }

    @Test
    public void videosOpenInTheVideoAppElseTheBrowserAndUsageInstructionsShow() {
        openMain();
        show(new VideoFragment());
        RecyclerView list = main.findViewById(R.id.rvVideo);
        assertEquals("Getting started", text(list.getChildAt(0), R.id.tvTitle));
        assertEquals("Placing the pads", text(list.getChildAt(1), R.id.tvTitle));
        tap(list.getChildAt(1));
        // host.external records launched intents; the newest one is the vnd.youtube URI built from
        // the video's id.
        assertEquals("vnd.youtube:pads0000002", host.external.get(host.external.size() - 1).getDataString());

        // Registers a browser for the http form of the first video's URL only.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=start000001"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, so the vnd.youtube intent fails and only this http URL can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(list.getChildAt(0));
        assertEquals(web.getData(), host.external.get(host.external.size() - 1).getData());
        // Back from the video list, once the pending work has settled, returns to home.
        main.onBackPressed();
        host.settle();
        assertTrue(screen() instanceof HomeFragment);

        show(new UsageInstructionsFragment());
        assertEquals("https://app.sample-vendor.example/usage.php", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        // llleft is the back control of the title bar, and it returns to home.
        tap(main.llleft);
        assertTrue(screen() instanceof HomeFragment);
    }
}
