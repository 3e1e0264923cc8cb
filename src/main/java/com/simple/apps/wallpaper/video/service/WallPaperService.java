/*
 * Runs a live wallpaper that shows either the camera preview or a trimmed video clip, optionally
 * with a separate audio track, as chosen in the default shared preferences. The engine rebuilds
 * the shared static surface and audio objects when preferences change. It starts them when the
 * wallpaper becomes visible, and pauses or releases them when it is hidden, keeping the video
 * position in between. A ringer-mode receiver mutes or restores sound. In camera mode, taps in
 * three top strips toggle flash, switch camera or save a frame, and other short taps request
 * focus. Static fields carry settings and players, so every engine and receiver shares one state.
 */
package com.simple.apps.wallpaper.video.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.simple.apps.wallpaper.video.receiver.LockScreenReceiver;
import com.simple.apps.wallpaper.video.utils.CommonUtils;
import com.simple.apps.wallpaper.video.utils.Logs;
import com.simple.apps.wallpaper.video.widgets.SurfaceAudio;
import com.simple.apps.wallpaper.video.widgets.SurfaceCamera;
import com.simple.apps.wallpaper.video.widgets.SurfaceFactory;
import com.simple.apps.wallpaper.video.widgets.SurfaceVideo;

public class WallPaperService extends WallpaperService {
	public static String 	TAG = "WallPaperService";

	/**
	 * Holds the SurfaceCamera or SurfaceVideo built in onSharedPreferenceChanged. It stays null in
	 * video mode when no VIDEO_PATH is stored, and then the visibility and touch handlers return
	 * early.
	 */
	public static SurfaceFactory 	surfaceFactory 	= null;
	/**
	 * Set only when a camera or video audio path is stored; otherwise null, and every audio step
	 * is skipped.
	 */
	public static SurfaceAudio 		surfaceAudio 	= null;

	/**
	 * Set only in onVisibilityChanged, once the audio player reports playing; after that the
	 * replay retry there is skipped.
	 */
	public static 	boolean	isPlaying			= false;

	/**
	 * Guard that lets onSharedPreferenceChanged rebuild only once per reset; the engine
	 * constructor and onCreate reset it to false.
	 */
	public static 	boolean	isChanged			= false;
	public static 	boolean	isScreenOff			= false;

	/* 카메라 */
	public static String	mCameraAudioPath	= null;

	/**
	 * Exposure value passed to setCameraExposure; zoom, flash and facing follow. Facing is 0 or 1
	 * and is toggled by the middle touch strip.
	 */
	public static int	mCameraWhite 		= 0;
	public static int	mCameraZoom 		= 0;
	public static boolean	mCameraFlash 	= false;
	public static int	mCameraSwitch 		= 0;

	/* 비디오 */
	public static String	mVideoAudioPath	= null;
	public static String	mVideoPath 		= null;
	/**
	 * Keeps its previous value, 1 at first, when no VIDEO_VOLUME preference is stored.
	 */
	public static float		mVideoVolume 	= 1f;

	public static int	mVideoStartTime 		= 0;
	public static int	mVideoEndTime 			= 0;

	/**
	 * Playback position, saved with getCurrentPosition when hidden and restored with seekTo when
	 * shown; loaded from VIDEO_START, so the first show begins at the trimmed start.
	 */
	public static int	mVideoCurrentDuration 	= 0;

	/* 링켜 모드 체커 */
	private BroadcastReceiver mRingerMode = null;

	/* 화면 온오프 체커 */
	private LockScreenReceiver mReceiver = null;

	@Override
	public Engine onCreateEngine() {
		// Each new engine reloads preferences in its constructor and again in onCreate.
		return new WallPaperEngine();
	}

