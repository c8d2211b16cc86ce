/*
 * Pop-up menu dialog that lists the labels in MENU_ITEMS and starts loading an interstitial ad in
 * onCreate. A tap resets ColoringBook.idleTime, dismisses the dialog, passes the tapped label to
 * the MenuItemListener and increments ColoringBook.adCount. When the ad arrives, callbacks are
 * attached and it is shown right away. The field is cleared once the ad is dismissed or fails to
 * show. The context given to the constructor must implement MenuItemListener.
 */
package com.miritor.animemangacoloringpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class OverlayMenuDialog extends Dialog {

    /**
     * The labels are also the values passed to onMenuItemSelected, so renaming one changes what
     * the listener receives.
     */
    public static final String[] MENU_ITEMS = new String[]{"New Image", "Restart Current Image", "Show Gallery", "Get our other free apps in Google Play"};
    private final Context context;
    private final Activity activity;
    private final MenuItemListener listener;
    /**
     * This is null until a load succeeds, and null again after the ad is dismissed or fails to
     * show.
     */
    InterstitialAd interstitialAd;
    public OverlayMenuDialog(Context context, Activity activity) {
        super(context);
        this.context = context;
        this.activity = activity;
        // The cast throws ClassCastException at construction, not at the first tap, when context
        // does not implement MenuItemListener.
        listener = (MenuItemListener) context;
    }
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        ColoringBook.idleTime = 0;
        dismiss();
        // position indexes MENU_ITEMS directly because the list adapter was built from that same
        // array.
        listener.onMenuItemSelected(MENU_ITEMS[position]);
        Log.e("","POS"+position+" id "+id);
        // Every selection is counted in this shared static, whichever item was picked.
        ColoringBook.adCount++;
        Log.e("AdCount",ColoringBook.adCount+"CurrentTimer"+ColoringBook.currentTimer);
    }
    private void showAd(){
        if(interstitialAd != null){
            // show needs an Activity, so the stored activity is used here rather than context.
            interstitialAd.show(activity);
        }
    }
    private void registerAdCallbacks(){
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // After clearing, showAd does nothing until another load succeeds.
                interstitialAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                interstitialAd = null;
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, which is why it precedes the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_overlay_menu);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The current window attributes are copied first, so only width and height change.
        // WRAP_CONTENT sizes the window to its content.
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        // Replaces the default window background with a transparent one, so only the layout's own
        // drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ListView lstMenuItems = findViewById(R.id.dlg_om_lv_list);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The load finishes asynchronously. Callbacks are registered, and the ad shown, only once
        // it arrives.
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load is only logged, with no retry, and the menu works without an ad.
                Log.d("TAG", loadAdError.toString());
                interstitialAd = null;
            }
        
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                registerAdCallbacks();
                showAd();
            }
        });
        // Shows only an ad already stored in the field; the load started above shows its own.
        showAd();
        lstMenuItems.setAdapter(new MenuItemAdapter(context, R.layout.adp_overlay_menu_list, MENU_ITEMS));
        // Each tap is forwarded to onItemClick with the row position and id.
        lstMenuItems.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

    }

    public interface MenuItemListener {
        void onMenuItemSelected(String item);
    }
}
