/*
 * A base screen that, on creation, copies a bundled update JSON into stored settings on a worker
 * thread. Unless AdmobUtils.hasAdver is true, it then either blocks on a no-network dialog or
 * connects through AdmobUtils and shows a full-screen ad. The connect reply can trigger a notice
 * dialog (goNoti) or a once-a-day install prompt (goDownload). Both dialogs keep their choices in
 * the package-named preferences file. The isExit flag and mHandler form a two-press back exit, and
 * the remaining helpers open pickers, other apps or store pages.
 */
package com.simple.apps.wallpaper.video.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Toast;

import com.simple.apps.wallpaper.video.R;
import com.simple.apps.wallpaper.video.utils.AdmobUtils;
import com.simple.apps.wallpaper.video.utils.CommonUtils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class BaseActivity extends CommonActivity {
	
	public String savePath = null;
	// Set by the first back press and cleared by mHandler one second later; a second press while
	// it is true closes the screen.
	public boolean isExit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The work runs off the main thread so the asset read does not block startup. The asset is
		// read only when update_json has no non-blank stored value.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String updateJson = loadString("update_json");
				if(updateJson == null || "".equals(updateJson.trim())) {
					try {
						InputStream streamFile = getAssets().open("update_json.txt");
						// available() is taken as the whole file size, and a single read fills the
						// buffer. The bytes are decoded with the platform default charset.
						int size = streamFile.available();
						byte[] buffer = new byte[size];
						streamFile.read(buffer);
						streamFile.close();
						updateJson = new String(buffer);
					} catch(Exception e) {
						e.printStackTrace();
					}
					// This runs even when the read threw, so the prior null or blank value is
					// stored again.
					saveString("update_json", updateJson);
				}
			}
		}).start();
		
		if(!AdmobUtils.hasAdver(getApplicationContext())) {
			if(!isConnectedNetwork(this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.popup_title_noti);
				builder.setMessage(R.string.popup_msg_network);
				// Because the dialog can't be cancelled, OK is the only way out, and it closes the
				// screen.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.show();
			} else {
				AdmobUtils.connect(this, new AdmobUtils.ConnectListener() {
					
					@Override
					public void onFinish(String appid) {
						// A null or empty appid does nothing. A non-http appid, or a URL for which
						// goNoti shows no dialog, leads to goDownload, but only when agree is "Y".
						// For example, an http URL on a non-Korean locale with noti still on shows
						// the notice and skips goDownload.
						if(appid != null && !"".equals(appid)) {
							if(!appid.startsWith("http") || !goNoti(R.string.popup_msg_translate, appid)) {
								if("Y".equals(loadString("agree"))) {
									goDownload();
								}
							}
						}
					}
				});
				AdmobUtils.showFullAdver(this);
			}
		}
	}
	
	@Override
	public void onResume() {
		AdmobUtils.makeAdver(this);
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(!isExit) {
				isExit = true;
				Toast.makeText(this, R.string.toast_msg_exit, Toast.LENGTH_SHORT).show();
				// The first press returns without calling super, so it is consumed. Message 0
				// clears isExit after 1000 ms.
				mHandler.sendEmptyMessageDelayed(0, 1000);
				return false;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		AdmobUtils.onDestroy();
		super.onDestroy();
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void selectBg(String type, int requestCode) {
		if(CommonUtils.hasKitKat()) {
			
			// setAction below replaces this constructor action, so the request sent is
			// ACTION_GET_CONTENT with the openable category.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(type);
			startActivityForResult(intent, requestCode);
		} else {
			
			try {
		        Intent intent = new Intent();
		        intent.setAction(Intent.ACTION_GET_CONTENT);
		        intent.setType(type);
		        startActivityForResult(intent, requestCode);
		    } catch (ActivityNotFoundException anf) {
		        try {
		        	// This last fallback picks from external video media regardless of the
		        	// requested type; if no app handles it either, the failure is only logged.
		        	Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		        	startActivityForResult(intent, requestCode);
		        } catch (ActivityNotFoundException e) {
		        	e.printStackTrace();
		        }
		    }
		}
	}
	
	// Looks for an installed package whose name matches appid exactly. If found, it launches that
	// app or shows a toast when no launch intent exists, and returns. Otherwise it opens the
	// market details page for appid.
	protected void goSimpleApps(String appid) {
		List<ApplicationInfo> packages;
		packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.equals(appid)) {
			    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
			    if(launchIntent != null) {
			    	launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			    	startActivity(launchIntent);
			    } else {
			    	Toast.makeText(BaseActivity.this, "Could not launch", Toast.LENGTH_SHORT).show();
			    }
			    return;
			}
		}
		Uri uri = Uri.parse("market://details?id=" + appid);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	protected void goMoreApps() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio"));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	// Returns the noti setting, which defaults to true, to tell the caller whether the notice
	// applies. A Korean locale returns false with no dialog. Choosing Never stores false, so every
	// later call returns false. Yes opens intentUrl.
	protected boolean goNoti(int msgid, final String intentUrl) {
		if(getResources().getConfiguration().locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
			return false;
		}
		final SharedPreferences mPrefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		boolean noti = mPrefs.getBoolean("noti", true);
		if (noti) {
			// While finishing, this returns true without showing anything, so the caller still
			// skips goDownload.
			if (isFinishing()) {
				return noti;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.popup_title_noti);
			builder.setMessage(msgid);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.btn_name_never, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					SharedPreferences.Editor edit = mPrefs.edit();
					edit.putBoolean("noti", false);
					edit.commit();
				}
			});
			builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Uri uri = Uri.parse(intentUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			if (!isFinishing()) {
				builder.create().show();
			}
		}
		return noti;
	}
	
	// Prompts to install a fixed package unless it is installed already. The prompt appears at
	// most once per calendar day. Either button stores today's yyyyMMdd string in the default
	// locale under download, so the earliest repeat is the next day.
	protected void goDownload() {
		List<ApplicationInfo> packages;
		packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.equals("com.simple.apps.video.editor")) {
				return;
			}
		}
		final SharedPreferences mPrefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		String today = mPrefs.getString("download", "");
		final Date date = new Date();
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		final String current = dateFormat.format(date);
		if(today.equals(current)) {
			return;
		}
		if(isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.popup_title_noti);
		// Fills the new_app_name string into the popup_msg_download template.
		builder.setMessage(String.format(getResources().getString(R.string.popup_msg_download), getResources().getString(R.string.new_app_name)));
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.btn_name_later, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putString("download", current);
				edit.commit();
			}
		});
		builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CommonUtils.goMarket(BaseActivity.this, "com.simple.apps.video.editor");
				
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putString("download", current);
				edit.commit();
			}
		});
		if (!isFinishing()) {
			builder.create().show();
		}
	}
	
	/**
	 * 네트워크 연결 상태 확인 유틸
	 * */
	public static boolean isConnectedNetwork(Context context) {
		
		// On M and above, the active network is checked first, and if it is not confirmed, the
		// check falls through to scanning all networks. A network counts only if it is Wi-Fi,
		// WiMAX, mobile or mobile DUN, and is available, connected-or-connecting and in the
		// CONNECTED state.
		try {
			ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(mgr != null) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					NetworkInfo myNetwork = mgr.getActiveNetworkInfo();
					if (myNetwork != null) {
						int type = myNetwork.getType();
						if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX || type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN) {
							if(myNetwork.isAvailable() && myNetwork.isConnectedOrConnecting() && myNetwork.getState() == NetworkInfo.State.CONNECTED) {
								return true;
							}
						}
					}
				}
				
				NetworkInfo[] networks = mgr.getAllNetworkInfo();
				if (networks != null) {
					for (int i = 0; i < networks.length; i++) {
						int type = networks[i].getType();
						if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX || type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN) {
							if(networks[i].isAvailable() && networks[i].isConnectedOrConnecting() && networks[i].getState() == NetworkInfo.State.CONNECTED) {
								return true;
							}
						}
					}
				}
				
				// False means a manager exists but no network qualified. A null manager or a
				// thrown exception reaches the final return true.
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	// Built with the no-argument Handler constructor on the thread that creates the activity, so
	// the isExit reset runs on that thread's looper.
	public Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				isExit = false;
				break;
			}
		}
	};
	
}
