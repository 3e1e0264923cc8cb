/*
 * Storage Access Framework helpers. Two methods launch the system file or directory picker with
 * request codes that the activity's onActivityResult must match. getTreeUri reads back a directory
 * URI stored under "treeUri". copyFile writes a local file into that directory as a new document,
 * with a type from getMimeTypeFromMediaContentUri.
 */
package com.simple.apps.wallpaper.video.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import com.simple.apps.wallpaper.video.activity.CommonActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DocumentUtil {
    public static final String TAG    = "DocumentUtil";

    /**
     * The directory picker uses WRITE_REQUEST_CODE, so a result with this code carries a tree URI.
     */
    public static final int READ_REQUEST_CODE = 42;
    public static final int WRITE_REQUEST_CODE = 43;

    public static void performFileSearch(@NonNull final Activity activity, @NonNull final String mimeType) {
        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Filter to show only files of the given MIME type.
        intent.setType(mimeType);

        activity.startActivityForResult(intent, READ_REQUEST_CODE);
    }

    public static void performDirectorySearch(final Activity activity) {
        // Nothing is launched unless CommonUtils.hasLolliPop() is true, and a missing picker
        // activity is only printed.
        if(CommonUtils.hasLolliPop()) {
            try {
                // ACTION_OPEN_DOCUMENT_TREE is the intent to choose a directory via the system's file
                // browser.
                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                activity.startActivityForResult(intent, WRITE_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the version check fails, nothing is stored, or loading throws; this method
     * never persists the URI.
     */
    public static Uri getTreeUri(CommonActivity activity) {
        Uri rootTreeUri = null;

        if(CommonUtils.hasLolliPop()) {
            try {
                final String uriString = activity.loadString("treeUri");

                if(uriString != null) {
                    rootTreeUri = Uri.parse(uriString);
                    if (rootTreeUri != null) {
                        return rootTreeUri;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rootTreeUri;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean copyFile(Activity activity, String srcFile, Uri treeUri) {
        boolean result = false;
        DocumentFile dirDocument = DocumentFile.fromTreeUri(activity, treeUri);
        if(dirDocument.canWrite()) {
            result = true;
            OutputStream out = null;
            InputStream inputStream = null;
            try
            {
            	File f = new File(srcFile);
                inputStream = new FileInputStream(f);
                DocumentFile file = dirDocument.createFile(
                        getMimeTypeFromMediaContentUri(activity, srcFile), f.getName());
                out = activity.getContentResolver().openOutputStream(file.getUri());
                // Copies in 1024-byte chunks and writes exactly read bytes, so the last partial
                // chunk is not padded.
                byte[] data = new byte[1024];
                int read;
                while((read = inputStream.read(data)) != -1 ){
                    out.write(data, 0, read);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            } finally {
            	// Each close sits in its own try, so a null stream from a failed open, or a close
            	// that throws, does not skip the others.
            	try { inputStream.close(); } catch(Exception e) {}

                try {
                    out.flush();
                } catch(Exception e) { }

                try {
                    out.close();
                } catch(Exception e) { }
            }
        }
        return result;
    }

    /**
     * Starts from application/octet-stream and falls back to the file extension, lower-cased
     * before lookup. Example: "/x/clip.MP4" gives "MP4", then "mp4", then "video/mp4". An
     * extension unknown to MimeTypeMap turns the result into null.
     */
    public static String getMimeTypeFromMediaContentUri(final Activity activity, String filename){
        String mimeType = "application/octet-stream";
        try {
            Uri uri = Uri.fromFile(new File(filename));
            if(uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)){
                ContentResolver cr = activity.getContentResolver();
                mimeType = cr.getType(uri);
            }

            if(mimeType == null || "application/octet-stream".equals(mimeType)) {
                String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                if(ext == null) {
                    // When no extension is found, this takes the text after the last dot, or the
                    // whole name if there is no dot.
                    ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
                }

                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimeType = mime.getMimeTypeFromExtension(ext.toLowerCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mimeType;
    }
}
