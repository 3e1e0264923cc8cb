/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.simple.apps.wallpaper.video;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.simple.apps.wallpaper.video.permission.C2D_MESSAGE";
    }
}
