/*
 * Plays a looping local video onto a surface through a MediaPlayer, and ties playback to optional
 * seek and volume SeekBars. play builds and synchronously prepares the player. It starts playback
 * at once when the video dimensions are already known, or else from the size and prepare callbacks
 * once both have arrived. A Handler task polls the position every 200 ms to move the media seek
 * bar, report times to the listener, and jump back to startTime when endTime is reached. release,
 * which pause and setVideoPath also run, frees the player, drops the listener and clears the loop
 * window, so these must be set again afterwards.
 */
package com.simple.apps.wallpaper.video.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import com.simple.apps.wallpaper.video.service.VideoSurfaceHolder;
import com.simple.apps.wallpaper.video.utils.CommonUtils;
import com.simple.apps.wallpaper.video.utils.Logs;

public class SurfaceVideo extends SurfaceFactory implements OnPreparedListener, OnVideoSizeChangedListener {
    public static final String TAG = "SurfaceVideoTag";

    /**
     * Local path given to setDataSource in play; when it is null, play does nothing.
     */
    private String mVideoPath;
    private String mVideoTempPath;

    private Context mContext;

    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Volume applied to both channels each time play builds the player, so a value set with no
     * player present still takes effect on the next play.
     */
    private float mVideoVolume = 1.0f;

    /**
     * Both flags must be true before the callback path starts playback; release resets them both
     * to false.
     */
    private boolean mIsVideoSizeKnown;
    private boolean mIsVideoReadyToBePlayed;
    public MediaPlayer mVideoPlayer;
    private SurfaceVideoListener mSurfaceVideoListener;
    private String mCurTime, mEndTime;

    /**
     * Loop window in milliseconds, compared against getCurrentPosition; an endTime of 0 turns the
     * loop window off.
     */
    public int startTime, endTime;


    public void setOnSurfaceVideoListener(SurfaceVideo.SurfaceVideoListener videoListener) {
        this.mSurfaceVideoListener = videoListener;
    }

    public interface SurfaceVideoListener {
        /**
         * totalTime carries the current position in milliseconds, not the duration; time and
         * durationTime are hh:mm:ss strings.
         */
        void OnUpdate(MediaPlayer mp, long totalTime, String time, String durationTime);

        void OnPrepare(MediaPlayer mp);
    }

