/*
 * Runs a lock screen shown over the keyguard that plays the wallpaper video in a Preview, with
 * audio held by WallPaperService.surfaceAudio, plus a ticking clock, the date and a battery
 * percentage. Playback state sits in static WallPaperService fields: onResume loads them from the
 * default preferences when no path is set, onResume and OnSurfaceCreated seek to
 * mVideoCurrentDuration, and onPause and OnSurfaceDestroyed store the position back. The battery
 * and ringer receivers live from onCreate to onDestroy, and each ringer change mutes or restores
 * video and audio. A GlowPad target finishes the activity, after opening a camera app for the
 * camera target.
 */
package com.simple.apps.wallpaper.video.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.IntegerRes;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.simple.apps.wallpaper.video.R;
import com.simple.apps.wallpaper.video.service.WallPaperService;
import com.simple.apps.wallpaper.video.utils.Logs;
import com.simple.apps.wallpaper.video.utils.StatusBarUtils;
import com.simple.apps.wallpaper.video.widgets.Preview;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.frakbot.glowpadbackport.GlowPadView;

@SuppressLint("DefaultLocale")
public class LockScreenActivity extends Activity implements GlowPadView.OnTriggerListener, Preview.SurfaceListener {
    public static String TAG = "LockScreenActivity";

    /**
     * Created on the main thread in onCreate; the clock timer and the showClock worker both post
     * through it, so their view updates always run on the main thread.
     */
    private Handler m_CommonHandler = null;
    /**
     * Reposts itself one second later, so the single post in onResume keeps it ticking until
     * onPause removes it; "h:mm" is a 12-hour pattern, so 13:05 shows as "1:05".
     */
    Runnable timer = new Runnable() {
        public void run() {
            String timeString = getDateFormatString("h:mm");
            TextView textView = (TextView) findViewById(R.id.txt_hour);
            textView.setText(timeString);

            m_CommonHandler.postDelayed(this, 1000);
        }
    };

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver also fires right after
     * registration with the current level.
     */
    BroadcastReceiver mBattery = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int progress = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Converts the raw level to a percentage with integer division, e.g. level 45 on
                // scale 50 gives 90, and 2 on scale 3 truncates to 66.
                progress = progress * 100 / scale;
                try {
                    TextView textView = (TextView) findViewById(R.id.txt_battery);
                    textView.setText(String.format(getResources().getString(R.string.text_battery), progress));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    };

