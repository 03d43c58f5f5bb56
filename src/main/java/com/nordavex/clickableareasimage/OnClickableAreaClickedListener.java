/*
 * Callback that receives the touched item of type T with its pixel coordinates.
 */
package com.nordavex.clickableareasimage;

public interface OnClickableAreaClickedListener<T> {
    void onClickableAreaTouched(T item, int x, int y);
}
