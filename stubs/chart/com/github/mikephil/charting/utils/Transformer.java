// Stand-in for the chart library's Transformer: maps values on the axes to pixels in the
// viewport's content rectangle.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {
    private final ViewPortHandler mViewPortHandler;
    private float mXMin, mXRange = 1f, mYMin, mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** The visible values: x from xMin over xRange, y from yMin over yRange. */
    public void prepareMatrixValuePx(float xMin, float xRange, float yMin, float yRange) {
        mXMin = xMin;
        mXRange = xRange;
        mYMin = yMin;
        mYRange = yRange;
    }

    public float getXMax() {
        return mXMin + mXRange;
    }

    public float getPixelX(float x) {
        RectF r = mViewPortHandler.getContentRect();
        return r.left + (x - mXMin) / mXRange * r.width();
    }

    public float getPixelY(float y) {
        RectF r = mViewPortHandler.getContentRect();
        return r.bottom - (y - mYMin) / mYRange * r.height();
    }
}
