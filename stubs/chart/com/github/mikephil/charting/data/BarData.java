// Stand-in for the chart library's BarData: the series of a bar chart, the bar width and the
// formatter of the values drawn above the bars.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.Arrays;
import java.util.List;

public class BarData {
    private final List<BarDataSet> mDataSets;
    private float mBarWidth = 0.85f;
    private ValueFormatter mValueFormatter = new ValueFormatter();

    public BarData(BarDataSet... dataSets) {
        mDataSets = Arrays.asList(dataSets);
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /** The x space a group of bars takes: one bar and its space per series, plus the group space. */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return mDataSets.size() * (mBarWidth + barSpace) + groupSpace;
    }

    /** This stand-in answers no touches, so there is nothing to highlight. */
    public void setHighlightEnabled(boolean enabled) {
    }

    public List<BarDataSet> getDataSets() {
        return mDataSets;
    }
}
