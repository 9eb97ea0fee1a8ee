package com.jalbebex.plugins.qrcodescan;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

/** Codes the scan tests show the camera or the gallery, drawn with ZXing. */
final class TestCodes {
    private TestCodes() {
    }

    /** A width x height NV21 camera frame: white, with a QR code of text centred in it. */
    static byte[] nv21Frame(String text, int width, int height, int size) throws Exception {
        return nv21Frame(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size), false, width, height);
    }

    /** The frame a camera turned 90 degrees gives of an upright Code 128 of text: its bars run across the frame. */
    static byte[] nv21UprightBarcode(String text, int width, int height) throws Exception {
        return nv21Frame(new Code128Writer().encode(text, BarcodeFormat.CODE_128, 240, 100), true, width, height);
    }

    private static byte[] nv21Frame(BitMatrix code, boolean turned, int width, int height) {
        int codeWidth = turned ? code.getHeight() : code.getWidth();
        int codeHeight = turned ? code.getWidth() : code.getHeight();
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int left = (width - codeWidth) / 2;
        int top = (height - codeHeight) / 2;
        for (int y = 0; y < codeHeight; y++) {
            for (int x = 0; x < codeWidth; x++) {
                if (turned ? code.get(y, x) : code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** A white PNG file holding a QR code for each text, side by side (none: a blank image). */
    static File png(File file, String... texts) throws Exception {
        int size = 200;
        Bitmap bitmap = Bitmap.createBitmap(size * Math.max(texts.length, 1) + 40, size + 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int i = 0; i < texts.length; i++) {
            BitMatrix code = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, size, size);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (code.get(x, y)) {
                        bitmap.setPixel(20 + i * size + x, 20 + y, Color.BLACK);
                    }
                }
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
