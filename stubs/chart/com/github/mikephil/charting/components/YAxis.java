// Stand-in for the chart library's YAxis: a value axis with room left above the highest bar.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT }

    private float mSpaceTop = 10f;

    /** Room above the highest value, in percent of it. */
    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public float getSpaceTop() {
        return mSpaceTop;
    }
}
