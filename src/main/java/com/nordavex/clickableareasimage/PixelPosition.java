package com.nordavex.clickableareasimage;

/**
 * A point in image pixels, as ImageUtils computes it from ratios.
 */
public class PixelPosition {
    public final int x;
    public final int y;

    public PixelPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
