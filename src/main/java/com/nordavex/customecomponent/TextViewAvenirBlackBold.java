/*
 * Text view whose every constructor loads the AvenirBlack.ttf asset font and sets it as the
 * typeface.
 */
package com.nordavex.customecomponent;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewAvenirBlackBold extends AppCompatTextView {

    private Typeface typeface;

    public TextViewAvenirBlackBold(Context context) {
        super(context);
        setCustomFont(context);
    }

    public TextViewAvenirBlackBold(Context context,AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context);
    }

    public TextViewAvenirBlackBold(Context context, AttributeSet attrs,int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        setCustomFont(context);
    }

    /**
     * On failure the stack trace is printed, false is returned and the view keeps its default
     * typeface.
     */
    private boolean setCustomFont(Context context) {
        try {

            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/AvenirBlack.ttf");
            }
            setTypeface(typeface);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
