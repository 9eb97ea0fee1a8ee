/*
 * Maps error code strings to fixed user-facing message text through a single static switch, so
 * every error the panel reports is shown with text chosen here and not with text supplied by the
 * caller. A null, empty or unrecognized code falls back to the generic retry message and logs a
 * warning. The class holds only constants, cannot be instantiated and keeps no state, so
 * messageForCode can be called from anywhere in any order; the error objects built in
 * ResultBuilder take their message from it.
 */
package com.jalbebex.plugins.qrcodescan;

import android.util.Log;

/**
 * 面板错误码对应的提示文案（不含原生异常）。
 */
public final class PanelErrorMessages {
    /**
     * Log tag for the two warnings messageForCode writes, one for a missing code and one for an
     * unmapped code.
     */
    private static final String TAG = "PanelErrorMessages";

    /**
     * Shared fallback text, returned both for a null or empty code and for any code the switch
     * does not list.
     */
    private static final String MSG_UNKNOWN = "暂时无法完成操作，请稍后重试";
    /**
     * The generic busy text, followed by variants that tell the user which scan mode (dialog,
     * fullscreen, inner scan, inner scan starting) currently holds the plugin.
     */
    private static final String MSG_PLUGIN_BUSY = "其他扫码功能使用中，请稍后再试";
    private static final String MSG_PLUGIN_BUSY_DIALOG = "对话框扫码进行中，请结束后再试";
    private static final String MSG_PLUGIN_BUSY_FULLSCREEN = "全屏扫码进行中，请结束后再试";
    private static final String MSG_PLUGIN_BUSY_INNER_SCAN = "内嵌扫码使用中，请先关闭后再打开面板";
    private static final String MSG_PLUGIN_BUSY_INNER_STARTING = "内嵌扫码切换中，请稍后再试";
    private static final String MSG_PANEL_ALREADY_OPEN = "扫码面板已打开，请先关闭后再试";
    private static final String MSG_OPERATION_IN_PROGRESS = "操作进行中，请稍后再试";
    private static final String MSG_PANEL_NOT_OPEN = "当前没有打开的扫码面板";
    /**
     * Shown when the device has no usable camera; the text points the user to a Bluetooth scanner
     * instead of a retry.
     */
    private static final String MSG_NO_CAMERA = "当前设备无法使用相机，可连接蓝牙扫码枪完成扫码";
    private static final String MSG_CAMERA_INIT_FAILED = "相机准备中，请稍后重试";
    /**
     * Permission texts come in pairs: a plain denial and a permanent denial, both for camera and
     * for album, plus a separate text for a cancelled request.
     */
    private static final String MSG_CAMERA_PERMISSION_DENIED = "需要相机权限，请在设置中开启后再试";
    private static final String MSG_CAMERA_PERMISSION_PERMANENTLY_DENIED = "请在系统设置中开启相机权限后再试";
    private static final String MSG_ALBUM_PERMISSION_DENIED = "需要相册权限，请在设置中开启后再试";
    private static final String MSG_ALBUM_PERMISSION_PERMANENTLY_DENIED = "请在系统设置中开启相册权限后再试";
    private static final String MSG_PERMISSION_REQUEST_CANCELLED = "已取消授权，部分功能暂不可用";
    private static final String MSG_BARCODE_DECODE_FAILED = "暂未识别到条码，请换一张清晰的图片试试";
    private static final String MSG_IMAGE_LOAD_FAILED = "图片尚未就绪，请换一张试试";
    private static final String MSG_FILE_TOO_LARGE = "图片较大，请选择较小的图片";
    private static final String MSG_PRO_REQUIRED = "商品图片模式需专业版，请升级后再试";
    private static final String MSG_CAPTURE_TIMEOUT = "拍照用时较长，请重新拍摄";
    private static final String MSG_CAPTURE_FAILED = "拍照未完成，请重试";
    private static final String MSG_LAUNCH_FAILED = "暂时无法打开扫码面板，请稍后重试";
    private static final String MSG_PANEL_CLOSE_FAILED = "暂时无法关闭扫码面板，请稍后重试";
    private static final String MSG_PICKER_UNAVAILABLE = "暂时无法选择图片，请稍后重试";
    /**
     * Configuration problems tell the user to contact an administrator, because retrying cannot
     * help.
     */
    private static final String MSG_INVALID_PARAMS = "应用相机配置不完整，请联系管理员处理";
    private static final String MSG_FILE_PROVIDER_NOT_CONFIGURED = "应用文件配置不完整，请联系管理员处理";

