package com.jalbebex.tools;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.apache.cordova.CordovaInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the app: its temp/output folder and file paths behind URIs.
 */
public class FileHelper {

    /**
     * The app's temp/output folder (photos, compressed and rotated copies), made if missing.
     */
    public static String getTempDirectoryPath(Context context) {
        File cache = context.getExternalCacheDir();
        File dir = new File(cache != null ? cache : context.getCacheDir(), "temp");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getRealPath(Uri uri, CordovaInterface cordova) {
        return getRealPath(uri, cordova.getContext());
    }

    /**
     * A file path for a file:// URI (or a bare path); for a content:// URI, a copy of its content
     * in the temp folder. Null when there is none.
     */
    public static String getRealPath(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        if (!"content".equals(scheme)) {
            return null;
        }
        File copy = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getType(uri, context));
            String name = String.valueOf(uri.getLastPathSegment()).replaceAll("[^\\w.-]", "_");
            copy = new File(getTempDirectoryPath(context), System.currentTimeMillis() + "-" + name + (ext == null ? "" : "." + ext));
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            // no such item, no access, or no room: there is no readable file
            if (copy != null) {
                copy.delete();
            }
            return null;
        }
    }

    /** The MIME type of a content URI, or null when its provider can't tell. */
    private static String getType(Uri uri, Context context) {
        try {
            return context.getContentResolver().getType(uri);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
