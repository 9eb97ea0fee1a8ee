package com.huawei.hms.ml.scan;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for HMS Scan Kit's HmsScanAnalyzer (com.huawei.hms:scan is not served): finds every
 * code in a frame's luminance with ZXing.
 */
public class HmsScanAnalyzer {
    /** Format of scan-type bit i: QR_CODE is HmsScan.QRCODE_SCAN_TYPE (bit 0), and so on. */
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.PDF_417, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODABAR};
    /** A code spanning less than this share of the frame's shorter side asks for a zoom. */
    private static final double ZOOM_SHARE = 0.1;

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final boolean qrCode;
    private final boolean photoMode;

    public HmsScanAnalyzer(HmsScanAnalyzerOptions options) {
        // 0 asks for every format.
        int types = options.scanTypes == 0 ? HmsScan.ALL_SCAN_TYPE : options.scanTypes;
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if ((types & (1 << i)) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        if (formats.isEmpty()) {
            throw new IllegalArgumentException("no known scan type in " + options.scanTypes);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (options.photoMode) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        qrCode = formats.contains(BarcodeFormat.QR_CODE);
        photoMode = options.photoMode;
    }

    /**
     * Reads the frame's luminance plane (the first width*height bytes, as in NV21 or Y8), turned
     * upright by its quadrant. Returns every code found, keyed 0..n-1; empty when there is none.
     */
    public SparseArray<HmsScan> analyseFrame(MLFrame frame) {
        MLFrame.Property p = frame.property;
        if (p.formatType != ImageFormat.NV21 && p.formatType != ImageFormat.Y8) {
            throw new IllegalArgumentException("unsupported format " + p.formatType);
        }
        if (p.width <= 0 || p.height <= 0 || frame.data == null || frame.data.length < p.width * p.height) {
            throw new IllegalArgumentException("frame data does not fit " + p.width + "x" + p.height);
        }
        int quadrant = p.quadrant & 3;
        int height = quadrant % 2 == 0 ? p.height : p.width;
        Map<String, Result> found = read(frame.data, p.width, p.height, quadrant);
        // Scan Kit reads codes at any angle, ZXing reads 1D codes along rows only: a frame with no
        // code is read once more a quarter turn further, its points turned back.
        boolean turned = found.isEmpty();
        if (turned) {
            found = read(frame.data, p.width, p.height, (quadrant + 1) & 3);
        }

        SparseArray<HmsScan> scans = new SparseArray<>();
        for (Result result : found.values()) {
            scans.append(scans.size(), toScan(result, Math.min(p.width, p.height), turned ? height : 0));
        }
        return scans;
    }

    /** Every code in the frame's luminance turned by quadrant, keyed by format and text. */
    private Map<String, Result> read(byte[] data, int frameWidth, int frameHeight, int quadrant) {
        int width = quadrant % 2 == 0 ? frameWidth : frameHeight;
        int height = quadrant % 2 == 0 ? frameHeight : frameWidth;
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                turn(data, frameWidth, frameHeight, quadrant), width, height, 0, 0, width, height, false)));

        // QRCodeMultiReader tells several QR codes apart; the generic reader finds the other
        // formats (and QR codes the first one missed) by searching around each code it reads.
        Map<String, Result> found = new LinkedHashMap<>();
        if (qrCode) {
            collect(found, new QRCodeMultiReader(), bitmap);
        }
        collect(found, new GenericMultipleBarcodeReader(new MultiFormatReader()), bitmap);
        return found;
    }

    private void collect(Map<String, Result> found, MultipleBarcodeReader reader, BinaryBitmap bitmap) {
        try {
            for (Result result : reader.decodeMultiple(bitmap, hints)) {
                found.putIfAbsent(result.getBarcodeFormat() + ":" + result.getText(), result);
            }
        } catch (NotFoundException e) {
            // nothing of this kind in the frame
        }
    }

    /** The scan of a result; turnedHeight, when not 0, turns its points back a quarter in a frame that high. */
    private HmsScan toScan(Result result, int shorterSide, int turnedHeight) {
        int scanType = 1 << Arrays.asList(FORMATS).indexOf(result.getBarcodeFormat());
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        ResultPoint[] points = result.getResultPoints();
        for (ResultPoint point : points != null ? points : new ResultPoint[0]) {
            if (point != null) {
                float x = turnedHeight == 0 ? point.getX() : point.getY();
                float y = turnedHeight == 0 ? point.getY() : turnedHeight - 1 - point.getX();
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        if (minX > maxX) {
            return new HmsScan(result.getText(), scanType, new Point[0], 1.0);
        }
        Point[] corners = {
                new Point(Math.round(minX), Math.round(minY)), new Point(Math.round(maxX), Math.round(minY)),
                new Point(Math.round(maxX), Math.round(maxY)), new Point(Math.round(minX), Math.round(maxY))};
        // A live frame with a small code asks for the zoom that brings it to ZOOM_SHARE of the
        // shorter side; still photos never ask.
        double span = Math.max(maxX - minX, maxY - minY);
        double zoom = 1.0;
        if (!photoMode && span > 0 && span < shorterSide * ZOOM_SHARE) {
            zoom = shorterSide * ZOOM_SHARE / span;
        }
        return new HmsScan(result.getText(), scanType, corners, zoom);
    }

    /** The width*height luminance plane turned clockwise by quadrant quarter turns. */
    private static byte[] turn(byte[] data, int width, int height, int quadrant) {
        if (quadrant == 0) {
            return data;
        }
        byte[] out = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte value = data[y * width + x];
                if (quadrant == 1) {
                    out[x * height + (height - 1 - y)] = value;
                } else if (quadrant == 2) {
                    out[(height - 1 - y) * width + (width - 1 - x)] = value;
                } else {
                    out[(width - 1 - x) * height + y] = value;
                }
            }
        }
        return out;
    }
}
