/*
 * Parses the built-in scan screen options from call parameters into an immutable value: whether to
 * show the scan frame, plus an optional hint with text, line count, position and width. fromJson
 * is the only way to build one. The hint may arrive as a nested object or as a JSON string, and
 * its position is converted to pixels through the supplied converter.
 */
package com.jalbebex.plugins.qrcodescan;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析内置扫码界面参数。
 * <p>
 * 支持字段：{@code showScanFrame}、{@code hint}（{@code text/line_num/left/top/width}）。
 */
public final class InnerScanUiOptions {

    private static final String TAG = "QrcodeScanParam";

    public final boolean showScanFrame;
    public final String hintText;
    /**
     * Set to -1 when top or left is absent; hasHintTop and hasHintLeft tell a given -1 apart from
     * that default.
     */
    public final int hintTopPx;
    public final int hintLeftPx;
    /**
     * Not converted to pixels, and defaults to 0.8 when absent or not a number.
     */
    public final double hintWidth;
    public final int hintLineNum;
    public final boolean hasHintTop;
    public final boolean hasHintLeft;

    private InnerScanUiOptions(
            boolean showScanFrame,
            String hintText,
            int hintTopPx,
            int hintLeftPx,
            double hintWidth,
            int hintLineNum,
            boolean hasHintTop,
            boolean hasHintLeft
    ) {
        this.showScanFrame = showScanFrame;
        this.hintText = hintText;
        this.hintTopPx = hintTopPx;
        this.hintLeftPx = hintLeftPx;
        this.hintWidth = hintWidth;
        this.hintLineNum = hintLineNum;
        this.hasHintTop = hasHintTop;
        this.hasHintLeft = hasHintLeft;
    }

    public boolean hasHintText() {
        return hintText != null && !hintText.isEmpty();
    }

    /**
     * 将 params 中的 JS 数值转换为像素。
     */
    public interface CordovaPxConverter {
        int toPixel(int jsValue);
    }

    public static InnerScanUiOptions fromJson(JSONObject params, CordovaPxConverter converter) {
        // Null params give a result with no frame and no hint.
        boolean showScanFrame = params != null && params.optBoolean("showScanFrame", false);

        JSONObject hint = resolveHintObject(params);
        boolean hasHint = hint != null;
        String hintText = null;
        int hintLineNum = 1;
        double hintWidth = 0.8;
        int hintTopPx = -1;
        int hintLeftPx = -1;
        boolean hasHintTop = false;
        boolean hasHintLeft = false;

        if (hasHint) {
            String textCandidate = hint.optString("text", "").trim();
            // Every hint field is ignored unless text is non-empty after trimming, so a hint with
            // only a position keeps all defaults. For example, a hint string holding text " Scan
            // ", line_num 0 and top 20 gives text "Scan", line count 1 and hintTopPx =
            // toPixel(20), with left still -1.
            if (!textCandidate.isEmpty()) {
                hintText = textCandidate;
                hintLineNum = Math.max(1, hint.optInt("line_num", 1));
                // A top that is present but not a number still counts as given and becomes
                // toPixel(0); without a converter, the raw value is kept.
                if (hint.has("top")) {
                    int topVal = hint.optInt("top", 0);
                    hintTopPx = converter != null ? converter.toPixel(topVal) : topVal;
                    hasHintTop = true;
                }
                if (hint.has("left")) {
                    int leftVal = hint.optInt("left", 0);
                    hintLeftPx = converter != null ? converter.toPixel(leftVal) : leftVal;
                    hasHintLeft = true;
                }
                if (hint.has("width")) {
                    hintWidth = hint.optDouble("width", 0.8);
                }
            }
        }

        return new InnerScanUiOptions(
                showScanFrame,
                hintText,
                hintTopPx,
                hintLeftPx,
                hintWidth,
                hintLineNum,
                hasHintTop,
                hasHintLeft
        );
    }

    private static JSONObject resolveHintObject(JSONObject params) {
        // Any other hint type, a blank string or unparsable JSON yields null; parse errors are
        // logged rather than thrown.
        if (params == null || !params.has("hint")) {
            return null;
        }
        try {
            Object hintRaw = params.get("hint");
            if (hintRaw instanceof JSONObject) {
                return (JSONObject) hintRaw;
            }
            if (hintRaw instanceof String) {
                String s = ((String) hintRaw).trim();
                if (s.isEmpty()) {
                    return null;
                }
                return new JSONObject(s);
            }
        } catch (JSONException e) {
            Log.w(TAG, "resolveHint invalid: " + params.opt("hint"), e);
        }
        return null;
    }

    /** 打印一行参数摘要 */
    public void logSummary() {
        Log.i(
                TAG,
                "innerScanUi|showScanFrame=" + showScanFrame
                        + " hasHint=" + hasHintText()
                        + " hintLineNum=" + hintLineNum
                        + " hintWidth=" + hintWidth
                        + " hasHintTop=" + hasHintTop
                        + " hasHintLeft=" + hasHintLeft
        );
    }
}
