/*
 * Shows a full-screen lock layout as a window added directly through WindowManager rather than as
 * an Activity. It fills the layout with the date, a clock refreshed every second and the battery
 * percentage. It plays the wallpaper video in a Preview view and resumes WallPaperService's shared
 * audio, muted or not according to the ringer mode. Video path, volume, trim times and resume
 * position are read from WallPaperService statics, and onPause writes the position back. Glow pad
 * triggers either launch an app or stop the service, and onDestroy undoes what onCreate set up.
 */
package com.simple.apps.wallpaper.video.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.IntegerRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.simple.apps.wallpaper.video.R;
import com.simple.apps.wallpaper.video.utils.Logs;
import com.simple.apps.wallpaper.video.widgets.Preview;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.frakbot.glowpadbackport.GlowPadView;

public class LockService extends Service implements GlowPadView.OnTriggerListener {

    /**
     * Used as the log tag in setRingerMode.
     */
    public static String TAG = "LockScreenActivity";

    private View mLayoutView;
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager mWindowManager;
    /**
     * Created during construction on the main thread, so the clock timer runs on the main looper.
     */
    private Handler m_CommonHandler = new Handler();

    @Override
    @SuppressLint("InflateParams")
    public void onCreate() {
        super.onCreate();

        // WindowManager.LayoutParams takes a huge set of parameters which are
        // documented quite well.
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, // Width
                WindowManager.LayoutParams.MATCH_PARENT, // Height
                WindowManager.LayoutParams.TYPE_PHONE, // Type
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, // Flags
                PixelFormat.TRANSLUCENT // Format
        );
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // It is inflated with a null root because WindowManager becomes the parent. Sizing
        // therefore comes from mLayoutParams, not from the XML root's layout attributes.
        mLayoutView = (
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_lock, null);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(mLayoutView, mLayoutParams);

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction( Intent.ACTION_BATTERY_CHANGED );
        // ACTION_BATTERY_CHANGED is sticky, so mBattery receives the current level right after
        // registering instead of waiting for the next change.
        registerReceiver( mBattery, iFilter );

        // 날짜 텍스트 설정
        ((TextView) mLayoutView.findViewById( R.id.txt_date )).setText(getDateFormatString( R.string.text_date_format ));

        // Set up the glow pad
        GlowPadView mGlowPadView = (GlowPadView)mLayoutView.findViewById(R.id.glow_pad_view);
        mGlowPadView.setOnTriggerListener(this);
        mGlowPadView.setVibrateEnabled(true);