	@Override
	public void onDestroy() {
		// The lock screen receiver lives as long as the service.
		if(mReceiver != null)
			unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@SuppressLint("DefaultLocale")
	protected boolean isSamsung() {
		try {
			if(Build.BRAND.toLowerCase().contains("samsung") || Build.MANUFACTURER.toLowerCase().contains("samsung"))
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * One wallpaper instance, which also listens for preference changes so the surfaces are
	 * rebuilt from the stored settings.
	 */
	class WallPaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * Pixel position of ACTION_DOWN, so that ACTION_UP can require both the press and the
		 * release to fall in the same region.
		 */
		private int downxPos, downyPos;

		public WallPaperEngine() {
			super();
			// Clearing the guard before the null-key call below makes that call load every setting
			// and build the surfaces.
			isChanged = false;

			getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WallPaperService.this);
			preferences.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(preferences, null);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			Logs.e(TAG, "onCreate()");
			// Cleared again so that onCreate rebuilds the surfaces once more, after the
			// constructor's load.
			isChanged = false;
			
			getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WallPaperService.this);
			preferences.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(preferences, null);

			// Unregisters any earlier ringer receiver, catching the IllegalArgumentException
			// thrown for one not registered; the finally block then always registers a fresh one.
			try {
				if (mRingerMode != null) {
					WallPaperService.this.unregisterReceiver(mRingerMode);
					mRingerMode = null;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				mRingerMode = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if(intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION))
							setRingerMode();
					}
				};
				IntentFilter filter = new IntentFilter();
				filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
				WallPaperService.this.registerReceiver(mRingerMode, filter);
			}
			super.onCreate(surfaceHolder);
			// Without this, onTouchEvent would receive no events and the camera strips would not
			// respond.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			Logs.e(TAG, "onDestroy()");
			// Unregisters the ringer receiver first, so no ringer event reaches players that are
			// being released. The static players are released but left assigned.
			try {
				if (mRingerMode != null) {
					WallPaperService.this.unregisterReceiver(mRingerMode);
					mRingerMode = null;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			if(surfaceFactory != null) {
				if(surfaceFactory instanceof SurfaceCamera) {
					((SurfaceCamera)surfaceFactory).release();
				}  else if(surfaceFactory instanceof SurfaceVideo) {
					((SurfaceVideo)surfaceFactory).release();
				}
			}

			if(surfaceAudio != null) {
				surfaceAudio.release();
			}
			super.onDestroy();
		}

		/**
		 * Reads the current ringer mode and applies it to the video volume and the audio track.
		 */
		private void setRingerMode() {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			switch(audioManager.getRingerMode()) {
			// There is no break here, so silent mode runs the vibrate branch too: video is muted
			// and playing audio is paused.
			case AudioManager.RINGER_MODE_SILENT:
				Logs.e(TAG, "무음 모드입니다");
			case AudioManager.RINGER_MODE_VIBRATE:
				Logs.e(TAG, "진동 모드입니다");
				if(surfaceFactory != null) {
					if(surfaceFactory instanceof SurfaceVideo) {
						((SurfaceVideo)surfaceFactory).setVolume(0.0f);
					}
				}
				if(surfaceAudio != null) {
					surfaceAudio.setVolume(0.0f);
					if(surfaceAudio.mAudioPlayer != null && surfaceAudio.mAudioPlayer.isPlaying())
						surfaceAudio.pause();
				}
				break;
			// Normal mode restores the video to its saved mVideoVolume and the separate audio
			// track to full volume 1.0.
			case AudioManager.RINGER_MODE_NORMAL:
				Logs.e(TAG, "벨소리 모드입니다");
				if(surfaceFactory != null) {
					if(surfaceFactory instanceof SurfaceVideo) {
						((SurfaceVideo)surfaceFactory).setVolume(mVideoVolume);
					}
				}
				if(surfaceAudio != null) {
					surfaceAudio.setVolume(1.0f);
					// Only a visible wallpaper plays its audio.
					if(isVisible() && (surfaceAudio.mAudioPlayer == null || !surfaceAudio.mAudioPlayer.isPlaying()))
						surfaceAudio.play();
				}
				break;
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Returns before any receiver work, so with no surface even the ringer receiver is not
			// re-registered here.
			if(surfaceFactory == null)
				return;
			Logs.e(TAG, "onVisibilityChanged() : isVisible -> " + visible);
			try {
				// Registers the ringer receiver only when none is held, for example after
				// onDestroy cleared it.
				if (mRingerMode == null) {
					mRingerMode = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							if(intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION))
								setRingerMode();
						}
					};
					IntentFilter filter = new IntentFilter();
					filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
					WallPaperService.this.registerReceiver(mRingerMode, filter);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if(visible) {
				// Exposure and zoom are set before startCamera opens the chosen facing; flash is
				// applied after the camera is running.
				if(surfaceFactory instanceof SurfaceCamera) {
					((SurfaceCamera)surfaceFactory).setCameraExposure(mCameraWhite);
					((SurfaceCamera)surfaceFactory).setCameraZoom(mCameraZoom);
					((SurfaceCamera)surfaceFactory).startCamera(mCameraSwitch, getSurfaceHolder());
					((SurfaceCamera)surfaceFactory).setCameraFlash(mCameraFlash);
				}  else if(surfaceFactory instanceof SurfaceVideo) {
					((SurfaceVideo)surfaceFactory).play(getSurfaceHolder());
					((SurfaceVideo)surfaceFactory).setVolume(mVideoVolume);
					// Seeks after play so that the saved position applies to the player just
					// created; trim bounds are set afterwards.
					if(((SurfaceVideo)surfaceFactory).mVideoPlayer != null)
						((SurfaceVideo)surfaceFactory).mVideoPlayer.seekTo(mVideoCurrentDuration);
					((SurfaceVideo)surfaceFactory).setStartTime(mVideoStartTime);
					((SurfaceVideo)surfaceFactory).setEndTime(mVideoEndTime);
				}
				if(surfaceAudio != null) {
					surfaceAudio.play();
					// If the player is not yet confirmed playing after play(), the reference is
					// cleared and play() is called a second time; once it reports playing,
					// isPlaying stays true.
					if(!isPlaying) {
						if(surfaceAudio.mAudioPlayer != null && surfaceAudio.mAudioPlayer.isPlaying())
							isPlaying = true;
						else {
							surfaceAudio.mAudioPlayer = null;
							surfaceAudio.play();
						}
					}
				}
				// Applied last so that silent or vibrate mode overrides the volumes set above.
				setRingerMode();
			} else {
				if(surfaceFactory instanceof SurfaceCamera) {
					((SurfaceCamera)surfaceFactory).release();
				}  else if(surfaceFactory instanceof SurfaceVideo) {
					// Saves the position before pause and release, so the next show resumes from
					// it.
					if(((SurfaceVideo)surfaceFactory).mVideoPlayer != null)
						mVideoCurrentDuration = ((SurfaceVideo)surfaceFactory).mVideoPlayer.getCurrentPosition();
					((SurfaceVideo)surfaceFactory).pause();
					((SurfaceVideo)surfaceFactory).release();
				}
				if(surfaceAudio != null)
					surfaceAudio.pause();
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String aKey) {
			Logs.e(TAG, "onSharedPreferenceChanged : Key -> " + aKey);

			// Further calls return at once until the constructor or onCreate clears the guard.
			if(isChanged) return;
			isChanged = true;
			
			// Old players are released and cleared before any new instance is created.
			if(surfaceFactory != null) {
				surfaceFactory.release();
				surfaceFactory = null;
			}

			if(surfaceAudio != null) {
				surfaceAudio.release();
				surfaceAudio = null;
			}

			getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WallPaperService.this);

			// Camera mode is the default; video is used only when isCamera is stored as false.
			if(preferences.getBoolean("isCamera", true)) {
				mCameraWhite = preferences.getInt("CAMERA_WHITE", 0);
				mCameraZoom = preferences.getInt("CAMERA_ZOOM", 0);
				mCameraFlash = preferences.getBoolean("CAMERA_FLASH", false);
				mCameraSwitch = preferences.getInt("CAMERA_FACING", 0);
				mCameraAudioPath = preferences.getString("CAMERA_AUDIO_PATH", null);

				surfaceFactory = SurfaceFactory.getInstance(WallPaperService.this, SurfaceFactory.SURFACE.CAMERA);
				// Released straight after creation, so nothing runs until
				// onVisibilityChanged(true) starts it.
				surfaceFactory.release();
				
				if(mCameraAudioPath != null) {
					surfaceAudio = (SurfaceAudio)SurfaceFactory.getInstance(WallPaperService.this, SurfaceFactory.SURFACE.AUDIO);
					surfaceAudio.release();
					surfaceAudio.setAudioPath(mCameraAudioPath);
				}
			} else {
				mVideoPath = preferences.getString("VIDEO_PATH", null);
				mVideoVolume = preferences.getFloat("VIDEO_VOLUME", mVideoVolume);
				mVideoStartTime = preferences.getInt("VIDEO_START", 0);
				// The resume position starts at the trim start, so playback begins at VIDEO_START
				// rather than at zero.
				mVideoCurrentDuration = preferences.getInt("VIDEO_START", 0);
				mVideoEndTime = preferences.getInt("VIDEO_END", 0);
				mVideoAudioPath = preferences.getString("VIDEO_AUDIO_PATH", null);
				if(mVideoPath != null) {
					surfaceFactory = SurfaceFactory.getInstance(WallPaperService.this, SurfaceFactory.SURFACE.VIDEO);
					surfaceFactory.release();
					((SurfaceVideo)surfaceFactory).setVideoPath(mVideoPath);
					// With a separate audio track, the video is muted so that only the track is
					// heard.
					if(mVideoAudioPath != null) {
						((SurfaceVideo)surfaceFactory).setVolume(0.0f);
						surfaceAudio = (SurfaceAudio)SurfaceFactory.getInstance(WallPaperService.this, SurfaceFactory.SURFACE.AUDIO);
						surfaceAudio.release();
						surfaceAudio.setAudioPath(mVideoAudioPath);
					} else {
						((SurfaceVideo)surfaceFactory).setVolume(mVideoVolume);
					}
				}
				try {
					if(mReceiver != null) {
						WallPaperService.this.unregisterReceiver(mReceiver);
						mReceiver = null;
					}
				} catch (IllegalArgumentException e) {
					// receiver was not registered; it is registered again below
				} finally {
					// The screen on/off receiver is registered only in video mode when
					// VIDEO_LOCKSCREEN is set, and at most one is held.
					if(preferences.getBoolean("VIDEO_LOCKSCREEN", false)) {
						mReceiver = new LockScreenReceiver();
						IntentFilter filter = new IntentFilter();
						// Maximum priority places this receiver first among ordered receivers for
						// these actions.
						filter.setPriority(Integer.MAX_VALUE);
						filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
						filter.addAction(Intent.ACTION_SCREEN_OFF);
						filter.addAction(Intent.ACTION_SCREEN_ON);
						filter.addAction(Intent.ACTION_BOOT_COMPLETED);
						WallPaperService.this.registerReceiver(mReceiver, filter);
					}
				}
				// Stops and releases the new video at once; it is started again on the next
				// visible call.
				onVisibilityChanged(false);
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Touch controls apply only to the camera preview.
			if(surfaceFactory == null || !(surfaceFactory instanceof SurfaceCamera))
				return;

			int xPos = (int) event.getX();
			int yPos = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downxPos = (int) event.getX();
				downyPos = (int) event.getY();
				break;
			case MotionEvent.ACTION_UP: {
				DisplayMetrics outDisplayMetrics = getApplicationContext().getResources().getDisplayMetrics();
				// Each strip is a third of the screen wide and 100dp tall. On a 1080 px wide
				// screen the strips cover x 0–360, 360–720 and 720–1080, with the right edge
				// excluded by Rect.contains.
				int width = outDisplayMetrics.widthPixels/3; 
				int height = CommonUtils.getDpToPix(getApplicationContext(), 100.0);

				int left = 0;
				int top = 0;
				int right = left + width; 
				int bottom = top + height;

				Rect rectBox = new Rect(left,top,right,bottom);
				// Both the press and the release must land in the strip, so a swipe that starts
				// there does not toggle the flash.
				if(rectBox.contains(downxPos, downyPos) && rectBox.contains(xPos, yPos)) {
					mCameraFlash = !mCameraFlash;
					((SurfaceCamera) surfaceFactory).setCameraFlash(mCameraFlash);
					return;
				}

				// Middle strip: resets exposure, zoom and flash, then switches facing between 0
				// and 1.
				left = (outDisplayMetrics.widthPixels - width) / 2;
				top = 0;
				right = left + width; 
				bottom = top + height;

				rectBox = new Rect(left,top,right,bottom);
				if(rectBox.contains(downxPos, downyPos) && rectBox.contains(xPos, yPos)) {
					mCameraWhite = 0;
					mCameraZoom = 0;
					mCameraFlash = false;
					mCameraSwitch = (mCameraSwitch == 0)? 1:0;
					((SurfaceCamera) surfaceFactory).setCameraId(mCameraSwitch, getSurfaceHolder());
					return;
				}

				// Right strip: asks the camera surface to save a preview image.
				left = outDisplayMetrics.widthPixels - width;
				top = 0;
				right = left + width;
				bottom = top + height;

				rectBox = new Rect(left,top,right,bottom);
				if(rectBox.contains(downxPos, downyPos) && rectBox.contains(xPos, yPos)) {
					((SurfaceCamera) surfaceFactory).savePrevImg(null);
					return;
				}

				// Outside the strips, a tap that moves less than 50dp on both axes requests focus;
				// longer drags do nothing.
				int s = CommonUtils.getDpToPix(getApplicationContext(), 50.0);

				if(Math.abs(downxPos-xPos) < s && Math.abs(downyPos-yPos) < s) {
					((SurfaceCamera) surfaceFactory).setCameraFocus(null);
					return;
				}
				break;
			}
			}
		}
	}
}
