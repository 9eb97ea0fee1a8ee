/*
 * Assembles the JSONObject payloads returned to the caller for each outcome of the scan panel:
 * scan success, picked image, photo, decode start and failure, cancel, permission denial, busy,
 * panel errors, launch failure and close. Each builder sets an "action" value and a "cancelled"
 * flag, and those tied to a tab also add the tab through putSelectedTab. Error results embed a
 * code plus a message looked up from PanelErrorMessages, so the overloads that take a message
 * discard it. Image results can also carry a JPEG data URI, made by downsampling and recompressing
 * the image read through the content resolver.
 */
package com.jalbebex.plugins.qrcodescan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构建返回给调用方的 JSONObject 结构。
 * 包含 action / text / format / selectedTab / imagePath / base64 / cancelled / error / decodeFailed。
 */
public class ResultBuilder {
    private static final String TAG = "ResultBuilder";

    // 标签类型常量
    public static final String TAB_TYPE_BARCODE = "barcode";
    /**
     * Tab type values, written as selectedTab.type and tabType when callers pass them in.
     */
    public static final String TAB_TYPE_GOODS = "goods";

    // 标签名称常量
    public static final String TAB_NAME_BARCODE = "选择条码/小票图片";
    /**
     * Display names for the two image-picking tabs, written as selectedTab.name and tabName when
     * callers pass them in.
     */
    public static final String TAB_NAME_GOODS = "选择商品图片";

    // ==================== 扫描成功 ====================

    /**
     * 构建扫码成功结果
     */
    public static JSONObject buildScanResult(String text, int format,
                                             String tabName, String tabType) throws JSONException {
        // The format integer is stored exactly as received; a scan result carries no error,
        // imageUri or base64 keys.
        JSONObject result = new JSONObject();
        result.put("action", "scan");
        result.put("text", text);
        result.put("format", format);
        result.put("cancelled", false);
        putSelectedTab(result, tabName, tabType);
        return result;
    }

    // ==================== 选图成功 ====================

    /**
     * 构建选图结果（含可选 base64）
     */
    public static JSONObject buildImageResult(Uri imageUri,
                                              String imagePath,
                                              String tabName, String tabType,
                                              boolean returnBase64,
                                              int imageCompressQuality,
                                              Context context) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", "pick_image");
        // A null path or URI becomes an empty string, so imagePath and imageUri are present in
        // every image result.
        result.put("imagePath", imagePath != null ? imagePath : "");
        result.put("imageUri", imageUri != null ? imageUri.toString() : "");
        putSelectedTab(result, tabName, tabType);
        result.put("cancelled", false);

        // Base64 is added only when it was requested and a URI exists; if encoding fails, the key
        // is simply absent and the rest of the result is still returned, so consumers must treat
        // base64 as optional.
        if (returnBase64 && imageUri != null) {
            String base64 = encodeImageBase64(imageUri, imageCompressQuality, context);
            if (base64 != null) {
                result.put("base64", base64);
            }
        }

