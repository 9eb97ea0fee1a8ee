/*
 * Decodes barcodes with the HMS Scan Kit from camera preview frames and from bitmaps, inside the
 * QRCodeView camera and scan-box framework. Each NV21 frame reaches processData. It maps the
 * visible view area, or the scan box when restrictDecodeToScanBox is set, into frame pixels
 * through resolveDecodeCropRect, mapViewRectToFrame and clampFrameRect, crops the frame with
 * cropNV21 and hands it to decodeSyn. setType stores the barcode type and decode mode, then calls
 * setupReader, which derives the scanType mask that both decode paths share. startCamera centers
 * the preview after layout, and mapViewRectToFrame reads that translation back when it maps view
 * rectangles to frame pixels.
 */
package com.jalbebex.plugins.qrcodescan;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;

import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.core.ScanResult;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class HuaweiView extends QRCodeView {
    private static final String TAG = "QS-Qrcodescan";
    private static final long CROP_LOG_INTERVAL_MS = 2000L;

    /**
     * HMS scan type mask derived by setupReader from mBarcodeType; decodeSyn and processBitmapData
     * pass it unchanged into the analyzer options.
     */
    private int   scanType;
    /**
     * Decode path chosen in decodeSyn: 0 converts the frame to a JPEG-backed bitmap, 1 analyses
     * the raw NV21 buffer, and any other value yields no scans. Only setType writes it, so it
     * stays 0 until setType is called.
     */
    private int   mode;
    /**
     * HMS scan type of the latest decode whose first result had a non-empty value; getScanResult
     * is its only writer, and it starts at 0.
     */
    private int lastScanType = 0;
    /**
     * Wall-clock time of the last crop log line, compared against CROP_LOG_INTERVAL_MS; because it
     * starts at 0, the first frame always logs.
     */
    private long lastCropLogAt;

    /**
     * resolveDecodeCropRect reads this on every frame, so a change applies from the next frame on.
     */
    private boolean restrictDecodeToScanBox = false;

    public HuaweiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getLastScanType() {
        return lastScanType;
    }

    public HuaweiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** 默认整屏；入参为 true 时仅解码取景框对应区域 */
    public void setRestrictDecodeToScanBox(boolean restrictToScanBoxOnly) {
        this.restrictDecodeToScanBox = restrictToScanBoxOnly;
    }

    @Override
    public void startCamera() {
        super.startCamera();
        if (mCameraPreview != null) {
            // 先 requestLayout，布局完成后再 post 居中
            mCameraPreview.post(new Runnable() {
                @Override
                public void run() {
                    // The preview can be cleared before a queued runnable runs, so both runnables
                    // tolerate null, and centerCameraPreviewCover checks it again.
                    if (mCameraPreview == null) {
                        return;
                    }
                    mCameraPreview.requestLayout();
                    mCameraPreview.post(new Runnable() {
                        @Override
                        public void run() {
                            centerCameraPreviewCover();
                        }
                    });
                }
            });
        }
    }

    /**
     * 将预览区域在视图中居中
     */
    public void centerCameraPreviewCover() {
        if (mCameraPreview == null) {
            return;
        }
        // The measured size is preferred and the laid-out size is the fallback. If the preview or
        // this view still has no size, the translation is left unchanged.
        int pw = mCameraPreview.getMeasuredWidth();
        int ph = mCameraPreview.getMeasuredHeight();
        if (pw <= 0) {
            pw = mCameraPreview.getWidth();
        }
        if (ph <= 0) {
            ph = mCameraPreview.getHeight();
        }
        int vw = getWidth();
        int vh = getHeight();
        if (pw <= 0 || ph <= 0 || vw <= 0 || vh <= 0) {
            return;
        }
        // Each offset is half the size difference and is negative when the preview is larger. A
        // 1080x2400 preview in a 1080x1920 view gets ty = -240, so 240 px overflow above and
        // below.
        float tx = (vw - pw) / 2f;
        float ty = (vh - ph) / 2f;
        mCameraPreview.setTranslationX(tx);
        mCameraPreview.setTranslationY(ty);
        Log.i(TAG, "HuaweiView|centerCover|preview=" + pw + "x" + ph + " view=" + vw + "x" + vh
                + " translation=" + tx + "," + ty);
    }

    /**
     * Sets the camera zoom closest to a ratio such as 2.0 for 2x and returns the chosen zoom
     * index. Returns -1 when there is no camera, zoom is unsupported or setting the parameters
     * throws.
     */
    public int applyZoomRatio(float zoomRatio) {
        if (mCamera == null) {
            return -1;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters == null || !parameters.isZoomSupported()) {
                Log.i(TAG, "HuaweiView|zoom|unsupported");
                return -1;
            }

            // Ratios below 1x are raised to 1x, so 0 or negative input selects the widest view.
            float targetRatio = Math.max(1f, zoomRatio);
            int maxZoom = parameters.getMaxZoom();
            int targetIndex = 0;

            List<Integer> zoomRatios = parameters.getZoomRatios();
            if (zoomRatios != null && !zoomRatios.isEmpty()) {
                // getZoomRatios reports ratios multiplied by 100, so the target is scaled the same
                // way and the nearest entry wins. For 2.0 against [100, 150, 200, 250] the target
                // is 200 and index 2 is chosen. On a tie, the strict comparison keeps the lower
                // index.
                int targetRatioX100 = Math.round(targetRatio * 100f);
                int bestIndex = 0;
                int bestDistance = Integer.MAX_VALUE;
                for (int i = 0; i < zoomRatios.size(); i++) {
                    int distance = Math.abs(zoomRatios.get(i) - targetRatioX100);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestIndex = i;
                    }
                }
                // The list position doubles as the zoom index and is capped at getMaxZoom.
                targetIndex = Math.min(bestIndex, maxZoom);
            } else if (maxZoom > 0) {
                // Without a ratio list, 1x to 4x is spread linearly over 0..maxZoom. For example,
                // 2.0 with maxZoom 30 gives round(1/3 * 30) = 10, and anything past 4x clamps to
                // 30.
                targetIndex = Math.round(((targetRatio - 1f) / 3f) * maxZoom);
                targetIndex = Math.max(0, Math.min(targetIndex, maxZoom));
            }

            parameters.setZoom(targetIndex);
            mCamera.setParameters(parameters);
            Log.i(TAG, "HuaweiView|zoom|target=" + targetRatio + " index=" + targetIndex + " maxZoom=" + maxZoom);
            return targetIndex;
        } catch (Exception e) {
            Log.w(TAG, "HuaweiView|zoom|failed|" + e.getMessage());
            return -1;
        }
    }

    @Override
    protected void setupReader() {
        // Maps the three single-format barcode types to their HMS types; every other BarcodeType
        // sets scanType to 0. setType runs this again after changing mBarcodeType.
        if (mBarcodeType == BarcodeType.ONLY_QR_CODE) {
            scanType = HmsScan.QRCODE_SCAN_TYPE;
        } else if (mBarcodeType == BarcodeType.ONLY_CODE_128) {
            scanType = HmsScan.CODE128_SCAN_TYPE;
        } else if (mBarcodeType == BarcodeType.ONLY_EAN_13) {
            scanType = HmsScan.EAN13_SCAN_TYPE;
        } else {
            scanType = 0;
        }
    }
    @Override
    protected ScanResult processData(byte[] data, int width, int height, boolean isRetry) {
        // Null means the whole frame is decoded: either the sizes are not known yet, or the mapped
        // area already covers the full frame.
        Rect decodeRect = resolveDecodeCropRect(width, height);
        byte[] decodeData = data;
        int decodeWidth = width;
        int decodeHeight = height;
        boolean cropUsed = false;

        if (decodeRect != null) {
            // NV21 stores one interleaved VU pair per 2x2 pixel block. So left and top round down
            // and right and bottom round up to even values; (101, 51, 299, 199) becomes (100, 50,
            // 300, 200).
            int x = Math.max(0, decodeRect.left) & ~1;
            int y = Math.max(0, decodeRect.top) & ~1;
            int right = Math.min(width, (decodeRect.right + 1) & ~1);
            int bottom = Math.min(height, (decodeRect.bottom + 1) & ~1);
            int cropW = right - x;
            int cropH = bottom - y;
            // Crops only when the area is at least 2x2 and smaller than the frame in some
            // direction. Otherwise the original buffer and full size are decoded.
            if (cropW >= 2 && cropH >= 2 && (cropW < width || cropH < height)) {
                decodeData = cropNV21(data, width, height, x, y, right, bottom);
                decodeWidth = cropW;
                decodeHeight = cropH;
                // The aligned rect replaces decodeRect, so its origin matches the cropped buffer
                // when corner points are shifted back below.
                decodeRect = new Rect(x, y, right, bottom);
                cropUsed = true;
            }
        }

        logCropThrottled(width, height, decodeWidth, decodeHeight, cropUsed, decodeRect);

        // Only the first scan is used from here on; a null or empty array means nothing was found
        // in this frame.
        HmsScan scans[] = decodeSyn(decodeWidth, decodeHeight, decodeData);
        if (scans == null || scans.length == 0) {
            return null;
        }

        // Zoom is wanted only when the superclass has auto zoom on and the scanner reports a zoom
        // value other than 1.0.
        boolean isNeedAutoZoom = isNeedAutoZoom(scans[0]);

        if (!TextUtils.isEmpty(scans[0].getOriginalValue())) {
            ScanResult result = getScanResult(scans);
            // Corner points matter only for location points or zoom; a result without corner
            // points is returned as is.
            if (isShowLocationPoint() || isNeedAutoZoom) {
                Point[] points = scans[0].getCornerPoints();
                if (points == null || points.length == 0) {
                    return result;
                }

                PointF[] pointFArr = new PointF[points.length];

                if (isShowLocationPoint()) {
                    int index = 0;
                    for (Point point : points) {
                        // Points of a cropped frame are moved by the crop's origin back into the
                        // full frame.
                        pointFArr[index] = cropUsed
                                ? new PointF(point.x + decodeRect.left, point.y + decodeRect.top)
                                : new PointF(point.x, point.y);
                        index++;
                    }

                    // The corners are handed to the superclass together with the scan box rect and
                    // the zoom value. When that call returns true, this frame returns null even
                    // though a value was decoded.
                    if (transformToViewCoordinates(pointFArr, mScanBoxView.getScanBoxAreaRect(height), false
                            , result != null ? result.getResult() : "", scans[0].getZoomValue())) {
                        return null;
                    }
                }
            }

            return result;
        } else if (isNeedAutoZoom) {
            //放大操作只有走这里
            if (onlyAutoZoom(scans[0].getZoomValue())) {
                return null;
            }
        }

        return null;
    }

    @Override
    protected ScanResult processBitmapData(Bitmap bitmap) {
        ScanResult scanResult = null;
        HmsScan scans[] = null;
        try {

            HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(scanType)
                    .setPhotoMode(false)
                    .create();

            scans = ScanUtil.decodeWithBitmap(getContext(), bitmap, options);
            scanResult = getScanResult(scans);
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (scanResult != null) {
            return scanResult;
        }
        return null;
    }

    /**
     * Builds a result from the first scan only, and records that scan's type in lastScanType. As a
     * result, successes in both processData and processBitmapData update it.
     */
    private ScanResult getScanResult(HmsScan[] hmsScans) {
        if (hmsScans != null && hmsScans.length > 0 && !TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
            lastScanType = hmsScans[0].getScanType();
            return new ScanResult(hmsScans[0].getOriginalValue());
        }
        return null;
    }

    /**
     * NV21 数据转 bitmap
     */
    private Bitmap convertToBitmap(int w, int h, byte[] data) {
        YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bitmap = null;
        try {

            // The whole w x h area is encoded at quality 100 and decoded into a Bitmap. The stream
            // is closed in finally, and a failure to close is ignored.
            image.compressToJpeg(new Rect(0, 0, w, h), 100, stream);
            byte[] bytes = stream.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } finally{
            try{
                stream.close();
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Changes the type and mode together and re-derives scanType, so both decode paths use the new
     * type from the next frame.
     */
    public void setType(BarcodeType barcodeType, int scanMode){
        mBarcodeType = barcodeType;
        mode = scanMode;
        setupReader();
    }

    private boolean isNeedAutoZoom(HmsScan hmsScan) {
        return isAutoZoom() && hmsScan.getZoomValue() != 1.0;
    }

    /**
     * 根据设置解析解码裁剪区域（完整预览画面坐标系，与 {@link #processData} 中 frame 一致）。
     */
    private Rect resolveDecodeCropRect(int frameWidth, int frameHeight) {
        // Returns null until this view has a size and the frame size is positive. Even the default
        // whole-view region yields a crop when the centered preview overflows the view, because
        // the hidden parts of the frame fall outside it.
        int vw = getWidth();
        int vh = getHeight();
        if (vw <= 0 || vh <= 0 || frameWidth <= 0 || frameHeight <= 0) {
            return null;
        }
        Rect viewRoi = new Rect(0, 0, vw, vh);
        // The scan box is used only when enabled, measured and overlapping the view.
        // Rect.intersect shrinks scanRect to the overlap, so a box partly off screen is clipped
        // before mapping.
        if (restrictDecodeToScanBox && mScanBoxView != null && mScanBoxView.getMeasuredHeight() > 0) {
            Rect scanRect = mScanBoxView.getScanBoxAreaRect(mScanBoxView.getMeasuredHeight());
            if (scanRect != null && !scanRect.isEmpty() && scanRect.intersect(viewRoi)) {
                viewRoi = scanRect;
            }
        }
        return mapViewRectToFrame(viewRoi, vw, vh, frameWidth, frameHeight);
    }

    private void logCropThrottled(
            int frameWidth,
            int frameHeight,
            int decodeWidth,
            int decodeHeight,
            boolean cropUsed,
            Rect decodeRect
    ) {
        // Logs at most one line every CROP_LOG_INTERVAL_MS, so most frames only read the clock.
        // The preview origin includes its translation, as in mapViewRectToFrame.
        long now = System.currentTimeMillis();
        if (now - lastCropLogAt < CROP_LOG_INTERVAL_MS) {
            return;
        }
        lastCropLogAt = now;

        int previewW = mCameraPreview != null ? mCameraPreview.getWidth() : -1;
        int previewH = mCameraPreview != null ? mCameraPreview.getHeight() : -1;
        int previewLeft = 0;
        int previewTop = 0;
        if (mCameraPreview != null) {
            previewLeft = mCameraPreview.getLeft() + Math.round(mCameraPreview.getTranslationX());
            previewTop = mCameraPreview.getTop() + Math.round(mCameraPreview.getTranslationY());
        }
        Log.i(TAG, "HuaweiView|cropUsed=" + cropUsed
                + " restrictBox=" + restrictDecodeToScanBox
                + " frame=" + frameWidth + "x" + frameHeight
                + " decode=" + decodeWidth + "x" + decodeHeight
                + " crop=" + (decodeRect != null ? decodeRect.toShortString() : "null")
                + " view=" + getWidth() + "x" + getHeight()
                + " preview=" + previewW + "x" + previewH + "@" + previewLeft + "," + previewTop);
    }

    /**
     * 将 QRCodeView 坐标系下的矩形映射为完整帧坐标。
     * <p>
     * 竖屏时预览横向对应帧纵向，预览纵向对应帧横向。
     */
    private Rect mapViewRectToFrame(Rect viewRect, int vw, int vh, int frameW, int frameH) {
        if (viewRect == null || viewRect.isEmpty() || vw <= 0 || vh <= 0 || frameW <= 0 || frameH <= 0) {
            return null;
        }
        // When the preview has no size yet, the whole view stands in for the preview at the
        // origin. Otherwise the preview's on-screen origin includes the centering translation.
        int previewW = vw;
        int previewH = vh;
        int previewLeft = 0;
        int previewTop = 0;
        if (mCameraPreview != null && mCameraPreview.getWidth() > 0 && mCameraPreview.getHeight() > 0) {
            previewW = mCameraPreview.getWidth();
            previewH = mCameraPreview.getHeight();
            previewLeft = mCameraPreview.getLeft() + Math.round(mCameraPreview.getTranslationX());
            previewTop = mCameraPreview.getTop() + Math.round(mCameraPreview.getTranslationY());
        }
        // The frame aspect is rotated in portrait. A difference above 8 percent, relative to the
        // larger ratio, only logs and mapping continues; a 1080x1920 preview (0.5625) against a
        // 1600x1200 portrait frame (0.75) differs by 25 percent.
        float previewAspect = (float) previewW / previewH;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        float frameAspect = isPortrait
                ? (float) frameH / frameW
                : (float) frameW / frameH;
        if (Math.abs(previewAspect - frameAspect) / Math.max(previewAspect, frameAspect) > 0.08f) {
            Log.w(TAG, "HuaweiView|aspectWarn preview=" + previewW + "x" + previewH
                    + " frame=" + frameW + "x" + frameH
                    + " previewAspect=" + previewAspect
                    + " frameAspect=" + frameAspect
                    + " portrait=" + isPortrait
                    + " — still crop with orientation map");
        }
        // Coordinates become preview-relative and are clipped to the preview, so any part outside
        // the visible preview is dropped. If less than 2 px remain in either direction, the method
        // returns null.
        float l = viewRect.left - previewLeft;
        float t = viewRect.top - previewTop;
        float r = viewRect.right - previewLeft;
        float b = viewRect.bottom - previewTop;
        l = Math.max(0f, l);
        t = Math.max(0f, t);
        r = Math.min(previewW, r);
        b = Math.min(previewH, b);
        if (r - l < 2f || b - t < 2f) {
            return null;
        }

        int frameLeft;
        int frameRight;
        int frameTop;
        int frameBottom;

        // In portrait, preview rows map to frame columns, and preview columns map in reverse onto
        // frame rows. For a 1080x1920 preview, a 1920x1080 frame and view rect (140, 560, 940,
        // 1360), the result is left 560, right 1360, top 1080 - 940 = 140 and bottom 1080 - 140 =
        // 940.
        if (isPortrait) {
            frameLeft = Math.round(t * frameW / previewH);
            frameRight = Math.round(b * frameW / previewH);
            frameTop = Math.round((previewW - r) * frameH / previewW);
            frameBottom = Math.round((previewW - l) * frameH / previewW);
        } else {
            // Landscape scales each axis directly by frame size over preview size.
            frameLeft = Math.round(l * frameW / previewW);
            frameTop = Math.round(t * frameH / previewH);
            frameRight = Math.round(r * frameW / previewW);
            frameBottom = Math.round(b * frameH / previewH);
        }
        // Rounding or the reversed axis can leave edges out of order, and the swaps restore a
        // valid rect before clamping.
        if (frameLeft > frameRight) {
            int swap = frameLeft;
            frameLeft = frameRight;
            frameRight = swap;
        }
        if (frameTop > frameBottom) {
            int swap = frameTop;
            frameTop = frameBottom;
            frameBottom = swap;
        }
        return clampFrameRect(new Rect(frameLeft, frameTop, frameRight, frameBottom), frameW, frameH);
    }

    /** 偶数对齐 + 越界收束；宽高不足 2 像素或覆盖整帧时返回 null */
    private static Rect clampFrameRect(Rect rect, int frameW, int frameH) {
        if (rect == null || rect.isEmpty()) {
            return null;
        }
        int x = Math.max(0, rect.left);
        int y = Math.max(0, rect.top);
        int r = Math.min(frameW, rect.right);
        int b = Math.min(frameH, rect.bottom);
        x &= ~1;
        y &= ~1;
        r = Math.min(frameW, (r + 1) & ~1);
        b = Math.min(frameH, (b + 1) & ~1);
        if (r - x < 2 || b - y < 2) {
            return null;
        }
        if ((r - x) >= frameW && (b - y) >= frameH) {
            return null;
        }
        return new Rect(x, y, r, b);
    }

    /** NV21 crop */
    private static byte[] cropNV21(byte[] data, int w, int h, int x, int y, int right, int bottom) {
        int cw = right - x;
        int ch = bottom - y;
        byte[] out = new byte[cw * ch * 3 / 2];
        // The luma plane is copied as ch rows of cw bytes, each starting at column x of frame row
        // y + row.
        for (int row = 0; row < ch; row++) {
            System.arraycopy(data, (y + row) * w + x, out, row * cw, cw);
        }
        // Chroma starts after the w*h luma bytes and has one row of w interleaved VU bytes per two
        // frame rows. So ch/2 rows are copied from row y/2, at the same byte offset x and width
        // cw; for a 640x480 frame cropped at (100, 50, 300, 200), copying starts at 307200 +
        // 25*640 + 100.
        int uvOffset = w * h;
        int outUvOffset = cw * ch;
        int startY = y / 2;
        for (int row = 0; row < ch / 2; row++) {
            System.arraycopy(
                    data,
                    uvOffset + (startY + row) * w + x,
                    out,
                    outUvOffset + row * cw,
                    cw);
        }
        return out;
    }

    /**
     * Decodes one frame along the path chosen by mode and returns null when nothing usable is
     * found.
     */
    private HmsScan[] decodeSyn(int width, int height, byte[] data) {
        HmsScan[] scans = null;
        if (mode == 0) {

            // Mode 0 pays for a JPEG encode and decode on every frame, with the same options as
            // processBitmapData.
            Bitmap bitmap = convertToBitmap(width, height, data);

            HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(scanType)
                    .setPhotoMode(false)
                    .create();
            scans = ScanUtil.decodeWithBitmap(getContext(), bitmap, options);

        }
        else if (mode == 1) {
            // Mode 1 wraps the NV21 buffer directly and builds a new analyzer for every frame.
            MLFrame.Property property = new MLFrame.Property.Creator()
                    .setFormatType(ImageFormat.NV21)
                    .setWidth(width)
                    .setHeight(height)
                    .create();
            MLFrame frame = MLFrame.fromByteArray(data, property);

            HmsScanAnalyzerOptions options =
                    new HmsScanAnalyzerOptions.Creator()
                            .setHmsScanTypes(scanType)
                            .create();
            HmsScanAnalyzer analyzer = new HmsScanAnalyzer(options);
            SparseArray<HmsScan> sparseArray = analyzer.analyseFrame(frame);

            // Results are kept only when the first entry has a non-empty value; then every entry
            // is copied in SparseArray order.
            if (sparseArray != null && sparseArray.size() > 0 && sparseArray.valueAt(0) != null
                    && !TextUtils.isEmpty(sparseArray.valueAt(0).getOriginalValue())) {
                scans = new HmsScan[sparseArray.size()];
                for (int j = 0; j < sparseArray.size(); j++) {
                    scans[j] = sparseArray.valueAt(j);
                }
            }
        }
       return scans;
    }
}