    public SurfaceVideo(Context context) {
        this.mContext = context;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public void setVideoPath(String videoPath) {
        // Releasing first also clears the listener and the loop window, so a listener set before
        // this call is dropped and must be set again afterwards.
        release();
        // Clearing the size makes play wait for the size callback instead of starting at once with
        // another video's dimensions.
        if (videoPath == null || !videoPath.equals(mVideoTempPath)) {
            mVideoWidth = 0;
            mVideoHeight = 0;
        }
        mVideoPath = videoPath;
    }

    public void pause() {
        mHandler.removeCallbacks(updateTimeTask);
        if (mVideoPlayer != null) {
            try {
                mVideoPlayer.pause();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The player is fully released rather than kept paused, so the next play creates and
            // prepares a new one from the start of the video.
            release();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void play(SurfaceHolder holder) {
        if (mVideoPath == null) return;

        if (mVideoPlayer == null) {
            mVideoPlayer = new MediaPlayer();
        } else {
            try {
                // Fast path: a player that has already been set up and has a known size is simply
                // resumed without being prepared again.
                if (mIsVideoSizeKnown && !mVideoPlayer.isPlaying()) {
                    mVideoPlayer.start();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // make sure we're not playing.
        mVideoPlayer.reset();
        try {

            mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mVideoPlayer.setDataSource(mVideoPath);
            try {
                mVideoPlayer.setVolume(mVideoVolume, mVideoVolume);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Wrap the given holder and use it as the player's display.
            VideoSurfaceHolder videoSurfaceHolder = new VideoSurfaceHolder(holder);
            mVideoPlayer.setDisplay(videoSurfaceHolder);
            mVideoPlayer.setScreenOnWhilePlaying(false);
            mVideoPlayer.setLooping(true);
            // prepare() blocks until the source is ready, so the width and height checks below see
            // only the values kept by setVideoPath.
            mVideoPlayer.prepare();

            if (CommonUtils.hasGingerbreadMr1()) {
                try {
                    if (mVideoWidth > 0 && mVideoHeight > 0) {
                        mIsVideoSizeKnown = true;
                        // Landscape or square videos are scaled with cropping to fill the surface.
                        // For example, 1920x1080 is cropped, while 720x1280 keeps the default
                        // scaling.
                        if (CommonUtils.hasJellyBean() && (mVideoWidth >= mVideoHeight))
                            mVideoPlayer.setVideoScalingMode(android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                        mVideoPlayer.start();
                    } else
                        // wait for callback to know video dimension or ready.
                        throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                    // start from the prepare and size callbacks instead.
                    mVideoPlayer.setOnVideoSizeChangedListener(this);
                    mVideoPlayer.setOnPreparedListener(this);
                }
            } else {
                // start from the prepare and size callbacks instead.
                mVideoPlayer.setOnVideoSizeChangedListener(this);
                mVideoPlayer.setOnPreparedListener(this);
            }
            // Runs on every path that reaches this line, whether or not playback has started yet.
            if (mSurfaceVideoListener != null) mSurfaceVideoListener.OnPrepare(mVideoPlayer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        mHandler.removeCallbacks(updateTimeTask);
        if (mVideoPlayer != null) {
            // stop() is only called while the player is playing; reset() and release() then run in
            // every case.
            if (mVideoPlayer.isPlaying()) {
                mVideoPlayer.stop();
            }
            mVideoPlayer.reset();
            mVideoPlayer.release();
            mVideoPlayer = null;
            mIsVideoReadyToBePlayed = false;
            mIsVideoSizeKnown = false;
        }
        mSurfaceVideoListener = null;
        startTime = endTime = 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsVideoReadyToBePlayed = true;
        // Without a known size, playback waits for onVideoSizeChanged, which starts the player
        // once this flag is set.
        if (mIsVideoSizeKnown) {
            if (CommonUtils.hasJellyBean() && (mVideoWidth >= mVideoHeight))
                mVideoPlayer.setVideoScalingMode(android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            mVideoPlayer.start();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A zero width or height is only logged; the flag stays false, so nothing starts from
        // here.
        if (width != 0 && height != 0) {
            mIsVideoSizeKnown = true;
            mVideoWidth = width;
            mVideoHeight = height;
            if (mIsVideoReadyToBePlayed)
                mVideoPlayer.start();
        } else
            Logs.e("VideoSize", "invalid video width(" + width + ") or height(" + height + ")");

    }

    private SeekBar mMediaSeekBar;
    /**
     * The media seek bar maps 0..1000 onto the duration, and taskTime is the polling period in
     * milliseconds.
     */
    private int SEEKBAR_PERCENTAGE = 1000, taskTime = 200;

    public SeekBar getMediaSeekBar() {
        return mMediaSeekBar;
    }

    public void setMediaSeekBar(SeekBar seekBar) {
        if (seekBar != null) {
            mMediaSeekBar = seekBar;
            mMediaSeekBar.setProgress(0);
            mMediaSeekBar.setMax(SEEKBAR_PERCENTAGE);
            mMediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Polling stays stopped while the drag ends, then updateSeekBar restarts it
                    // after the seek.
                    mHandler.removeCallbacks(updateTimeTask);
                    if (mVideoPlayer != null) {
                        int totalDuration = mVideoPlayer.getDuration();
                        int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration, SEEKBAR_PERCENTAGE);
                        mVideoPlayer.seekTo(currentPosition);
                        updateSeekBar();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Polling is stopped during a drag so the timer task does not move the thumb
                    // back under the finger.
                    mHandler.removeCallbacks(updateTimeTask);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A VerticalSeekBar's touches come with fromUser false; it is pressed during them.
                    if (fromUser || (seekBar instanceof VerticalSeekBar && seekBar.isPressed())) {
                        if (mVideoPlayer != null) {
                            int totalDuration = mVideoPlayer.getDuration();
                            // Seeks live while dragging. Reported times use mEndTime as last set
                            // by the timer task, so it stays null until that task has run once.
                            int currentPosition = progressToTimer(progress, totalDuration, SEEKBAR_PERCENTAGE);
                            mVideoPlayer.seekTo(currentPosition);

                            if (mSurfaceVideoListener != null) {
                                long mCurPosition = mVideoPlayer.getCurrentPosition();
                                mCurTime = milliSecondsToTimer(mCurPosition);
                                mSurfaceVideoListener.OnUpdate(mVideoPlayer, mCurPosition, mCurTime, mEndTime);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Handler that runs the seekbar update task
     */
    private Handler mHandler = new Handler();

    /**
     * Update timer on seekbar
     */
    public void updateSeekBar() {
        // Removing the task first keeps only one polling chain alive, however often this is
        // called.
        mHandler.removeCallbacks(updateTimeTask);
        mHandler.postDelayed(updateTimeTask, 0);
    }

    private Runnable updateTimeTask = new Runnable() {

        public void run() {
            try {
                // If the player has been released, this throws a NullPointerException into the
                // catch block, the task is not posted again, and polling ends.
                long totalDuration = mVideoPlayer.getDuration();
                long currentDuration = mVideoPlayer.getCurrentPosition();

                if (endTime > 0) {
                    // Once the position passes endTime, playback seeks to startTime, so playback
                    // repeats inside the window. It can overshoot by up to one polling period.
                    if (endTime <= currentDuration) {
                        mVideoPlayer.seekTo(startTime);
                    }
                }

                // Updating progress bar
                if (mMediaSeekBar != null) {
                    // For example, a position of 50,400 ms in a 200,500 ms video gives 50 / 200 *
                    // 1000 = 250.
                    int progress = getProgressPercentage(currentDuration, totalDuration, SEEKBAR_PERCENTAGE);
                    mMediaSeekBar.setProgress(progress);
                }
                if (mSurfaceVideoListener != null) {
                    mCurTime = milliSecondsToTimer(currentDuration);
                    mEndTime = milliSecondsToTimer(totalDuration);
                    mSurfaceVideoListener.OnUpdate(mVideoPlayer, currentDuration, mCurTime, mEndTime);
                }
                // Running this task again after taskTime milliseconds
                mHandler.postDelayed(this, taskTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
        // Setting an end time also starts polling, which is what enforces the window. setStartTime
        // does not start polling.
        updateSeekBar();
    }


    private SeekBar mSoundSeekBar;

    public SeekBar getSoundSeekBar() {
        return mSoundSeekBar;
    }

    public void setSoundSeekBar(SeekBar seekBar) {
        if (seekBar != null) {
            mSoundSeekBar = seekBar;
            // The sound bar's steps 0..10 map to volumes of 0.0..1.0 in 0.1 increments; for
            // example, progress 7 gives 0.7.
            mSoundSeekBar.setProgress(10);
            mSoundSeekBar.setMax(10);
            mSoundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mVideoPlayer != null) {
                        try {
                            float vol = seekBar.getProgress() * 0.1F;
                            mVideoPlayer.setVolume(vol, vol);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // For a VerticalSeekBar, any progress change sets the volume, even one made
                    // from code, without checking the pressed state as the media bar does.
                    if (fromUser || seekBar instanceof VerticalSeekBar) {
                        if (mVideoPlayer != null) {
                            try {
                                mVideoPlayer.setVolume(progress * 0.1F, progress * 0.1F);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    public void setVolume(float volume) {
        // The value is stored even when no player exists, so the next play applies it.
        this.mVideoVolume = volume;
        if (mVideoPlayer == null) return;
        try {
            mVideoPlayer.setVolume(mVideoVolume, mVideoVolume);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("DefaultLocale")
    public static String milliSecondsToTimer(long milliseconds) {
        String finalTimerString;

        // Convert total duration into hours , minutes and seconds
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        // For example, 3,723,000 ms gives 1 hour, 2 minutes and 3 seconds, formatted as 01:02:03;
        // the milliseconds are dropped.
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        // format
        finalTimerString = String.format("%02d:%02d:%02d", hours, minutes, seconds);

        // return timer string
        return finalTimerString;
    }


    /**
     * Function to get Progress percentage
     *
     * @param currentDuration
     * @param totalDuration
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration, int percentage) {
        Double percentageVal = 0d;

        // Both values are cut to whole seconds. A duration under one second gives a total of 0:
        // with a position of 0 this yields NaN and a result of 0, otherwise Infinity and
        // Integer.MAX_VALUE.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentageVal = ((double) currentSeconds / totalSeconds) * percentage;
        // return percentage
        return percentageVal.intValue();
    }

    public static int progressToTimer(int progress, int totalDuration, int percentage) {
        int curT;
        // Works in whole seconds, so the result is always a multiple of 1000 ms. For example,
        // progress 250 of 1000 in a 200,500 ms video gives 0.25 * 200 = 50 s, or 50,000 ms.
        totalDuration = totalDuration / 1000;
        double temp = (double) progress / (double) percentage;
        curT = (int) (temp * totalDuration);
        // return current duration in milliseconds
        return curT * 1000;
    }

    public static Bitmap viewToBitmap(View view) {
        // The view must already have a nonzero width and height, or createBitmap throws an
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            // The SurfaceView is raised above the window while it draws onto the canvas, then
            // lowered again afterwards.
            surfaceView.setZOrderOnTop(true);
            surfaceView.draw(canvas);
            surfaceView.setZOrderOnTop(false);
        } else {
            view.draw(canvas);
        }
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static Bitmap mediaToBitmap(String path, int timer) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(path);// 本地视频的路径
            media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH); //宽度
            media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);//高度

            // getFrameAtTime takes its time in microseconds, so a timer value in milliseconds must
            // be multiplied by 1000 first.
            return media.getFrameAtTime(timer);
        } finally {
            try {
                // Runs whether or not the frame was read; a failure here is only printed, so any
                // exception from the try block still propagates to the caller.
                media.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
