/*
 * Robolectric tests for three custom widgets: the bold font of TextViewAvenirBlack, the interval
 * labels of SeekbarWithIntervals, and the numbered thumb image that TextThumbSeekBar draws.
 * drawnAt renders a TextThumbSeekBar into a Canvas that keeps the last bitmap drawn. It then
 * traces that bitmap back through Robolectric shadows to the resource id it came from.
 */
package com.nordavex.customecomponent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.nordavex.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
/** The components offered to layouts. */
public class ComponentsTest {

    /** The image resource that onDraw draws for the progress. */
    private int drawnAt(int progress) {
        TextThumbSeekBar seekBar = new TextThumbSeekBar(RuntimeEnvironment.getApplication());
        // With a max of 10, progress 0, 5 and 10 land on the image ids checked below.
        seekBar.setMax(10);
        seekBar.setProgress(progress);
        seekBar.layout(0, 0, 400, 60);
        // A one-element array, because the anonymous Canvas can only capture an effectively final
        // variable.
        final Bitmap[] last = new Bitmap[1];
        seekBar.onDraw(new Canvas(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                last[0] = bitmap;
            }
        });
        // The drawn bitmap was created from another bitmap, which was created from a resource, so
        // two shadow lookups reach the resource id.
        return shadowOf(shadowOf(last[0]).getCreatedFromBitmap()).getCreatedFromResId();
    }

    @Test
    public void anInflatedTextViewTurnsToTheBlackFontWhenMadeBold() {
        TextViewAvenirBlack text = new TextViewAvenirBlack(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        text.setTvBold(RuntimeEnvironment.getApplication());
        ShadowLegacyTypeface typeface = Shadow.extract(text.getTypeface());
        // The legacy typeface shadow records the asset path the font was loaded from.
        assertEquals("fonts/AvenirBlack.ttf", typeface.getFontDescription().getFamilyName());
    }

    @Test
    public void intervalsLaidOutBeforeTheyAreGivenAreAlignedByTheNextSizeChange() {
        SeekbarWithIntervals bar = new SeekbarWithIntervals(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        // On the first pass the bar is laid out before any intervals exist. On the second pass the
        // change from 600 to 700 wide is the size change that aligns the labels set in the first
        // pass.
        for (int width : new int[]{600, 700}) {
            bar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            bar.layout(0, 0, width, 200);
            bar.setIntervals(Arrays.asList("5", "10", "25", "All"));
        }
        // Expected padding is half the thumb width, so a 30-pixel thumb would give 15.
        int half = RuntimeEnvironment.getApplication().getResources().getDimensionPixelOffset(R.dimen.seekbar_thumb_width) / 2;
        assertEquals(half, ((ViewGroup) bar.findViewById(R.id.intervals)).getChildAt(0).getPaddingLeft());
    }

    @Test
    public void drawsTheNumberedImageOfItsProgress() {
        // The image runs against the progress: 0 draws ic_10, 5 draws ic_5 and 10 draws ic_0,
        // consistent with max minus progress.
        assertEquals(R.mipmap.ic_10, drawnAt(0));
        assertEquals(R.mipmap.ic_5, drawnAt(5));
        assertEquals(R.mipmap.ic_0, drawnAt(10));
    }
}
