/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here (ad services are not rebuilt).
 * Only the members the app calls; no ad is ever fetched or drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    /** An anchored adaptive banner size for the given width in dp; the stand-in's banner shows nothing. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Width is ignored here; the SDK derives the height from it.
        return new AdSize();
    }
}
