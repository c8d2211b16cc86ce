/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here (ad services are not rebuilt).
 * Only the members the app calls; no ad is ever fetched or drawn.
 */
package com.google.android.gms.ads;

public class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
