/*
 * Drives MainActivity through Robolectric: the first-start consent and permission flow, choosing
 * or recording a video, preview playback and its seek bars, marking start and end times, applying
 * the live wallpaper, and the settings dialog, option menu and back-key handling. Each test starts
 * from a freshly set-up activity and a 5000 ms fake clip. The helpers feed a picked video straight
 * into onActivityResult, read the newest dialog, and reach the private popup menu by reflection.
 */
package com.simple.apps.wallpaper.video.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.simple.apps.wallpaper.video.R;
import com.simple.apps.wallpaper.video.service.WallPaperService;
import com.simple.apps.wallpaper.video.widgets.Preview;
import com.simple.apps.wallpaper.video.widgets.VerticalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String videoPath;

    @Before
    public void setUp() throws Exception {
        // The temp file path is registered with the shadow media player as a 5000 ms clip that
        // prepares without delay.
        videoPath = File.createTempFile("clip", ".mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoPath), new ShadowMediaPlayer.MediaInfo(5000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void chooseVideo() {
        // Request code 3 is the one selectAndRecordStartPickers sees the select button use, so
        // this acts like the gallery picker returning the clip's file URI.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(videoPath))));
        // The pause and resume, then the idle, let whatever the activity does on resume and on the
        // main looper run before the test checks the preview.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preview preview() {
        return (Preview) activity.findViewById(R.id.Preview);
    }

    /**
     * popupMenu is a private field, so reflection fetches it, and performIdentifierAction runs a
     * menu item as if it had been tapped.
     */
    private void clickMenu(int id) throws Exception {
        Field field = MainActivity.class.getDeclaredField("popupMenu");
        field.setAccessible(true);
        ((PopupMenu) field.get(activity)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void firstStartAsksConsentThenPermissions() {
        // On a first start the consent text is shown and the empty-state layout is visible, since
        // no video has been chosen yet.
        assertEquals(activity.getString(R.string.popup_msg_agree_msg), message(latestDialog()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.NoImageLayout).getVisibility());

        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting consent is expected to store "Y" under "agree" and then request permissions.
        assertEquals("Y", activity.loadString("agree"));
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void refusedPermissionShowsPermissionNotice() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A rationale of true tells the activity the user refused once without choosing
        // never-ask-again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, true);
        controller.pause().resume();
        // Idling only the first 300 ms of queued time is enough for the activity's delayed work
        // after resume to show the notice.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(activity.getString(R.string.popup_msg_permission), message(latestDialog()));
    }

    @Test
    public void neverAskAgainShowsPermissionNoticeInsteadOfAskingAgain() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Object request = shadowOf(activity).getLastRequestedPermission();
        // In Android's result codes, -1 means denied and 0 means granted. The six codes pair by
        // index with requiredPermissions, so the first three count as refused. The shadow's
        // rationale defaults to false, which makes these refusals look like never-ask-again.
        activity.onRequestPermissionsResult(PermissionActivity.REQUEST_PERMISSIONS, activity.requiredPermissions,
                new int[]{-1, -1, -1, 0, 0, 0});
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // The same request object means no new permission request was made after resume; the
        // notice is shown instead.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.popup_msg_permission), message(latestDialog()));
    }

    @Test
    public void selectAndRecordStartPickers() {
        activity.findViewById(R.id.btnSelect).performClick();
        // The select and record buttons are told apart only by the request codes of their picker
        // intents, 3 and 4.
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(4, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void chosenVideoIsLoadedInPreview() {
        View decor = activity.getWindow().getDecorView();
        // An exact 480 by 800 measure is forced so the preview's parent gets a nonzero height
        // before loading, since a zero-sized container could hide any sizing problem.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertTrue(((View) preview().getParent()).getMeasuredHeight() > 0);

        chooseVideo();
        assertEquals(View.GONE, activity.findViewById(R.id.NoImageLayout).getVisibility());
        // The end label is the full 5000 ms duration formatted as hours:minutes:seconds.
        assertEquals("00:00:05", ((TextView) activity.findViewById(R.id.TimerEnd)).getText().toString());
        assertTrue(preview().mVideoPlayer.isPlaying());
        // Two seconds of queued time let the playback timer run, so the start label has moved past
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse("00:00:00".equals(((TextView) activity.findViewById(R.id.TimerStart)).getText().toString()));
    }

    @Test
    public void verticalMediaBarFollowsPlaybackAndSeeksOnTouch() {
        chooseVideo();
        // A detached VerticalSeekBar is attached to the preview so that both directions can be
        // checked: playback moving the bar, and touch on the bar moving playback.
        VerticalSeekBar bar = new VerticalSeekBar(activity, null);
        preview().setMediaSeekBar(bar);
        final int[] seeks = {0};
        preview().mVideoPlayer.setOnSeekCompleteListener(mp -> seeks[0]++);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(bar.getProgress() > 0);
        // Three seconds of progress updates must move the bar without issuing any seek, or
        // playback would keep seeking against itself.
        assertEquals(0, seeks[0]);

        // The bar is laid out 40 by 1000. A press at y = 750 is expected to cause exactly one
        // seek, landing at 1000 ms.
        bar.layout(0, 0, 40, 1000);
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 750, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seeks[0]);
        assertEquals(1000, preview().mVideoPlayer.getCurrentPosition());
    }

    @Test
    public void togglesMarkStartAndEnd() {
        chooseVideo();
        // OnUpdate is called directly as the playback callback at 2000 ms, so the toggle picks up
        // that moment without real playback.
        activity.OnUpdate(preview().mVideoPlayer, 2000, "00:00:02", "00:00:05");
        ((ToggleButton) activity.findViewById(R.id.ToggleStart)).setChecked(true);
        assertEquals("00:00:02", ((TextView) activity.findViewById(R.id.StartTime)).getText().toString());
        activity.OnUpdate(preview().mVideoPlayer, 4000, "00:00:04", "00:00:05");
        ToggleButton end = activity.findViewById(R.id.ToggleEnd);
        end.setChecked(true);
        assertEquals("00:00:04", ((TextView) activity.findViewById(R.id.EndTime)).getText().toString());
        // Unchecking the end toggle is expected to return the end label to the clip's full
        // duration.
        end.setChecked(false);
        assertEquals("00:00:05", ((TextView) activity.findViewById(R.id.EndTime)).getText().toString());
    }

    @Test
    public void playButtonPausesAndVolumeBarSetsVolume() {
        chooseVideo();
        View play = activity.findViewById(R.id.btnPlay);
        // The first click pauses playback and marks the button selected; the second resumes.
        play.performClick();
        assertTrue(play.isSelected());
        assertFalse(preview().mVideoPlayer.isPlaying());
        play.performClick();
        assertTrue(preview().mVideoPlayer.isPlaying());

        android.widget.SeekBar sound = activity.findViewById(R.id.SeekBarSound);
        // Setting progress 5 on the sound bar is expected to give a player volume of 0.5, within
        // 0.01.
        sound.setProgress(5);
        assertEquals(0.5f, shadowOf(preview().mVideoPlayer).getLeftVolume(), 0.01f);
    }

    @Test
    public void applyWithoutVideoShowsNotice() {
        activity.findViewById(R.id.btnApply).performClick();
        // With no video chosen, apply only shows the select-video notice.
        assertEquals(activity.getString(R.string.popup_title_select_video), message(latestDialog()));
    }

    @Test
    public void applyStoresSettingsAndOpensWallpaperChooser() {
        chooseVideo();
        activity.findViewById(R.id.btnApply).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.getBoolean("isCamera", true));
        assertEquals(videoPath, prefs.getString("VIDEO_PATH", null));
        // No end was marked, so the stored end is the full 5000 ms, and the stored volume is
        // expected to be 1.
        assertEquals(5000, prefs.getInt("VIDEO_END", 0));
        assertEquals(1f, prefs.getFloat("VIDEO_VOLUME", 0), 0.01f);
        // The wallpaper chooser intent must name WallPaperService as the live wallpaper component
        // in its extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallPaperService.class.getName(),
                ((android.content.ComponentName) intent.getParcelableExtra(
                        android.app.WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)).getClassName());
    }

    @Test
    public void settingsDialogTogglesLockScreenAndPicksAudio() {
        activity.findViewById(R.id.btnSetting).performClick();
        AlertDialog dialog = latestDialog();
        ((ToggleButton) dialog.findViewById(R.id.btnLock)).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("VIDEO_LOCKSCREEN", false));

        dialog.findViewById(R.id.btnBGM).performClick();
        AlertDialog audio = latestDialog();
        // Choosing the first entry of the audio list is expected to open a picker with request
        // code 5.
        audio.getListView().performItemClick(null, 0, 0);
        assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void optionMenuRunsItsItems() throws Exception {
        clickMenu(R.id.menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share text is wrapped in a chooser, so the inner intent is read from EXTRA_INTENT.
        String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("[" + activity.getString(R.string.app_name) + "]"));

        clickMenu(R.id.menu_lockscreen_setting);
        // Each list dialog's first entry is chosen: for the lock-screen menu, that turns the lock
        // screen on.
        latestDialog().getListView().performItemClick(null, 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("VIDEO_LOCKSCREEN", false));

        clickMenu(R.id.menu_making);
        latestDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.simple.apps.video.editor",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        clickMenu(R.id.menu_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void resetWallpaperShowsProgress() throws Exception {
        clickMenu(R.id.menu_initi_bg);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, 200 ms of queued time is enough for the progress dialog to appear with
        // the loading text.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(activity.getString(R.string.text_loading),
                shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void secondBackFinishes() {
        // The first back press only shows the exit toast. A second press, with no time advanced in
        // between, finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.toast_msg_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
