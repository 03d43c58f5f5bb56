/*
 * Maps fractional coordinates to whole pixels by scaling and rounding: 0.5 of an 801-pixel width
 * gives 400.5, which rounds to 401.
 */
package com.nordavex.clickableareasimage;

public class ImageUtils {

    public static PixelPosition getPixelPosition(float xratio, float yratio, int imageWidth, int imageHeight) {

        int x = Math.round(imageWidth * xratio);
        int y = Math.round(imageHeight * yratio);

        return new PixelPosition(x, y);
    }

}
