/*
 * Static helpers used by the screens. They cover platform level checks; intents for the store
 * page, the live wallpaper picker and the share sheet; dp-to-pixel conversion; a blocking HTTP
 * download; and the app's version code. They also turn a picked media Uri into a file path.
 * getPath handles file Uris and media-document Uris, while getVideoPath and getAudioPath query a
 * content Uri's data column directly. Each of these three returns null when no path is found.
 */
package com.simple.apps.wallpaper.video.utils;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.TypedValue;

import com.simple.apps.wallpaper.video.service.WallPaperService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CommonUtils {
    public static final String TAG = "CommonUtils";

    /**
     * Each check compares the running SDK level with the named release, so it is true on that
     * release and every later one.
     */
    public static boolean hasGingerbreadMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLolliPop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Opens the store page of the package, or its web page when no store app is installed.
     */
    public static void goMarket(Context context, String packageName) {
        try {
            // The market: scheme is handled by a store app. When none is installed, startActivity
            // throws ActivityNotFoundException and the https page is opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Opens the live wallpaper preview of this app's WallPaperService, or the live wallpaper
     * chooser where the preview is not available.
     */
    public static void goWallPaper(Context context) {
        try {
            // The component extra makes the system open the preview of this app's service
            // directly. If no activity handles this action, the general chooser is opened instead.
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(context, WallPaperService.class));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        }
    }

    public static void sendMessage(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser always shows the app picker, even when a default app exists. The null
        // argument means the picker has no title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static int getDpToPix(Context context, double dp) {
        // applyDimension multiplies by the screen density, and the cast truncates. At density 1.5,
        // 10 dp gives 15 px, and 10.5 dp gives 15.75, which becomes 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the body of the URL. A failed connection or a status other than 200 throws.
     */
    public static String downloadUrl(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten-second limits on connecting and on each read. A stalled server ends in a
            // SocketTimeoutException instead of holding the calling thread forever.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // getResponseCode sends the request and waits for the status line. The second call in
            // the message reuses the stored code.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read returns -1 at end of stream, so the whole body is
            // held in memory.
            while ((read = in.read(data)) != -1) {
                out.write(data, 0, read);
            }
            in.close();
            // The bytes are decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on every exit, including the status exception and failed reads.
            conn.disconnect();
        }
    }

    public static int getVersionCode(Context context) {
        try {
            // The flags argument 0 asks for no extra package data. versionCode is the integer
            // build number from the manifest.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // 0 stands for a failed lookup, so callers comparing versions treat it as older than
            // any real code.
            return 0;
        }
    }

    /**
     * The file path of a file Uri or a media document Uri; null for any other Uri.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri already carries the path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        // Only documents from the media provider are resolved here. Other providers and plain
        // content Uris fall through to null.
        if (hasKitKat() && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // The document id is "type:id", for example "video:12".
            final String[] split = DocumentsContract.getDocumentId(uri).split(":");
            Uri contentUri = null;
            if ("video".equals(split[0]))
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            else if ("audio".equals(split[0]))
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            else if ("image".equals(split[0]))
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // An unknown type, or an id without a colon, gives null. For "video:12" the query
            // selects _id=12 from the external video table.
            if (contentUri == null || split.length < 2)
                return null;
            return getDataColumn(context, contentUri, MediaStore.MediaColumns.DATA, "_id=?", new String[]{split[1]});
        }
        return null;
    }

    /**
     * The file path of a plain media content Uri, the fallback where getPath gives null.
     */
    public static String getVideoPath(Context context, Uri uri) {
        return getDataColumn(context, uri, MediaStore.Video.Media.DATA, null, null);
    }

    public static String getAudioPath(Context context, Uri uri) {
        return getDataColumn(context, uri, MediaStore.Audio.Media.DATA, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String column, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            // moveToFirst is false on an empty result, so an empty result gives null. Otherwise
            // only the first row's value is returned.
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early return from the try block.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
