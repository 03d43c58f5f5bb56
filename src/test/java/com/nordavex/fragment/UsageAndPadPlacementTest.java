/*
 * Robolectric tests for the My usage chart, its interval seek bar and category picker, screens
 * left before the server answers, and pad placement online and offline. Records are put straight
 * onto the server with save_data.php requests, and record i carries maximum intensity i. bars()
 * reads the bar heights back out of the chart's data. slide() releases the seek bar the way a
 * finger would and then settles. pickerRow() finds a row in the category dialog that is open at
 * the moment.
 */
package com.nordavex.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.apputils.AppConstant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My usage from the records on the server, and pad placement. */
public class UsageAndPadPlacementTest extends ServerScreens {

    /** Uploads records with maximum intensity 1..n, as the app's upload does. */
    private void storeRecords(int n) throws Exception {
        for (int i = 1; i <= n; i++) {
            // Opening and closing the stream is enough to send the GET that stores record i with
            // db_id i and maxintensity i, so its bar height is i.
            new URL(server.baseUrl() + "/API3.0/save_data.php?user_id=&db_id=" + i + "&maxintensity=" + i).openStream().close();
        }
    }

    private List<Float> bars() {
        BarChart chart = main.findViewById(R.id.barChart);
        List<Float> heights = new ArrayList<>();
        // A cleared chart has null data and gives an empty list, so both no data and no bars read
        // as empty.
        if (chart.getData() != null) {
            // Only the first data set is read.
            BarDataSet set = chart.getData().getDataSets().get(0);
            for (int i = 0; i < set.getEntryCount(); i++) {
                heights.add(set.getEntryForIndex(i).getY());
            }
        }
        return heights;
    }

    /** Lets go of the interval seek bar at this progress. */
    private SeekBar slide(int progress) {
        SeekBar seekBar = main.findViewById(R.id.seekbar);
        seekBar.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, and the fragment acts on release, so the
        // test calls it by hand; settle then lets the server's reply be handled.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.settle();
        return seekBar;
    }

