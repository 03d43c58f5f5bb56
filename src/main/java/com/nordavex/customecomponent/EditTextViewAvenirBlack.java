/*
 * Edit text field that loads a font from the app's assets and applies it when inflated with
 * attributes; the context-only constructor keeps the default typeface. The loaded typeface is
 * cached per instance, and a load failure is printed and leaves the default font in place.
 */
package com.nordavex.customecomponent;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class EditTextViewAvenirBlack extends AppCompatEditText {

    private Typeface typeface;

    public EditTextViewAvenirBlack(Context context) {
        super(context);
    }

    public EditTextViewAvenirBlack(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setCustomFont(context);
    }

    public EditTextViewAvenirBlack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setCustomFont(context);
    }

    private boolean setCustomFont(Context context) {
        try {
            if (this.typeface == null)
                this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLT45Book.ttf");
            this.setTypeface(this.typeface);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
