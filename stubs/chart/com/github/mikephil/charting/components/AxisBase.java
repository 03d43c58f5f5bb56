// Stand-in for the chart library's AxisBase: what the x and y axes share (range, step, label
// size and formatter, grid lines).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase {
    private float mAxisMinimum, mAxisMaximum, mGranularity = 1f, mTextSize = 10f;
    private boolean mCustomMinimum, mCustomMaximum, mGranularityEnabled, mEnabled = true, mDrawGridLines = true;
    private ValueFormatter mValueFormatter = new ValueFormatter();

    public void setAxisMinimum(float min) {
        mCustomMinimum = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomMaximum = true;
        mAxisMaximum = max;
    }

    /** Takes the data's range for the ends not set by setAxisMinimum / setAxisMaximum. */
    public void calculate(float dataMin, float dataMax) {
        mAxisMinimum = mCustomMinimum ? mAxisMinimum : dataMin;
        mAxisMaximum = mCustomMaximum ? mAxisMaximum : dataMax;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    /** The step between labels: the granularity when enabled, else one unit. */
    public float getLabelStep() {
        return mGranularityEnabled && mGranularity > 0 ? mGranularity : 1f;
    }

    public void setTextSize(float sizeDp) {
        mTextSize = sizeDp;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}
