/*
 * Base activity for the app's screens. It goes immersive in onCreate unless isHidden was cleared,
 * shows and hides one loading dialog through messages posted to m_CommonHandler, and reads and
 * writes string settings. The dialog field is used only inside the handler, so a repeated message
 * 2 never opens a second dialog.
 */
package com.simple.apps.wallpaper.video.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.simple.apps.wallpaper.video.R;

@SuppressLint("HandlerLeak")
public class CommonActivity extends AppCompatActivity {

	/** When true, onCreate hides the system UI. Subclasses set it before super.onCreate. */
	public boolean isHidden = true;

	private ProgressDialog mProgressDialog = null;

	/** Message 2 shows the busy indicator and message 3 takes it away. */
	public Handler m_CommonHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The null check makes a second message 2 a no-op while the dialog is up. The field
			// stays set until a message 3 clears it.
			case 2:
				if (mProgressDialog == null)
					mProgressDialog = ProgressDialog.show(CommonActivity.this, null, getString(R.string.text_loading), true);
				break;
			case 3:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isHidden)
			setSystemUiHider();
	}

	public void setSystemUiHider() {
		// With IMMERSIVE_STICKY, a swipe shows the bars only briefly before they hide again.
		// LAYOUT_STABLE keeps the content from shifting when they appear.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	private SharedPreferences getPreferences() {
		// PreferenceManager.getDefaultSharedPreferences uses this same file name, so keys saved
		// here share storage with preference screens.
		return getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public String loadString(String key) {
		// Gives null for a key that was never saved.
		return getPreferences().getString(key, null);
	}

	public void saveString(String key, String value) {
		// commit writes to disk on the calling thread before it returns, and its success flag is
		// ignored.
		getPreferences().edit().putString(key, value).commit();
	}
}