    /** The row of the open category picker that reads this name. */
    private View pickerRow(String name) {
        // The rows are TextViews inside llCategory of the latest dialog.
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.llCategory);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        // A missing category fails the test and names the category.
        throw new AssertionError("no category " + name);
    }

    @Test
    public void myUsageChartsTheLastRecordsWithTheirAverageAndPicksACategory() throws Exception {
        // The Knee record is stored before the 30 untagged ones, so it is the oldest and falls
        // outside the default view of the last five records.
        new URL(server.baseUrl() + "/API3.0/save_data.php?user_id=&body_part_name=Knee&maxintensity=40").openStream().close();
        storeRecords(30);
        openMain();
        tapRow("My usage");
        // The default interval shows records 26 to 30, whose average is (26+27+28+29+30)/5 = 140/5
        // = 28, hence "28.0%".
        assertEquals(List.of(26f, 27f, 28f, 29f, 30f), bars());
        assertEquals("28.0%", text(R.id.tvAvgMaxIntensity));
        BarChart chart = main.findViewById(R.id.barChart);
        String label = chart.getXAxis().getValueFormatter().getFormattedValue(0);
        // The label for x 0 has the shape of a date and a time on two lines, for example
        // "2020-01-31\n09:05".
        assertTrue(label.matches("\\d{4}-\\d\\d-\\d\\d\n\\d\\d:\\d\\d"));
        // Laying the chart out and drawing it on a bitmap canvas lets Robolectric's text history
        // show that both label lines are drawn as separate texts.
        chart.layout(0, 0, 600, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        List<String> drawn = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            drawn.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        assertTrue(drawn.containsAll(List.of(label.split("\n"))));

        // Releasing at 80 snaps the bar to 100, which shows the last 25 records.
        assertEquals(100, slide(80).getProgress());
        assertEquals(25, bars().size());

        tap(main.findViewById(R.id.etCategory));
        assertTrue(pickerRow("All").isSelected());
        // performClick returns false when a view has no click listener, so the FRONT and BACK rows
        // cannot be picked.
        assertFalse(pickerRow("FRONT").performClick());
        assertFalse(pickerRow("BACK").performClick());
        // Picking Knee closes the dialog, fills the field and keeps only the Knee record with its
        // height of 40.
        tap(pickerRow("Knee"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Knee", text(R.id.etCategory));
        assertEquals(List.of(40f), bars());
        tap(main.findViewById(R.id.etCategory));
        assertTrue(pickerRow("Knee").isSelected());
        assertFalse(pickerRow("All").isSelected());
    }

    @Test
    public void theIntervalBarSnapsToTheNearestOfFiveTenTwentyFiveAndAll() throws Exception {
        storeRecords(30);
        openMain();
        tapRow("My usage");
        // Each case reads {release at, snapped progress, bars}. The stops 0, 50, 100 and 150 show
        // 5, 10 and 25 records and then all 30. A midpoint snaps down: 25 goes to 0 and 26 goes to
        // 50, and in the same way 75 and 125 go down.
        int[][] cases = {{25, 0, 5}, {26, 50, 10}, {75, 50, 10}, {76, 100, 25}, {125, 100, 25}, {126, 150, 30}};
        for (int[] c : cases) {
            assertEquals(c[1], slide(c[0]).getProgress());
            assertEquals(c[2], bars().size());
        }
    }

    @Test
    public void myUsageShowsZerosWithoutRecordsAndWithoutTheServer() throws Exception {
        openMain();
        tapRow("My usage");
        // With no records the average shows as 0.0% and there are no bars.
        assertEquals("0.0%", text(R.id.tvAvgMaxIntensity));
        assertTrue(bars().isEmpty());
        storeRecords(2);
        // slide(0) reloads the chart, so the two new records of 1 and 2 are fetched and average
        // (1+2)/2 = 1.5%.
        slide(0);
        assertEquals("1.5%", text(R.id.tvAvgMaxIntensity));
        server.stop();
        // With the server stopped, the reload fails, the average falls back to 0.0% and the
        // chart's data is cleared to null.
        slide(150);
        assertEquals("0.0%", text(R.id.tvAvgMaxIntensity));
        assertNull(((BarChart) main.findViewById(R.id.barChart)).getData());
    }

    /** Opens a screen and goes back home before the server's answer is handled. */
    private void leaveBeforeTheAnswer(Runnable open) {
        open.run();
        // Running the transaction first attaches the screen before back is pressed, and running
        // the pop next removes it. Only then does settle deliver the server's answer, to a screen
        // that is no longer shown.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        host.settle();
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void screensLeftBeforeTheServerAnswersTakeTheAnswerQuietly() {
        openMain();
        // The first round leaves while the server answers and the second after it is stopped, so
        // both a reply and a failure arrive late.
        for (int round = 0; round < 2; round++) {
            leaveBeforeTheAnswer(main::launchChart);
            leaveBeforeTheAnswer(main::moveToPadPlacement);
            leaveBeforeTheAnswer(() -> main.getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, new VideoFragment()).commit());
            server.stop();
        }
    }

    /** Opens pad placement from home, with no device (as proceed anyway leaves it). */
    private PadPlacementFragment openPadPlacement() {
        // proceedAnyWay stands in for the no-device path. enableUIClickOfHomeFrg lets the pad
        // image on home respond to the tap.
        App.getInstance().proceedAnyWay = true;
        openMain();
        AppConstant.enableUIClickOfHomeFrg = true;
        tap(main.findViewById(R.id.imgPad));
        return (PadPlacementFragment) screen();
    }

    @Test
    public void padPlacementPagesThroughTheServersCategories() {
        // An image URL under the server's base URL shows the list came from the server.
        assertTrue(openPadPlacement().arrayList.get(0).imgUrl.startsWith(server.baseUrl()));
        assertEquals("Lower back", text(R.id.etCategory));
        assertEquals("Both pads level, either side of the spine", text(R.id.tvPadInfoTitle));
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.viewPagerCountDots)).getChildCount());
        // On the first of three pages Prev is hidden; after two taps on Next the last page hides
        // Next and shows Prev.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imgPrev).getVisibility());
        tap(main.findViewById(R.id.imgNext));
        tap(main.findViewById(R.id.imgNext));
        assertEquals("Pads across the painful area", text(R.id.tvPadInfoTitle));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imgNext).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgPrev).getVisibility());

        tap(main.findViewById(R.id.etCategory));
        tap(pickerRow("Knee"));
        assertEquals("Knee", text(R.id.etCategory));
        assertEquals("One pad each side of the knee", text(R.id.tvPadInfoTitle));
        // Knee has a single page, so Next is hidden from the start.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.viewPagerCountDots)).getChildCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imgNext).getVisibility());

        tap(main.findViewById(R.id.tvBtnImpPadInfo));
        // Online, the importance note loads from the device vendor's page.
        assertEquals("https://app.device-vendor.example/importance_note.html",
                shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview)).getLastLoadedUrl());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.imgClose));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // llleft is the back control of the title bar, and it returns to home.
        tap(main.llleft);
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void offlinePadPlacementUsesTheBundledListAndNote() {
        offline();
        // Offline, the bundled list is used, and its image URLs still point at the device vendor's
        // host.
        assertTrue(openPadPlacement().arrayList.get(0).imgUrl.startsWith("https://app.device-vendor.example/"));
        tap(main.findViewById(R.id.tvBtnImpPadInfo));
        assertEquals("file:///android_asset/importance_note.html",
                shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
