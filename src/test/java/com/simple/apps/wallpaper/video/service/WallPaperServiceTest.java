/*
 * Drives WallPaperService's engine under Robolectric: video playback from the stored start time
 * and volume while visible, background audio that silent ringer mode pauses, camera mode with tap
 * zones for flash and camera switching, and registering the lock-screen receiver from a
 * preference. Settings go through the default shared preferences before the engine is built.
 * Results are read from static fields on WallPaperService, such as surfaceFactory, surfaceAudio,
 * mCameraFlash and isChanged.
 */
package com.simple.apps.wallpaper.video.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.simple.apps.wallpaper.video.receiver.LockScreenReceiver;
import com.simple.apps.wallpaper.video.widgets.SurfaceCamera;
import com.simple.apps.wallpaper.video.widgets.SurfaceVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WallPaperServiceTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static String media(String suffix) throws Exception {
        // Each call registers a fresh temp file as a 5000 ms clip, so the video and the audio
        // paths differ.
        String path = File.createTempFile("media", suffix).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return path;
    }

    private WallpaperService.Engine engine() {
        // Only the engine's onCreate is called here; visibility and touch are driven by each test.
        WallPaperService service = Robolectric.setupService(WallPaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    private void applyVideo(String audio, boolean lock) throws Exception {
        // The start and end of 1000 and 4000 ms and the volume of 0.5 are what
        // videoPlaysFromStartWhileVisible expects to see applied.
        prefs.edit().putBoolean("isCamera", false).putString("VIDEO_PATH", media(".mp4"))
                .putInt("VIDEO_START", 1000).putInt("VIDEO_END", 4000).putFloat("VIDEO_VOLUME", 0.5f)
                .putString("VIDEO_AUDIO_PATH", audio).putBoolean("VIDEO_LOCKSCREEN", lock).commit();
    }

    @Test
    public void videoPlaysFromStartWhileVisible() throws Exception {
        applyVideo(null, false);
        WallpaperService.Engine engine = engine();
        engine.onVisibilityChanged(true);
        // The video surface is reached through a static field on the service, not through the
        // engine.
        SurfaceVideo video = (SurfaceVideo) WallPaperService.surfaceFactory;
        // the player's own callbacks once the file is read
        video.onPrepared(video.mVideoPlayer);
        video.onVideoSizeChanged(video.mVideoPlayer, 320, 240);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(video.mVideoPlayer.isPlaying());
        // Playback must begin at the stored start of 1000 ms with the stored volume of 0.5.
        assertEquals(1000, video.mVideoPlayer.getCurrentPosition());
        assertEquals(0.5f, shadowOf(video.mVideoPlayer).getLeftVolume(), 0.01f);

        engine.onVisibilityChanged(false);
        // Hiding the wallpaper is expected to release the video player and clear the reference.
        assertNull(video.mVideoPlayer);
    }

    @Test
    public void backgroundAudioPlaysAndSilentModePausesIt() throws Exception {
        applyVideo(media(".mp3"), false);
        WallpaperService.Engine engine = engine();
        engine.onVisibilityChanged(true);
        assertTrue(WallPaperService.surfaceAudio.mAudioPlayer.isPlaying());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The ringer change reaches the service only as a broadcast, so the looper is idled for
        // the receiver to run.
        assertFalse(WallPaperService.surfaceAudio.mAudioPlayer.isPlaying());

        // back to normal while the wallpaper is hidden: the audio stays off
        engine.onVisibilityChanged(false);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(WallPaperService.surfaceAudio.mAudioPlayer.isPlaying());
    }

    @Test
    public void cameraStartsAndTouchBoxesSwitchIt() {
        // Two camera infos make ids 0 and 1 available. With no isCamera preference written, the
        // engine is expected to choose camera mode.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        WallpaperService.Engine engine = engine();
        // FLAG_NOT_TOUCHABLE must be clear, or the engine's onTouchEvent calls would not reflect
        // real touches.
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertTrue(WallPaperService.surfaceFactory instanceof SurfaceCamera);
        engine.onVisibilityChanged(true);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        int width = app.getResources().getDisplayMetrics().widthPixels;
        // Tapping at (10, 10) hits the top-left zone, which turns the flash on. Tapping at half
        // the display width switches to camera 1 and turns the flash off.
        tap(engine, 10, 10);
        assertTrue(WallPaperService.mCameraFlash);
        tap(engine, width / 2, 10);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(WallPaperService.mCameraFlash);
    }

    private static void tap(WallpaperService.Engine engine, int x, int y) {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void lockScreenSettingRegistersReceiver() throws Exception {
        applyVideo(null, true);
        WallpaperService.Engine engine = engine();
        assertTrue(hasLockReceiver());

        // isChanged is a static field that outlives a single test, so it is set to false before
        // the preference change.
        WallPaperService.isChanged = false;
        prefs.edit().putBoolean("VIDEO_LOCKSCREEN", false).commit();
        // Turning VIDEO_LOCKSCREEN off is expected to unregister the receiver with no further
        // engine call.
        assertFalse(hasLockReceiver());
    }

    private boolean hasLockReceiver() {
        // A match needs both a LockScreenReceiver and a filter with SCREEN_OFF, so other receivers
        // the service registers are ignored.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof LockScreenReceiver
                    && wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)) return true;
        }
        return false;
    }
}
