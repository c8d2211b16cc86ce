/*
 * Start screen of the app. onCreate sizes three image buttons from the screen metrics and wires
 * each one to a route into the coloring screens. Start opens ColoringBook with index -1. Browse
 * shows a picture-grid dialog that opens ColoringBook with the chosen position. Gallery opens
 * GridActivity, going through PermissionHelper on API 23 to 28 and getting the result back through
 * the listener methods this class implements. Each route first clears the shared AppConfig saved
 * paths and then finishes this activity. Back presses show a rating prompt while a stored count is
 * below 3, and an exit confirmation after that.
 */
package com.miritor.animemangacoloringpages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public class WelcomeActivity extends Activity implements PermissionHelper.PermissionListener {

	/**
	 * Starts hidden. Tapping it clears any animation on it and hides it again.
	 */
	private Button notificationButton;
	/**
	 * Built in onCreate with this activity as both host and listener.
	 */
	private PermissionHelper permissionHelper;
	
	public final int INDEX_FIRST=0;
	public final int INDEX_SECOND=1;
	public final int INDEX_THIRD=2;
	
	/**
	 * Screen size in pixels, read once in onCreate and used only to size the buttons.
	 */
	int screenHeight;
	int screenWidth;

	// to collect garbage from memory
	public static void runGarbageCollection() {
		// Asks for pending finalizers to run and then requests collection. Both calls are only
		// hints to the runtime.
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}
	ActivityHolder activityHolder;

	private void rateApp(DialogInterface dialog, int which) {
		
		// The market scheme opens the store app directly when one is installed.
		Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
		
		Intent marketIntent = new Intent("android.intent.action.VIEW", marketUri);
		try {
			
			this.startActivity(marketIntent);
			
		} catch (ActivityNotFoundException e) {
			
			// Used when nothing handles the market scheme: the same details page over HTTP.
			// resolveActivity is checked so that a device with no browser shows a toast instead of
			// throwing.
			Intent webIntent = new Intent("android.intent.action.VIEW",Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
			
			if (webIntent.resolveActivity(getPackageManager()) != null) {
				
				startActivity(webIntent);
				
			} else {
				
				Toast.makeText(WelcomeActivity.this, "Browser Error", Toast.LENGTH_SHORT).show();
			}
		}
		
		// Runs after either branch, so choosing to rate always closes the dialog and leaves the
		// welcome screen.
		dialog.dismiss();
		finish();
		
	}
	
	
	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	public void onCreate(Bundle savedInstanceState)	 {
	
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		setContentView(R.layout.welcome_layout);
        activityHolder = new ActivityHolder(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
 
        // Because this activity is the listener, permission results arrive in onPermissionGranted
        // and onPermissionDenied.
        permissionHelper = new PermissionHelper(this, this);

		WelcomeActivity.runGarbageCollection();

		
		// image button definitions
		ImageButton startBtn = this.findViewById(R.id.startBtn);
		ImageButton galleryBtn = this.findViewById(R.id.galleryBtn);
		ImageButton helpBtn = this.findViewById(R.id.helpBtn);
		ImageButton browseBtn = this.findViewById(R.id.browseBtn);

		
		notificationButton = findViewById(R.id.btn_notification);
		notificationButton.setVisibility(View.GONE);
		notificationButton.setOnClickListener(v -> hideNotification(v));
        // The help button opens this app's store page.
        helpBtn.setOnClickListener(v -> openMarketPage(v));

        // Get the size of the screen
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        
        //Set paramters for all buttons
        
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(screenWidth-screenWidth/3,screenHeight/8);
        // The start button is two-thirds of the screen width and an eighth of its height, placed a
        // third of the way down. On a 1080x1920 screen that gives 720x240 with a top margin of
        // 640.
        params1.topMargin=screenHeight/3;
		params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		startBtn.setLayoutParams(params1);
		
		
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(screenWidth-screenWidth/3, screenHeight/8);
        // The gap is a third of the button height, 80 px in the 1080x1920 example. BELOW chains
        // browse under start, and gallery under browse.
        params2.topMargin = params1.height/3;
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params2.addRule(RelativeLayout.BELOW, startBtn.getId());
		browseBtn.setLayoutParams(params2);
		
		
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(screenWidth-screenWidth/3, screenHeight/8);
		params3.topMargin = params1.height/3;
		params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params3.addRule(RelativeLayout.BELOW, browseBtn.getId());
		galleryBtn.setLayoutParams(params3);
	

		
		// button click action definitions
		startBtn.setOnClickListener(v -> onStartClicked(v));
		galleryBtn.setOnClickListener(v -> onGalleryClicked(v));
		browseBtn.setOnClickListener(v -> onBrowseClicked(v));
	}
	
	private void hideNotification(View v){
		notificationButton.clearAnimation();
		notificationButton.setVisibility(View.GONE);
	}
	
	private void openMarketPage(View v) {
		try {
			Uri marketUri = Uri.parse("market://details?id=com.miritor.animemangacoloringpages");
			Intent marketIntent = new Intent("android.intent.action.VIEW", marketUri);
			
			if (marketIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(marketIntent);
			} else {
				Toast.makeText(getApplicationContext(), "Browser Error",Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			
			Toast.makeText(getApplicationContext(), "Browser Error",Toast.LENGTH_SHORT).show();
		}
	}

	private void onStartClicked(View v) {
		startRandomPicture();
	}
	
	
	private void onGalleryClicked(View v) {
		int androidVersion = Build.VERSION.SDK_INT;

		// Check if Android version is 10 (API 29) or higher, or below 6.0 (API 23)
		if (androidVersion >= Build.VERSION_CODES.Q || androidVersion < Build.VERSION_CODES.M ) {
			// For Android 10 and above or below Android 6.0, directly open the grid activity
			openGridActivity();
		} else {
			// For other Android versions (API < 29 but >= 23), check storage permission
			permissionHelper.checkStoragePermission();
		}

	}
	private void onBrowseClicked(View v) {
		// Id 2 is the only id onCreateDialog builds. A managed dialog is created on the first call
		// and reused on later calls.
		showDialog(2);
	}

	private void onPictureSelected(Dialog dialog, AdapterView parent, View v, int index, long id) {
		
		System.gc();
		
		// Empties the shared saved-path fields before ColoringBook starts.
		AppConfig.savedImagePath = "";
		AppConfig.savedBitmapPath = "";
		
		Intent istart = new Intent(WelcomeActivity.this, ColoringBook.class);
		
		// Passes the tapped grid position. startRandomPicture passes -1 here instead.
		istart.putExtra("PictureIndex", index);
		// Dismissed before finish so the dialog is not left attached to a finishing window.
		dialog.dismiss();
		
		startActivity(istart);
		finish();
		// Zero animation ids make the switch between screens instant.
		overridePendingTransition(0, 0);
		
	}

	@Override
	public void onPermissionGranted() {
		openGridActivity();
	}

	@Override
	public void onPermissionDenied() {
		// After a denial with no rationale to show, as with "don't ask again", the user is offered
		// the settings screen. Otherwise nothing happens, and tapping Gallery asks again.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			permissionHelper.showSettingsDialog();
		}
	}

	public void openGridActivity() {
		System.gc();
		AppConfig.savedImagePath = "";
		AppConfig.savedBitmapPath = "";
		AppConfig.lastImageName="Welcome";
		Intent intent = new Intent(WelcomeActivity.this, GridActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);

	}

	
	@Override
	public void onBackPressed() {
		
		AlertDialog.Builder viewBuilder = null;
		// Number of rating prompts already shown, kept across launches.
		int count = PreferenceHelper.getIntPref(this, "count");
		
		// The count is raised and saved before the dialog shows. A stored 2 becomes 3 here, so the
		// next back press reaches the exit dialog.
		if(count<3){
		
			count++;
			
			PreferenceHelper.putIntPref(this, "count", count);
			
			AlertDialog.Builder ratingDialog = new AlertDialog.Builder(this);
			
			ratingDialog.setTitle("Please Rate Us").setIcon(R.drawable.icon);
			ratingDialog.setMessage("Please take a moment to rate our free app.");
			ratingDialog.setCancelable(false);
			
			ratingDialog.setPositiveButton("Rate Us",(dialogInterface, i) -> {
				rateApp(dialogInterface, i);
			});
			
			ratingDialog.setNegativeButton("Later", (dialog, which) -> {
               dismissAndFinish(dialog, which);
           });
			ratingDialog.create();
			
			viewBuilder = ratingDialog;
		
		
		} else {
			
			viewBuilder = new AlertDialog.Builder(this).setTitle("Exit?").setMessage(R.string.do_you_want_to_exit_)
							.setCancelable(false)
							.setPositiveButton("YES", (dialog, which) -> {
								closeApp(dialog, which);
							})
							.setNegativeButton("NO", null);
		}

		// Either builder ends here; show() creates and displays the chosen dialog.
		viewBuilder.show();
	}
	
	private void closeApp(DialogInterface dialog, int which) {
	
		finish();
		
	}
	
	private void dismissAndFinish(DialogInterface dialog, int which) {
	
		dialog.dismiss();
		finish();
		
	}

	/**
	 * Called through showDialog. Any id other than 2 returns null.
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		if (id == 2) {
			// layout inflater for create dialog
			LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = li.inflate(R.layout.image_select_layout, null, false);
			GridView gridView = layout.findViewById(R.id.select_gridview);
			

			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(gridView);
			
			
			
			gridView.setAdapter(new ImageRepository(this));
			// Effectively final copy so the item-click lambda can dismiss this dialog.
			Dialog selectDialog = dialog;
			gridView.setOnItemClickListener(( AdapterView<?> parent, View v, int position,long id1) ->	onPictureSelected(selectDialog,parent, v, position, id1));
		}

		return dialog;

	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passed on so PermissionHelper can match its request code and call this activity back.
		permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
	}

	


	protected void onResume() {
        // The saved paths are also cleared each time this screen comes back to the foreground.
        AppConfig.savedImagePath = "";
        AppConfig.savedBitmapPath = "";
        super.onResume();
    }

    public void startRandomPicture() {
        System.gc();
        AppConfig.savedImagePath = "";
        AppConfig.savedBitmapPath = "";
        Intent istart    = new Intent(WelcomeActivity.this, ColoringBook.class);
        istart.putExtra("PictureIndex",  -1);
        startActivity(istart);
        finish();
        overridePendingTransition(0, 0);
    }
}
