package com.simple.apps.wallpaper.video.widgets;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

/**
 * The preview surface of the main screen and the lock screen. It plays the chosen video through a
 * SurfaceVideo on its own holder, with the chosen audio through a SurfaceAudio.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    public static final String TAG = "PreviewTag";

    public enum PREVIEW_TYPE {VIDEO}

    public interface PreviewListener extends SurfaceVideo.SurfaceVideoListener {
    }

    public interface SurfaceListener {
        void OnSurfaceCreated();

        void OnSurfaceChanged();

        void OnSurfaceDestroyed();
    }

    private PREVIEW_TYPE mPreviewType = PREVIEW_TYPE.VIDEO;
    private SurfaceVideo mSurfaceVideo;
    private SurfaceAudio mSurfaceAudio;

    /**
     * The player of the video on show, null while none is prepared.
     */
    public MediaPlayer mVideoPlayer;

    private PreviewListener mPreviewListener;
    private SurfaceListener mSurfaceListener;

    /**
     * SurfaceVideo drops its listener on every release, so this one is handed to it again before
     * each play. It keeps mVideoPlayer current before the activity hears of the new player.
     */
    private SurfaceVideo.SurfaceVideoListener mVideoListener = new SurfaceVideo.SurfaceVideoListener() {
        @Override
        public void OnUpdate(MediaPlayer mp, long totalTime, String time, String durationTime) {
            if (mPreviewListener != null) mPreviewListener.OnUpdate(mp, totalTime, time, durationTime);
        }

        @Override
        public void OnPrepare(MediaPlayer mp) {
            mVideoPlayer = mp;
            if (mPreviewListener != null) mPreviewListener.OnPrepare(mp);
        }
    };

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceVideo = new SurfaceVideo(context);
        mSurfaceAudio = new SurfaceAudio(context);
        getHolder().addCallback(this);
    }

    public void setPreviewType(PREVIEW_TYPE type) {
        mPreviewType = type;
    }

    public void setOnPreviewVideoListener(PreviewListener listener) {
        mPreviewListener = listener;
    }

    public void setOnSurfaceListener(SurfaceListener listener) {
        mSurfaceListener = listener;
    }

    public void setVideoPath(String videoPath) {
        mSurfaceVideo.setVideoPath(videoPath);
        mVideoPlayer = null;
    }

    public void setAudioPath(String audioPath) {
        mSurfaceAudio.setAudioPath(audioPath);
    }

    public void setVideoVolume(float volume) {
        mSurfaceVideo.setVolume(volume);
    }

    public void setStartTime(int startTime) {
        mSurfaceVideo.setStartTime(startTime);
    }

    public void setEndTime(int endTime) {
        mSurfaceVideo.setEndTime(endTime);
    }

    public void setMediaSeekBar(SeekBar seekBar) {
        mSurfaceVideo.setMediaSeekBar(seekBar);
    }

    public void setSoundSeekBar(SeekBar seekBar) {
        mSurfaceVideo.setSoundSeekBar(seekBar);
    }

    public void updateSeekBar() {
        mSurfaceVideo.updateSeekBar();
    }

    /**
     * Starts the video and audio on this view's own holder; the holder argument may be null.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mPreviewType == PREVIEW_TYPE.VIDEO) {
            mSurfaceVideo.setOnSurfaceVideoListener(mVideoListener);
            mSurfaceVideo.play(getHolder());
            mSurfaceVideo.updateSeekBar();
            mVideoPlayer = mSurfaceVideo.mVideoPlayer;
            mSurfaceAudio.play();
        }
        if (mSurfaceListener != null) mSurfaceListener.OnSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mSurfaceListener != null) mSurfaceListener.OnSurfaceChanged();
    }

    /**
     * The listener still sees the player, then the player goes with the surface it drew on.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mSurfaceListener != null) mSurfaceListener.OnSurfaceDestroyed();
        releaseVideoPlayer();
    }

    /**
     * Releases the video player and pauses the audio; surfaceCreated starts both again.
     */
    public void releaseVideoPlayer() {
        mSurfaceVideo.release();
        mVideoPlayer = null;
        mSurfaceAudio.pause();
    }

    /**
     * Releases the video and the audio players for good.
     */
    public void releaseMediaPlayer() {
        mSurfaceVideo.release();
        mVideoPlayer = null;
        mSurfaceAudio.release();
    }

    /**
     * The preview shows no camera (PREVIEW_TYPE has only VIDEO), so there is nothing to release.
     */
    public void releasCamera() {
    }

    public static String milliSecondsToTimer(long milliseconds) {
        return SurfaceVideo.milliSecondsToTimer(milliseconds);
    }
}
