/*
 * Drives one android.hardware.Camera onto a SurfaceHolder and keeps the exposure, zoom and flash
 * values outside the camera object. startCamera closes any open camera, opens the requested one
 * and applies the stored values before the preview starts. Each setter stores its value and pushes
 * it to the open camera, or only stores it when none is open. savePrevImg turns the next preview
 * frame into a JPEG file. Errors are logged, and a failed start leaves mCamera null.
 */
package com.simple.apps.wallpaper.video.widgets;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;

import com.simple.apps.wallpaper.video.utils.Logs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The camera preview shown as the wallpaper. Exposure, zoom and flash are kept here and applied
 * to each camera that startCamera opens.
 */
@SuppressWarnings("deprecation")
public class SurfaceCamera extends SurfaceFactory {
    public static final String TAG = "SurfaceCameraTag";

    private Context mContext;
    private Camera mCamera;

    /**
     * Kept in the camera's own units: exposure as a compensation step, zoom as an index from 0 up
     * to getMaxZoom.
     */
    private int mExposure;
    private int mZoom;
    private boolean mFlash;

    public SurfaceCamera(Context context) {
        this.mContext = context;
    }

    public void startCamera(int cameraId, SurfaceHolder holder) {
        // Only one client can hold a camera at a time, so the previous camera is freed before
        // another is opened.
        release();
        try {
            mCamera = Camera.open(cameraId);
            // The display must be set before startPreview, or the preview has nowhere to draw.
            mCamera.setPreviewDisplay(holder);
            setParameters();
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    /**
     * Switches to another camera with exposure, zoom and flash back at their defaults.
     */
    public void setCameraId(int cameraId, SurfaceHolder holder) {
        mExposure = 0;
        mZoom = 0;
        mFlash = false;
        startCamera(cameraId, holder);
    }

    public void setCameraExposure(int exposure) {
        mExposure = exposure;
        setParameters();
    }

    public void setCameraZoom(int zoom) {
        mZoom = zoom;
        setParameters();
    }

    public void setCameraFlash(boolean flash) {
        mFlash = flash;
        setParameters();
    }

    public void setCameraFocus(Camera.AutoFocusCallback callback) {
        // With no open camera the request is dropped, and the callback never runs.
        if (mCamera == null) return;
        try {
            mCamera.autoFocus(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the next preview frame as a JPEG at path, or in the app's pictures folder when path is
     * null.
     */
    public void savePrevImg(final String path) {
        if (mCamera == null) return;
        // A one-shot callback fires for the next frame only and is then removed, so each call
        // saves one picture.
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The default name is IMG_ followed by the current time in milliseconds, so calls
                // a millisecond or more apart don't overwrite each other.
                File file = path != null ? new File(path)
                        : new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
                try {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    // Preview frames arrive in NV21 by default, the format YuvImage needs for
                    // compressToJpeg. The size is read from the camera so it matches the frame
                    // buffer.
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
                    FileOutputStream out = new FileOutputStream(file);
                    // Compresses the whole frame at quality 90 of 100.
                    image.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
                    out.close();
                    Logs.i(TAG, "saved " + file.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setParameters() {
        if (mCamera == null) return;
        try {
            Camera.Parameters params = mCamera.getParameters();
            // The stored exposure is clamped to the camera's range. With a range of -12 to 12, a
            // stored 20 becomes 12 and -20 becomes -12.
            params.setExposureCompensation(Math.max(params.getMinExposureCompensation(),
                    Math.min(params.getMaxExposureCompensation(), mExposure)));
            if (params.isZoomSupported())
                params.setZoom(Math.min(params.getMaxZoom(), mZoom));
            List<String> flashModes = params.getSupportedFlashModes();
            // Torch is the steady-light flash mode. On cameras that don't list it, the flash value
            // is never applied.
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                params.setFlashMode(mFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            // All values go to the camera in one setParameters call. If the camera rejects them,
            // the exception is only logged.
            mCamera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        if (mCamera != null) {
            try {
                // Stopping the preview before release detaches it from the surface first.
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even after an exception, so later setters do nothing until the next
            // startCamera.
            mCamera = null;
        }
    }
}
