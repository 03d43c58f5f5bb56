/*
 * Receives gesture results: drag deltas, fling start point with velocity, and scale factor with
 * its focus point.
 */
package com.nordavex.gestures;

public interface OnGestureListener {

    public void onDrag(float dx, float dy);

    public void onFling(float startX, float startY, float velocityX, float velocityY);

    public void onScale(float scaleFactor, float focusX, float focusY);
}
