package com.huawei.hms.ml.scan;

import android.graphics.Point;

/**
 * Stand-in for HMS Scan Kit's HmsScan (com.huawei.hms:scan is not served): one code found by
 * {@link HmsScanAnalyzer}. The scan types are bit flags, one per format, in the order of
 * HmsScanAnalyzer's format table.
 */
public class HmsScan {
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int CODE128_SCAN_TYPE = 1 << 6;
    public static final int EAN13_SCAN_TYPE = 1 << 7;
    /** Every format the analyzer reads. */
    public static final int ALL_SCAN_TYPE = (1 << 13) - 1;

    public String originalValue;
    public int scanType;
    private final Point[] cornerPoints;
    private final double zoomValue;

    HmsScan(String originalValue, int scanType, Point[] cornerPoints, double zoomValue) {
        this.originalValue = originalValue;
        this.scanType = scanType;
        this.cornerPoints = cornerPoints;
        this.zoomValue = zoomValue;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public int getScanType() {
        return scanType;
    }

    /** The corners of the box around the code, in the coordinates of the decoded (turned) image. */
    public Point[] getCornerPoints() {
        return cornerPoints;
    }

    /** The zoom that would bring a small (far) code closer; 1.0 when no zoom is wanted. */
    public double getZoomValue() {
        return zoomValue;
    }
}
