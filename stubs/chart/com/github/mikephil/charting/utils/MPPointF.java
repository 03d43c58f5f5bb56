// Stand-in for the chart library's MPPointF: a point, here the anchor of a label (0..1 of its
// width and height).
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public static MPPointF getInstance(float x, float y) {
        MPPointF point = new MPPointF();
        point.x = x;
        point.y = y;
        return point;
    }
}
