/*
 * Text view that applies a regular asset font when inflated and can switch to a heavier asset font
 * with the bold style; each typeface is loaded once per instance and kept in a field.
 */
package com.nordavex.customecomponent;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewAvenirBlack extends AppCompatTextView {

    private Typeface typeface, typefaceBold;

    /**
     * This constructor keeps the platform typeface until setCustomFont or setTvNormal is called.
     */
    public TextViewAvenirBlack(Context context) {
        super(context);
    }

    public TextViewAvenirBlack(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context);
    }

    public TextViewAvenirBlack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomFont(context);
    }

    public void setCustomText(String text) {
        setText(text);
    }

    public void setCustomBg(Drawable background) {
        setBackground(background);
    }

    /**
     * Loads the heavier asset font, then reapplies the resulting typeface with the Typeface.BOLD
     * style.
     */
    public void setTvBold(Context context) {
        setCustomFontBold(context);
        setTypeface(getTypeface(), Typeface.BOLD);
    }

    public void setTvNormal(Context context) {
        setCustomFont(context);
        setTypeface(getTypeface(), Typeface.NORMAL);
    }

    /**
     * When the asset can't be loaded this returns false and leaves the typeface field null, so a
     * later call tries again.
     */
    public boolean setCustomFont(Context context) {
        try {

            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/AvenirLT45Book.ttf");
            }
            setTypeface(typeface);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setCustomFontBold(Context context) {
        try {
            if (typefaceBold == null) {
                typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirBlack.ttf");
            }
            setTypeface(typefaceBold);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
