/*
 * Drives the screen where the user picks or records a video, previews it, marks a start and end
 * point, optionally swaps its sound for a separate audio file, and saves the result as the
 * live-wallpaper configuration. Picker results arrive in onActivityResult and feed the Preview
 * widget, which calls back OnPrepare when playback is ready and OnUpdate as it advances. The
 * paths, times and volume fields are shared between the toggles, the callbacks and goWallPaper.
 * goWallPaper writes them all to the default SharedPreferences, opens the system wallpaper chooser
 * and sets a flag so that the next onResume shows a full-screen ad once. Preference writes that
 * affect the wallpaper are preceded by setting WallPaperService.isChanged to false.
 */
package com.simple.apps.wallpaper.video.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.simple.apps.wallpaper.video.R;
import com.simple.apps.wallpaper.video.service.WallPaperService;
import com.simple.apps.wallpaper.video.utils.AdmobUtils;
import com.simple.apps.wallpaper.video.utils.CommonUtils;
import com.simple.apps.wallpaper.video.utils.DialogUtil;
import com.simple.apps.wallpaper.video.utils.Logs;
import com.simple.apps.wallpaper.video.widgets.Preview;
import com.simple.apps.wallpaper.video.widgets.VerticalSeekBar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the Preview's listener: OnPrepare reports a newly prepared player and OnUpdate reports
 * playback progress, and both feed the time fields and labels below.
 */
@SuppressLint("DefaultLocale")
public class MainActivity extends PermissionActivity implements Preview.PreviewListener {

    /**
     * Tag passed to Logs.d when launch extras are logged.
     */
    private static final String TAG = "MainActivity";

    /**
     * Absolute path of the chosen background audio, or null when the video keeps its own sound; it
     * is saved as VIDEO_AUDIO_PATH.
     */
    private String mAudioPath;
    /**
     * Path of the chosen video, resolved from the picker Uri; while it is null, Apply shows a
     * prompt instead of saving.
     */
    private String mVideoPath;

    /**
     * Times are in milliseconds. mCurTime is the latest position from OnUpdate, and the start and
     * end toggles copy it into mStartTime or mEndTime.
     */
    private int mStartTime, mEndTime, mCurTime;
    /**
     * Derived from the vertical sound seek bar as progress * 0.1, so a progress of 7 gives 0.7 and
     * a progress of 10 gives full volume 1.0.
     */
    private float mVolume = 1;

    /**
     * Built once in onCreate and anchored to btnOption; onClick re-shows it.
     */
    private PopupMenu popupMenu = null;
    /**
     * Set by goWallPaper and consumed by the next onResume, so the full-screen ad appears once
     * after returning from the wallpaper chooser.
     */
    private boolean isRegisted = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    @SuppressLint({"DefaultLocale", "HandlerLeak"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reset before super.onCreate, so the check further down sees whatever value the base
        // class's onCreate leaves in it.
        isHidden = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The Mobile Ads SDK is initialized here, before onResume can show a full-screen ad
        // through AdmobUtils.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Every launch extra is logged, and only the update_json extra is persisted through
        // saveString. Its value must be a String, or the cast throws.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                if("update_json".equals(key))
                    saveString("update_json", (String)value);
                Logs.d(TAG, "Key: " + key + " Value: " + value);
            }
        }

        if( isHidden )
            setSystemUiHider();

