/*
 * Owns one looping MediaPlayer for a file path. play builds and prepares it on first use, then
 * starts it; pause keeps it; release frees it; and a new path releases the old player first. The
 * volume is remembered, so a rebuilt player picks it up. Player errors are only logged, and play
 * does nothing while no path is set.
 */
package com.simple.apps.wallpaper.video.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * The background audio track that plays in a loop instead of the video's own sound.
 */
public class SurfaceAudio extends SurfaceFactory {
    public static final String TAG = "SurfaceAudioTag";

    private Context mContext;
    private String mAudioPath;
    /**
     * Applied to both left and right channels, where 1.0 is full volume.
     */
    private float mVolume = 1.0f;

    /**
     * Kept after pause() so callers can ask isPlaying(); a null player is rebuilt by play().
     */
    public MediaPlayer mAudioPlayer;

    public SurfaceAudio(Context context) {
        this.mContext = context;
    }

    public void setAudioPath(String audioPath) {
        // The old player still holds the previous file, so it is freed before the path changes.
        // The next play opens the new file.
        release();
        mAudioPath = audioPath;
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mAudioPlayer == null) return;
        try {
            mAudioPlayer.setVolume(mVolume, mVolume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        if (mAudioPath == null) return;
        try {
            if (mAudioPlayer == null) {
                mAudioPlayer = new MediaPlayer();
                mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mAudioPlayer.setDataSource(mAudioPath);
                mAudioPlayer.setLooping(true);
                // prepare is synchronous, so play blocks the caller until the file is ready to
                // start.
                mAudioPlayer.prepare();
            }
            mAudioPlayer.setVolume(mVolume, mVolume);
            // A second play while the track is already running only reapplies the volume.
            if (!mAudioPlayer.isPlaying())
                mAudioPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        if (mAudioPlayer == null) return;
        try {
            if (mAudioPlayer.isPlaying())
                mAudioPlayer.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        if (mAudioPlayer != null) {
            try {
                mAudioPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when release threw, so the next play builds a fresh player.
            mAudioPlayer = null;
        }
    }
}
