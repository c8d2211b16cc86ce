/*
 * Clamps a raw pressure reading into the range 0..1.
 */
package com.miritor.animemangacoloringpages;

import android.content.Context;

/**
 * Maps a touch's pressure (plus size) to the 0..1 growth that the pressure brushes use.
 */
public class PressureScaler {

    public PressureScaler(Context context) {
    }

    public float scale(float pressure) {
        // For example, 1.4 gives 1, -0.3 gives 0, and 0.6 is returned unchanged.
        return Math.max(0f, Math.min(1f, pressure));
    }
}
