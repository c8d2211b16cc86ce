/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here (ad services are not rebuilt).
 * Only the members the app calls; no ad is ever fetched or drawn.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
