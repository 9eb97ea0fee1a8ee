package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Stand-in for the modified BGAQRCode's QRCodeView (cn.bingoogolapple is not served): a camera
 * scan view holding a CameraPreview and a ScanBoxView. startCamera opens the back camera
 * (android.hardware.Camera); while spotting, each raw NV21 preview frame goes to the subclass's
 * processData right in the preview callback, on the thread that opened the camera (the main
 * thread), and so do the Delegate's calls.
 */
public abstract class QRCodeView extends FrameLayout implements Camera.PreviewCallback {
    private static final String TAG = "QRCodeView";
    /** Frames whose mean luminance (0..255) is below this are dark. */
    private static final int DARK_LUMINANCE = 60;

    protected CameraPreview mCameraPreview;
    protected ScanBoxView mScanBoxView;
    protected Camera mCamera;
    protected BarcodeType mBarcodeType = BarcodeType.ALL;
    private Delegate mDelegate;
    private boolean mSpotAble;
    private boolean mDark;
    private int mFrameWidth;
    private int mFrameHeight;

    public interface Delegate {
        /** A code was read; type is 0 here, the format being known to the subclass only. */
        void onScanQRCodeSuccess(String result, int type);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCameraPreview = new CameraPreview(context);
        addView(mCameraPreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScanBoxView = new ScanBoxView(context, null);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setupReader();
    }

    /** Sets the reader up for mBarcodeType. */
    protected abstract void setupReader();

    /** Reads a raw (unturned) NV21 frame; null when it holds no code. */
    protected abstract ScanResult processData(byte[] data, int width, int height, boolean isRetry);

    protected abstract ScanResult processBitmapData(Bitmap bitmap);

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return mScanBoxView;
    }

    public CameraPreview getCameraPreview() {
        return mCameraPreview;
    }

    /** Opens the back camera into the preview; the delegate hears when it cannot. */
    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.w(TAG, "camera open failed", e);
        }
        if (mCamera == null) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mFrameWidth = size.width;
        mFrameHeight = size.height;
        mCameraPreview.setCamera(mCamera);
        if (mSpotAble) {
            mCamera.setPreviewCallback(this);
        }
    }

    public void stopCamera() {
        stopSpot();
        if (mCamera != null) {
            mCameraPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /** Shows the scan box and reads preview frames until a code is found or stopSpot. */
    public void startSpotAndShowRect() {
        mSpotAble = true;
        mScanBoxView.setVisibility(VISIBLE);
        if (mCamera != null) {
            mCamera.setPreviewCallback(this);
        }
    }

    public void stopSpot() {
        mSpotAble = false;
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
        }
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!mSpotAble || camera != mCamera || data == null || data.length < mFrameWidth * mFrameHeight) {
            return;
        }
        boolean dark = isDark(data, mFrameWidth * mFrameHeight);
        if (dark != mDark) {
            mDark = dark;
            if (mDelegate != null) {
                mDelegate.onCameraAmbientBrightnessChanged(dark);
            }
        }
        long start = System.currentTimeMillis();
        ScanResult result = null;
        try {
            result = processData(data, mFrameWidth, mFrameHeight, false);
        } catch (RuntimeException e) {
            Log.w(TAG, "processData failed", e);
        }
        if (BGAQRCodeUtil.isDebug()) {
            Log.d(TAG, "frame read in " + (System.currentTimeMillis() - start) + " ms");
        }
        if (result != null && mSpotAble) {
            stopSpot();
            if (mDelegate != null) {
                mDelegate.onScanQRCodeSuccess(result.getResult(), 0);
            }
        }
    }

    /** This stand-in draws no location points. */
    protected boolean isShowLocationPoint() {
        return false;
    }

    /** Zoom requests of the reader (HmsScan zoom values) are followed. */
    protected boolean isAutoZoom() {
        return true;
    }

    /**
     * Drawing no location points, this stand-in leaves the points as they are and only acts on
     * the zoom: with isNeedAutoZoom it zooms in for a far code and returns true, which withholds
     * this frame's result.
     */
    protected boolean transformToViewCoordinates(PointF[] points, Rect scanBoxAreaRect,
                                                 boolean isNeedAutoZoom, String result, double zoomValue) {
        return isNeedAutoZoom && onlyAutoZoom(zoomValue);
    }

    /** Zooms the camera in by zoomValue (above 1); true when the zoom changed. */
    protected boolean onlyAutoZoom(double zoomValue) {
        if (mCamera == null || zoomValue <= 1.0) {
            return false;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (!parameters.isZoomSupported()) {
                return false;
            }
            // Zoom ratios are in hundredths: the first index at or past current ratio * zoomValue.
            List<Integer> ratios = parameters.getZoomRatios();
            int current = parameters.getZoom();
            double target = ratios.get(current) * zoomValue;
            int index = current;
            while (index < parameters.getMaxZoom() && ratios.get(index) < target) {
                index++;
            }
            if (index == current) {
                return false;
            }
            parameters.setZoom(index);
            mCamera.setParameters(parameters);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "zoom failed", e);
            return false;
        }
    }

    private static boolean isDark(byte[] luminance, int size) {
        long sum = 0;
        int count = 0;
        for (int i = 0; i < size; i += 16) {
            sum += luminance[i] & 0xFF;
            count++;
        }
        return count > 0 && sum / count < DARK_LUMINANCE;
    }
}
