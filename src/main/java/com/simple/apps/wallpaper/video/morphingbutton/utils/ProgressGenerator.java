/*
 * Steps an IProgress from 0 to 100 in increments of 5 on a Handler, waiting a random 0–99 ms
 * between steps, and tells the listener either onComplete at 100 or onStopped when stop() was
 * requested. Each start() resets the progress and the stop flag.
 */
package com.simple.apps.wallpaper.video.morphingbutton.utils;

import android.os.Handler;

import com.dd.morphingbutton.IProgress;

import java.util.Random;

public class ProgressGenerator {

    private OnCompleteListener mListener;
    private int mProgress;
    private boolean mStop;
    private Random random = new Random();

    public ProgressGenerator(OnCompleteListener listener) {
        mListener = listener;
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called on a thread that
     * has one. Twenty ticks reach 100: the first comes after delay, the rest after
     * generateDelay(). mStop is only checked after the next increment, and on the tick that
     * reaches 100 completion wins over a pending stop.
     */
    public void start(final IProgress button, int delay) {
        mProgress = 0;
        mStop = false;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgress += 5;
                button.setProgress(mProgress);
                if (mProgress < 100) {
                    if (mStop) {
                        mListener.onStopped();
                    } else {
                        handler.postDelayed(this, generateDelay());
                    }
                } else {
                    mListener.onComplete();
                }
            }
        }, delay);
    }

    public void start(IProgress button) {
        start(button, 100);
    }

    public void stop() {
        mStop = true;
    }

    private int generateDelay() {
        // Gives 0 to 99 ms, so a full run of 20 steps takes at most about two seconds after the
        // first delay.
        return random.nextInt(100);
    }

    public interface OnCompleteListener {
        void onComplete();

        void onStopped();
    }
}
