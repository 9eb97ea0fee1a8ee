package com.jalbebex.plugins.qrcodescan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera and album runtime permissions of the scan panel. The activity forwards every
 * onRequestPermissionsResult here; only this class's own request codes are answered, through
 * OnPermissionCallback with the type "camera" or "album".
 */
public class PermissionManager {

    private static final String TAG = "PermissionManager";
    private static final int REQUEST_CAMERA = 8201;
    private static final int REQUEST_ALBUM = 8202;
    private static final String PREFS_NAME = "qrcodescan_panel_permissions";
    private static final String TYPE_CAMERA = "camera";
    private static final String TYPE_ALBUM = "album";

    public enum PermissionStatus {
        /** Full access. */
        GRANTED,
        /** Android 14+: access to the photos the user selected only. */
        PARTIAL,
        /** Not granted, and the system prompt can still be shown. */
        DENIED,
        /** Not granted, and the prompt no longer shows ("don't ask again"): only Settings helps. */
        DENIED_PERMANENTLY
    }

    public interface OnPermissionCallback {
        void onPermissionGranted(String permissionType);

        void onPermissionDenied(String permissionType, JSONObject errorResult);
    }

    private final Activity activity;
    private final SharedPreferences prefs;
    private OnPermissionCallback callback;

    public PermissionManager(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setOnPermissionCallback(OnPermissionCallback callback) {
        this.callback = callback;
    }

    public PermissionStatus checkCameraPermission() {
        return isGranted(Manifest.permission.CAMERA)
                ? PermissionStatus.GRANTED
                : deniedStatus(TYPE_CAMERA, Manifest.permission.CAMERA);
    }

    public PermissionStatus checkAlbumPermission() {
        String[] permissions = albumPermissions();
        if (isGranted(permissions[0])) {
            return PermissionStatus.GRANTED;
        }
        if (permissions.length > 1 && isGranted(permissions[1])) {
            return PermissionStatus.PARTIAL;
        }
        return deniedStatus(TYPE_ALBUM, permissions[0]);
    }

    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(activity,
                new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
    }

    public void requestAlbumPermission() {
        ActivityCompat.requestPermissions(activity, albumPermissions(), REQUEST_ALBUM);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String type;
        if (requestCode == REQUEST_CAMERA) {
            type = TYPE_CAMERA;
        } else if (requestCode == REQUEST_ALBUM) {
            type = TYPE_ALBUM;
        } else {
            return;
        }
        if (callback == null) {
            return;
        }
        // An empty result means the request was interrupted before the user answered.
        if (grantResults == null || grantResults.length == 0) {
            callback.onPermissionDenied(type, errorResult("PERMISSION_REQUEST_CANCELLED"));
            return;
        }
        prefs.edit().putBoolean(type, true).apply();
        // Any album permission granted counts: READ_MEDIA_VISUAL_USER_SELECTED alone is PARTIAL.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionGranted(type);
                return;
            }
        }
        String[] asked = TYPE_CAMERA.equals(type)
                ? new String[] { Manifest.permission.CAMERA }
                : albumPermissions();
        boolean permanently = deniedStatus(type, asked[0]) == PermissionStatus.DENIED_PERMANENTLY;
        String code = (TYPE_CAMERA.equals(type) ? "CAMERA" : "ALBUM")
                + (permanently ? "_PERMISSION_PERMANENTLY_DENIED" : "_PERMISSION_DENIED");
        callback.onPermissionDenied(type, errorResult(code));
    }

    /** The album permissions to ask for; the first one means full access. */
    private static String[] albumPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new String[] { Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED };
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[] { Manifest.permission.READ_MEDIA_IMAGES };
        }
        return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Before the first answer the system gives no rationale either, so "permanently" needs an
     * answer on record (kept per type) and no rationale to show.
     */
    private PermissionStatus deniedStatus(String type, String permission) {
        boolean answered = prefs.getBoolean(type, false);
        if (answered && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return PermissionStatus.DENIED_PERMANENTLY;
        }
        return PermissionStatus.DENIED;
    }

    private static JSONObject errorResult(String code) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
        } catch (JSONException e) {
            Log.e(TAG, "errorResult error", e);
        }
        return error;
    }
}
