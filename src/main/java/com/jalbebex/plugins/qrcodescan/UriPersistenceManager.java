/*
 * Keeps a list of URIs across app restarts. A content URI's read grant is taken as persistable,
 * and the URI string is appended to a JSON array in private SharedPreferences. At most 200 entries
 * are kept, with the oldest evicted first, and the grant of an evicted or cleared URI is given
 * back. Reads return only entries that can still be opened, while hasPersistedUris looks only at
 * the stored text.
 */
package com.jalbebex.plugins.qrcodescan;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UriPersistenceManager {

    private static final String TAG = "UriPersistenceManager";
    private static final String PREFS_NAME = "qrcodescan_panel_uris";
    private static final String KEY_PERSISTED_URIS = "persisted_uris";
    /**
     * At 200 entries, each new URI removes index 0 before being appended, so the list stays at
     * 200.
     */
    private static final int MAX_PERSISTED_URIS = 200;

    private Context context;
    private ContentResolver contentResolver;
    private SharedPreferences prefs;

    public UriPersistenceManager(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Entries that cannot be opened are left out of the result but stay stored. Unparsable stored
     * JSON is logged and gives an empty or partial list.
     */
    public List<Uri> getPersistedUris() {
        List<Uri> result = new ArrayList<>();
        String json = prefs.getString(KEY_PERSISTED_URIS, null);
        if (json == null || json.isEmpty()) {
            return result;
        }

        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                String uriStr = array.getString(i);
                Uri uri = Uri.parse(uriStr);
                if (isUriAccessible(uri)) {
                    result.add(uri);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "getPersistedUris parse error", e);
        }

        return result;
    }

    public boolean persistUri(Uri uri) {
        if (uri == null) return false;

        // A failed grant is only logged; the URI is still stored below.
        try {
            if ("content".equals(uri.getScheme())) {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "takePersistableUriPermission failed for: " + uri, e);
        }

        // If the stored text fails to parse, the list starts empty and the save below overwrites
        // the stored text.
        List<String> existing = new ArrayList<>();
        String json = prefs.getString(KEY_PERSISTED_URIS, null);
        if (json != null && !json.isEmpty()) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    existing.add(array.getString(i));
                }
            } catch (JSONException e) {
                Log.e(TAG, "persistUri parse error", e);
            }
        }

        String uriStr = uri.toString();
        // A duplicate returns true without moving, so its place in the eviction order is
        // unchanged.
        if (existing.contains(uriStr)) {
            return true;
        }

        if (existing.size() >= MAX_PERSISTED_URIS) {
            // The evicted URI's grant is given back, as clearAll does.
            Uri evicted = Uri.parse(existing.remove(0));
            try {
                if ("content".equals(evicted.getScheme())) {
                    contentResolver.releasePersistableUriPermission(evicted, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (SecurityException e) {
                // ignore
            }
        }
        existing.add(uriStr);

        try {
            JSONArray newArray = new JSONArray();
            for (String s : existing) {
                newArray.put(s);
            }
            prefs.edit().putString(KEY_PERSISTED_URIS, newArray.toString()).apply();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "persistUri save error", e);
            return false;
        }
    }

    public void clearAll() {
        // Only URIs that still open are released, because they come from getPersistedUris; the
        // stored key is removed either way.
        List<Uri> uris = getPersistedUris();
        for (Uri uri : uris) {
            try {
                if ("content".equals(uri.getScheme())) {
                    contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (SecurityException e) {
                // ignore
            }
        }
        prefs.edit().remove(KEY_PERSISTED_URIS).apply();
    }

    public boolean hasPersistedUris() {
        String json = prefs.getString(KEY_PERSISTED_URIS, null);
        // Accessibility is not checked here, so this can be true while getPersistedUris returns an
        // empty list.
        return json != null && !json.isEmpty() && !"[]".equals(json);
    }

    private boolean isUriAccessible(Uri uri) {
        try {
            // If openInputStream returns null, the close call throws, and the catch turns that
            // into false like any other failure.
            InputStream is = contentResolver.openInputStream(uri);
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
