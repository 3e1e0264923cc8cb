/*
 * Robolectric tests of the main screen's update check, the banner and interstitial ads, the
 * developer-mode switch, the lock-screen setting, the document picker request and the progress
 * generator. Each test starts with the agreement flag stored and AdmobUtils' static ad fields
 * cleared, because static fields keep their values from one test to the next. The update tests
 * serve a fixed JSON list from a local HTTP server, point AdmobUtils.ADMOB_URL at it, and poll for
 * the dialog the check raises. The server is stopped after each test.
 */
package com.simple.apps.wallpaper.video.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.simple.apps.wallpaper.video.R;
import com.simple.apps.wallpaper.video.morphingbutton.utils.ProgressGenerator;
import com.simple.apps.wallpaper.video.utils.AdmobUtils;
import com.simple.apps.wallpaper.video.utils.DocumentUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AdsUpdateSettingsTest {
    private HttpServer server;
    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // This is the file name CommonActivity reads through loadString, so values written here
        // are what such screens see.
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Written with commit, so the flag is in place before any activity reads it.
        prefs.edit().putString("agree", "Y").commit();
        AdmobUtils.admobView = null;
        AdmobUtils.interstitialAds = null;
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** Serves the body with the status on a port of this machine and points ADMOB_URL at it. */
    private void serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // A length of 0, as for the empty 500 body, makes HttpServer send the body chunked.
            // The client still reads an empty body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The root context answers every path, so /update.html needs no context of its own.
        AdmobUtils.ADMOB_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.html";
    }

    private static String entry(String versionCode, String downloadPkg) {
        // Builds a list with one entry for this app's package. The test using "99" expects the
        // update dialog, and the one using "1" with another package expects the new-app dialog.
        return "{\"list\":[{\"packageName\":\"com.simple.apps.wallpaper.video\",\"moveingName\":\"\",\"versionCode\":\""
                + versionCode + "\",\"downloadPkg\":\"" + downloadPkg + "\",\"downloadApi\":\"\",\"translateUrl\":\"\"}]}";
    }

    /** Starts the main screen and waits for the update check's dialog with the given message. */
    private AlertDialog awaitDialog(int message) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String expected = activity.getString(message);
        // Idling the main looper runs posted work, and the sleep lets work on other threads post
        // its result. 100 rounds of 50 ms wait about 5 seconds.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Matched by message text, because another dialog may be the latest one before the
            // update dialog appears.
            TextView text = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
            if (text != null && expected.equals(text.getText().toString())) return (AlertDialog) dialog;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + expected);
    }

    @Test
    public void newerVersionOffersUpdateAndRemembersTheDay() throws Exception {
        serve(200, entry("99", ""));
        AlertDialog dialog = awaitDialog(R.string.popup_msg_update);
        // Pressing OK on the update dialog should start the store page and store today's date as
        // yyyyMMdd under "download".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.simple.apps.wallpaper.video", market.getDataString());
        // The expected date is computed after the click, so a run that crosses midnight would see
        // different days.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()), prefs.getString("download", ""));
    }

    @Test
    public void failedDownloadFallsBackToStoredListAndOffersNewApp() throws Exception {
        // The 500 makes downloadUrl throw, so the list already stored under "update_json" is used
        // instead. Its entry names another package, which leads to the new-app dialog.
        serve(500, "");
        prefs.edit().putString("update_json", entry("1", "com.example.other")).commit();
        AlertDialog dialog = awaitDialog(R.string.popup_msg_new_app_download);
        // Even the negative button must leave a non-empty "download" value.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getString("download", "").isEmpty());
    }

    @Test
    public void bannerJoinsAdmobBottomAndIsDroppedWhenNoAdComes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup bottom = (ViewGroup) activity.findViewById(R.id.admob_bottom);
        // The banner is the first child of admob_bottom. With no ad loaded, the static admobView
        // is expected to be null again.
        assertTrue(bottom.getChildAt(0) instanceof AdView);
        assertNull(AdmobUtils.admobView);

        // A wrong code must leave the dev-mode flag false, and only the accepted code turns it on.
        AdmobUtils.setDevMode(activity, "wrong");
        assertFalse(prefs.getBoolean(AdmobUtils.KEY_DEV_MODE, false));
        AdmobUtils.setDevMode(activity, "12345678910");
        assertTrue(prefs.getBoolean(AdmobUtils.KEY_DEV_MODE, false));
    }

    @Test
    public void adActivityAsksForAdAtMostHourly() {
        // A destroyTime of now is within the hour, so AdActivity is expected to finish at once
        // without an interstitial.
        prefs.edit().putLong("destroyTime", System.currentTimeMillis()).commit();
        AdActivity activity = Robolectric.buildActivity(AdActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertNull(AdmobUtils.interstitialAds);

        // Two hours back is past the hour, so the next AdActivity should create the interstitial.
        prefs.edit().putLong("destroyTime", System.currentTimeMillis() - 2 * 60 * 60 * 1000).commit();
        Robolectric.buildActivity(AdActivity.class).create();
        assertNotNull(AdmobUtils.interstitialAds);
    }

    @Test
    public void settingsLockScreenTickIsStored() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = activity.getListView();
        // Clicking the first row toggles its check box preference, which writes to the default
        // preferences.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(SettingsActivity.KEY_VIDEO_LOCKSCREEN, false));
    }

    @Test
    public void documentSearchAsksForReadCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Expected to start ACTION_OPEN_DOCUMENT for a result, tagged with READ_REQUEST_CODE so
        // the result can be recognised when it returns.
        DocumentUtil.performFileSearch(activity, "video/*");
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals(DocumentUtil.READ_REQUEST_CODE, started.requestCode);
    }

    @Test
    public void progressReachesHundredThenCompletesOnce() {
        final List<Integer> steps = new ArrayList<>();
        // A one-element array, so the anonymous listener can change the count.
        final int[] completed = new int[1];
        new ProgressGenerator(new ProgressGenerator.OnCompleteListener() {
            @Override
            public void onComplete() {
                completed[0]++;
            }

            @Override
            public void onStopped() {
            }
        }).start(steps::add);
        // idleFor moves the paused main looper's clock 10 seconds ahead and runs every delayed
        // step due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Exactly 20 progress reports, the last one 100, followed by a single onComplete call.
        assertEquals(20, steps.size());
        assertEquals(100, (int) steps.get(19));
        assertEquals(1, completed[0]);
    }
}
