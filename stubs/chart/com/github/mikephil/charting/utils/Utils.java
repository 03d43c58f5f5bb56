// Stand-in for the chart library's Utils: unit conversion and drawing one axis label.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class Utils {
    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Draws text so that its anchor point (fractions of its width and height) sits at x, y. */
    public static void drawXAxisValue(Canvas c, String text, float x, float y, Paint paint, MPPointF anchor, float angleDegrees) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float left = x - paint.measureText(text) * anchor.x;
        float baseline = y - fm.ascent - (fm.descent - fm.ascent) * anchor.y;
        c.save();
        c.rotate(angleDegrees, x, y);
        c.drawText(text, left, baseline, paint);
        c.restore();
    }
}