    BroadcastReceiver mRingerMode = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals(android.media.AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                setRingerMode();
            }
        }

    };

    public int dimen(@DimenRes int id) {
        return (int) getResources().getDimension(id);
    }

    public int color(@ColorRes int id) {
        return getResources().getColor(id);
    }

    public int integer(@IntegerRes int id) {
        return getResources().getInteger(id);
    }

    @Override
    @SuppressLint({"DefaultLocale", "HandlerLeak", "ClickableViewAccessibility"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.activity_lock);

        //*******************************************
        // StatusBar
        //*******************************************
        StatusBarUtils.setStatusBarTransparent(this);
        // Must exist before onResume posts the timer and before the showClock worker posts its
        // visibility update.
        m_CommonHandler = new Handler();

        ((Preview) findViewById(R.id.Preview)).setOnSurfaceListener(this);
        ((TextView) findViewById(R.id.txt_date)).setText(getDateFormatString(R.string.text_date_format));

        GlowPadView gpv = (GlowPadView) findViewById(R.id.glow_pad_view);
        gpv.setOnTriggerListener(this);
        gpv.setVibrateEnabled(true);

        //*******************************************
        // mBattery
        //*******************************************
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Registered here and unregistered in onDestroy, so both receivers stay active for the
        // whole life of the activity, not only while it is resumed.
        registerReceiver(mBattery, filter);

        //*******************************************
        // mRingerMode
        //*******************************************
        IntentFilter ringerModeFilter = new IntentFilter();
        ringerModeFilter.addAction(android.media.AudioManager.RINGER_MODE_CHANGED_ACTION);
        registerReceiver(mRingerMode, ringerModeFilter);

        showClock((ImageButton) findViewById(R.id.btn_clock));
    }


    /**
     * Order matters: the timer starts, the shared video settings are filled in if needed, the
     * Preview is configured and seeked, the shared audio resumes, and only then is the ringer mode
     * applied, so in silent or vibrate mode its mute overrides the volume and audio play set
     * above.
     */
    @Override
    public void onResume() {
        // 주기적인 업데이트설정
        m_CommonHandler.postDelayed(timer, 0); // 1초간격으로

        // A null path means the static settings were not loaded yet, so they are read from the
        // default preferences; an existing path keeps whatever the service already holds.
        if (WallPaperService.mVideoPath == null) {
            getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            WallPaperService.mVideoPath = settings.getString(SettingsActivity.KEY_VIDEO_PATH, null);
            WallPaperService.mVideoVolume = settings.getFloat(SettingsActivity.KEY_VIDEO_VOLUME, WallPaperService.mVideoVolume);

            // With no saved position, playback begins at the stored start time; both default to 0
            // ms.
            WallPaperService.mVideoCurrentDuration = WallPaperService.mVideoStartTime = settings.getInt(SettingsActivity.KEY_VIDEO_START, 0);
            WallPaperService.mVideoEndTime = settings.getInt(SettingsActivity.KEY_VIDEO_END, 0);

            WallPaperService.mVideoAudioPath = settings.getString(SettingsActivity.KEY_VIDEO_AUDIO_PATH, null);
        }

        Preview mPreviewView = (Preview) findViewById(R.id.Preview);
        mPreviewView.setPreviewType(Preview.PREVIEW_TYPE.VIDEO);
        mPreviewView.setVideoPath(WallPaperService.mVideoPath);
        mPreviewView.setVideoVolume(WallPaperService.mVideoVolume);
        // Calls the Preview's surfaceCreated directly with a null holder so video setup runs now
        // instead of waiting for the surface callback.
        mPreviewView.surfaceCreated((SurfaceHolder) null);

        // A player exists only if that setup created one; OnSurfaceCreated repeats the seek for
        // the case where it appears later.
        if (mPreviewView.mVideoPlayer != null) {
            mPreviewView.mVideoPlayer.seekTo(WallPaperService.mVideoCurrentDuration);
        }

        // Video Start, End Time setting.
        mPreviewView.setStartTime(WallPaperService.mVideoStartTime);
        mPreviewView.setEndTime(WallPaperService.mVideoEndTime);

        // When the service's isPlaying flag is false, a player that is in fact playing only gets
        // the flag corrected; otherwise the player reference is dropped and play() is called
        // again.
        if (WallPaperService.surfaceAudio != null) {
            WallPaperService.surfaceAudio.play();

            if (WallPaperService.isPlaying == false) {
                if (WallPaperService.surfaceAudio.mAudioPlayer != null && WallPaperService.surfaceAudio.mAudioPlayer.isPlaying()) {
                    WallPaperService.isPlaying = true;
                } else {
                    WallPaperService.surfaceAudio.mAudioPlayer = null;
                    WallPaperService.surfaceAudio.play();
                }
            }
        }

        setRingerMode();

        // Sticky immersive mode hides the navigation bar; a swipe shows it briefly and it hides
        // again by itself.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        super.onResume();
    }

    /**
     * Repeats the seek and the start and end times once the real surface exists, since the player
     * may not have existed during onResume.
     */
    @Override
    public void OnSurfaceCreated() {
        Preview mPreviewView = (Preview) findViewById(R.id.Preview);
        if (mPreviewView.mVideoPlayer != null) {
            mPreviewView.mVideoPlayer.seekTo(WallPaperService.mVideoCurrentDuration);
        }

        // Video Start, End Time setting.
        mPreviewView.setStartTime(WallPaperService.mVideoStartTime);
        mPreviewView.setEndTime(WallPaperService.mVideoEndTime);
    }

    @Override
    public void OnSurfaceChanged() {
    }

    @Override
    public void OnSurfaceDestroyed() {
        Preview mPreviewView = (Preview) findViewById(R.id.Preview);
        // Only a positive position is stored, so a reset player reporting 0 does not wipe a saved
        // position, e.g. a stored 12000 ms stays.
        if (mPreviewView.mVideoPlayer != null && mPreviewView.mVideoPlayer.getCurrentPosition() > 0) {
            WallPaperService.mVideoCurrentDuration = mPreviewView.mVideoPlayer.getCurrentPosition();
        }
    }

    /**
     * Reads the clock flag off the main thread and posts the visibility change back through
     * m_CommonHandler, since views must be touched on the main thread.
     */
    private synchronized void showClock(ImageButton view) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The clock flag lives in its own "_clock" preferences file, apart from the
                // default preferences holding the video settings.
                SharedPreferences settings = getSharedPreferences(getPackageName() + "_clock", Context.MODE_PRIVATE);

                final boolean isShow = settings.getBoolean(SettingsActivity.KEY_LOCKSCREEN_CLOCK, true);
                m_CommonHandler.post(new Runnable() {
                    public void run() {
                        View time = findViewById(R.id.time);
                        if (isShow)
                            time.setVisibility(View.VISIBLE);
                        else
                            time.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * The clock button flips the stored flag and refreshes the clock's visibility; any other
     * clicked view opens MainActivity and closes the lock screen.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.btn_clock) {
            SharedPreferences settings = getSharedPreferences(getPackageName() + "_clock", Context.MODE_PRIVATE);
            boolean isShow = settings.getBoolean(SettingsActivity.KEY_LOCKSCREEN_CLOCK, true);

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(SettingsActivity.KEY_LOCKSCREEN_CLOCK, !isShow);
            // commit writes synchronously, so the showClock worker started right after reads the
            // new value.
            editor.commit();

            showClock((ImageButton) view);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and removes
            // activities above it instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Stops the timer, stores the position under the same positive-only rule as
     * OnSurfaceDestroyed, releases camera and player and pauses audio; onResume rebuilds all of
     * it.
     */
    @Override
    protected void onPause() {
        // 주기적인 업데이트 취소
        m_CommonHandler.removeCallbacks(timer);

        Preview mPreviewView = (Preview) findViewById(R.id.Preview);
        if (mPreviewView.mVideoPlayer != null && mPreviewView.mVideoPlayer.getCurrentPosition() > 0) {
            WallPaperService.mVideoCurrentDuration = mPreviewView.mVideoPlayer.getCurrentPosition();
        }
        mPreviewView.releasCamera();
        mPreviewView.releaseVideoPlayer();

        if (WallPaperService.surfaceAudio != null) {
            WallPaperService.surfaceAudio.pause();
        }

        super.onPause();
    }

    /**
     * Releases the Preview again; the shared audio is paused here only when WallPaperService
     * reports the screen off.
     */
    @Override
    protected void onStop() {
        Preview mPreviewView = (Preview) findViewById(R.id.Preview);
        mPreviewView.releasCamera();
        mPreviewView.releaseVideoPlayer();

        if (WallPaperService.isScreenOff)
            if (WallPaperService.surfaceAudio != null) {
                WallPaperService.surfaceAudio.pause();
            }
        super.onStop();
    }

    /**
     * Back and Home key events are consumed by returning true, so the default handling that would
     * leave the lock screen does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Unregisters the two receivers from onCreate; unlike onPause, this releases the player
     * through releaseMediaPlayer.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(mBattery);
        unregisterReceiver(mRingerMode);
        Preview mPreviewView = (Preview) findViewById(R.id.Preview);
        if (mPreviewView != null) {
            mPreviewView.releasCamera();
            mPreviewView.releaseMediaPlayer();
        }
        super.onDestroy();
    }

    @Override
    public void onGrabbed(View v, int handle) {

    }

    @Override
    public void onReleased(View v, int handle) {
        GlowPadView gpv = (GlowPadView) findViewById(R.id.glow_pad_view);
        gpv.ping();
    }

    @Override
    public void onTrigger(View v, final int target) {

        final GlowPadView gpv = (GlowPadView) findViewById(R.id.glow_pad_view);

        final int resId = gpv.getResourceIdForTarget(target);

        // The Google target just finishes, which unlocks; the camera target opens the camera
        // package first; any other target does nothing.
        switch (resId) {
            case R.drawable.ic_item_google:
                finish();
                break;
            case R.drawable.ic_item_camera:
                goSimpleApps("com.simple.apps.camera.continous");
                finish();
                break;
        }

    }

    @Override
    public void onGrabbedStateChange(View v, int handle) {

    }

    @Override
    public void onFinishFinalAnimation() {

    }

    private void setRingerMode() {
        AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setRingerMode(audiomanager.getRingerMode());
    }

    /**
     * Silent mode has no break, so it falls into the vibrate case: both mute the video, set audio
     * volume to 0 and pause playing audio. Normal mode restores the saved video volume, sets audio
     * to full volume and resumes paused audio.
     */
    private void setRingerMode(int mod) {
        Preview mPreviewView = (Preview) findViewById(R.id.Preview);
        switch (mod) {
            // 무음 / 진동 모드
            case AudioManager.RINGER_MODE_SILENT:
                Logs.e(TAG, "무음 모드입니다");
            case AudioManager.RINGER_MODE_VIBRATE:
                Logs.e(TAG, "진동 모드입니다");
                mPreviewView.setVideoVolume(0.f);
                if (WallPaperService.surfaceAudio != null) {
                    WallPaperService.surfaceAudio.setVolume(0.f);

                    if (WallPaperService.surfaceAudio.mAudioPlayer.isPlaying()) {
                        WallPaperService.surfaceAudio.pause();
                    }
                }
                break;
            // 일반 모드
            case AudioManager.RINGER_MODE_NORMAL:
                Logs.e(TAG, "벨소리 모드입니다");
                mPreviewView.setVideoVolume(WallPaperService.mVideoVolume);
                if (WallPaperService.surfaceAudio != null) {
                    WallPaperService.surfaceAudio.setVolume(1.f);

                    if (!WallPaperService.surfaceAudio.mAudioPlayer.isPlaying()) {
                        WallPaperService.surfaceAudio.play();
                    }
                }
                break;
        }
    }

    protected String getDateFormatString(int id) {
        return getDateFormatString(getResources().getString(id));
    }

    @SuppressLint("SimpleDateFormat")
    protected String getDateFormatString(String s) {
        SimpleDateFormat format = new SimpleDateFormat(s);
        return format.format(new Date());
    }

    /**
     * Scans installed applications for an exact package match and launches it in a new task; a
     * match without a launch intent shows a toast, and no match opens the store details page
     * through a market URI.
     */
    protected void goSimpleApps(String appName) {
        List<ApplicationInfo> packageList = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packageList) {
            if (applicationInfo.packageName.equals(appName)) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Could not launch", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        Uri uri = Uri.parse("market://details?id=" + appName);

        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Case-insensitive substring check on both brand and manufacturer; any exception gives false.
     */
    protected boolean isSamsung() {
        try {
            if (Build.BRAND.toLowerCase().contains("samsung") || Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
