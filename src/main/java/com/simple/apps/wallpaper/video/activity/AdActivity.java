/*
 * A screen with no layout that may ask AdmobUtils for a full-screen ad when it is created, then
 * finishes at once. A destroyTime timestamp in the package-named preferences file limits the ad to
 * one successful load per hour.
 */
package com.simple.apps.wallpaper.video.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.simple.apps.wallpaper.video.utils.AdmobUtils;

public class AdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		showFullAdver();
		finish();
	}
	
	@Override
	public void onRestart() {
		// Finishing on restart as well keeps this empty screen from staying in view when it is
		// brought back.
		finish();
		super.onRestart();
	}
	
	@Override
	public void onDestroy() {
		AdmobUtils.onDestroy();
		super.onDestroy();
	}

	private void showFullAdver() {
		final long currentTime = System.currentTimeMillis();
		final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		long destroyTime = prefs.getLong("destroyTime", 0);
		if (destroyTime == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("destroyTime", currentTime);
			editor.commit();
		} else if (destroyTime < currentTime - (60 * 60 * 1000)) {
			AdmobUtils.showAdmob(AdActivity.this, new AdmobUtils.OnAdLoadedListener() {

				@Override
				public void OnAdLoaded() {
					// Only a loaded ad resets the clock; OnAdFailed does nothing, so a failed load
					// leaves the old time and the next launch tries again.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("destroyTime", currentTime);
					editor.commit();
					
					Intent startIntent = new Intent(getApplicationContext(), AdActivity.class);
					startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(startIntent);
				}

				@Override
				public void OnAdFailed() {
				}
				
			});
		}
	}
}
