package com.nordavex.customecomponent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.nordavex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextThumbSeekBarTest {

    private Bitmap drawnAt(int progress) {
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
        return last[0];
    }

    private static boolean isImage(Bitmap drawn, int mipmap) {
        Bitmap image = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), mipmap);
        return drawn.sameAs(image.copy(Bitmap.Config.ARGB_8888, true));
    }

    @Test
    public void drawsTheNumberedImageOfItsProgress() {
        assertTrue(isImage(drawnAt(0), R.mipmap.ic_10));
        assertTrue(isImage(drawnAt(5), R.mipmap.ic_5));
        assertTrue(isImage(drawnAt(10), R.mipmap.ic_0));
        assertFalse(isImage(drawnAt(10), R.mipmap.ic_10));
    }
}
