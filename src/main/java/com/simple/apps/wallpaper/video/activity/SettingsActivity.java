/*
 * Shows the wallpaper preference screen from an XML resource and defines the preference keys read
 * elsewhere, such as the video path, volume, start and end times and audio path that
 * LockScreenActivity loads from the default preferences.
 */
package com.simple.apps.wallpaper.video.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.simple.apps.wallpaper.video.R;

public class SettingsActivity extends PreferenceActivity {
    public static final String KEY_VIDEO_PATH = "VIDEO_PATH";
    public static final String KEY_VIDEO_VOLUME = "VIDEO_VOLUME";
    public static final String KEY_VIDEO_START = "VIDEO_START";
    public static final String KEY_VIDEO_END = "VIDEO_END";
    public static final String KEY_VIDEO_LOCKSCREEN = "VIDEO_LOCKSCREEN";
    /**
     * LockScreenActivity keeps this flag in a separate "_clock" preferences file, not in the
     * default preferences.
     */
    public static final String KEY_LOCKSCREEN_CLOCK = "LOCKSCREEN_CLOCK";
    public static final String KEY_DEV_MODE = "DEV_MODE";
    public static final String KEY_CAMERA_FUNCT = "CAMERA_FUNCT";
    public static final String KEY_CAMERA_FACING = "CAMERA_FACING";
    public static final String KEY_CAMERA_FLASH = "CAMERA_FLASH";
    public static final String KEY_CAMERA_ZOOM = "CAMERA_ZOOM";
    public static final String KEY_CAMERA_WHITE = "CAMERA_WHITE";
    public static final String KEY_VIDEO_AUDIO_PATH = "VIDEO_AUDIO_PATH";
    public static final String KEY_CAMERA_AUDIO_PATH = "CAMERA_AUDIO_PATH";
    private SharedPreferences _Prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        addPreferencesFromResource(R.xml.wallpaper_settings);

        _Prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        // The default preferences file is named after the package plus "_preferences", so both
        // assignments open the same file and this one simply replaces the first.
        _Prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }
}
