package com.simple.apps.wallpaper.video.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.simple.apps.wallpaper.video.R;

public class DialogUtil {

    /** A notice with an OK button. */
    public static AlertDialog showDialog(Context context, int titleRes, int messageRes) {
        return new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.btn_name_ok, null)
                .show();
    }

    /** A question with OK and cancel; OK runs the listener. */
    public static AlertDialog showDialog(Context context, int titleRes, int messageRes, DialogInterface.OnClickListener okListener) {
        return new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.btn_name_ok, okListener)
                .setNegativeButton(R.string.btn_name_cancel, null)
                .show();
    }

    /** A single-choice list of the array's items; picking one runs the listener with its index. */
    public static AlertDialog showDialog(Context context, int itemsRes, int titleRes, int checkedItem, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setSingleChoiceItems(itemsRes, checkedItem, listener)
                .setNegativeButton(R.string.btn_name_cancel, null)
                .show();
    }
}
