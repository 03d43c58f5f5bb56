/*
 * Shows a user's usage records as a bar chart of maximum intensity per record, next to the average
 * maximum intensity. A seek bar picks how many recent records to load (5, 10, 25 or All), and a
 * category dialog picks a body area; both end in getData, which sends the user id, that count and
 * the body part name. The reply comes back in onTaskCompleted, or in onError on failure. On
 * success barDataList and avgMaxIntensity are rebuilt, then setData fills the text and
 * setDatatoChart redraws the chart. lastRecordSize and selectedCat are kept as shared state, so
 * changing one filter reloads with the other filter unchanged.
 */
package com.nordavex.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordavex.App;
import com.nordavex.DialogFragment.CategoryDialogFragment;
import com.nordavex.R;
import com.nordavex.activities.MainActivity;
import com.nordavex.apputils.AppConstant;
import com.nordavex.apputils.AsyncTaskCompleteListener;
import com.nordavex.apputils.HttpRequester;
import com.nordavex.apputils.L;
import com.nordavex.apputils.ParseContent;
import com.nordavex.apputils.PreferenceHelper;
import com.nordavex.customecomponent.SeekbarWithIntervals;
import com.nordavex.model.Category;
import com.nordavex.model.MyBarData;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUsageFragment extends Fragment implements AsyncTaskCompleteListener, CategoryDialogFragment.SelectCategory {

    private BarChart chart;

    public MainActivity activity;
    public ArrayList<Category> categoryList = new ArrayList<>();
    public TextView etCategory;
    /**
     * Record count last chosen on the seek bar, reused by setOnclickitem so that a category change
     * keeps the same count.
     */
    public String lastRecordSize = "5";
    /**
     * Latest seek bar progress, written while dragging and read when the touch ends to pick the
     * snap position.
     */
    public int progressin = 0;
    /**
     * Owned by this fragment and rebuilt on each successful reply; index i here is x value i on
     * the chart.
     */
    ArrayList<MyBarData> barDataList = new ArrayList<>();

    public String avgPostPain, avgPrePain, avgMaxIntensity;

    /**
     * Four seek bar labels, in the same order as the record counts chosen in onStopTrackingTouch
     * for positions 0, 50, 100 and 150.
     */
    private List<String> getIntervals() {
        List<String> s = new ArrayList<String>() {
            {
                add("5");
                add("10");
                add("25");
                add("All");
            }
        };
        return s;
    }

    /**
     * Shows a progress dialog, which the two callbacks close, and then starts the request with
     * this fragment as the listener. Reads selectedCat, so it must not run before selectedCat is
     * assigned.
     */
    public void getData(String lastRecordSize) {
        AppConstant.showSimpleProgressDialog(getActivity());
        Map<String, String> map = new HashMap<>();
        map.put("url", "https://app.sample-service.example/API3.0/data_list.php?");
        map.put("user_id", new PreferenceHelper(getActivity()).getUserId());
        // "All" is compared ignoring case and sent as an empty last_record value; any other label
        // is sent as the number itself.
        if (lastRecordSize.equalsIgnoreCase("All")) {
            map.put("last_record", "");
        } else {
            map.put("last_record", lastRecordSize);
        }
        // The picked body area narrows the records; "All" (no type) is sent as an empty name.
        map.put("body_part_name", selectedCat.type.isEmpty() ? "" : selectedCat.name);
        new HttpRequester(getActivity(), map, 1, true, this);
    }

    TextView tvAvgPreTreatment, tvAvgMaxIntensity, tvAvgPostTreatment;

    private ImageView imgPad;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_myusage, container, false);

        App.screen = App.SCREEN.MYUSAGE;
        activity = ((MainActivity) getActivity());
        activity.imgbattery.setVisibility(View.GONE);

        chart = v.findViewById(R.id.barChart);
        tvAvgMaxIntensity = v.findViewById(R.id.tvAvgMaxIntensity);
        tvAvgPostTreatment = v.findViewById(R.id.tvAvgPostTreatment);
        tvAvgPreTreatment = v.findViewById(R.id.tvAvgPreTreatment);
        etCategory = v.findViewById(R.id.etCategory);

        activity.llleft.setVisibility(View.VISIBLE);
        imgPad = v.findViewById(R.id.imgPad);

        // The list is a field, so it outlives the view; clearing it stops entries from being added
        // twice when the view is created again.
        categoryList.clear();
        // "All" starts selected and becomes selectedCat, so the first load below is not filtered
        // by body area.
        Category category = new Category();
        category.name = getString(R.string.all);
        category.isEnable = true;
        category.isSelected = true;
        selectedCat = category;
        categoryList.add(category);

        List<String> items = Arrays.asList(getResources().getStringArray(R.array.front));
        List<String> items1 = Arrays.asList(getResources().getStringArray(R.array.back));

        // The FRONT and BACK entries are disabled headers with no type; only the items listed
        // under them get a type.
        Category category1 = new Category();
        category1.name = "FRONT";
        category1.isEnable = false;
        category1.isSelected = false;
        categoryList.add(category1);

        for (int i = 0; i < items.size(); i++) {
            Category category2 = new Category();
            category2.name = items.get(i);
            category2.isEnable = true;
            category2.isSelected = false;
            category2.type = "FRONT";
            categoryList.add(category2);
        }

        Category category3 = new Category();
        category3.name = "BACK";
        category3.isEnable = false;
        category3.isSelected = false;
        categoryList.add(category3);

        for (int i = 0; i < items1.size(); i++) {
            Category category2 = new Category();
            category2.name = items1.get(i);
            category2.isEnable = true;
            category2.isSelected = false;
            category2.type = "BACK";
            categoryList.add(category2);
        }


        etCategory.setOnClickListener(v1 -> {

            FragmentManager fm = getChildFragmentManager();
            // The dialog receives the same categoryList instance, and setOnclickitem later changes
            // the selection flags on it.
            CategoryDialogFragment categoryDialogFragment=new CategoryDialogFragment(MyUsageFragment.this, categoryList);
            categoryDialogFragment.show(fm, "select_user");

        });

        SeekbarWithIntervals seekbarWithIntervals = v.findViewById(R.id.seekbarWithIntervals);
        seekbarWithIntervals.setIntervals(getIntervals());
        // Bar width 0.3 and group space 0.4 give setDatatoChart a group width of 1 × (0.3 + 0) +
        // 0.4 = 0.7.
        barWidth = 0.3f;
        barSpace = 0f;
        groupSpace = 0.4f;
        lastRecordSize = "5";
        // Runs after selectedCat is set above; getData reads selectedCat.type, which would fail on
        // a null selectedCat.
        getData("5");

        seekbarWithIntervals.setProgress(0);
        seekbarWithIntervals.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Calling setProgress in onStopTrackingTouch also arrives here, so progressin ends
                // at the snapped value.
                MyUsageFragment.this.progressin = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                L.e("progressin::" + MyUsageFragment.this.progressin);
                // Snap to the nearest interval and reload with that record count
                if (MyUsageFragment.this.progressin > 125) {
                    seekBar.setProgress(150);
                    lastRecordSize = "All";
                    getData(lastRecordSize);
                } else if (MyUsageFragment.this.progressin > 75) {
                    seekBar.setProgress(100);
                    lastRecordSize = "25";
                    getData(lastRecordSize);
                } else if (MyUsageFragment.this.progressin > 25) {
                    seekBar.setProgress(50);
                    lastRecordSize = "10";
                    getData(lastRecordSize);
                } else {
                    seekBar.setProgress(0);
                    lastRecordSize = "5";
                    getData(lastRecordSize);
                }
            }
        });

        return v;
    }

    public Category selectedCat;
    float barWidth, barSpace, groupSpace;

    public class CustomXAxisRenderer extends XAxisRenderer {

        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        // Draws a two-line label, split at the newline
        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            // Expects a newline in the label, as setDatatoChart puts in each label. The second
            // part is drawn one text height lower.
            String[] split = formattedLabel.split("\n");
            Utils.drawXAxisValue(c, split[0], x, y, mAxisLabelPaint, anchor, angleDegrees);
            Utils.drawXAxisValue(c, split[1], x, y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, angleDegrees);

        }
    }

    public class CustomMarkerView extends MarkerView {
        /**
         * Field initializers run after super(context, layout), so the layout is already inflated
         * when this lookup happens.
         */
        private TextView tvContent = findViewById(R.id.tvContent);

        // constructor
        public CustomMarkerView(Context context, int layout) {
            super(context, layout);
        }

        // refresh text
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // Shows the data object attached to the highlighted entry as text.
            tvContent.setText("" + e.getData());
        }
    }

    public void setDatatoChart() {
        // Drops the previous data set, so each reply replaces the chart and never adds to it.
        chart.clear();
        chart.setDescription(null);
        chart.setPinchZoom(false);
        chart.setScaleEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);

        int groupCount = barDataList.size();
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        for (int i = 0; i < groupCount; i++) {
            // Put date and time on separate label lines
            String dateAdded = barDataList.get(i).date_added;
            // Expects date_added to hold at least one space. Only the last space becomes a
            // newline, so "A B C" becomes "A B" over "C".
            int ix = dateAdded.lastIndexOf(" ");
            char[] chars = dateAdded.toCharArray();
            chars[ix] = '\n';
            xVals.add(String.valueOf(chars));
            // maxintensity arrives as a string and must parse as a float, or parseFloat throws
            // here.
            float val2 = Float.parseFloat(barDataList.get(i).maxintensity);
            yVals1.add(new BarEntry(i, val2));
        }

        BarDataSet set1 = new BarDataSet(yVals1, "Max Intensity");
        set1.setColor(getActivity().getResources().getColor(R.color.axisRedColor));

        BarData data = new BarData(set1);
        // LargeValueFormatter shortens large values with suffixes such as k, both on the bars and
        // on the left axis below.
        data.setValueFormatter(new LargeValueFormatter());
        chart.setData(data);
        chart.getBarData().setBarWidth(barWidth);

        chart.getXAxis().setAxisMinimum(0);
        // With 0.7 per group, 5 records give a maximum of 3.5. That value is replaced further
        // down, where the maximum is set to groupCount.
        chart.getXAxis().setAxisMaximum(0 + chart.getBarData().getGroupWidth(groupSpace, barSpace) * groupCount);


        chart.getData().setHighlightEnabled(true);

        chart.invalidate();

        Legend l = chart.getLegend();


        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setYOffset(0f);
        l.setXOffset(0f);
        l.setYEntrySpace(0f);
        l.setTextSize(10f);

        L.e("groupCount " + groupCount);

        XAxis xAxis = chart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setCenterAxisLabels(true);
        xAxis.setDrawGridLines(true);
        // This later call wins, so the axis ends at groupCount, for example 5 for five records.
        xAxis.setAxisMaximum(groupCount);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(8f);
        // Maps each x index to its two-line label in xVals, which keeps the same order as
        // barDataList.
        IndexAxisValueFormatter formatter = new IndexAxisValueFormatter(xVals);

        xAxis.setValueFormatter(formatter);

        chart.getAxisRight().setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawGridLines(true);
        leftAxis.setSpaceTop(10f);
        leftAxis.setAxisMinimum(0f);

        // Adds 10 dp of space below the chart, the area where the second label line is drawn.
        chart.setExtraBottomOffset(10);

        chart.animateX(500);
        chart.animateY(500);

        // With five or more records the window is fixed at five bars and the rest is reached by
        // scrolling; with fewer, every bar fits in view.
        if (groupCount >= 5) {
            chart.setVisibleXRangeMaximum(5);
            chart.setVisibleXRangeMinimum(5);
        } else {
            chart.setVisibleXRangeMaximum(groupCount);
            chart.setVisibleXRangeMinimum(groupCount);
        }
        chart.setXAxisRenderer(new CustomXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));
    }

    public void setData() {
        // Posted to the UI thread. avgMaxIntensity must parse as a float; "42.37" is shown as
        // "42.4%". String.format uses the default locale, so the decimal separator can be a comma.
        getActivity().runOnUiThread(() ->
                tvAvgMaxIntensity.setText(String.format("%.1f", Float.parseFloat(avgMaxIntensity)).trim() + "%")
        );
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode, ParseContent parseContent) {
        AppConstant.removeSimpleProgressDialog();
        // Returns when the fragment is no longer attached, because the steps below need
        // getActivity() and the views.
        if (getActivity() == null) {
            return;
        }
        L.e("response===>> " + response);
        if (parseContent.isStatusOk(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // If "ave" or any record key is missing, getString throws and the catch skips the
                // refresh. barDataList then keeps what was parsed so far, and the text and chart
                // stay as they were.
                JSONObject ave = jsonObject.getJSONObject("ave");
                avgMaxIntensity = ave.getString("max_intensity_ave");

                barDataList.clear();
                JSONArray data = jsonObject.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jsonObject1 = data.getJSONObject(i);
                    MyBarData bardata = new MyBarData();
                    bardata.id = jsonObject1.getString("id");
                    bardata.user_device_id = jsonObject1.getString("user_device_id");
                    bardata.body_type = jsonObject1.getString("body_type");
                    bardata.body_part_name = jsonObject1.getString("body_part_name");
                    bardata.duration = jsonObject1.getString("duration");
                    bardata.meanintensity = jsonObject1.getString("meanintensity");
                    bardata.maxintensity = jsonObject1.getString("maxintensity");
                    bardata.meanimpedance = jsonObject1.getString("meanimpedance");
                    bardata.total_time_used_in_app = jsonObject1.getString("total_time_used_in_app");
                    bardata.date_added = jsonObject1.getString("date_added");
                    bardata.session_id = jsonObject1.getString("session_id");
                    bardata.app_timestamp = jsonObject1.getString("app_timestamp");
                    barDataList.add(bardata);
                }
                setData();
                // setData runs first so the average text is queued before the chart is rebuilt
                // from the new list.
                setDatatoChart();

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            // A reply that is not OK clears the list and sets the averages to "0.0", so the text
            // shows "0.0%" and the chart is empty. Unlike onError, no Snackbar is shown.
            barDataList.clear();
            avgPrePain = "0.0";
            avgPostPain = "0.0";
            avgMaxIntensity = "0.0";
            setData();
            chart.clear();
        }
    }

    @Override
    public void onError() {
        // The progress dialog opened in getData is closed on both the error path and the success
        // path, also when the screen was left meanwhile.
        AppConstant.removeSimpleProgressDialog();
        if (getActivity() == null) {
            return;
        }
        // The same reset as a reply that is not OK, plus a Snackbar message on the activity's
        // content view.
        barDataList.clear();
        avgPrePain = "0.0";
        avgPostPain = "0.0";
        avgMaxIntensity = "0.0";
        setData();
        chart.clear();
        Snackbar.make(getActivity().findViewById(android.R.id.content), "Internet not available", Snackbar.LENGTH_LONG).show();

    }

    @Override
    public void setOnclickitem(int position) {
        etCategory.setText(categoryList.get(position).name);
        selectedCat = categoryList.get(position);
        // Leaves exactly one entry flagged as selected in the shared list, which the dialog shows
        // the next time it opens.
        for (int i = 0; i < categoryList.size(); i++) {
            if (i == position) {
                categoryList.get(i).isSelected = true;
            } else {
                categoryList.get(i).isSelected = false;
            }
        }
        // Reloads with the current record count, so only the body area filter changes.
        getData(lastRecordSize);
    }
}
