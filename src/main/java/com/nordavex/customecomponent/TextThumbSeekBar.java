/*
 * Draws the normal SeekBar, then paints one of eleven mipmap images beside the thumb, chosen by
 * the progress in reverse order.
 */
package com.nordavex.customecomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.nordavex.R;

/**
 * SeekBar that draws a numbered image for the current progress next to the thumb.
 */
public class TextThumbSeekBar extends AppCompatSeekBar {

    public TextThumbSeekBar(Context context) {
        this(context, null);
    }

    public TextThumbSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public TextThumbSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int progress = getProgress();
        // ic_5 is the default, so any progress outside 0 to 10 draws the same image as 5; 0 maps
        // to ic_10 and 10 to ic_0.
        int resid = R.mipmap.ic_5;
        if (progress == 0) resid = R.mipmap.ic_10;
        else if (progress == 1) resid = R.mipmap.ic_9;
        else if (progress == 2) resid = R.mipmap.ic_8;
        else if (progress == 3) resid = R.mipmap.ic_7;
        else if (progress == 4) resid = R.mipmap.ic_6;
        else if (progress == 5) resid = R.mipmap.ic_5;
        else if (progress == 6) resid = R.mipmap.ic_4;
        else if (progress == 7) resid = R.mipmap.ic_3;
        else if (progress == 8) resid = R.mipmap.ic_2;
        else if (progress == 9) resid = R.mipmap.ic_1;
        else if (progress == 10) resid = R.mipmap.ic_0;
        Rect bounds = new Rect();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resid).copy(Bitmap.Config.ARGB_8888, true);

        int offsetLeft = getPaddingLeft() - getThumbOffset();
        int offsetRight = getPaddingRight() - getThumbOffset();
        int available = getWidth() - offsetLeft - offsetRight;
        float scale = (float) getProgress() / getMax();
        // With max 10, progress 0 puts the image's left edge half its width right of offsetLeft, 5
        // at offsetLeft plus half of available, and 10 half its width left of the track end, so
        // the width term slides the image along with the thumb.
        float left = scale * available + offsetLeft + bitmap.getWidth() * (0.5F - scale);
        // bounds is never filled, so its height is 0 and the image's top edge sits on the view's
        // vertical centre.
        float top = getHeight() / 2.0F + bounds.height() / 2.0F;

        canvas.drawBitmap(bitmap, left, top, null);

    }

}
