// Stand-in for the chart library's BarChart: keeps the data, axes and legend it is given and
// draws plain bars with their values, grid lines, axis labels and the legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View {
    private static final int Y_LABELS = 5;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Transformer mTransformer = new Transformer(mViewPortHandler);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mTransformer);
    private BarData mData;
    private String mDescription;
    private boolean mDrawBarShadow, mDrawGridBackground = true;
    private float mExtraBottomOffset, mVisibleXRangeMaximum = Float.MAX_VALUE, mVisibleXRangeMinimum;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public BarData getData() {
        return mData;
    }

    public BarData getBarData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    /** A text drawn in the lower right corner; null draws none. */
    public void setDescription(String description) {
        mDescription = description;
    }

    // This stand-in answers no touches: it neither zooms nor scales.
    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setExtraBottomOffset(float dp) {
        mExtraBottomOffset = dp;
    }

    /** Drawn at once: the stand-in does not animate. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    public void setVisibleXRangeMaximum(float range) {
        mVisibleXRangeMaximum = range;
    }

    public void setVisibleXRangeMinimum(float range) {
        mVisibleXRangeMinimum = range;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /**
     * The axis argument is ignored here and one transformer serves every axis, unlike the library,
     * which keeps a separate transformer for each axis.
     */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return mTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    @Override
    protected void onDraw(Canvas c) {
        // With no data this stub draws nothing at all, unlike the library, which draws its no-data
        // text.
        if (mData == null) {
            return;
        }
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMax = 0f, half = mData.getBarWidth() / 2;
        for (BarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX() - half);
                xMax = Math.max(xMax, e.getX() + half);
                yMax = Math.max(yMax, e.getY());
            }
        }
        mXAxis.calculate(xMin, xMax);
        mAxisLeft.calculate(0f, (yMax > 0 ? yMax : 1f) * (1f + mAxisLeft.getSpaceTop() / 100f));
        float range = Math.max(Math.min(mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum(), mVisibleXRangeMaximum), mVisibleXRangeMinimum);
        float yRange = mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum();
        mTransformer.prepareMatrixValuePx(mXAxis.getAxisMinimum(), range > 0 ? range : 1f, mAxisLeft.getAxisMinimum(), yRange > 0 ? yRange : 1f);
        float dp = Utils.convertDpToPixel(1f), xLabels = 2.5f * mXAxis.getTextSize() * dp;
        mViewPortHandler.setContentRect(40 * dp, mLegend.getHeight() + 8 * dp, getWidth() - 40 * dp,
                getHeight() - xLabels - (8 + mExtraBottomOffset) * dp);
        RectF content = mViewPortHandler.getContentRect();

        if (mDrawGridBackground) {
            mPaint.setColor(0xfff0f0f0);
            c.drawRect(content, mPaint);
        }
        for (int i = 0; i <= Y_LABELS; i++) {
            float value = mAxisLeft.getAxisMinimum() + yRange * i / Y_LABELS, y = mTransformer.getPixelY(value);
            if (mAxisLeft.isDrawGridLinesEnabled()) {
                mPaint.setColor(0xffc0c0c0);
                c.drawLine(content.left, y, content.right, y, mPaint);
            }
            drawYLabel(c, mAxisLeft, value, content.left, y, true);
            drawYLabel(c, mAxisRight, value, content.right, y, false);
        }
        c.save();
        c.clipRect(content);
        mPaint.setColor(0xffc0c0c0);
        for (float x = mXAxis.getAxisMinimum(); mXAxis.isDrawGridLinesEnabled() && x <= mTransformer.getXMax(); x += mXAxis.getLabelStep()) {
            c.drawLine(mTransformer.getPixelX(x), content.top, mTransformer.getPixelX(x), content.bottom, mPaint);
        }
        for (BarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = mTransformer.getPixelX(e.getX() - half), right = mTransformer.getPixelX(e.getX() + half);
                if (mDrawBarShadow) {
                    mPaint.setColor(0xffd7d7d7);
                    c.drawRect(left, content.top, right, content.bottom, mPaint);
                }
                mPaint.setColor(set.getColor());
                c.drawRect(left, mTransformer.getPixelY(e.getY()), right, mTransformer.getPixelY(0f), mPaint);
                mPaint.setColor(0xff000000);
                mPaint.setTextSize(10 * dp);
                String value = mData.getValueFormatter().getFormattedValue(e.getY());
                c.drawText(value, (left + right - mPaint.measureText(value)) / 2, mTransformer.getPixelY(e.getY()) - 2 * dp, mPaint);
            }
        }
        c.restore();
        mXAxisRenderer.renderAxisLabels(c);
        mLegend.draw(c, mPaint, mData.getDataSets(), content.centerX());
        if (mDescription != null) {
            mPaint.setColor(0xff000000);
            c.drawText(mDescription, getWidth() - mPaint.measureText(mDescription) - 4 * dp, getHeight() - 4 * dp, mPaint);
        }
    }

    /** A value's label beside the content edge x, on its left or right. */
    private void drawYLabel(Canvas c, YAxis axis, float value, float x, float y, boolean left) {
        if (axis.isEnabled()) {
            String label = axis.getValueFormatter().getFormattedValue(value);
            mPaint.setColor(0xff000000);
            mPaint.setTextSize(Utils.convertDpToPixel(axis.getTextSize()));
            float gap = Utils.convertDpToPixel(4f);
            c.drawText(label, left ? x - gap - mPaint.measureText(label) : x + gap, y + mPaint.getTextSize() / 3, mPaint);
        }
    }
}
