/*
 * Full-screen ad shown before login. It displays the banner image from the file path in the
 * "bitmap" extra and opens the "downUrl" link through ACTION_VIEW when tapped. It records the show
 * time, which keeps GumpPreference.isExchangeDue false for the next 24 hours. When destroyed, it
 * resumes GumpSDK.start for the activity that launched it.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.ResourceUtils;

public class ExchangeWindow extends Activity {
	private ImageView bannerView;
	private ImageView closeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(GumpSDK.getSettings().isScreenLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(ResourceUtils.getLayoutId(getApplicationContext(), "ex_win"));
		bannerView = findViewById(ResourceUtils.getViewId(getApplicationContext(), "web"));
		closeView = findViewById(ResourceUtils.getViewId(getApplicationContext(), "close"));

		Intent intent = getIntent();
		String imagePath = intent.getStringExtra("bitmap");
		final String downUrl = intent.getStringExtra("downUrl");
		bannerView.setImageBitmap(BitmapFactory.decodeFile(imagePath));

		bannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The device id is appended with "&", so downUrl is expected to already carry a
				// query string.
				intent.setData(Uri.parse(downUrl + "&deviceId=" + DeviceUtils.getDeviceId()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});

		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// save current time
		GumpPreference.getInstance(this).setExchangeTime(System.currentTimeMillis());
	}

	/**
	 * Set by GumpSDK.showExchangeAd just before this window is launched. It is cleared after use
	 * so the login flow starts once per ad.
	 */
	public static Activity pendingActivity = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingActivity != null) {
			// onCreate has already saved the exchange time, so within 24 hours this second start
			// skips the ad and opens the login container.
			GumpSDK.start(pendingActivity);
			pendingActivity = null;
		}
	}

}
