// Stand-in for the chart library's Legend: one colour box and label per series, drawn in a row
// above the chart, centred.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class Legend {
    public enum LegendVerticalAlignment { TOP }

    public enum LegendHorizontalAlignment { CENTER }

    public enum LegendOrientation { HORIZONTAL }

    private float mTextSize = 10f, mXOffset = 5f, mYOffset = 3f, mYEntrySpace;

    // This stand-in only draws a centred row on top, outside the chart, which is what is asked.
    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setOrientation(LegendOrientation orientation) {
    }

    public void setDrawInside(boolean inside) {
    }

    public void setXOffset(float dp) {
        mXOffset = dp;
    }

    public void setYOffset(float dp) {
        mYOffset = dp;
    }

    public void setYEntrySpace(float dp) {
        mYEntrySpace = dp;
    }

    public void setTextSize(float dp) {
        mTextSize = dp;
    }

    /** The height the legend takes above the chart, in pixels. */
    public float getHeight() {
        return Utils.convertDpToPixel(mTextSize + mYOffset + mYEntrySpace + 4f);
    }

    public void draw(Canvas c, Paint paint, List<BarDataSet> sets, float centerX) {
        paint.setTextSize(Utils.convertDpToPixel(mTextSize));
        float box = paint.getTextSize(), gap = Utils.convertDpToPixel(6f), width = 0;
        for (BarDataSet set : sets) {
            width += box + gap + paint.measureText(set.getLabel()) + gap;
        }
        float x = centerX - width / 2 + Utils.convertDpToPixel(mXOffset), top = Utils.convertDpToPixel(mYOffset);
        for (BarDataSet set : sets) {
            paint.setColor(set.getColor());
            c.drawRect(x, top, x + box, top + box, paint);
            x += box + gap;
            paint.setColor(0xff000000);
            c.drawText(set.getLabel(), x, top + box - paint.descent(), paint);
            x += paint.measureText(set.getLabel()) + gap;
        }
    }
}
