/*
 * Compound view that inflates a layout holding a SeekBar and two RelativeLayout rows, one of text
 * labels and one of bullet ticks. setIntervals fills both rows, chaining each new view to the
 * right of the previous one, and fixes the bar's maximum at 150. After a layout pass that changes
 * size, onLayout pads the views so they spread along the bar, using the thumb width and the
 * measure specs saved by onMeasure; onLayout does this only once. The wrapped change listener
 * bolds the label at index progress/50 and then forwards each event.
 */
package com.nordavex.customecomponent;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.nordavex.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SeekbarWithIntervals extends LinearLayout {

    private RelativeLayout relativeLayout = null;
    private RelativeLayout relativeLayoutDot = null;
    private SeekBar seekbar = null;
    private int widthMeasureSpec = 0;
    private int heightMeasureSpec = 0;
    /**
     * Set once alignIntervals has run, so later layouts keep the padding instead of recomputing
     * it.
     */
    private boolean isAlignmentResetOnLayoutChange;
    /**
     * Fallback id counter shared by all instances; it starts at 1 because an id of 0 would read as
     * "no previous view" in the RIGHT_OF helpers.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    private Context context;

    public SeekbarWithIntervals(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
        this.context = context;
    }

    /**
     * Scales by display density: at density 2.0, 10 dp gives 20 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Reads the counter, computes its successor and retries if another thread changed it first, so
     * no two callers get the same id. At 0x00FFFFFF the caller gets 0x00FFFFFF and the counter
     * restarts at 1.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();


    }

    private Activity getActivity() {
        return ((Activity) getContext());
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Alignment needs real widths, so it runs after the first layout that changes size once
        // setIntervals has added the labels, and then only once. The rows are re-measured with
        // the last specs from onMeasure so the new padding takes effect.
        if (changed && !isAlignmentResetOnLayoutChange && getRelativeLayout().getChildCount() > 0) {
            alignIntervals();

            relativeLayout.measure(widthMeasureSpec, heightMeasureSpec);
            relativeLayout.layout(relativeLayout.getLeft(), relativeLayout.getTop(), relativeLayout.getRight(), relativeLayout.getBottom());

            relativeLayoutDot.measure(widthMeasureSpec, heightMeasureSpec);
            relativeLayoutDot.layout(relativeLayoutDot.getLeft(), relativeLayoutDot.getTop(), relativeLayoutDot.getRight(), relativeLayoutDot.getBottom());

        }
    }


    /**
     * One spacing step comes from real widths: the room left on the bar after the first label and
     * the thumb, split into max/50 parts. With max 150 that divides by 3, so a 600 px bar, a 60 px
     * first label and a 30 px thumb give (600-60-30)/3 = 170. If the SeekBar is missing, nothing
     * changes and the flag stays false, so onLayout tries again.
     */
    private void alignIntervals() {
        if (getSeekbar() != null) {
            int seekbarThumbWidth = getSeekbarThumbWidth();
            int seekbarThumbHalfWidth = seekbarThumbWidth / 2;
            int seekbarWidth = getSeekbar().getWidth();
            int intervalWidth = getRelativeLayout().getChildAt(0).getWidth();
            int intervalWidthDot = getRelativeLayoutDot().getChildAt(0).getWidth();
            int intervalAverageWidth = (seekbarWidth - intervalWidth - seekbarThumbWidth) / (getSeekbar().getMax() / 50);

            alignFirstInterval(seekbarThumbHalfWidth);
            alignFirstIntervalDot(seekbarThumbHalfWidth);

            alignIntervalsInBetween(intervalAverageWidth);
            alignIntervalsInBetweenDot(intervalAverageWidth);

            alignLastInterval(seekbarThumbHalfWidth, intervalAverageWidth);
            alignLastIntervalDot(seekbarThumbHalfWidth, intervalAverageWidth);

            isAlignmentResetOnLayoutChange = true;
        }
    }

    private int getSeekbarThumbWidth() {
        return getResources().getDimensionPixelOffset(R.dimen.seekbar_thumb_width);
    }

    private void alignFirstInterval(int seekbarThumbHalfWidth) {
        TextViewAvenirBlack interval = (TextViewAvenirBlack) getRelativeLayout().getChildAt(0);
        interval.setPadding(seekbarThumbHalfWidth, 0, 0, 0);
    }

    private void alignFirstIntervalDot(int seekbarThumbHalfWidth) {
        TextViewAvenirBlack interval = (TextViewAvenirBlack) getRelativeLayoutDot().getChildAt(0);
        interval.setPadding(seekbarThumbHalfWidth, 0, 0, 0);
    }

    /**
     * Middle labels are indices 1 to count-2, and each sits RIGHT_OF the previous one, so padding
     * sets the gap: the step minus half this width minus half the previous width, with the
     * previous width starting at 0. Only indices 1 and 2 get padding, with fixed -10 and +6 px
     * tweaks. With step 170, a 40 px label at index 1 gets 170-20-0-10 = 140, and a 50 px label at
     * index 2 gets 170-25-20+6 = 131.
     */
    private void alignIntervalsInBetween(int intervalAverageWidth) {
        int previousIntervalWidth = 0;
        for (int i = 1; i < getRelativeLayout().getChildCount() - 1; i++) {
            TextViewAvenirBlack interval = (TextViewAvenirBlack) getRelativeLayout().getChildAt(i);
            int intervalWidth = interval.getWidth();
            int leftPadding = Math.round(intervalAverageWidth - intervalWidth / 2 - previousIntervalWidth / 2);
            if (i == 1)
                interval.setPadding(leftPadding - 10, 0, 0, 0);
            else if (i == 2)
                interval.setPadding(leftPadding + 6, 0, 0, 0);

            previousIntervalWidth = intervalWidth;
        }
    }

    /**
     * Same spacing for the bullets, using each bullet's own width and the tweaks -15 at index 1
     * and -6 at index 2.
     */
    private void alignIntervalsInBetweenDot(int intervalAverageWidth) {
        int previousIntervalWidth = 0;
        for (int i = 1; i < getRelativeLayoutDot().getChildCount() - 1; i++) {
            TextViewAvenirBlack interval = (TextViewAvenirBlack) getRelativeLayoutDot().getChildAt(i);
            int intervalWidth = interval.getWidth();
            int leftPadding = Math.round(intervalAverageWidth - intervalWidth / 2 - previousIntervalWidth / 2);

            if (i == 1)
                interval.setPadding(leftPadding - 15, 0, 0, 0);
            else if (i == 2)
                interval.setPadding(leftPadding - 6, 0, 0, 0);

            previousIntervalWidth = intervalWidth;
        }
    }

    /**
     * Called with half the thumb width, which cancels out and leaves padding = step - width + 6,
     * so a 60 px last label with step 170 gets 116.
     */
    private void alignLastInterval(int seekbarThumbWidth, int intervalAverageWidth) {
        int lastIntervalIndex = getRelativeLayout().getChildCount() - 1;
        TextViewAvenirBlack interval = (TextViewAvenirBlack) getRelativeLayout().getChildAt(lastIntervalIndex);
        int leftPadding = Math.round(intervalAverageWidth - interval.getWidth() - seekbarThumbWidth);

        interval.setPadding(seekbarThumbWidth + leftPadding + 6, 0, 0, 0);
    }

    /**
     * Same as the label version but with -10: step 170 and a 10 px bullet give 150.
     */
    private void alignLastIntervalDot(int seekbarThumbWidth, int intervalAverageWidth) {
        int lastIntervalIndex = getRelativeLayoutDot().getChildCount() - 1;
        TextViewAvenirBlack interval = (TextViewAvenirBlack) getRelativeLayoutDot().getChildAt(lastIntervalIndex);
        int leftPadding = Math.round(intervalAverageWidth - interval.getWidth() - seekbarThumbWidth);

        interval.setPadding(seekbarThumbWidth + leftPadding - 10, 0, 0, 0);
    }


    /**
     * Keeps the latest specs so the rows can be re-measured after their padding changes.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    public int getProgress() {
        SeekBar seekbar = getSeekbar();
        return seekbar.getProgress();
    }

    public void setProgress(int progress) {
        SeekBar seekbar = getSeekbar();
        seekbar.setProgress(progress);
    }
    /**
     * Labels are created only while the row is empty, so lists passed in later calls are ignored.
     * Max 150 makes progress/50 run from 0 to 3, so the listener can pick label indices 0 to 3.
     */
    public void setIntervals(List<String> intervals) {
        displayIntervals(intervals);
        SeekBar seekbar = getSeekbar();
        seekbar.setMax(150);
    }

    private void inflateLayout(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaches the inflated children directly to this view, which the lazy findViewById
        // getters depend on.
        layoutInflater.inflate(R.layout.seekbar_with_intervals, this);
    }

    /**
     * Two id chains run side by side, one per row, so each label sits right of the previous label
     * and each bullet right of the previous bullet.
     */
    private void displayIntervals(List<String> intervals) {
        int previousIntervalId = 0;
        int intervalId = 0;
        if (getRelativeLayout().getChildCount() == 0) {
            for (String labelText : intervals) {
                TextViewAvenirBlack textViewInterval = createInterval(labelText);
                TextViewAvenirBlack textViewIntervalDot = createIntervalDot(labelText);
                alignTextViewToRightOfPreviousInterval(textViewInterval, previousIntervalId);
                alignTextViewToRightOfPreviousIntervalDot(textViewIntervalDot, intervalId);
                previousIntervalId = textViewInterval.getId();
                intervalId = textViewIntervalDot.getId();
                getRelativeLayout().addView(textViewInterval);
                getRelativeLayoutDot().addView(textViewIntervalDot);
            }
        }
    }

    private TextViewAvenirBlack createInterval(String labelText) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.seekbar_with_intervals_labels, null);
        TextViewAvenirBlack interval = (TextViewAvenirBlack) view.findViewById(R.id.textViewInterval);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            interval.setId(View.generateViewId());
        } else {
            view.setId(generateViewId());
        }

        interval.setCustomText(labelText);

        return interval;
    }

    private TextViewAvenirBlack createIntervalDot(String labelText) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.seekbar_with_intervals_ticks, null);
        TextViewAvenirBlack interval = (TextViewAvenirBlack) view.findViewById(R.id.textViewIntervalTick);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            interval.setId(View.generateViewId());
        } else {
            view.setId(generateViewId());
        }

        // Html.fromHtml turns the numeric entity into a bullet character, and concatenating the
        // empty string turns the result into a plain String; the label text is not used here.
        interval.setCustomText(Html.fromHtml("&#8226;")+"");

        return interval;
    }

    /**
     * Re-runs alignment whether or not the once-only flag is set. It needs labels already added
     * and laid out, since it reads child 0 and real widths, and it re-measures only the label row.
     */
    public void setAlignmentResetOnLayoutChange() {
        alignIntervals();

        relativeLayout.measure(widthMeasureSpec, heightMeasureSpec);
        relativeLayout.layout(relativeLayout.getLeft(), relativeLayout.getTop(), relativeLayout.getRight(), relativeLayout.getBottom());
    }

    private void alignTextViewToRightOfPreviousInterval(TextViewAvenirBlack interval, int previousIntervalId) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Only positive ids chain, so the first view, given 0, stays at the row's left edge.
        if (previousIntervalId > 0)
            layoutParams.addRule(RelativeLayout.RIGHT_OF, previousIntervalId);
        interval.setLayoutParams(layoutParams);
    }

    private void alignTextViewToRightOfPreviousIntervalDot(TextViewAvenirBlack interval, int previousIntervalId) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (previousIntervalId > 0)
            layoutParams.addRule(RelativeLayout.RIGHT_OF, previousIntervalId);
        interval.setLayoutParams(layoutParams);
    }

    public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        SeekBar seekbar = getSeekbar();
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 120 gives 120/50 = 2, so the third label gets the bold style
                // and the rest the normal one, and then the caller's listener receives the same
                // event.
                for (int i = 0; i < getRelativeLayout().getChildCount(); i++) {
                    TextViewAvenirBlack interval = (TextViewAvenirBlack) getRelativeLayout().getChildAt(i);
                    if (i == seekBar.getProgress() / 50) {
                        interval.setTvBold(context);
                        interval.setTextColor(getResources().getColor(R.color.blueDarkColor));
                    }
                    else {
                        interval.setTvNormal(context);
                        interval.setTextColor(getResources().getColor(R.color.blueDarkColor));
                    }
                }
                onSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onSeekBarChangeListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onSeekBarChangeListener.onStopTrackingTouch(seekBar);
            }
        });
    }

    /**
     * Looked up lazily and cached; onLayout reads the relativeLayout field directly and relies on
     * this getter having already run in its condition.
     */
    private RelativeLayout getRelativeLayout() {
        if (relativeLayout == null) {
            relativeLayout = (RelativeLayout) findViewById(R.id.intervals);
        }

        return relativeLayout;
    }

    private RelativeLayout getRelativeLayoutDot() {
        if (relativeLayoutDot == null) {
            relativeLayoutDot = (RelativeLayout) findViewById(R.id.intervalsDots);
        }

        return relativeLayoutDot;
    }


    private SeekBar getSeekbar() {
        if (seekbar == null) {
            seekbar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekbar;
    }
}
