package com.nordavex.customecomponent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.nordavex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextThumbSeekBarTest {

    /** The image resource that onDraw draws for the progress. */
    private int drawnAt(int progress) {
        TextThumbSeekBar seekBar = new TextThumbSeekBar(RuntimeEnvironment.getApplication());
        seekBar.setMax(10);
        seekBar.setProgress(progress);
        seekBar.layout(0, 0, 400, 60);
        final Bitmap[] last = new Bitmap[1];
        seekBar.onDraw(new Canvas(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                last[0] = bitmap;
            }
        });
        return shadowOf(shadowOf(last[0]).getCreatedFromBitmap()).getCreatedFromResId();
    }

    @Test
    public void drawsTheNumberedImageOfItsProgress() {
        assertEquals(R.mipmap.ic_10, drawnAt(0));
        assertEquals(R.mipmap.ic_5, drawnAt(5));
        assertEquals(R.mipmap.ic_0, drawnAt(10));
    }
}