        return result;
    }

    /**
     * 构建图片已选但解码失败结果
     */
    public static JSONObject buildDecodeFailedImageResult(Uri imageUri,
                                                          String imagePath,
                                                          String tabName, String tabType,
                                                          boolean returnBase64,
                                                          int imageCompressQuality,
                                                          Context context) throws JSONException {
        // Reuses the full image result and only adds decodeFailed, so action stays "pick_image"
        // and any base64 is still included.
        JSONObject result = buildImageResult(imageUri, imagePath, tabName, tabType,
                returnBase64, imageCompressQuality, context);
        result.put("decodeFailed", true);
        return result;
    }

    // ==================== 拍照成功 ====================

    /**
     * 构建拍照结果
     */
    public static JSONObject buildPhotoResult(Uri imageUri,
                                              String imagePath,
                                              String tabName, String tabType,
                                              boolean returnBase64,
                                              int imageCompressQuality,
                                              Context context) throws JSONException {
        JSONObject result = buildImageResult(imageUri, imagePath, tabName, tabType,
                returnBase64, imageCompressQuality, context);
        // JSONObject.put replaces the existing "pick_image" value, so a photo result differs from
        // an image result only in its action.
        result.put("action", "take_photo");
        return result;
    }

    // ==================== 取消 ====================

    /**
     * 构建取消结果
     */
    public static JSONObject buildCancelledResult() throws JSONException {
        // Cancel carries neither a tab nor an error object.
        JSONObject result = new JSONObject();
        result.put("action", "cancel");
        result.put("cancelled", true);
        return result;
    }

    // ==================== 权限拒绝 ====================

    /**
     * 构建权限拒绝结果（带结构化 error）
     */
    public static JSONObject buildPermissionDeniedResult(String errorCode) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", "permission_denied");
        // A permission denial is reported as cancelled, unlike busy and panel errors.
        result.put("cancelled", true);
        result.put("error", buildErrorObject(errorCode));
        return result;
    }

    /**
     * message 参数不使用，文案由错误码决定
     */
    public static JSONObject buildPermissionDeniedResult(String errorCode, String message) throws JSONException {
        // The message argument is dropped; the text always comes from the code.
        return buildPermissionDeniedResult(errorCode);
    }

    // ==================== 错误结果 ====================

    /**
     * 构建结构化 error JSONObject
     */
    public static JSONObject buildErrorObject(String errorCode) throws JSONException {
        JSONObject error = new JSONObject();
        // A null code is stored as "" but still passed on as null, which makes PanelErrorMessages
        // return its generic text.
        error.put("code", errorCode != null ? errorCode : "");
        error.put("message", PanelErrorMessages.messageForCode(errorCode));
        return error;
    }

    /**
     * message 参数不使用，文案由错误码决定
     */
    public static JSONObject buildErrorObject(String errorCode, String message) throws JSONException {
        return buildErrorObject(errorCode);
    }

    /**
     * 条码解码失败结果
     */
    public static JSONObject buildBarcodeDecodeFailedResult(String tabName, String tabType) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", "decode_failed");
        result.put("cancelled", false);
        putSelectedTab(result, tabName, tabType);
        // The code is fixed, so this error always carries the barcode decode-failure text.
        result.put("error", buildErrorObject("BARCODE_DECODE_FAILED"));
        return result;
    }

    /**
     * 解码开始结果
     */
    public static JSONObject buildDecodeStartResult(Uri imageUri, String source,
                                                    String tabName, String tabType) throws JSONException {
        // Sent when decoding begins; a null source becomes "", mirroring how imageUri is handled.
        JSONObject result = new JSONObject();
        result.put("action", "decode_start");
        result.put("cancelled", false);
        result.put("imageUri", imageUri != null ? imageUri.toString() : "");
        result.put("source", source != null ? source : "");
        putSelectedTab(result, tabName, tabType);
        return result;
    }

    /**
     * 构建结构化 error JSONObject（message 参数不使用）
     */
    public static JSONObject buildErrorResult(String errorCode, String message) throws JSONException {
        // Returns the bare error object (code and message) without action or cancelled keys,
        // unlike the other build…Result methods.
        return buildErrorObject(errorCode, message);
    }

    /**
     * 构建操作忙碌结果
     */
    public static JSONObject buildBusyResult(String tabName, String tabType) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", "busy");
        result.put("cancelled", false);
        putSelectedTab(result, tabName, tabType);
        // Busy results always use the OPERATION_IN_PROGRESS code, whatever the cause of the busy
        // state.
        result.put("error", buildErrorObject("OPERATION_IN_PROGRESS"));
        return result;
    }

    // ==================== 面板错误 ====================

    /**
     * 构建面板错误结果
     */
    public static JSONObject buildPanelErrorResult(String errorCode,
                                                   String tabName,
                                                   String tabType) throws JSONException {
        JSONObject result = new JSONObject();
        // Shares action "error" with buildPanelCallbackErrorResult, but this one includes the tab
        // and sets cancelled to false, so consumers can tell the two apart only by those keys.
        result.put("action", "error");
        result.put("cancelled", false);
        putSelectedTab(result, tabName, tabType);
        result.put("error", buildErrorObject(errorCode));
        return result;
    }

    /**
     * message 参数不使用，文案由错误码决定
     */
    public static JSONObject buildPanelErrorResult(String errorCode,
                                                   String message,
                                                   String tabName,
                                                   String tabType) throws JSONException {
        return buildPanelErrorResult(errorCode, tabName, tabType);
    }

    /**
     * 构建面板启动失败结果
     */
    public static JSONObject buildLaunchFailedResult(String errorCode) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", "launch_failed");
        // A launch failure counts as cancelled and carries no tab, since no tab was selected.
        result.put("cancelled", true);
        result.put("error", buildErrorObject(errorCode));
        return result;
    }

    /**
     * 构建关闭结果
     */
    public static JSONObject buildCloseResult(boolean afterSuccess) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", "close");
        result.put("cancelled", false);
        // afterSuccess is passed through unchanged; close results never carry an error.
        result.put("afterSuccess", afterSuccess);
        return result;
    }

    /**
     * 构建面板回调错误结果
     */
    public static JSONObject buildPanelCallbackErrorResult(String errorCode) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", "error");
        // Reported as cancelled and without a tab, unlike the panel error built above with the
        // same action.
        result.put("cancelled", true);
        result.put("error", buildErrorObject(errorCode));
        return result;
    }

    // ==================== 内部方法 ====================

    private static void putSelectedTab(JSONObject result, String tabName, String tabType)
            throws JSONException {
        // The tab is written twice, as a nested selectedTab object and as flat tabName and tabType
        // keys, with null mapped to "" in both. Consumers reading either shape therefore get the
        // same values.
        JSONObject tabObj = new JSONObject();
        tabObj.put("name", tabName != null ? tabName : "");
        tabObj.put("type", tabType != null ? tabType : "");
        result.put("selectedTab", tabObj);
        result.put("tabName", tabName != null ? tabName : "");
        result.put("tabType", tabType != null ? tabType : "");
    }

    /**
     * 压缩图片并编码为 base64
     */
    private static String encodeImageBase64(Uri uri, int quality, Context context) {
        // Decodes in two passes: the first reads only the bounds to choose a sample size, and the
        // second decodes the downsampled bitmap. Any exception is logged and turned into null,
        // which the caller treats as no base64.
        try {
            // 读取并压缩图片
            android.content.ContentResolver resolver = context.getContentResolver();
            InputStream is = resolver.openInputStream(uri);
            if (is == null) return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the first decode fills in only the width and height and
            // returns no bitmap. It still consumes the stream, which is why the URI is opened
            // again below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            // The sample size comes from ImageLoader, given the measured bounds and a 1920 by 1080
            // target, before the full decode is switched back on.
            options.inSampleSize = ImageLoader.calculateInSampleSize(options, 1920, 1080);
            options.inJustDecodeBounds = false;

            is = resolver.openInputStream(uri);
            // The second open can also return null, for example if the content went away between
            // the two reads.
            if (is == null) return null;

            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();

            // Decoding yields null when the data is not a decodable image; no base64 is produced
            // in that case.
            if (bitmap == null) return null;

            // 压缩为 JPEG byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality outside 1 to 100 falls back to 90. For example, 0 or 150 both become 90,
            // while 75 is kept.
            int q = (quality > 0 && quality <= 100) ? quality : 90;
            bitmap.compress(Bitmap.CompressFormat.JPEG, q, baos);

            // The bitmap is no longer needed once its JPEG bytes are in the buffer, so it is
            // recycled right away.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            byte[] byteArray = baos.toByteArray();
            baos.close();

            // Base64 编码（带 data URI 前缀）
            String base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            // The data URI prefix lets consumers use the string directly as a JPEG image source.
            return "data:image/jpeg;base64," + base64;

        } catch (Exception e) {
            Log.e(TAG, "encodeImageBase64 error", e);
            return null;
        }
    }
}
