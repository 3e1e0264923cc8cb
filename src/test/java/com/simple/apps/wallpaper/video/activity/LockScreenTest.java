/*
 * Checks the lock-screen path under Robolectric: a screen-off broadcast opens LockScreenActivity
 * unless a call is ringing, the activity shows clock, date, battery and the wallpaper video, and
 * dragging the glow pad finishes the lock screen or opens the camera. The overlay variant is
 * driven through LockService, whose private view, handler and timer are read by reflection. setUp
 * stores a fake 5000 ms video with a 1000 to 4000 ms range in the default preferences, which the
 * activity and the service both read.
 */
package com.simple.apps.wallpaper.video.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.simple.apps.wallpaper.video.R;
import com.simple.apps.wallpaper.video.receiver.LockScreenReceiver;
import com.simple.apps.wallpaper.video.service.LockService;
import com.simple.apps.wallpaper.video.service.WallPaperService;
import com.simple.apps.wallpaper.video.widgets.Preview;

import net.frakbot.glowpadbackport.GlowPadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A real temp file gives the shadow media player a path it can attach fake media info to;
        // MediaInfo(5000, 0) makes the clip 5000 ms long and ready without delay.
        String path = File.createTempFile("lock", ".mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Static field, so it outlives a single test; clearing it keeps a path set by an earlier
        // test from being used here.
        WallPaperService.mVideoPath = null;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("VIDEO_PATH", path)
                .putInt("VIDEO_START", 1000).putInt("VIDEO_END", 4000).commit();
    }

    /** Drags the glow pad's handle from its centre onto the target showing the given drawable. */
    private static void drag(GlowPadView gpv, int drawable) {
        // Under Robolectric the view may never be laid out, and with width 0 every touch point
        // would collapse to the origin; 600 by 600 gives a centre at (300, 300) and a drag radius
        // of 200.
        if (gpv.getWidth() == 0) gpv.layout(0, 0, 600, 600);
        // The targets are counted by reading resource ids until one is 0, and i records the index
        // whose drawable matches.
        int n = 0, i = -1;
        while (gpv.getResourceIdForTarget(n) != 0) {
            if (gpv.getResourceIdForTarget(n) == drawable) i = n;
            n++;
        }
        // Targets are assumed evenly spaced on a circle, index 0 at angle 0. For example, with n =
        // 4 and i = 1 the angle is π/2, so the release lands at (300, 100). The y offset is
        // subtracted because screen y grows downward.
        float w = gpv.getWidth() / 2f, h = gpv.getHeight() / 2f, r = Math.min(w, h) * 2 / 3;
        gpv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w, h, 0));
        gpv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                w + r * (float) Math.cos(2 * Math.PI * i / n), h - r * (float) Math.sin(2 * Math.PI * i / n), 0));
    }

    @Test
    public void screenOffOpensLockScreenUnlessInCall() {
        LockScreenReceiver receiver = new LockScreenReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        // The receiver is expected to start the lock activity with FLAG_ACTIVITY_NEW_TASK, which a
        // start from a broadcast context needs, and to set the static isScreenOff flag.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(WallPaperService.isScreenOff);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        // Once the shadow telephony state is ringing, the same broadcast must not start any
        // activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lockScreenShowsClockDateBatteryAndVideo() {
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertFalse(((TextView) activity.findViewById(R.id.txt_hour)).getText().toString().isEmpty());
        assertFalse(((TextView) activity.findViewById(R.id.txt_date)).getText().toString().isEmpty());
        // Level 45 on a scale of 50 is 90 percent, which is why the battery text is expected to
        // contain "90". The broadcast is sticky, and the looper is idled so the registered
        // receiver runs before the check.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.txt_battery)).getText().toString().contains("90"));
        // the wallpaper's video, from its start time
        assertEquals(1000, ((Preview) activity.findViewById(R.id.Preview)).mVideoPlayer.getCurrentPosition());
    }

    @Test
    public void clockButtonHidesTheClock() throws Exception {
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        activity.findViewById(R.id.btn_clock).performClick();
        assertFalse(app.getSharedPreferences(app.getPackageName() + "_clock", Context.MODE_PRIVATE)
                .getBoolean(SettingsActivity.KEY_LOCKSCREEN_CLOCK, true));
        View time = activity.findViewById(R.id.time);
        // Hiding the clock is not immediate. The loop waits up to 50 × 20 ms, about one second of
        // real time, runs queued main-looper tasks each round, and stops early once the view is no
        // longer visible.
        for (int i = 0; i < 50 && time.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void glowPadUnlocksOrOpensCamera() {
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        // Dragging to the unlock target only needs to finish the activity, so a fresh activity is
        // built for the camera case.
        drag((GlowPadView) activity.findViewById(R.id.glow_pad_view), R.drawable.ic_item_google);
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        drag((GlowPadView) activity.findViewById(R.id.glow_pad_view), R.drawable.ic_item_camera);
        assertTrue(activity.isFinishing());
        // The camera target is expected both to finish the lock screen and to start an activity
        // whose data names the camera app's package.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("com.simple.apps.camera"));
    }

    @Test
    public void lockServiceOverlayUnlocksByStoppingItself() throws Exception {
        // mLayoutView is private, so reflection is the only way to reach the overlay view the
        // service inflates.
        Field field = LockService.class.getDeclaredField("mLayoutView");
        field.setAccessible(true);
        for (int target : new int[]{R.drawable.ic_item_google, R.drawable.ic_item_camera}) {
            // Only create() runs, so the overlay exists without the service having been started by
            // an intent.
            ServiceController<LockService> controller = Robolectric.buildService(LockService.class).create();
            View layout = (View) field.get(controller.get());
            assertFalse(((TextView) layout.findViewById(R.id.txt_date)).getText().toString().isEmpty());
            drag((GlowPadView) layout.findViewById(R.id.glow_pad_view), target);
            // Both targets must unlock the overlay by stopping LockService itself.
            assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // the clock stops with the service
            controller.destroy();
            // After destroy, the clock's repeating Runnable must no longer be queued on the
            // service's handler, or it would keep firing after the overlay is gone.
            Handler handler = ReflectionHelpers.getField(controller.get(), "m_CommonHandler");
            assertFalse(handler.hasCallbacks((Runnable) ReflectionHelpers.getField(controller.get(), "timer")));
        }
        // the camera's store page opens from the service, so in a new task
        assertTrue((shadowOf(app).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