        // Starts disabled; onActivityResult enables it once a video has been chosen.
        ToggleButton btnStart = (ToggleButton)findViewById(R.id.ToggleStart);
        btnStart.setEnabled(false);
        btnStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextView ts = (TextView)findViewById(R.id.StartTime);
                // Checking the toggle captures the current playback position as the start, but
                // only when a video and its player exist; otherwise the label and mStartTime keep
                // their old values. Unchecking resets the start to zero.
                if (isChecked){
                    Preview preview = (Preview)findViewById(R.id.Preview);
                    if( mVideoPath != null && preview.mVideoPlayer != null ) {
                        mStartTime = mCurTime;
                        ts.setText(Preview.milliSecondsToTimer(mStartTime));
                    }
                }else{
                    ts.setText("00:00:00");
                    mStartTime = 0;
                }
            }
        });

        // Starts disabled, like the start toggle, until a video has been chosen.
        ToggleButton btnEnd = (ToggleButton)findViewById(R.id.ToggleEnd);
        btnEnd.setEnabled(false);
        btnEnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextView ts = (TextView)findViewById(R.id.EndTime);
                Preview preview = (Preview)findViewById(R.id.Preview);
                // Checked means a user-marked end at the current position. Unchecked restores the
                // clip's full length, so a 95000 ms clip shows 00:01:35 as formatted by
                // milliSecondsToTimer. Without a player, both branches fall back to 0.
                if (isChecked){
                    if( mVideoPath != null && preview.mVideoPlayer != null ) {
                        mEndTime = mCurTime;
                        ts.setText(Preview.milliSecondsToTimer(mEndTime));
                    }else{
                        ts.setText("00:00:00");
                        mEndTime = 0;
                    }
                }else{
                    if( mVideoPath != null && preview.mVideoPlayer != null ) {
                        mEndTime = preview.mVideoPlayer.getDuration();
                        ts.setText(Preview.milliSecondsToTimer(mEndTime));
                    }else{
                        ts.setText("00:00:00");
                        mEndTime = 0;
                    }
                }
            }
        });

        // Item clicks are dispatched by menu id, and the listener always returns true.
        popupMenu = new PopupMenu(this, findViewById(R.id.btnOption));
        popupMenu.getMenuInflater().inflate(R.menu.activity_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()){
                    // Opens the privacy policy page in a browser, choosing one page for the Korean
                    // locale language code and another for every other language. If no activity
                    // can open it, the exception is only printed.
                    case R.id.menu_privacy_policy:
                        try{
                            final String language = getResources().getConfiguration().locale.getLanguage();
                            Uri uri = Uri.parse("http://privacy-policy.example/2");
                            if ("ko".equalsIgnoreCase(language))
                                uri = Uri.parse("http://privacy-policy.example/1");
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }catch (ActivityNotFoundException e){
                            e.printStackTrace();
                        }
                        break;
                    // The stored flag is negated before it is used as the preselected index. A
                    // stored true gives lockon false and index 0; a stored false gives index 1.
                    // Choosing item 0 stores true, so item 0 means the lock-screen wallpaper is
                    // enabled.
                    case R.id.menu_lockscreen_setting: {

                        final SharedPreferences sharedPreferances = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        boolean lockon = !sharedPreferances.getBoolean("VIDEO_LOCKSCREEN", false);
                        DialogUtil.showDialog(MainActivity.this, R.array.lock, R.string.popup_title_noti, lockon ? 1 : 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WallPaperService.isChanged = false;
                                SharedPreferences.Editor editor = sharedPreferances.edit();
                                editor.putBoolean("VIDEO_LOCKSCREEN", which == 0);
                                editor.commit();
                                dialog.dismiss();

                                if( which == 0 ){
                                    // With j at 0 and 1, the delays are 0 ms and 3000 ms, so the
                                    // hint toast appears twice.
                                    for( int j=0; j<2; j++ ) {

                                        // Show the hint twice, 3 seconds apart
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), R.string.toast_msg_screenlock, Toast.LENGTH_LONG).show();
                                            }
                                        }, j * 3000);
                                    }
                                }
                            }
                        });
                        break;
                    }
                    // Opens the system screen for setting up a lock-screen credential. A missing
                    // handler shows a toast, and any other exception is only printed.
                    case R.id.menu_lockscreen_moving:
                        try {
                            Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, "Occured ActivityNotFoundException", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Confirms with the user first, then clears the wallpaper on a worker thread,
                    // because WallpaperManager.clear can throw IOException.
                    case R.id.menu_initi_bg:
                        DialogUtil.showDialog(MainActivity.this,  R.string.popup_title_noti, R.string.popup_msg_init_bg,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Handler messages 2 and 3 bracket the background clear. Message 3
                                // is sent only after the clear finishes or fails; the toast only
                                // when it finished.
                                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 2),100);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            WallpaperManager.getInstance(MainActivity.this).clear();
                                            final SharedPreferences sharedPreferances = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                            // When the lock-screen flag is on, it is committed as
                                            // false and then as true, each time after resetting
                                            // isChanged. The result is two successive stored
                                            // changes that end with the flag back at true.
                                            if( sharedPreferances.getBoolean("VIDEO_LOCKSCREEN", false) ) {

                                                WallPaperService.isChanged = false;
                                                SharedPreferences.Editor editor = sharedPreferances.edit();
                                                editor.putBoolean("VIDEO_LOCKSCREEN", false);
                                                editor.commit();

                                                WallPaperService.isChanged = false;
                                                SharedPreferences.Editor editor2 = sharedPreferances.edit();
                                                editor2.putBoolean("VIDEO_LOCKSCREEN", true);
                                                editor2.commit();
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3),100);
                                            return;
                                        }
                                        // The toast must be posted through runOnUiThread because
                                        // this code runs on the worker thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this, R.string.toast_msg_init_bg, Toast.LENGTH_SHORT).show();
                                                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3),100);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        });
                        break;
                    // Item 0 opens an audio picker with request code 5, which onActivityResult
                    // handles. Any other item drops the background audio and restores the video
                    // volume from the sound seek bar.
                    case R.id.menu_audio_bg: {
                        final SharedPreferences sharedPreferances = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.popup_title_select_menu)
                                .setItems(R.array.audio, new DialogInterface.OnClickListener() {
                                    @Override
                                    @TargetApi(Build.VERSION_CODES.KITKAT)
                                    public void onClick(DialogInterface dialog, int which) {
                                        if( which == 0 ){
                                            selectBg("audio/*", 5);
                                        }else{
                                            VerticalSeekBar mSoundSeekBar = (VerticalSeekBar)findViewById(R.id.SeekBarSound);
                                            mVolume = mSoundSeekBar.getProgress() * 0.1f;

                                            final Preview preview = (Preview)findViewById(R.id.Preview);

                                            mAudioPath = null;
                                            preview.setAudioPath(mAudioPath);
                                            preview.setVideoVolume(mVolume);
                                            WallPaperService.isChanged = false;

                                            SharedPreferences.Editor editor = sharedPreferances.edit();
                                            editor.putString("VIDEO_AUDIO_PATH", mAudioPath);
                                            editor.commit();
                                        }

                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.btn_name_cancel, null)
                                .show();
                        break;
                    }
                    case R.id.menu_wallpaper:
                        CommonUtils.goWallPaper(MainActivity.this);
                        break;
                    // Maps list index 0 to 3 onto four package names, and any other index keeps
                    // the first one; goSimpleApps then opens the chosen package.
                    case R.id.menu_apps:
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.menu_apps)
                                .setItems(R.array.spinner_apps, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String pkgName = "com.simple.apps.wallpaper";
                                        switch( which ){
                                            case 0:
                                                pkgName = "com.simple.apps.wallpaper";
                                                break;
                                            case 1:
                                                pkgName = "com.simple.apps.wallpaper.camera";
                                                break;
                                            case 2:
                                                pkgName = "com.simple.apps.lockscreen";
                                                break;
                                            case 3:
                                                pkgName = "com.simple.apps.lockscreen.video";
                                                break;
                                        }
                                        goSimpleApps(pkgName);
                                    }
                                }).setNegativeButton(R.string.btn_name_cancel,null)
                                .create()
                                .show();
                        break;
                    // Index 0 opens one package, and every other index opens the second.
                    case R.id.menu_making:
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.menu_making)
                                .setItems(R.array.spinner_maker, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if( which == 0 )
                                            goSimpleApps("com.simple.apps.video.editor");
                                        else
                                            goSimpleApps("com.simple.apps.recorder.screen");
                                    }
                                }).setNegativeButton(R.string.btn_name_cancel, null)
                                .create()
                                .show();
                        break;
                    case R.id.menu_more_apps:
                        goMoreApps();
                        break;
                    // Builds the share text from the app name in brackets, with newlines replaced
                    // by spaces, followed by the store link for this package. An app name of
                    // "Video\nWallpaper" becomes "[Video Wallpaper]".
                    case R.id.menu_share:

                        StringBuffer msg = new StringBuffer();
                        msg.append(String.format("[%s]\n", getResources().getString(R.string.app_name).replace("\n", " ")));
                        msg.append(String.format("https://play.google.com/store/apps/details?id=%s", getPackageName()));

                        CommonUtils.sendMessage(MainActivity.this, msg.toString());
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onResume(){

        // Reads the volume again because the seek bar may have changed while the activity was in
        // the background.
        VerticalSeekBar mSoundSeekBar = (VerticalSeekBar)findViewById(R.id.SeekBarSound);
        mVolume = mSoundSeekBar.getProgress() * 0.1f;
        final Preview preview = (Preview)findViewById(R.id.Preview);
        // Calls the preview's surface callback directly with a null holder, which pairs with the
        // player releases in onPause.
        preview.surfaceCreated((android.view.SurfaceHolder) null);
        preview.setVideoVolume(mVolume);
        ImageButton btnPlay = (ImageButton)findViewById(R.id.btnPlay);
        // An unselected play button means playing, and OnPrepare reads this state when the rebuilt
        // player is ready.
        btnPlay.setSelected(false);

        // The flag is cleared before the ad is posted, so the ad shows once per apply; the 500 ms
        // delay runs on m_CommonHandler.
        if( isRegisted ){
            isRegisted = false;
            m_CommonHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdmobUtils.showFullAdver(MainActivity.this, true);
                }
            }, 500);
        }

        super.onResume();
    }

    /**
     * Releases the camera and the video player whenever the activity leaves the foreground;
     * onResume sets the preview up again.
     */
    protected void onPause(){
        Preview preview = (Preview)findViewById(R.id.Preview);

        preview.releasCamera();
        preview.releaseVideoPlayer();

        super.onPause();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onClick(View v) {
        int id = v.getId();
        if( id == R.id.btnSelect ) {
            initSamsungWallPaper();
            selectBg("video/*", 3);
        }
        else if( id == R.id.btnRecord ) {
            initSamsungWallPaper();
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            startActivityForResult(intent, 4);
        }
        else if (id == R.id.btnPlay) {

            // The button's selected state means paused, so each tap flips it and then pauses or
            // starts the player to match.
            v.setSelected(!v.isSelected());
            Preview preview = (Preview) findViewById(R.id.Preview);
            if (preview.mVideoPlayer != null) {
                if( v.isSelected() )
                    preview.mVideoPlayer.pause();
                else
                    preview.mVideoPlayer.start();
            }
        }
        else if( id == R.id.btnApply ) {

            // Applying needs a chosen video, and without one only a prompt dialog appears.
            if (mVideoPath == null) {
                DialogUtil.showDialog(this, R.string.popup_title_noti, R.string.popup_title_select_video);
                return;
            }
            goWallPaper();
        }
        else if( id == R.id.btnReset ) {
            // Reset has no action
        }
        else if( id == R.id.btnSetting ){
            showSettingDialog();
        }
        else if( id == R.id.btnOption ) {
            // Dismissing before showing means a repeated tap re-shows the menu instead of stacking
            // a second one.
            if( popupMenu != null ) {
                popupMenu.dismiss();
                popupMenu.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks return here and change nothing; when the result is OK, data is
        // assumed to be non-null.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 5: {
                Uri uri = data.getData();
                if (uri != null) {
                    Preview preview = (Preview) findViewById(R.id.Preview);

                    // Resolves a file path from the Uri and falls back to getAudioPath when
                    // getPath returns null; the path can still end up null.
                    mAudioPath = CommonUtils.getPath(getApplicationContext(), uri);
                    if( mAudioPath == null )
                        mAudioPath = CommonUtils.getAudioPath( getApplicationContext(), uri );

                    preview.setAudioPath(mAudioPath);
                    // Choosing background audio mutes the video track. The cast applies to mVolume
                    // before the multiplication, so 0 * 10 sets the bar to 0.
                    mVolume = 0;
                    preview.setVideoVolume(mVolume);
                    VerticalSeekBar mSoundSeekBar = (VerticalSeekBar)findViewById(R.id.SeekBarSound);
                    mSoundSeekBar.setProgress((int)mVolume * 10);
                    // The thumb is swapped inside post, so the change runs after any pending
                    // layout of the seek bar.
                    mSoundSeekBar.post(new Runnable() {
                        @Override
                        public void run() {
                            mSoundSeekBar.setThumb(getResources().getDrawable(R.drawable.ic_volume_off_48dp));
                            mSoundSeekBar.setProgress(mSoundSeekBar.getProgress());
                        }
                    });

                    WallPaperService.isChanged = false;
                    final SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(this);

                    SharedPreferences.Editor editor = appPref.edit();
                    editor.putString("VIDEO_AUDIO_PATH", mAudioPath);
                    editor.commit();

                    // The hint appears twice, at 0 ms and 3000 ms, and only when a path was
                    // resolved.
                    if( mAudioPath != null ) {
                        for (int j = 0; j < 2; j++) {

                            // Show the hint twice, 3 seconds apart
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.toast_msg_audio_bg, Toast.LENGTH_LONG).show();
                                }
                            }, j * 3000);
                        }
                    }
                }
                break;
            }
            // Request 3 is the gallery pick and request 4 is the camera capture, and both load the
            // result the same way.
            case 3:
            case 4:
                Uri uri = data.getData();
                if(uri != null) {
                    mVideoPath = CommonUtils.getPath( getApplicationContext(), uri);
                    if( mVideoPath == null )
                        mVideoPath = CommonUtils.getVideoPath( getApplicationContext(), uri );

                    ToggleButton btnStart = (ToggleButton)findViewById(R.id.ToggleStart);
                    btnStart.setEnabled(true);
                    // setChecked(false) fires the listeners from onCreate. The start label resets
                    // to zero, and the end becomes the current player's duration, or 0 when no
                    // player exists yet.
                    btnStart.setChecked(false);
                    ToggleButton btnEnd = (ToggleButton)findViewById(R.id.ToggleEnd);
                    btnEnd.setEnabled(true);
                    btnEnd.setChecked(false);

                    Preview preview = (Preview)findViewById(R.id.Preview);
                    preview.setPreviewType(Preview.PREVIEW_TYPE.VIDEO);
                    // The listener is registered before playback so that OnPrepare and OnUpdate
                    // reach this activity for the new video.
                    preview.setVideoPath(mVideoPath);

                    // A new video starts at full volume. (int)1.0f is 1, and 1 * 10 sets the sound
                    // bar to 10.
                    mVolume = 1.0f;
                    preview.setVideoVolume(mVolume);
                    preview.setOnPreviewVideoListener(this);
                    SeekBar mPlaySeekBar = (SeekBar)findViewById(R.id.SeekBarPlay);
                    preview.setMediaSeekBar(mPlaySeekBar);

                    preview.updateSeekBar();

                    VerticalSeekBar mSoundSeekBar = (VerticalSeekBar)findViewById(R.id.SeekBarSound);
                    preview.setSoundSeekBar(mSoundSeekBar);
                    mSoundSeekBar.setProgress((int)mVolume * 10);
                    mSoundSeekBar.post(new Runnable() {
                        @Override
                        public void run() {
                            mSoundSeekBar.setThumb(getResources().getDrawable(R.drawable.ic_volume_up_48dp));
                            mSoundSeekBar.setProgress(mSoundSeekBar.getProgress());
                        }
                    });

                    LinearLayout layout = (LinearLayout)findViewById(R.id.NoImageLayout);
                    // Hides the empty-state layout once a video is loaded.
                    layout.setVisibility(View.GONE);
                }
                break;
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void OnPrepare(MediaPlayer player) {

        // The full duration always goes to TimerEnd. The EndTime label and mEndTime change only
        // while the end toggle is unchecked, so a user-marked end point survives a new prepare.
        int duration = player.getDuration();
        String timeStr = Preview.milliSecondsToTimer(duration);
        int ids[] = {R.id.TimerEnd, R.id.EndTime};
        for( int i=0; i<ids.length; i++ ) {
            ToggleButton btnEnd = (ToggleButton) findViewById(R.id.ToggleEnd);
            // The last id in the array is EndTime; at i equal to 1, a checked end toggle skips
            // both the label and mEndTime.
            if( i == ids.length-1 ) {
                if (btnEnd.isChecked()) continue;
                mEndTime = duration;
            }
            ((TextView) findViewById(ids[i])).setText(timeStr);
        }

        Preview preview = (Preview)findViewById(R.id.Preview);
        ImageButton btnPlay = (ImageButton)findViewById(R.id.btnPlay);

        // Resumes or stays paused according to the play button, where selected means paused.
        if (preview.mVideoPlayer != null) {
            if( btnPlay.isSelected() )
                preview.mVideoPlayer.pause();
            else
                preview.mVideoPlayer.start();
        }
    }

    @Override
    public void OnUpdate(MediaPlayer player, long duration, String timeStr, String timeElapsed) {
        // The long argument is stored as the current position that the start and end toggles
        // capture, and timeStr is shown as the elapsed time.
        mCurTime = (int)duration;
        ((TextView) findViewById(R.id.TimerStart)).setText(timeStr);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Releases the preview's camera and media player. Then, on Lollipop and later, it marks the
     * first app task whose base intent belongs to this package as excluded from recents. Any
     * exception in that step is printed and ignored.
     */
    public void onDestroy() {

        Preview preview = (Preview) findViewById(R.id.Preview);
        if (preview != null) {
            preview.releasCamera();
            preview.releaseMediaPlayer();
        }

        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.AppTask> tasks = am.getAppTasks();
                    if (tasks != null && tasks.size() > 0) {
                        // break stops after the first matching task, so at most one task is
                        // changed.
                        for (final ActivityManager.AppTask task : tasks) {
                            final ComponentName componentName = task.getTaskInfo().baseIntent.getComponent();
                            final String packageName = componentName.getPackageName();
                            if (getPackageName().equals(packageName)) {
                                task.setExcludeFromRecents(true);
                                break;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Snapshots the volume, releases the preview's players before handing over to the wallpaper
     * chooser, and then saves the whole configuration in one commit.
     */
    private void goWallPaper() {

        VerticalSeekBar mSoundSeekBar = (VerticalSeekBar)findViewById(R.id.SeekBarSound);
        mVolume = mSoundSeekBar.getProgress() * 0.1f;

        Preview preview = (Preview)findViewById(R.id.Preview);
        preview.releasCamera();
        preview.releaseVideoPlayer();

        WallPaperService.isChanged = false;
        final SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = appPref.edit();
        // isCamera false records the video mode, and initSamsungWallPaper reads this key.
        editor.putBoolean("isCamera", false);
        editor.putString("VIDEO_PATH", mVideoPath);
        editor.putFloat("VIDEO_VOLUME", mVolume);
        // Start and end are in milliseconds. An end of 0 is stored when no player existed as the
        // end was set.
        editor.putInt("VIDEO_START", mStartTime);
        editor.putInt("VIDEO_END", mEndTime);
        editor.putString("VIDEO_AUDIO_PATH", mAudioPath);
        editor.commit();

        CommonUtils.goWallPaper( this);

        if ((android.os.Build.BRAND.toLowerCase().contains("samsung") ||
                android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
        // Makes the next onResume show the full-screen ad.
        isRegisted = true;
    }

    @SuppressLint("DefaultLocale")
    public void initSamsungWallPaper(){

        final SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isCamera = appPref.getBoolean("isCamera", true);
        if( !isCamera && ((android.os.Build.BRAND.toLowerCase().contains("samsung") ||
                android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")) && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
            final WallpaperManager wallpaperManager = WallpaperManager.getInstance(MainActivity.this);
            try {
                wallpaperManager.clear();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offers to download the first of three listed apps that the package scan does not report as
     * installed. The offer is made at most once per day, keyed by an eight-digit year-month-day
     * string in the "down" preferences.
     */
    protected void showAppDialog(){

        ArrayList<PkgInfo> mItemList = new ArrayList<PkgInfo>();
        mItemList.add(new PkgInfo("com.smartapps.simple.wallpaper.android", R.string.app_name_wallpaper1));
        mItemList.add(new PkgInfo("com.smartapps.simple.video.wallpaper.android", R.string.app_name_wallpaper2));
        mItemList.add(new PkgInfo("com.smartapps.simple.camera.wallpaper.android", R.string.app_name_wallpaper3));

        final PackageManager mPackageManager = getPackageManager();
        List<ApplicationInfo> packageList = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packageList) {
            // Returns as soon as every candidate has been matched, so the rest of the installed
            // packages need not be scanned.
            if( mItemList == null || mItemList.size() == 0 ) return;
            for( int j=0; j<mItemList.size(); j++ ) {
                PkgInfo pkgInfo = mItemList.get(j);
                if (applicationInfo.packageName.equals(pkgInfo.pkgName))
                    mItemList.remove(j);
            }
        }

        if (mItemList != null && mItemList.size() > 0) {
            final PkgInfo pkgInfo = mItemList.get(0);

            SharedPreferences pref = getSharedPreferences("down", MODE_PRIVATE);
            String strLastDt = pref.getString("dialog_date", "");
            String strStartDt = "";
            Date dateStart = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            strStartDt = dateFormat.format(dateStart);

            // A stored day equal to today means the offer was already made, so nothing is shown.
            if (strLastDt.equals(strStartDt)) {
                return;
            }

            // The date is committed before the dialog is shown, so the offer counts for the day
            // even if the user picks Later.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("dialog_date", strStartDt);
            editor.commit();

            try {
                String strMsg = String.format(getResources().getString(R.string.popup_msg_download), getResources().getString(pkgInfo.appResId));
                AlertDialog.Builder dig = new AlertDialog.Builder(this);
                dig.setTitle(R.string.popup_title_noti);
                dig.setMessage(strMsg);
                dig.setCancelable(false);
                dig.setNegativeButton(R.string.btn_name_later, null);
                dig.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store details page for the chosen package.
                        Uri uri = Uri.parse("market://details?id=" + pkgInfo.pkgName);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                dig.show();
            } catch (Exception e) {
                e.printStackTrace();
                // If building or showing the dialog fails, the store page is opened directly
                // without asking.
                Uri uri = Uri.parse("market://details?id=" + pkgInfo.pkgName);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }
    }

    @SuppressLint("DefaultLocale")
    protected boolean isSamsung() {
        try{
            return android.os.Build.BRAND.toLowerCase().contains("samsung") ||
                   android.os.Build.MANUFACTURER.toLowerCase().contains("samsung");
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pairs a package name with the string resource used to name it in the download prompt.
     */
    protected class PkgInfo {
        private int appResId;
        private String pkgName;

        public PkgInfo(String pkgName, int appResId) {
            this.pkgName = pkgName;
            this.appResId = appResId;
        }
    }

    /**
     * Non-null while the settings dialog is open, which stops a second one from stacking. The
     * dialog cannot be cancelled, so only the Cancel button resets it to null.
     */
    private AlertDialog alert = null;
    public void showSettingDialog() {
        // A second call while the dialog is open does nothing.
        if (alert != null) return;

        final LayoutInflater inflater =
                (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout =
                inflater.inflate(R.layout.input_edit_setting, null);

        Button btnBGM = (Button)layout.findViewById(R.id.btnBGM);
        // A null transformation method shows the button label as written, instead of the default
        // all-caps form.
        btnBGM.setTransformationMethod(null);
        // Offers the same two audio choices as the popup menu: pick a file (request 5) or drop the
        // background audio.
        btnBGM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final SharedPreferences sharedPreferances = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.popup_title_select_menu)
                        .setItems(R.array.audio, new DialogInterface.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            public void onClick(DialogInterface dialog, int which) {
                                if( which == 0 ){
                                    selectBg("audio/*", 5);
                                }else{
                                    VerticalSeekBar mSoundSeekBar = (VerticalSeekBar)findViewById(R.id.SeekBarSound);
                                    mVolume = mSoundSeekBar.getProgress() * 0.1f;

                                    final Preview preview = (Preview)findViewById(R.id.Preview);

                                    mAudioPath = null;
                                    preview.setAudioPath(mAudioPath);
                                    preview.setVideoVolume(mVolume);
                                    WallPaperService.isChanged = false;

                                    SharedPreferences.Editor editor = sharedPreferances.edit();
                                    editor.putString("VIDEO_AUDIO_PATH", mAudioPath);
                                    editor.commit();
                                }

                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.btn_name_cancel, null)
                        .show();
            }
        });

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // The toggle starts from the stored flag. Each change is committed at once, after
        // resetting isChanged.
        boolean lockon = prefs.getBoolean("VIDEO_LOCKSCREEN", false);
        ToggleButton btnLock = (ToggleButton)layout.findViewById(R.id.btnLock);
        btnLock.setChecked(lockon);
        btnLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WallPaperService.isChanged = false;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("VIDEO_LOCKSCREEN", isChecked);
                editor.commit();

                // Only turning the lock screen on shows the hint, twice, at 0 ms and 3000 ms.
                if( isChecked ){
                    for( int j=0; j<2; j++ ) {

                        // Show the hint twice, 3 seconds apart
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.toast_msg_screenlock, Toast.LENGTH_LONG).show();
                            }
                        }, j * 3000);
                    }
                }
            }
        });

        Button btnGoLock = (Button)layout.findViewById(R.id.btnGoLock);
        btnGoLock.setTransformationMethod(null);
        // Opens the same system lock-screen credential setup as the popup menu item, with the same
        // failure handling.
        btnGoLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "Occured ActivityNotFoundException", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if( alert == null ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The negative button clears the field so that the next showSettingDialog call builds
            // a fresh dialog.
            alert = builder.setTitle(R.string.menu_setting_bg)
                    .setView(layout)
                    .setCancelable(false)
                    .setNegativeButton(R.string.btn_name_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            alert = null;
                        }
                    }).create();
            alert.show();
        }
    }
}
