package com.jalbebex.plugins.qrcodescan;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Pages of the device's MediaStore images for the panel's album grid.
 * Every query returns a list (empty on any failure) and never throws to its caller, because the
 * worker threads that call it catch nothing.
 */
public class ImageQueryManager {

    private static final String TAG = "ImageQueryManager";
    private static final Uri IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME
    };

    private String sortBy = "date_desc";
    /** Bytes; 0 or less means no limit. */
    private long maxFileSize = 0;

    public static class AlbumImage {
        /** MediaStore _ID; 0 for entries made from a persisted or picked URI. */
        public long id;
        public String uri;
        public String displayName;
    }

    /** "date_asc" lists the oldest image first; any other value the newest first. */
    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    private boolean isAscending() {
        return "date_asc".equals(sortBy);
    }

    /**
     * One page in the sort order: at most {@code limit} images after the first {@code offset}.
     * A page shorter than limit means the end was reached.
     */
    public List<AlbumImage> queryImages(Context context, int limit, int offset) {
        List<AlbumImage> result = new ArrayList<>();
        if (limit <= 0) {
            return result;
        }
        int skip = Math.max(offset, 0);
        int wanted = (int) Math.min((long) skip + limit, Integer.MAX_VALUE);
        try (Cursor cursor = query(context, isAscending(), wanted)) {
            // The offset is applied by moving the cursor, which every provider supports; the
            // limit handed to the provider only bounds how many rows it has to produce.
            if (cursor == null || !cursor.moveToPosition(skip)) {
                return result;
            }
            do {
                result.add(readImage(cursor));
            } while (result.size() < limit && cursor.moveToNext());
        } catch (Exception e) {
            Log.e(TAG, "queryImages error", e);
        }
        return result;
    }

    /**
     * Up to {@code limit} of the newest images whose ids are not in {@code existingIds}, in the
     * sort order (so date_asc callers append them and the others insert them at the start).
     */
    public List<AlbumImage> queryNewImagesNotInIds(Context context, Set<Long> existingIds, int limit) {
        List<AlbumImage> result = new ArrayList<>();
        if (limit <= 0) {
            return result;
        }
        try (Cursor cursor = query(context, false, 0)) {
            while (cursor != null && result.size() < limit && cursor.moveToNext()) {
                AlbumImage image = readImage(cursor);
                if (existingIds == null || !existingIds.contains(image.id)) {
                    result.add(image);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryNewImagesNotInIds error", e);
        }
        if (isAscending()) {
            Collections.reverse(result);
        }
        return result;
    }

    /** False only when the image's size is known and above maxFileSize. */
    public boolean isFileSizeAllowed(Context context, Uri uri) {
        if (maxFileSize <= 0 || uri == null) {
            return true;
        }
        long size = -1;
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                size = file.exists() ? file.length() : -1;
            } else {
                try (Cursor cursor = context.getContentResolver().query(uri,
                        new String[] { OpenableColumns.SIZE }, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                        size = cursor.getLong(0);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "isFileSizeAllowed size unknown uri=" + uri, e);
        }
        return size < 0 || size <= maxFileSize;
    }

    /**
     * A file-system path for a file:// or content:// URI that this app can read, or null when
     * there is none (for example a document URI or a file outside the app's reach).
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            String path = null;
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                try (Cursor cursor = context.getContentResolver().query(uri,
                        new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        path = column >= 0 ? cursor.getString(column) : null;
                    }
                }
            }
            if (path != null && !path.isEmpty() && new File(path).canRead()) {
                return path;
            }
        } catch (Exception e) {
            Log.w(TAG, "getPathFromUri failed uri=" + uri, e);
        }
        return null;
    }

    /** All images within maxFileSize by date added (id breaks ties); maxRows 0 means all. */
    private Cursor query(Context context, boolean ascending, int maxRows) {
        String selection = null;
        String[] selectionArgs = null;
        if (maxFileSize > 0) {
            selection = MediaStore.Images.Media.SIZE + " <= ?";
            selectionArgs = new String[] { String.valueOf(maxFileSize) };
        }
        String direction = ascending ? " ASC" : " DESC";
        String order = MediaStore.Images.Media.DATE_ADDED + direction
                + ", " + MediaStore.Images.Media._ID + direction;
        ContentResolver resolver = context.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && maxRows > 0) {
            Bundle args = new Bundle();
            args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
            args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, order);
            args.putInt(ContentResolver.QUERY_ARG_LIMIT, maxRows);
            return resolver.query(IMAGES_URI, PROJECTION, args, null);
        }
        return resolver.query(IMAGES_URI, PROJECTION, selection, selectionArgs, order);
    }

    private static AlbumImage readImage(Cursor cursor) {
        AlbumImage image = new AlbumImage();
        image.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        image.uri = ContentUris.withAppendedId(IMAGES_URI, image.id).toString();
        int name = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
        image.displayName = name >= 0 ? cursor.getString(name) : null;
        return image;
    }
}
