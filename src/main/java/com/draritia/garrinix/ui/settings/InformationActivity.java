/*
 * Shows an about screen with buttons for feedback mail, rating, release notes, the home page and,
 * for non-pro users, the pro page, together with the installed version name. onClick branches on
 * the view id and calls MarketHelper or FeedbackMail, or opens a URL intent. A BackgroundTask
 * downloads a logo image into the cache directory only when it is not there yet, decodes it and
 * passes the bitmap to the UI thread. The UI thread fades it in as a half-transparent background
 * unless the activity is finishing. Pressing back shows a promotion first.
 */
package com.draritia.garrinix.ui.settings;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.AutoIntent;
import com.draritia.garrinix.R;

import java.io.File;

import unnamed.AutoPreferences;
import unnamed.BackgroundTask;
import unnamed.BitmapLoader;
import unnamed.Constants;
import unnamed.FeedbackMail;
import unnamed.FileDownloader;
import unnamed.LogHelper;
import unnamed.MarketHelper;

public class InformationActivity extends Activity implements OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Load layouts
		setContentView(R.layout.information_layout);
		findViewById(R.id.buttonEmail).setOnClickListener(this);
		findViewById(R.id.buttonRating).setOnClickListener(this);
		findViewById(R.id.buttonVersions).setOnClickListener(this);
		findViewById(R.id.buttonHome).setOnClickListener(this);
		Button buttonGetPro = (Button)findViewById(R.id.buttonGetPro);
		// When the button is hidden it gets no listener, so the buttonGetPro case in onClick only
		// runs for non-pro users.
		if(AutoPreferences.isPro(this)) buttonGetPro.setVisibility(View.GONE); //Hide if premium account.
		else buttonGetPro.setOnClickListener(this);
		TextView textVersion = (TextView)findViewById(R.id.textVersion);
		String version;
		try {
			// If this package's own info cannot be found, the label falls back to "Unknown".
			version = "Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			version = "Unknown";
		}
		textVersion.setText(version);
		
		//Set background
		new BackgroundTask() {
			@Override
			public Object doWork(long waitTime) {
				// The file lives in the app cache, so the download only happens while that file is
				// missing.
				final File logo = new File(AutoApplication.getInstance().getCacheDir(), "garrinix.png");
				if(!logo.exists()) {
					try {
						FileDownloader.download("http://files.vendor.example/download/garrinix.png", logo.getAbsolutePath());
					} catch (Exception e) {
						// A failed download is only logged; the exists check below then skips the
						// background.
						LogHelper.error(e);
					}
				}
				if(logo.exists()) {
					final Bitmap bitmap = BitmapLoader.load(Integer.MAX_VALUE, Uri.fromFile(logo), AutoApplication.getInstance().getContentResolver());
					// Views may only be changed on the UI thread, so the decoded bitmap is posted
					// there.
					if(bitmap!=null) InformationActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//Check if activity still active.
							if(!InformationActivity.this.isFinishing()) {
								ImageView backview = (ImageView)InformationActivity.this.findViewById(R.id.imageBackground);
								backview.setImageDrawable(new BitmapDrawable(InformationActivity.this.getResources(), bitmap));
								// View.setAlpha exists only from Honeycomb on; older versions show
								// the image fully opaque.
								if(Constants.SDK_VERSION>=VERSION_CODES.HONEYCOMB) {
									backview.setAlpha(0.5f);
								}
								Animation animation = AnimationUtils.loadAnimation(InformationActivity.this, R.anim.fade_in);
								backview.startAnimation(animation);
							}
						}
					});
				}
				// Nothing is returned; all output goes through runOnUiThread.
				return null;
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.buttonGetPro:
			MarketHelper.openProPage(this);
			break;
		case R.id.buttonEmail:
			FeedbackMail.send(this);
			break;
		case R.id.buttonRating:
			MarketHelper.openRatingPage(this);
			break;
		case R.id.buttonHome:
			startActivity(AutoIntent.forUrl("http://www.vendor.example/garrinix"));
			break;
		case R.id.buttonVersions:
			// A build with this particular package name opens a different release page from every
			// other build.
			if("com.draritia.garrinix.skt".equals(getPackageName())) {
				startActivity(AutoIntent.forUrl("https://www.dropbox.com/sh/example"));
			} else {
				startActivity(AutoIntent.forUrl("http://www.vendor.example/garrinix/release"));
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The promotion is shown before the default back handling closes the activity.
		MarketHelper.showPromotion(this);
		super.onBackPressed();
	}
}
