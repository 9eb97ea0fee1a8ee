package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Explains why the gallery needs the storage permission, then requests it. The result comes back
 * through the activity's onRequestPermissionsResult.
 */
public class PermissionUtil {
    public static void showStoragePermissionDialog(final Activity activity, final String[] permissions, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setTitle("需要存储权限")
                .setMessage("从相册选择图片识别条码或二维码，需要读取您的图片")
                .setNegativeButton("取消", null)
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(permissions, requestCode);
                    }
                })
                .show();
    }
}