        // A Service has no resume callback of its own, so the start-up work is run here by hand.
        onResume();

    }

    /**
     * Posting with delay 0 draws the clock at once, and the timer then keeps itself scheduled.
     */
    public void onResume() {
        // 현재 시간 표시
        m_CommonHandler.postDelayed( timer, 0 );

        // 영상 처리
        Preview mPreview = (Preview)mLayoutView.findViewById(R.id.Preview);

        // 영상 타입 정의
        mPreview.setPreviewType(Preview.PREVIEW_TYPE.VIDEO);

        mPreview.setVideoPath(WallPaperService.mVideoPath);
        mPreview.setVideoVolume(WallPaperService.mVideoVolume);
        // The surface setup is invoked directly with a null holder. mVideoPlayer can still be null
        // afterwards, hence the check before seeking.
        mPreview.surfaceCreated((android.view.SurfaceHolder) null);

        if(mPreview.mVideoPlayer != null) {
            // Continues the video from the position saved in onPause instead of from the start.
            mPreview.mVideoPlayer.seekTo(WallPaperService.mVideoCurrentDuration);
        }

        mPreview.setStartTime(WallPaperService.mVideoStartTime);
        mPreview.setEndTime(WallPaperService.mVideoEndTime);

        // 음악 실행처리..
        if(WallPaperService.surfaceAudio != null){

            WallPaperService.surfaceAudio.play();

            // Runs after play(), so in silent or vibrate mode the audio that was just started is
            // muted and paused again.
            setRingerMode();
        }
    }

    /**
     * Computes an integer percentage from level and scale, e.g. level 45 with scale 50 gives
     * 45*100/50 = 90%. A missing level extra defaults to 0 and shows 0%. Failures while updating
     * the text are printed rather than thrown.
     */
    BroadcastReceiver mBattery = new BroadcastReceiver(){
        @Override public void onReceive(Context ctx, Intent intent){
            String action = intent.getAction();
            if(action.equals( Intent.ACTION_BATTERY_CHANGED )) {
                int scale = intent.getIntExtra( BatteryManager.EXTRA_SCALE, 100 );
                int level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 );
                int percent = level * 100 / scale;

                try{
                    ((TextView) mLayoutView.findViewById( R.id.txt_battery )).setText(percent + "%");
                }catch( Exception e ){
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Reposts itself every 1000 ms until removeCallbacks. "hh" is the 12-hour clock with no AM/PM
     * marker, so 14:05 shows as 02:05.
     */
    Runnable timer = new Runnable() {
        @Override
        public void run() {
            // 시간 텍스트 설정
            ((TextView) mLayoutView.findViewById( R.id.txt_hour )).setText(getDateFormatString( "hh:mm" ));

            m_CommonHandler.postDelayed( this, 1000 );
        }
    };

    /**
     * This stops the clock, stores the video position, releases the preview and pauses the shared
     * audio. A position of 0 is not saved, so an earlier saved position survives a player that
     * never advanced.
     */
    protected void onPause() {
        // 현재 시간 표시 중지
        m_CommonHandler.removeCallbacks( timer );

        Preview mPreview = (Preview)mLayoutView.findViewById(R.id.Preview);
        // 영상 연장재생을 위해서 강제로 시간을 부여하도록 합니다.
        if(mPreview.mVideoPlayer!=null && mPreview.mVideoPlayer.getCurrentPosition() >0) {
            WallPaperService.mVideoCurrentDuration = mPreview.mVideoPlayer.getCurrentPosition();
        }

        mPreview.releasCamera();
        mPreview.releaseVideoPlayer();

        if(WallPaperService.surfaceAudio != null) {
            WallPaperService.surfaceAudio.pause();
        }
    }

    /**
     * No action is needed when the handle is grabbed; the interface requires the method.
     */
    @Override
    public void onGrabbed(View v, int handle) {
    }

    @Override
    public void onReleased(View v, int handle) {
        // Pings the glow pad once the handle is let go.
        GlowPadView mGlowPadView = (GlowPadView)mLayoutView.findViewById(R.id.glow_pad_view);
        mGlowPadView.ping();
    }

    @Override
    public void onTrigger(View v, int target) {
        GlowPadView mGlowPadView = (GlowPadView)mLayoutView.findViewById(R.id.glow_pad_view);
        // The target index is mapped to its drawable resource id, so the switch matches on the
        // target's icon. Targets with other icons do nothing.
        final int resId = mGlowPadView.getResourceIdForTarget(target);
        switch (resId) {
            // Stopping the service triggers onDestroy, which removes the overlay, so the launched
            // app becomes visible.
            case R.drawable.ic_item_camera:
                goSimpleApps( "com.simple.apps.camera.continous" );
                stopService(new Intent(getApplicationContext(), LockService.class));
                break;

            // This target only dismisses the lock screen by stopping the service.
            case R.drawable.ic_item_google:
                stopService(new Intent(getApplicationContext(), LockService.class));
                break;
        }
    }

    @Override
    public void onGrabbedStateChange(View v, int handle) {
    }

    @Override
    public void onFinishFinalAnimation() {
    }

    /**
     * Mutes or restores the video and audio volume according to the ringer mode.
     */
    private void setRingerMode() {

        // SILENT has no break and falls into VIBRATE, so both modes mute the video and mute and
        // pause the audio. NORMAL restores the video to WallPaperService.mVideoVolume, sets the
        // audio to full volume and plays it if it is not already playing. Other ringer values
        // change nothing.
        Preview mPreview = (Preview)mLayoutView.findViewById(R.id.Preview);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {

            case AudioManager.RINGER_MODE_SILENT:
                Logs.e( TAG, "무음 모드입니다" );
                // 진동 모드와 같이 처리합니다.

            case AudioManager.RINGER_MODE_VIBRATE:
                // 진동 처리.
                Logs.e(TAG, "진동 모드입니다");

                mPreview.setVideoVolume(0.0f);

                if(WallPaperService.surfaceAudio != null) {

                    WallPaperService.surfaceAudio.setVolume(0.0f);
                    if(WallPaperService.surfaceAudio.mAudioPlayer.isPlaying()) {
                        WallPaperService.surfaceAudio.pause();
                    }

                }
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                //벨소리 모드
                Logs.e( TAG, "벨소리 모드입니다" );

                mPreview.setVideoVolume( WallPaperService.mVideoVolume );

                if(WallPaperService.surfaceAudio != null) {

                    WallPaperService.surfaceAudio.setVolume(1.0f);
                    if( !WallPaperService.surfaceAudio.mAudioPlayer.isPlaying() ){
                        WallPaperService.surfaceAudio.play();
                    }
                }

                break;
        }

    }

    /**
     * @param resId string resource holding the date pattern
     * @return the current date formatted with that pattern
     */
    protected String getDateFormatString(int resId) {
        // The date pattern is resolved from the string resource and then formatted like a literal
        // pattern.
        return getDateFormatString(getResources().getString(resId));
    }

    /**
     * @param patten date pattern
     * @return the current date formatted with the pattern
     */
    @SuppressLint("SimpleDateFormat")
    protected String getDateFormatString(String patten) {
        // A new formatter is built on each call with the default locale and applied to the current
        // time.
        SimpleDateFormat formatter = new SimpleDateFormat(patten);
        return formatter.format(new Date());
    }

    /**
     * Launches the given app if installed, otherwise opens its market page.
     *
     * @param packageName package of the app to launch
     */
    protected void goSimpleApps(String packageName) {

        // Scans the installed apps for an exact package name match. A match with no launch intent
        // shows a toast instead of falling back to the store.
        List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        boolean bFind = false;
        for ( final ApplicationInfo ai : apps ) {

            if(ai.packageName.equals( packageName )){
                bFind = true;
                final Intent intent = getPackageManager().getLaunchIntentForPackage( ai.packageName );

                if ( intent != null ) {
                    // NEW_TASK is required when starting an Activity from a Service context.
                    intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
                    startActivity( intent );
                } else {
                    Toast.makeText( this, "Could not launch", Toast.LENGTH_SHORT ).show();
                }
                break;
            }
        }

        // When the package is not installed, a market: view intent for that package id is opened
        // instead.
        if(!bFind){
            final Uri uri = Uri.parse("market://details?id=" + packageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        // Pairs with the registerReceiver call in onCreate. The timer is removed so it cannot
        // touch the layout after the window is gone.
        unregisterReceiver( mBattery );
        m_CommonHandler.removeCallbacks( timer );

        /*
         * 리소스해제는 서비스 종료시 해주어야 합니다.
         */
        Preview mPreview = (Preview)mLayoutView.findViewById(R.id.Preview);
        if(mPreview != null){
            mPreview.releasCamera();
            mPreview.releaseMediaPlayer();
        }

        if (mWindowManager != null && mLayoutView != null) {
            // Removes the overlay added in onCreate. The view is released before
            // super.onDestroy().
            mWindowManager.removeView(mLayoutView);
        }

        super.onDestroy();
    }

    public int dimen(@DimenRes int resource) {
        // The float dimension in pixels is truncated, e.g. 12.7 becomes 12.
        return (int) getResources().getDimension(resource);
    }

    public int color(@ColorRes int resource) {
        //noinspection deprecation
        return getResources().getColor(resource);
    }

    public int integer(@IntegerRes int resource) {
        return getResources().getInteger(resource);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind and the service works only when started.
        return null;
    }

    /**
     * Configuration changes are ignored, and the overlay keeps its current layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
    }
}
