/*
 * Static Google Mobile Ads helpers for an interstitial (showAdmob, throttled by showFullAdver) and
 * one banner shared across activities (initAdmob, placed by makeAdver), plus a startup check
 * (connect) that can prompt an update or an app download. All of them read and write the app's
 * default preferences file: the dev-mode flag, the ad-click date that hasAdver uses to turn ads
 * off for the rest of that day, and the timestamps that throttle interstitials and prompts. When
 * the user leaves the app through an ad for more than five seconds, the listener from
 * getAdverListener records the date and calls onDestroy. After that, hasAdver returns true and
 * every loader returns early until the day changes.
 */
package com.simple.apps.wallpaper.video.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.simple.apps.wallpaper.video.R;
import com.simple.apps.wallpaper.video.activity.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdmobUtils {
	/**
	 * Both unit IDs are reassigned to the DEV_ values whenever hasAdver or showFullAdver sees dev
	 * mode, and nothing here sets them back for the rest of the process.
	 */
	public static String ADMOB_ID1 = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXX1";
	public static String ADMOB_ID2 = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXX2";
	/**
	 * JSON source that connect parses into AdmobList.
	 */
	public static String ADMOB_URL = "https://files.example/s/update.html";
	public static String DEV_ADMOB_ID1 = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXX1";
	public static String DEV_ADMOB_ID2 = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXX2";
	public static String KEY_DEV_MODE = "DEV_MODE";
	
	/**
	 * A single banner moved between activity layouts by makeAdver; onDestroy destroys it and
	 * clears it.
	 */
	public static AdView admobView;
	public static InterstitialAd interstitialAds;
	
	/**
	 * Loads an interstitial that the listener shows as soon as loading finishes; it does nothing
	 * on a day when hasAdver reports ads turned off. context must be an Activity, and only
	 * NoClassDefFoundError is caught here.
	 */
	public static void showAdmob(final Context context, final OnAdLoadedListener listener) {
		if(hasAdver(context))
			return;

		try
		{
			interstitialAds = new InterstitialAd((Activity)context);
			interstitialAds.setAdUnitId(ADMOB_ID1);
			// Passing the interstitial selects the listener branch that calls show() and drops the
			// OnAdFailed callback.
			interstitialAds.setAdListener(getAdverListener(context, listener, interstitialAds));
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAds.loadAd(adRequest);
		}
		catch(NoClassDefFoundError e)
        {
        	e.printStackTrace();
        }
	}

	/**
	 * Returns a banner that is already loading but not yet attached, or null on a day when ads are
	 * off; the caller must add it to a layout.
	 */
	public static AdView initAdmob(final Context context,
			final OnAdLoadedListener listener) {
		if(hasAdver(context))
			return null;

		AdView admobView = new AdView((Activity)context);
		admobView.setAdUnitId(ADMOB_ID2);
        admobView.setAdSize(AdSize.BANNER);
        admobView.setAdListener(getAdverListener(context, listener));
    	AdRequest adRequest = new AdRequest.Builder().build();
    	admobView.loadAd(adRequest);
    	return admobView;
	}
	
	/**
	 * Needs a LinearLayout with id admob_bottom in the activity; if it is missing, the resulting
	 * exception is caught and printed. The first call creates the shared banner, and later calls
	 * move it from its old parent into this layout.
	 */
	public static void makeAdver(final Activity activity) {
		try {
        	final LinearLayout admobBtm = (LinearLayout)activity.findViewById(R.id.admob_bottom);
			final ViewGroup.LayoutParams layoutParams = admobBtm.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			admobBtm.setLayoutParams(layoutParams);
			
    		// A new banner is made on the first call or after onDestroy or a failed load cleared
    		// it; the container becomes visible only when an ad loads.
    		if(admobView == null) {
				admobView = initAdmob(activity, new OnAdLoadedListener() {
					@Override
					public void OnAdLoaded() {
						admobBtm.setVisibility(View.VISIBLE);
						activity.onWindowFocusChanged(true);
					}
					
					@Override
					public void OnAdFailed() {
						// Clearing the static field makes the next makeAdver call build a fresh
						// banner.
						if(admobView != null) {
							admobView.destroy();
							admobView = null;
						}
					}
				});
    		} else if(admobView != null && admobView.getParent() != null) {
				admobBtm.setVisibility(View.VISIBLE);
        		((ViewGroup)admobView.getParent()).removeView(admobView);
    		}

			// Null here means hasAdver turned ads off for today.
			if(admobView != null) {
	        	admobBtm.addView(admobView);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The interstitial is only dropped, while the banner is destroyed and its container hidden and
	 * detached. Exceptions are swallowed so that admobView is still cleared.
	 */
	public static void onDestroy() {
		if(interstitialAds != null) {
			interstitialAds = null;	
		}
		
		if(admobView != null) {
			try {
				admobView.destroy();
				
				if(admobView.getParent() != null) {
					((ViewGroup)admobView.getParent()).setVisibility(View.GONE);
					((ViewGroup)admobView.getParent()).removeView(admobView);
				}
			} catch(Exception e) {
			};
			admobView = null;
		}
	}
	
	/**
	 * A true result means ads are turned off. That happens only outside dev mode, when
	 * receivedDate equals today formatted as yyyyMMdd and parsed to a long. Side effects: dev mode
	 * swaps in the DEV_ unit IDs, and a day with ads off destroys any existing ads.
	 */
	public static boolean hasAdver(Context context) {
		boolean enable = false;
		// This is the same file that PreferenceManager.getDefaultSharedPreferences uses.
		String preferencesName = context.getPackageName() + "_preferences";
	    SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	    if(settings.getBoolean(KEY_DEV_MODE, false)) {
	    	ADMOB_ID1 = DEV_ADMOB_ID1;
	    	ADMOB_ID2 = DEV_ADMOB_ID2;
	    	enable = false;
	    } else {
			Date currDate = new Date();
			SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			String today = dt.format(currDate);
			final long dateToday = Long.parseLong(today);
			// Defaults to 0 when no qualifying ad click has been stored, and 0 never equals a
			// formatted date.
			final long dateReceived = settings.getLong("receivedDate", 0);
			if(dateReceived == dateToday) {
				onDestroy();
				enable = true;
			}
	    }
	    
	    return enable;
	}
	
	/**
	 * Banner variant: with no interstitial passed, load failures reach listener.OnAdFailed.
	 */
	public static AdListener getAdverListener(final Context context, final OnAdLoadedListener listener) {
		return getAdverListener(context, listener, null);
	}
	
	public static AdListener getAdverListener(
			final Context context, 
			final OnAdLoadedListener listener,
			final InterstitialAd interstitialAds) {
		// Each returned listener has its own hasLeftApplication flag, so a click is tied to the ad
		// that produced it.
		return new AdListener() {
			private boolean hasLeftApplication;

			@Override
			public void onAdLoaded() {
				Log.i("TAG", "onAdLoaded");
				// The listener is notified before show(), and the showFullAdver callbacks stamp
				// their throttle times at that point.
				if(interstitialAds != null) {
					if(listener != null)
						listener.OnAdLoaded();
					if (interstitialAds.isLoaded()) { 
						interstitialAds.show();
					}
				} else {
					if(listener != null)
						listener.OnAdLoaded();
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.i("TAG", "onAdFailedToLoad");
				// Only banner failures are reported; a failed interstitial is silent, which leaves
				// showFullAdver's lastTime unchanged.
				if(interstitialAds == null && listener != null) {
					listener.OnAdFailed();
				}
			}

			@Override
			public void onAdOpened() {
				Log.i("TAG", "onAdOpened");
			}

			@Override
			public void onAdLeftApplication() {
				Log.i("TAG", "onAdLeftApplication");
				// Stores when the user left through the ad; onAdClosed compares against this
				// value.
				long currentTime = System.currentTimeMillis();
				SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_PRIVATE).edit();
		        editor.putLong("receivedTime", currentTime);
		        editor.commit();
				hasLeftApplication = true;
			}

			@Override
			public void onAdClosed() {
				Log.i("TAG", "onAdClosed");
				// Closing an ad without having left the app has no effect.
				if(!hasLeftApplication) {
					return;
				}
		        
				SharedPreferences settings = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_PRIVATE);
				if(settings.getBoolean(KEY_DEV_MODE, false)) {
					return;
				}
				final long curTime = System.currentTimeMillis();
				// Defaults to the current time, so a missing value fails the check below.
				final long newTime = settings.getLong("receivedTime", curTime);
				
				// The click counts only if the user stayed away more than 5000 ms. For example,
				// leaving at t and closing at t+3000 stores nothing, while closing at t+8000 turns
				// ads off for the rest of the day.
				if(newTime < curTime - 5000) {
				    Date currDate = new Date();
				    SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
				    String dateString = dt.format(currDate);
				    final long date = Long.parseLong(dateString);
				    
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putLong("receivedTime", curTime);
				    // hasAdver compares this value with today's date.
				    editor.putLong("receivedDate", date);
					editor.commit();

					// Container ids to hide right away; the cast requires context to be an
					// Activity.
					int[] views = new int[]{
							R.id.admob_bottom,
					};
					for(int id : views) {
						LinearLayout ll = (LinearLayout)((Activity)context).findViewById(id);
						if(ll != null)
							ll.setVisibility(View.GONE);
					}
					
					// Destroys the shared banner and drops the interstitial in the same step.
					AdmobUtils.onDestroy();
				}
			}
			
			
		};
	}
	
	public static void showFullAdver(Activity activity) {
		showFullAdver(activity, false);
	}

	/**
	 * In dev mode every call loads an interstitial and stores today's date under "date" once it
	 * loads. Otherwise the first call only starts the clock, and later calls load when force is
	 * set or lastTime is more than 300000 ms old. lastTime moves only when an ad loads, so a
	 * failed load is retried on the next call.
	 */
	public static void showFullAdver(final Activity activity, boolean force) {
	    final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName()+"_preferences", Context.MODE_PRIVATE);
	    Date currDate = new Date();
	    SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
	    final String currentDate = dt.format(currDate);
	    boolean isDevMode = prefs.getBoolean(KEY_DEV_MODE, false);
	    
	    if(isDevMode) {
    		ADMOB_ID1 = DEV_ADMOB_ID1;
    		ADMOB_ID2 = DEV_ADMOB_ID2;
	    }
	    
	    if(isDevMode) {
	    	showAdmob(activity, new OnAdLoadedListener() {
				@Override
				public void OnAdLoaded() {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("date", currentDate); 
					editor.commit();
				}
				
				@Override
				public void OnAdFailed() {
				}
			});
	    } else {
			final long currTime = System.currentTimeMillis();
			long lastTime = prefs.getLong("lastTime", 0);
			
			if(lastTime == 0) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("lastTime", currTime); 
				editor.commit();
			} else if(force || lastTime < currTime - 300000) { // 광고주기 5분
				showAdmob(activity, new OnAdLoadedListener() {
					@Override
					public void OnAdLoaded() {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("lastTime", currTime); 
						editor.commit();
					}
					
					@Override
					public void OnAdFailed() {
					}
				});
			}
	    }
	}
	
	/**
	 * Sets the flag only when pwd matches; nothing in this class clears it again.
	 */
	public static void setDevMode(Context context, String pwd) {
		if(!"12345678910".equals(pwd)) {
			return;
		}
		
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_DEV_MODE, true);
        editor.commit();
	}
	
	/**
	 * Runs on a new thread. It downloads the JSON, falls back to the string stored under
	 * "update_json", and handles only the first entry whose packageName equals this app's on the
	 * UI thread. The finally block always posts onFinish, even after an exception, such as a null
	 * list when both sources fail.
	 */
	public static void connect(final BaseActivity activity, final ConnectListener connectListener) {
		 new Thread(new Runnable() {
			// Both runnables are posted to the UI thread from this thread, the matching entry's
			// first, so onFinish reads the value that entry left.
			private String translateUrl = null;
			
			@Override
			public void run() {
				try
				{
					AdmobList admobList = null;
					try {
						final String json = CommonUtils.downloadUrl(ADMOB_URL);
						final Gson gson = new Gson();
						admobList = gson.fromJson(json, AdmobList.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
						
					// A failed download or parse both leave admobList null, which selects the
					// locally stored copy.
					if(admobList == null) {
						final String json = activity.loadString("update_json");
						final Gson gson = new Gson();
						admobList = gson.fromJson(json, AdmobList.class);
					}

					for(final AdmobList.Data data : admobList.getDataList()) {
						Logs.e("AdmobUtils", data.toString());
						if(activity.getPackageName().equals(data.getPackageName())) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String moveingName = data.getMoveingName();
									String versionCode = data.getVersionCode();
									final String downloadPkg = data.getDownloadPkg();
									final String downloadApi = data.getDownloadApi();
									translateUrl = data.getTranslateUrl();
									// An entry without versionCode is ignored entirely, including
									// its move and download data.
									if(versionCode == null || "".equals(versionCode))
					        			return;
					            	try {
					            		final SharedPreferences mPrefs = activity.getSharedPreferences(activity.getPackageName()+"_preferences", Context.MODE_PRIVATE);
					            		String downloadDate = mPrefs.getString("download", "");
					        		    Date currDate = new Date();
					        		    SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
					        		    final String nowDate = dt.format(currDate);
					        		    
					            		boolean isMovingApp = (moveingName !=null?
					            								"".equals(moveingName)?false:true:false);
					            		int appVersionCode = CommonUtils.getVersionCode(activity);
					            		int webVersionCode = Integer.parseInt(versionCode.trim());
					        			// A non-empty moveingName, or a newer published version,
					        			// leads to the market prompt; otherwise the app-download
					        			// prompt is considered.
					        			if(isMovingApp || appVersionCode < webVersionCode) {
					        				// The update prompt appears at most once per day, but
					        				// the move prompt appears on every call.
					        				if(!isMovingApp && downloadDate.equals(nowDate))
					            				return; // 당일날 한번은 물어본다.
					            			
					            			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					            				@Override
					            				public void onClick(DialogInterface dialog, int which) {
					            					final String packageName = activity.getPackageName();
					            					// Move: opens the other app's market page and
					            					// finishes. Update: opens this app's page and
					            					// records today so the prompt waits until tomorrow.
					            					CommonUtils.goMarket(activity, isMovingApp?moveingName:packageName);
					            					if(isMovingApp) {
					            						activity.finish();
					            					} else {
						            					SharedPreferences.Editor editor = mPrefs.edit();
					            						editor.putString("download", nowDate);
					            						editor.commit();
					            					}
					            				}
					            			};
					            			if(activity.isFinishing())
						       		            return;
					            			// Dialogs are shown only when "agree" is stored as
					            			// "Y".
					            			if("Y".equals(activity.loadString("agree"))) {
						        			    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
							    				alert.setTitle(R.string.popup_title_noti);
								    			alert.setMessage(R.string.popup_msg_update);
								    			alert.setCancelable(false); 
								    			alert.setPositiveButton(R.string.btn_name_ok, listener);
								    			// For a move, Cancel runs the same listener; for an
								    			// update, Cancel records nothing, so the prompt
								    			// returns on the next call that day.
								    			alert.setNegativeButton(R.string.btn_name_cancel, isMovingApp?listener:null);
							    				if(!activity.isFinishing()) {
								    				AlertDialog alertDialog = alert.create();
								    				alertDialog.show();
							    				}
					            			}
					            			// Reached whenever the early returns pass, even if no
					            			// dialog was shown, so onFinish then receives null.
					            			translateUrl = null;
									    } else {
									    	// Offered only when a download package is given, the
									    	// device meets its minimum API level, and the package
									    	// is not installed.
									    	if(downloadPkg !=null && !"".equals(downloadPkg)) {
					            				if(downloadApi !=null && !"".equals(downloadApi)) {
					            					int downloadMinApi = Integer.parseInt(downloadApi);
					            					if(Build.VERSION.SDK_INT < downloadMinApi)
					            						return;
					            				}
					            				
								            	List<ApplicationInfo> packages;
								            	PackageManager pm;
								            	pm = activity.getPackageManager();
								            	packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
								            	for (ApplicationInfo packageInfo : packages) {
								            		if(packageInfo.packageName.equals(downloadPkg))
								            			return;
								            	}
					            			
					            			// Uses the same "download" date as the update prompt,
					            			// so one answer silences both until tomorrow.
					            			if(downloadDate.equals(nowDate))
					            				return; // 당일날 한번은 물어본다.
					            			
							    			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						       					 @Override
						       					 public void onClick(DialogInterface dialog, int which) {
						       						 CommonUtils.goMarket(activity, downloadPkg);
						       						 SharedPreferences.Editor editor = mPrefs.edit();
						       						 editor.putString("download", nowDate);
						       						 editor.commit(); 
						       					 }
						       				};
						       				if(activity.isFinishing())
			    	    				    	return;
					            			if("Y".equals(activity.loadString("agree"))) {
												AlertDialog.Builder alert = new AlertDialog.Builder(activity);
												alert.setTitle(R.string.popup_title_noti);
												alert.setMessage(R.string.popup_msg_new_app_download);
												alert.setCancelable(false); 
												alert.setPositiveButton(R.string.btn_name_ok, listener);
					        					// Declining also records today, unlike the update
					        					// prompt's Cancel.
					        					alert.setNegativeButton(R.string.btn_name_cancel, new DialogInterface.OnClickListener() {
    					        					@Override
    					        					public void onClick(DialogInterface dialog, int which) {
    					        						dialog.dismiss();
                   						       			SharedPreferences.Editor editor = mPrefs.edit();
                           						    	editor.putString("download", nowDate);
                           						    	editor.commit();
						        					}
    					        				});
					        					
					        					if(!activity.isFinishing()) {
									    			AlertDialog alertDialog = alert.create();
									    			alertDialog.show();
					        					}
					            			}
					            			translateUrl = null;
									    }
									}
					            	} catch (Exception e) {
					            		e.printStackTrace();
					            	}
								}
							});
							// Only the first matching entry is used.
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(connectListener != null)
								connectListener.onFinish(translateUrl);
						}
					});
				}
			}
		}).start();
	}
	
	public interface ConnectListener {
		void onFinish(String translateUrl);
	}
	
	public interface OnAdLoadedListener {
		void OnAdLoaded(); 
		void OnAdFailed();
	}
}
