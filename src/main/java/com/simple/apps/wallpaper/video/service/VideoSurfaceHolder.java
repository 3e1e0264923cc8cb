/*
 * A SurfaceHolder that passes every call through to the wrapped holder except setKeepScreenOn,
 * which it swallows. A MediaPlayer given this wrapper registers its callbacks, sets size and
 * format, and draws on the wrapped holder's surface, as if it had the holder itself.
 */
package com.simple.apps.wallpaper.video.service;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Hands a holder to MediaPlayer.setDisplay. A wallpaper engine's holder throws on
 * setKeepScreenOn, which the player calls, so that call is dropped; the rest goes to the holder.
 */
public class VideoSurfaceHolder implements SurfaceHolder {

    /**
     * Assigned only in the constructor, so every call reaches the same holder. A null holder makes
     * each forwarding call throw.
     */
    private SurfaceHolder mHolder;

    public VideoSurfaceHolder(SurfaceHolder holder) {
        this.mHolder = holder;
    }

    @Override
    public void addCallback(Callback callback) {
        mHolder.addCallback(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        mHolder.removeCallback(callback);
    }

    @Override
    public boolean isCreating() {
        return mHolder.isCreating();
    }

    /**
     * setType is deprecated, and newer platforms ignore it because the type is set automatically.
     * The call is still passed on unchanged.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setType(int type) {
        mHolder.setType(type);
    }

    @Override
    public void setFixedSize(int width, int height) {
        mHolder.setFixedSize(width, height);
    }

    @Override
    public void setSizeFromLayout() {
        mHolder.setSizeFromLayout();
    }

    @Override
    public void setFormat(int format) {
        mHolder.setFormat(format);
    }

    /**
     * Left empty so the player's call never reaches the wrapped holder, and the window's keep-on
     * state stays as it was.
     */
    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Canvas lockCanvas() {
        return mHolder.lockCanvas();
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return mHolder.lockCanvas(dirty);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        mHolder.unlockCanvasAndPost(canvas);
    }

    @Override
    public Rect getSurfaceFrame() {
        return mHolder.getSurfaceFrame();
    }

    @Override
    public Surface getSurface() {
        // Gives the player the wrapped holder's surface, which is the one its frames are drawn
        // into.
        return mHolder.getSurface();
    }
}
