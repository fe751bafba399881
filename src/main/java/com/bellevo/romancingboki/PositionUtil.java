package com.bellevo.romancingboki;

import android.content.Context;

/**
 * The content size kept from the first layout pass; every view of a stage is placed from it.
 */
public class PositionUtil {

    private static int _height;
    private static int _width;

    /**
     * Until set is called both sizes are 0, and so is every position derived from them.
     */
    public static void set(int height, int width) {
        _height = height;
        _width = width;
    }

    public static int getHeight(Context context) {
        return _height;
    }

    public static int getWidth(Context context) {
        return _width;
    }

    /**
     * The share is a fraction, truncated toward zero: height 1000 and share 0.3f give 300.
     */
    public static int getHeight(Context context, float share) {
        return (int) (_height * share);
    }

    public static int getWidth(Context context, float share) {
        return (int) (_width * share);
    }
}
