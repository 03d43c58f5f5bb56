package com.nordavex.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;

import com.nordavex.R;

/**
 * ProgressBar that shows a text message on it.
 */
public class TextProgressBar extends ProgressBar
{

    /**
     * Starts as "0%" until setProgressText is called.
     */
    private String mProgressText;
    private Paint mProgressPaint;

    /**
     * @param context : Context
     */
    public TextProgressBar(Context context)
    {
        super(context);
        initializeProgressBar();
    }

    /**
     * @param context : Context
     * @param attrs   : AttributeSet
     */
    public TextProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initializeProgressBar();
    }

    /**
     * @param context      :Context
     * @param attrs        :AttributeSet
     * @param defStyleAttr :defStyleAttr
     */
    public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initializeProgressBar();
    }

    /**
     * Text sizes are raw pixels chosen per density bucket. Any density not listed, such as mdpi,
     * falls to the default of 50.
     */
    public void initializeProgressBar()
    {
        /* Setting the progress text */
        mProgressText = "0%";
        /* Instantiating the progress paint */
        mProgressPaint = new Paint();

        switch (getResources().getDisplayMetrics().densityDpi)
        {
            case DisplayMetrics.DENSITY_TV:
                mProgressPaint.setTextSize(14.0f);//tvdpi
                break;
            case DisplayMetrics.DENSITY_HIGH:
                mProgressPaint.setTextSize(16.0f);//hdpi
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                mProgressPaint.setTextSize(40.0f);//xxhdpi
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                mProgressPaint.setTextSize(30.0f);//xhdpi
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                mProgressPaint.setTextSize(50.0f);//xxxhdpi
                break;
            default:
                mProgressPaint.setTextSize(50.0f);
        }

        /* Setting paint color */
        mProgressPaint.setColor(getResources().getColor(R.color.main_bg_color));
    }

    /**
     * Makes sure that every time the progress view is redrawn, it will have
     * the proper text message set to it.
     * @param canvas :Canvas
     */
    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        Rect bounds = new Rect();

        /* Getting the bounds of the current text, so that we can
         * configure the bounds properly */
        mProgressPaint.getTextBounds(mProgressText, 0, mProgressText.length(), bounds);

        int x = 0;

        // x is a fixed pixel inset from the right edge per density, independent of the text width;
        // an xhdpi bar 600 px wide starts the text at 500.
        switch (getResources().getDisplayMetrics().densityDpi)
        {
            case DisplayMetrics.DENSITY_HIGH:
                x = getWidth() - 80;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                x = getWidth() - 120;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                x = getWidth() - 100;
                break;
            case DisplayMetrics.DENSITY_TV:
                x = getWidth() - 70;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                x = getWidth() - 140;
                break;
            default:
                x = getWidth() - 140;
        }

        // y is the text baseline. Subtracting bounds.centerY(), which is negative for glyphs above
        // the baseline, centres the text vertically: for height 60 and bounds top -30, bottom 0,
        // centerY is -15 and y is 45.
        int y = (getHeight() / 2) - bounds.centerY();

        canvas.drawText(mProgressText, x, y, mProgressPaint);
    }

    /**
     * The text message to be added.
     * @param text :String
     */
    public synchronized void setProgressText(String text)
    {
        mProgressText = text;
        drawableStateChanged();
        invalidate();
    }
}
