package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.util.SparseArray;

import com.google.zxing.RGBLuminanceSource;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

/**
 * Stand-in for HMS Scan Kit's ScanUtil (com.huawei.hms:scan is not served): loads an image file
 * and reads every code in a bitmap with the stand-in HmsScanAnalyzer.
 */
public final class ScanUtil {
    /** compressBitmap halves the image until its longer side is at most this. */
    private static final int MAX_SIDE = 2048;

    private ScanUtil() {
    }

    /** The image at path, downscaled by powers of two to MAX_SIDE; null when it cannot be read. */
    public static Bitmap compressBitmap(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Every code in the bitmap, in the order found; an empty array when there is none. A null
     * bitmap (an image that could not be loaded) throws IllegalArgumentException.
     */
    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        if (bitmap == null) {
            throw new IllegalArgumentException("no bitmap to decode");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luminance = new RGBLuminanceSource(width, height, pixels).getMatrix();
        MLFrame frame = MLFrame.fromByteArray(luminance, new MLFrame.Property.Creator()
                .setFormatType(ImageFormat.Y8)
                .setWidth(width)
                .setHeight(height)
                .create());
        SparseArray<HmsScan> found = new HmsScanAnalyzer(options).analyseFrame(frame);
        HmsScan[] scans = new HmsScan[found.size()];
        for (int i = 0; i < scans.length; i++) {
            scans[i] = found.valueAt(i);
        }
        return scans;
    }
}
