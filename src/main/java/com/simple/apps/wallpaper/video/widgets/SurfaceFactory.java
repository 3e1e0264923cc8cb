/*
 * Common base for the audio, camera and video players, whose one shared duty is release.
 * getInstance builds one by type, and every type other than AUDIO or CAMERA, including VIDEO, gets
 * a SurfaceVideo.
 */
package com.simple.apps.wallpaper.video.widgets;

import android.content.Context;

public abstract class SurfaceFactory {

    public enum SURFACE {AUDIO, CAMERA, VIDEO}

    public static SurfaceFactory getInstance(Context context, SURFACE type) {
        switch (type) {
            case AUDIO:
                return new SurfaceAudio(context);
            case CAMERA:
                return new SurfaceCamera(context);
            default:
                return new SurfaceVideo(context);
        }
    }

    public abstract void release();
}