    /**
     * Private constructor so the class is used only through its static method.
     */
    private PanelErrorMessages() {
    }

    /**
     * Matching is exact and case-sensitive and the method never returns null. For example,
     * "PLUGIN_BUSY" returns the busy text, while "plugin_busy" reaches the default branch and
     * returns MSG_UNKNOWN.
     */
    public static String messageForCode(String code) {
        // This check must come before the switch, because a switch on a null String throws
        // NullPointerException; an empty string would otherwise only reach the default branch.
        if (code == null || code.isEmpty()) {
            Log.w(TAG, "messageForCode empty code");
            return MSG_UNKNOWN;
        }

        switch (code) {
            case "PLUGIN_BUSY":
                return MSG_PLUGIN_BUSY;
            case "PLUGIN_BUSY_DIALOG":
                return MSG_PLUGIN_BUSY_DIALOG;
            case "PLUGIN_BUSY_FULLSCREEN":
                return MSG_PLUGIN_BUSY_FULLSCREEN;
            case "PLUGIN_BUSY_INNER_SCAN":
                return MSG_PLUGIN_BUSY_INNER_SCAN;
            case "PLUGIN_BUSY_INNER_STARTING":
                return MSG_PLUGIN_BUSY_INNER_STARTING;
            case "PANEL_ALREADY_OPEN":
                return MSG_PANEL_ALREADY_OPEN;
            case "OPERATION_IN_PROGRESS":
                return MSG_OPERATION_IN_PROGRESS;
            case "PANEL_NOT_OPEN":
                return MSG_PANEL_NOT_OPEN;
            case "NO_CAMERA":
                return MSG_NO_CAMERA;
            case "CAMERA_INIT_FAILED":
                return MSG_CAMERA_INIT_FAILED;
            case "CAMERA_PERMISSION_DENIED":
                return MSG_CAMERA_PERMISSION_DENIED;
            case "CAMERA_PERMISSION_PERMANENTLY_DENIED":
                return MSG_CAMERA_PERMISSION_PERMANENTLY_DENIED;
            case "ALBUM_PERMISSION_DENIED":
                return MSG_ALBUM_PERMISSION_DENIED;
            case "ALBUM_PERMISSION_PERMANENTLY_DENIED":
                return MSG_ALBUM_PERMISSION_PERMANENTLY_DENIED;
            case "PERMISSION_REQUEST_CANCELLED":
                return MSG_PERMISSION_REQUEST_CANCELLED;
            case "BARCODE_DECODE_FAILED":
                return MSG_BARCODE_DECODE_FAILED;
            case "IMAGE_LOAD_FAILED":
                return MSG_IMAGE_LOAD_FAILED;
            case "FILE_TOO_LARGE":
                return MSG_FILE_TOO_LARGE;
            case "PRO_REQUIRED":
                return MSG_PRO_REQUIRED;
            case "CAPTURE_TIMEOUT":
                return MSG_CAPTURE_TIMEOUT;
            case "CAPTURE_FAILED":
                return MSG_CAPTURE_FAILED;
            case "LAUNCH_FAILED":
                return MSG_LAUNCH_FAILED;
            case "PANEL_CLOSE_FAILED":
                return MSG_PANEL_CLOSE_FAILED;
            case "PICKER_UNAVAILABLE":
                return MSG_PICKER_UNAVAILABLE;
            case "INVALID_PARAMS":
                return MSG_INVALID_PARAMS;
            case "FILE_PROVIDER_NOT_CONFIGURED":
                return MSG_FILE_PROVIDER_NOT_CONFIGURED;
            // Each unmapped code is logged with its value, so a new code sent without a matching
            // case here shows up in the log while the user sees the generic text.
            default:
                Log.w(TAG, "messageForCode unknown code=" + code);
                return MSG_UNKNOWN;
        }
    }
}
