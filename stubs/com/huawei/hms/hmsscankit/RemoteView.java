package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.IOException;

/**
 * Stand-in for HMS Scan Kit's RemoteView (com.huawei.hms:scan is not served): a camera scan view.
 * onStart and onResume open the back camera (android.hardware.Camera) into a preview on a
 * SurfaceView child; each NV21 preview frame is read right in the preview callback, on the thread
 * that opened the camera (the main thread), so OnResultCallback and OnLightVisibleCallBack are
 * called there; OnErrorCallback is posted to the main thread. onPause, onStop and onDestroy
 * release the camera.
 */
public class RemoteView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "RemoteView";
    /** What OnErrorCallback gets when the camera cannot be opened. */
    private static final int ERROR_CAMERA_OPEN = 1;
    /** Frames whose mean luminance (0..255) is below this are dark. */
    private static final int DARK_LUMINANCE = 60;

    private final boolean continuouslyScan;
    private final Rect boundingBox;
    private final HmsScanAnalyzer analyzer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SurfaceView surfaceView;
    private Camera camera;
    private int frameWidth;
    private int frameHeight;
    private int quadrant;
    private boolean resultDelivered;
    private boolean lightOn;
    private boolean lightVisible;
    private OnResultCallback onResultCallback;
    private OnErrorCallback onErrorCallback;
    private OnLightVisibleCallBack onLightVisibleCallback;

    private RemoteView(Context context, boolean continuouslyScan, int format, Rect boundingBox) {
        super(context);
        this.continuouslyScan = continuouslyScan;
        this.boundingBox = boundingBox;
        analyzer = new HmsScanAnalyzer(new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(format).create());
    }

    public static class Builder {
        private Activity context;
        // Scans go on after a result unless turned off.
        private boolean continuouslyScan = true;
        private int format;
        private Rect boundingBox;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setContinuouslyScan(boolean continuouslyScan) {
            this.continuouslyScan = continuouslyScan;
            return this;
        }

        /** HmsScan scan-type flags; 0 for every format. */
        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        /** The scan area in the view's coordinates; codes outside it are not read. */
        public Builder setBoundingBox(Rect boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, continuouslyScan, format, boundingBox);
        }
    }

    public void setOnResultCallback(OnResultCallback onResultCallback) {
        this.onResultCallback = onResultCallback;
    }

    public void setOnErrorCallback(OnErrorCallback onErrorCallback) {
        this.onErrorCallback = onErrorCallback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack onLightVisibleCallback) {
        this.onLightVisibleCallback = onLightVisibleCallback;
    }

    /** Adds the preview surface. */
    public void onCreate(Bundle savedInstanceState) {
        if (surfaceView == null) {
            surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(this);
            addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void onStart() {
        openCamera();
    }

    public void onResume() {
        openCamera();
    }

    public void onPause() {
        releaseCamera();
    }

    public void onStop() {
        releaseCamera();
    }

    public void onDestroy() {
        releaseCamera();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Turns the torch on or off through the camera's flash mode. */
    public void switchLight() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            boolean on = !Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH
                    : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            lightOn = on;
        } catch (RuntimeException e) {
            Log.w(TAG, "switchLight failed", e);
        }
    }

    /** True while the camera's flash mode is torch. */
    public boolean getLightStatus() {
        return camera != null
                && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (frameCamera != camera || data == null || data.length < frameWidth * frameHeight) {
            return;
        }
        // The light control is wanted while the frames are dark, and while the light is on so
        // that it can be turned off.
        boolean visible = lightOn || isDark(data, frameWidth * frameHeight);
        if (visible != lightVisible) {
            lightVisible = visible;
            if (onLightVisibleCallback != null) {
                onLightVisibleCallback.onVisibleChanged(visible);
            }
        }
        // A callback may have released the camera.
        if (frameCamera != camera || resultDelivered) {
            return;
        }
        HmsScan[] scans = decode(data);
        if (scans.length > 0 && onResultCallback != null) {
            resultDelivered = !continuouslyScan;
            onResultCallback.onResult(scans);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.w(TAG, "camera open failed", e);
        }
        if (camera == null) {
            // Posted, so that a caller still setting up (ScanDialog sets its listener after
            // showing) hears of it.
            mainHandler.post(() -> {
                if (onErrorCallback != null) {
                    onErrorCallback.onError(ERROR_CAMERA_OPEN);
                }
            });
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        int rotation = frameRotation();
        quadrant = rotation / 90;
        resultDelivered = false;
        camera.setDisplayOrientation(rotation);
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        try {
            SurfaceHolder holder = surfaceView != null ? surfaceView.getHolder() : null;
            if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
                camera.setPreviewDisplay(holder);
            }
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "preview failed", e);
        }
    }

    private void releaseCamera() {
        if (camera == null) {
            return;
        }
        Camera released = camera;
        camera = null;
        lightOn = false;
        try {
            released.setPreviewCallback(null);
            released.stopPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "stopPreview failed", e);
        }
        released.release();
    }

    /** Degrees clockwise that turn a frame upright on the screen (camera 0 taken as the back one). */
    private int frameRotation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int displayDegrees = 90 * windowManager.getDefaultDisplay().getRotation();
        int sensorDegrees = 0;
        if (Camera.getNumberOfCameras() > 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            sensorDegrees = info.orientation;
        }
        return (sensorDegrees - displayDegrees + 360) % 360;
    }

    private HmsScan[] decode(byte[] data) {
        int width = frameWidth;
        int height = frameHeight;
        byte[] luminance = data;
        Rect crop = boundingBoxInFrame();
        if (crop != null) {
            luminance = new byte[crop.width() * crop.height()];
            for (int row = 0; row < crop.height(); row++) {
                System.arraycopy(data, (crop.top + row) * frameWidth + crop.left,
                        luminance, row * crop.width(), crop.width());
            }
            width = crop.width();
            height = crop.height();
        }
        MLFrame frame = MLFrame.fromByteArray(luminance, new MLFrame.Property.Creator()
                .setFormatType(crop != null ? ImageFormat.Y8 : ImageFormat.NV21)
                .setWidth(width)
                .setHeight(height)
                .setQuadrant(quadrant)
                .create());
        SparseArray<HmsScan> found = analyzer.analyseFrame(frame);
        HmsScan[] scans = new HmsScan[found.size()];
        for (int i = 0; i < scans.length; i++) {
            scans[i] = found.valueAt(i);
        }
        return scans;
    }

    /**
     * The bounding box in raw frame coordinates, the view taken as showing the whole upright frame;
     * null (the whole frame) without a box, before layout, or when the box misses the view.
     */
    private Rect boundingBoxInFrame() {
        if (boundingBox == null || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        boolean turned = quadrant % 2 == 1;
        int uprightWidth = turned ? frameHeight : frameWidth;
        int uprightHeight = turned ? frameWidth : frameHeight;
        Rect r = new Rect(
                boundingBox.left * uprightWidth / getWidth(), boundingBox.top * uprightHeight / getHeight(),
                boundingBox.right * uprightWidth / getWidth(), boundingBox.bottom * uprightHeight / getHeight());
        if (!r.intersect(0, 0, uprightWidth, uprightHeight)) {
            return null;
        }
        int w = frameWidth;
        int h = frameHeight;
        switch (quadrant) {
            case 1:
                return new Rect(r.top, h - r.right, r.bottom, h - r.left);
            case 2:
                return new Rect(w - r.right, h - r.bottom, w - r.left, h - r.top);
            case 3:
                return new Rect(w - r.bottom, r.left, w - r.top, r.right);
            default:
                return r;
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
