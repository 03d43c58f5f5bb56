/*
 * Contract for touch-gesture detectors that take MotionEvents and report to an OnGestureListener.
 */
package com.nordavex.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);
}
