/*
 * Gates the app behind a consent dialog and a set of runtime permissions. Unless isPassiveChecked
 * is set, onResume either shows the consent dialog, whose Yes stores "agree" as "Y" and requests
 * the permissions, or, once agreed, runs the delayed check that requests the first missing
 * permission or offers settings. Refusals lead to goSettings, which shows a notice and opens the
 * app's system settings page. permissionDialog holds the one dialog currently shown, and each new
 * one dismisses the last.
 */
package com.simple.apps.wallpaper.video.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.simple.apps.wallpaper.video.R;

public class PermissionActivity extends BaseActivity {
    /**
     * Request code shared by the runtime permission request and the app details settings screen,
     * so onRequestPermissionsResult and onActivityResult both match on it.
     */
    public static final int REQUEST_PERMISSIONS = 0xA8;
    /**
     * Used only when the app details screen cannot be opened and the general application list is
     * launched instead.
     */
    public static final int REQUEST_APP_SETTINGS = 0xC0;
    /**
     * When false, a denied request result offers the settings screen. When true, returning from
     * the settings screens triggers a new check instead.
     */
    public boolean isPassiveChecked = false;
    /**
     * Holds the consent or settings notice currently shown; hasPermissions holds back requests
     * while it is showing.
     */
    private AlertDialog permissionDialog = null;
    /**
     * Order matters: onRequestPermissionsResult checks only the first two results, which are the
     * two storage permissions when this whole array is requested.
     */
    public final String[] requiredPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SET_WALLPAPER,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.VIBRATE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (isPassiveChecked == false) {
            // "Y" is written by the consent dialog's Yes button, so after one agreement later
            // resumes go straight to the permission check.
            if ("Y".equals(loadString("agree"))) {
                checkPermissions();
            } else {
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                    permissionDialog = null;
                }
                permissionDialog = confirm(R.string.popup_msg_agree_msg
                        , R.string.btn_name_no
                        , R.string.btn_name_yes
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // click event
                                saveString("agree", "Y");
                                ActivityCompat.requestPermissions(PermissionActivity.this, requiredPermissions, REQUEST_PERMISSIONS);
                            }
                        });
                permissionDialog.setTitle(R.string.popup_msg_agree_tit);
            }

        }
        super.onResume();
    }

    public void checkPermissions() {
        checkPermissions(requiredPermissions);
    }

    public void checkPermissions(final String[] permissions) {
        // The 250 ms delay lets the resume finish before a dialog or request appears; the Handler
        // binds to the calling thread's looper, the main thread when called from onResume or
        // onActivityResult.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (hasPermissions(permissions, true) == false)
                        return;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 250);
    }

    public boolean hasPermissions() {
        return hasPermissions(requiredPermissions, false);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPermissions(String[] permissions, boolean isRequest) {
        boolean isCheck = true;
        // Below Android 6.0 permissions are granted at install, so the loop is skipped and true is
        // returned.
        if (isCheck && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (String permission : permissions) {
                // Overlay and settings-write permissions are granted through special settings
                // screens, so reaching either ends the whole call with that check's result.
                if (Manifest.permission.SYSTEM_ALERT_WINDOW == permission) {
                    return Settings.canDrawOverlays(this);
                } else if (Manifest.permission.WRITE_SETTINGS == permission) {
                    return Settings.System.canWrite(this);
                } else if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // Rationale is true when the user denied before without choosing "never ask
                    // again"; that case goes to the settings notice instead of a fresh request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                        if (isRequest == true && (permissionDialog == null || permissionDialog.isShowing() == false))
                            goSettings(null, true);
                    } else {
                        // No request while the settings notice is up: one refused for good would
                        // come straight back denied.
                        if (isRequest == true && (permissionDialog == null || permissionDialog.isShowing() == false))
                            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                    }
                    // Stops at the first missing permission, so one call triggers at most one
                    // request or dialog and returns false.
                    isCheck = false;
                    break;
                }
            }
        }
        return isCheck;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // both first results are granted; granted plus denied gives -1 and the settings
                // notice follows. An empty result also counts as refused.
                if (grantResults.length <= 0 || grantResults[0] + grantResults[1] != 0) {
                    if (isPassiveChecked == false) {
                        // Asking again would loop when "never ask again" was chosen.
                        goSettings(null, true);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
            case REQUEST_APP_SETTINGS:
                // When passive, returning from either settings screen runs the delayed check
                // again.
                if (isPassiveChecked == true)
                    checkPermissions();
                break;
        }

        switch (resultCode) {
            case RESULT_OK:
                break;
            case RESULT_CANCELED:
                break;
        }
    }

    /**
     * With confirm true the settings screen opens only after the user presses Move on a notice;
     * Exit finishes the activity.
     */
    private void goSettings(final String permission, boolean confirm) {
        if (confirm) {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }
            permissionDialog = confirm(R.string.popup_msg_permission
                    , R.string.btn_name_exit
                    , R.string.btn_name_move
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // click event
                            goSettings(permission);
                        }
                    });
        } else {
            goSettings(permission);
        }
    }

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.M)
    private void goSettings(final String permission) {
        try {
            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    , Uri.parse("package:" + getPackageName()));

            // A null permission keeps the app details screen; overlay and settings-write have
            // their own management screens.
            if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            } else if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
                settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            }
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(settingsIntent, REQUEST_PERMISSIONS);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // Fallback when the app details screen cannot be started: the list of all
            // applications, reported under REQUEST_APP_SETTINGS.
            Intent i = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(i, REQUEST_APP_SETTINGS);
        }
    }

    public AlertDialog confirm(int message, int negativeMsg, int positiveMsg, DialogInterface.OnClickListener n, DialogInterface.OnClickListener p) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.popup_title_noti);
        builder.setMessage(message);
        builder.setNegativeButton(negativeMsg, n);
        builder.setPositiveButton(positiveMsg, p);
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must pick a
        // button.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
