/*
 * Runs a Camera2 back camera that feeds a TextureView preview, a throttled live code scan and
 * on-demand JPEG stills from one capture session. start() creates the scan analyzer, a
 * single-thread decode executor and a background handler thread, then opens the camera once the
 * surface exists; device, session and image reader callbacks all run on that background thread.
 * Preview frames are copied at most every 50 ms into a one-slot mailbox that the decode executor
 * drains, converts to NV21 and hands to the HmsScanAnalyzer, with hits posted to the main thread.
 * Still captures, their timeout and every open or session failure share one error path, and
 * volatile flags (released, the pause flags, stillCaptureInProgress) coordinate the main,
 * background and decode threads. release() is meant to be the last call.
 */
package com.jalbebex.plugins.qrcodescan;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera2 controller with a single preview session:
 * SurfaceTexture(preview) + YUV_420_888(live analysis) + JPEG(still capture).
 */
public class PanelCameraController {
    private static final String TAG = "PanelCameraController";
    /**
     * Diagnostic logs under this tag are written at error level so they show up in filtered logcat
     * output.
     */
    private static final String CAMERA_DEBUG_TAG = "CameraDebug";
    private static final String SCAN_RESULT_TAG = "ScanResult";
    /**
     * Delay after captureStill before the scheduled timeout reports "Capture timeout", if no JPEG
     * has been saved by then.
     */
    private static final long CAPTURE_TIMEOUT_MS = 10000L;
    /**
     * Minimum gap between analyzed frames. At 30 fps, frames arriving at 0, 33, 66, 100 and 133 ms
     * are analyzed, skipped, analyzed, skipped and analyzed, because 33 and 34 ms are under 50.
     */
    private static final long ANALYZE_INTERVAL_MS = 50L;
    // 恢复预览重试间隔
    private static final int RESUME_RETRY_MS = 150;
    // 恢复预览重试次数
    private static final int RESUME_RETRY_MAX = 3;
    // 预览旋转修正角度
    private static final int ORIENTATION_CORRECTION_DEG = -90;

    // 最小分辨率门槛
    private static final int MIN_STREAM_WIDTH = 640;
    private static final int MIN_STREAM_HEIGHT = 480;
    // 期望分辨率（16:9），优先选择
    private static final int TARGET_STREAM_WIDTH = 1280;
    /**
     * Sizes are matched to this target by area, so the target counts as 1280 × 720 = 921,600
     * pixels rather than as an aspect ratio.
     */
    private static final int TARGET_STREAM_HEIGHT = 720;
    /**
     * These upper bounds apply to both the preview and the YUV analysis stream.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    /**
     * Upper bound for the still size. The JPEG size is also bounded below by half the preview
     * width and height.
     */
    private static final int MAX_JPEG_WIDTH = 1920;
    private static final int MAX_JPEG_HEIGHT = 1080;

    /**
     * Throttle for logDecodePathThrottled, so the decode-path summary is logged at most once every
     * two seconds.
     */
    private static final long DECODE_DIAG_LOG_INTERVAL_MS = 2000L;

    /**
     * Listener callbacks, preview transforms, resume retries and the capture timeout are all
     * posted through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single permit that is held from just before manager.openCamera until a device callback or
     * closeCamera gives it back.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    /**
     * Application context taken in start(). It is used to read the display rotation, and it is
     * null until start() runs.
     */
    private Context appContext;
    private TextureView textureView;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Targets only the preview and analysis surfaces, so the repeating request never fills the
     * JPEG reader. It is built in onConfigured and stays null until then.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * YUV reader with room for three images. Its listener runs analyzePreviewFrame on the
     * background thread.
     */
    private ImageReader previewAnalysisReader;
    /**
     * JPEG reader with room for two images. Its listener writes the result through
     * saveStillCapture.
     */
    private ImageReader stillCaptureReader;
    private HandlerThread backgroundThread;
    /**
     * Camera device callbacks, session callbacks, both reader listeners and the still-capture
     * request all run on this handler's thread.
     */
    private Handler backgroundHandler;
    /**
     * A single thread, so decodes never overlap. It is created in start() and shut down with
     * shutdownNow() in release().
     */
    private ExecutorService decodeExecutor;

    private CameraCharacteristics cameraCharacteristics;
    private String cameraId;
    /**
     * The preview, analysis and JPEG sizes are chosen in openCamera from the camera's stream
     * configuration map. They stay null until then.
     */
    private Size previewSize;
    private Size analysisSize;
    private Size jpegSize;
    /**
     * Passed unchanged to the analyzer options whenever the analyzer is built, so it must be set
     * before initScanAnalyzer runs.
     */
    private int scanFormats;
    private LiveScanListener liveScanListener;
    private HmsScanAnalyzer scanAnalyzer;

    /**
     * The listener, file and quality of the one capture in flight. captureStill sets them, and a
     * successful save or notifyCaptureError clears them.
     */
    private CaptureListener captureListener;
    private File pendingCaptureFile;
    /**
     * Clamped to 1..100 by captureStill before it is cast to a byte for JPEG_QUALITY.
     */
    private int pendingJpegQuality = 90;
    /**
     * Read on the main, background and decode threads so that each stops its work once release()
     * has run.
     */
    private volatile boolean released;

    /**
     * Checked both when a frame arrives and again before a queued frame is decoded, so pausing
     * also drops a frame already waiting.
     */
    private volatile boolean decodePaused;
    /**
     * While set, startRepeatingSafely does nothing, so saves and error paths do not restart frames
     * that pausePreview stopped.
     */
    private volatile boolean previewPaused;
    /**
     * Allows one still capture at a time, and also makes analyzePreviewFrame skip frames while a
     * capture is pending.
     */
    private volatile boolean stillCaptureInProgress;
    /**
     * Read and written only by analyzePreviewFrame on the background thread, so it needs no
     * volatile.
     */
    private long lastAnalyzeTimeMs;
    /**
     * Guards against queuing a second decode task while one is already queued or running.
     */
    private final AtomicBoolean decodeLoopScheduled = new AtomicBoolean(false);
    /**
     * One-slot mailbox from the background thread to the decode thread. A newer frame replaces an
     * older one that has not yet been taken.
     */
    private volatile YuvFrameCopy pendingFrame;
    /**
     * The retry currently posted on mainHandler, or null when none is waiting.
     */
    private Runnable resumeRetryRunnable;
    /**
     * Set true in onConfigured and back to false in closeCamera.
     */
    private final AtomicBoolean sessionConfigured = new AtomicBoolean(false);
    /**
     * Scan-frame rectangle in container pixels, kept together with that container's size. It is
     * null when the caller passes null or an empty rect.
     */
    private Rect scanRoiInContainer;
    private int scanRoiContainerWidth;
    private int scanRoiContainerHeight;

    // Last known view size.
    private int lastViewWidth = 0;
    private int lastViewHeight = 0;
    // Preview crop metrics computed by configurePreviewTransform.
    private float previewRotatedWidth;
    private float previewRotatedHeight;
    private float previewCropScale = 1.0F;
    /**
     * Cover-scale factor from rotated preview pixels to view pixels, plus the margin in preview
     * pixels cropped off each side.
     */
    private float previewCropOffsetX;
    private float previewCropOffsetY;
    /**
     * Orientation in degrees from the camera characteristics, or 90 when the camera does not
     * report it.
     */
    private int sensorOrientation;
    private long lastDecodeDiagLogMs = 0L;
    private Runnable captureTimeoutRunnable;
    /**
     * Surface wrapping the TextureView's SurfaceTexture. It is kept so closeCamera can release it.
     */
    private Surface previewSurface;

    /**
     * Callbacks run on the main thread. The field holding the listener is cleared when it is used,
     * so an accepted capture gets at most one callback.
     */
    public interface CaptureListener {
        void onSuccess(String filePath);

        void onError(String message);
    }

    /**
     * Called on the main thread with the first result's original value and scan type. It fires
     * again for each later frame that decodes, so the same code can be reported repeatedly.
     */
    public interface LiveScanListener {
        void onScanResult(String content, int format);
    }

    /**
     * Resets the pause and release flags and creates the analyzer, the executor and the background
     * thread before installing the surface listener. Both open paths bind camera and reader
     * callbacks to backgroundHandler, so that handler must exist first.
     */
    public void start(Context context, TextureView textureView, int scanFormats,
                      LiveScanListener liveScanListener) {
        this.appContext = context.getApplicationContext();
        this.textureView = textureView;
        this.scanFormats = scanFormats;
        this.liveScanListener = liveScanListener;
        this.released = false;
        decodePaused = false;
        previewPaused = false;
        // Must follow the scanFormats assignment above, because the analyzer options read that
        // field.
        initScanAnalyzer();
        decodeExecutor = Executors.newSingleThreadExecutor();
        // Does nothing if a background thread already exists.
        startBackgroundThread();

        // Open the camera once the surface is ready; an already available surface is handled below.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface's reported size becomes the initial view size for the transform.
                openCamera(context, width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // A size change only recomputes the TextureView matrix; the camera is not
                // reopened.
                updatePreviewTransform(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself. The
                // camera stays open until release().
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        // When the surface already exists, no onSurfaceTextureAvailable call is made for it, so
        // the camera is opened here with the view's own size.
        if (textureView.isAvailable()) {
            openCamera(context, textureView.getWidth(), textureView.getHeight());
        }
    }

    /**
     * Only live decoding stops. Preview frames keep flowing, and still capture is unaffected.
     */
    public void setDecodePaused(boolean paused) {
        this.decodePaused = paused;
    }

    /**
     * 保存扫描框 ROI 及其所在容器尺寸。
     * @param containerWidth 与 ROI 坐标系一致的容器宽（px）
     */
    public void updateScanDecodeRoi(int containerWidth, int containerHeight, Rect roiInContainer) {
        // Negative sizes are clamped to 0.
        scanRoiContainerWidth = Math.max(0, containerWidth);
        scanRoiContainerHeight = Math.max(0, containerHeight);
        if (roiInContainer == null || roiInContainer.isEmpty()) {
            scanRoiInContainer = null;
        } else {
            // Copied so that the caller changing its Rect later does not alter the stored ROI.
            scanRoiInContainer = new Rect(roiInContainer);
        }
    }

    /**
     * Callable from any thread. The size is stored even when it is zero so that onConfigured can
     * use it later, while the matrix is only computed for a positive size and on the main thread.
     */
    public void updatePreviewTransform(int viewWidth, int viewHeight) {
        lastViewWidth = viewWidth;
        lastViewHeight = viewHeight;
        if (viewWidth > 0 && viewHeight > 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    configurePreviewTransform(viewWidth, viewHeight);
                }
            });
        }
    }

    /**
     * Stopping the repeating request halts both the preview and the analysis frames, because one
     * request targets both. Any pending resume retry is dropped so it cannot restart them.
     */
    public void pausePreview() {
        previewPaused = true;
        cancelResumeRetry();
        stopRepeatingSafely();
        Log.i(TAG, "pausePreview");
    }

    /**
     * Clears the pause flag before trying, because startRepeatingSafely refuses to run while
     * previewPaused is set.
     */
    public void resumePreview() {
        previewPaused = false;
        cancelResumeRetry();
        // 立即尝试一次，失败则启动重试
        if (!tryResumePreviewInternal()) {
            scheduleResumeRetry(1);
        }
    }

    /**
     * Returns true when nothing more needs doing, including after release, so that retries stop.
     * Returns false only while the session or the preview request builder does not exist yet.
     */
    private boolean tryResumePreviewInternal() {
        if (released) {
            Log.w(TAG, "resumePreview skipped: released");
            return true;
        }
        if (captureSession == null || previewRequestBuilder == null) {
            Log.w(TAG, "resumePreview skipped: session not ready");
            return false;
        }
        // The repeating request is only reissued when the session is configured and preview is not
        // paused.
        startRepeatingSafely();
        Log.i(TAG, "resumePreview");
        return true;
    }

    /**
     * Attempt n runs 150 ms after attempt n−1. If the immediate try at 0 ms fails, retries follow
     * at 150, 300 and 450 ms, and attempt 4 logs that retries are exhausted and stops.
     */
    private void scheduleResumeRetry(final int attempt) {
        if (attempt > RESUME_RETRY_MAX) {
            Log.w(TAG, "resumePreview retry exhausted");
            return;
        }
        resumeRetryRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so that a cancel from inside this run removes nothing and a
                // rescheduled retry gets a fresh reference.
                resumeRetryRunnable = null;
                // A pausePreview or release that happened while the retry waited wins over it.
                if (previewPaused || released) {
                    return;
                }
                Log.i(TAG, "resumePreview retry attempt=" + attempt);
                if (!tryResumePreviewInternal()) {
                    scheduleResumeRetry(attempt + 1);
                }
            }
        };
        mainHandler.postDelayed(resumeRetryRunnable, RESUME_RETRY_MS);
    }

    /**
     * Runs on the main thread, in step with the retries it removes.
     */
    private void cancelResumeRetry() {
        if (resumeRetryRunnable != null) {
            mainHandler.removeCallbacks(resumeRetryRunnable);
            resumeRetryRunnable = null;
        }
    }

    /**
     * A capture is refused with "Camera busy" after release or while one is in flight. Otherwise
     * the state is recorded, the timeout is armed and the request is built on the background
     * thread.
     */
    public void captureStill(File outputFile, int quality, CaptureListener listener) {
        if (released || stillCaptureInProgress) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError("Camera busy");
                    }
                });
            }
            return;
        }
        pendingCaptureFile = outputFile;
        // For example, 0 becomes 1 and 150 becomes 100, which keeps the value inside the byte
        // range used for JPEG_QUALITY.
        pendingJpegQuality = Math.max(1, Math.min(100, quality));
        captureListener = listener;
        stillCaptureInProgress = true;
        // Armed before the request is queued, so the timeout also covers a request that is never
        // issued.
        scheduleCaptureTimeout();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                captureStillInternal();
            }
        });
    }

    /**
     * The flag is set first so that work on other threads stops at its next check. The camera is
     * closed while the background thread is still alive, and that thread is stopped afterwards.
     */
    public void release() {
        released = true;
        cancelResumeRetry();
        cancelCaptureTimeout();
        // Dropping the queued frame makes a running decode loop find nothing left and exit.
        pendingFrame = null;
        if (decodeExecutor != null) {
            decodeExecutor.shutdownNow();
            decodeExecutor = null;
        }
        scanAnalyzer = null;
        closeCamera();
        stopBackgroundThread();
        liveScanListener = null;
        captureListener = null;
        Log.i(TAG, "release");
    }

    /**
     * Builds an analyzer restricted to scanFormats. It is called from start() and again from
     * decodeNv21 when the field is null.
     */
    private void initScanAnalyzer() {
        HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(scanFormats)
                .create();
        scanAnalyzer = new HmsScanAnalyzer(options);
    }

    // -------------------------------------------------------------------------
    // Orientation helpers
    // -------------------------------------------------------------------------

    /**
     * 获取当前 Display 旋转角度
     * @return 0, 90, 180, 270
     */
    private int getDisplayRotationDegrees() {
        // Called before start() means there is no context, and the rotation is treated as 0.
        if (appContext == null) return 0;
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null || wm.getDefaultDisplay() == null) return 0;
        // getRotation returns a Surface.ROTATION_* constant, not degrees, so the switch converts
        // it.
        int rotation = wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:  return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            case Surface.ROTATION_0:
            default:                   return 0;
        }
    }

    /**
     * 获取预览矩阵Display旋转角度
     * (sensorOrientation - displayRotation + ORIENTATION_CORRECTION_DEG + 360) % 360
     *
     * @return 旋转角度（0/90/180/270）
     */
    private int getPreviewRotationDegrees() {
        // Example: sensor 90 with display 0 gives (90 − 0 − 90 + 360) % 360 = 0; sensor 90 with
        // display 90 gives 270; sensor 270 with display 0 gives 180.
        int displayRotation = getDisplayRotationDegrees();
         return ((sensorOrientation - displayRotation + ORIENTATION_CORRECTION_DEG) + 360) % 360;
    }

    /**
     * 获取解码的Display旋转角度
     * 普通旋转：(sensorOrientation + displayRotation) % 360
     * 前置镜像：(sensorOrientation - displayRotation + 360) % 360
     *
     * @return 旋转角度（0/90/180/270）
     */
    private int getDecodeRotationDegrees() {
        // Recomputed for every frame, so a display rotation change takes effect on the next
        // decode. Example: a back camera with sensor 90 and display 0 gives 90; a front camera
        // with sensor 270 and display 90 gives (270 − 90 + 360) % 360 = 180.
        int displayRotation = getDisplayRotationDegrees();

        Integer lensFacing = cameraCharacteristics != null
                ? cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
                : null;

        int rotation;
        if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            // 前置摄像头：应用镜像修正
            rotation = (sensorOrientation - displayRotation + 360) % 360;
        } else {
            rotation = (sensorOrientation + displayRotation) % 360;
        }

        // Snaps odd sensor values down to a multiple of 90.
        return normalizeRotationQuarterTurns(rotation);
    }

    /**
     * Handles negative input and rounds down to quarter turns. For example, −90 becomes (−90 +
     * 360) % 360 = 270, and 100 becomes 90.
     */
    private static int normalizeRotationQuarterTurns(int degrees) {
        return ((degrees % 360) + 360) % 360 / 90 * 90;
    }

    // -------------------------------------------------------------------------
    // Preview transform — correct crop without stretching
    // -------------------------------------------------------------------------

    private void configurePreviewTransform(int viewWidth, int viewHeight) {
        // Does nothing until openCamera has chosen previewSize. It runs again on every size change
        // and once each session is configured.
        if (textureView == null || previewSize == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int displayRotation = getDisplayRotationDegrees();
        int rotation = getPreviewRotationDegrees();

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Buffer rect with swapped width/height, matching a 90/270 rotated preview.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // When the preview is turned a quarter, its width and height swap in view space, and the
        // crop metrics below use the swapped pair.
        if (rotation == 90 || rotation == 270) {
            previewRotatedWidth = previewSize.getHeight();
            previewRotatedHeight = previewSize.getWidth();
        } else {
            previewRotatedWidth = previewSize.getWidth();
            previewRotatedHeight = previewSize.getHeight();
        }

        // Cover scaling: the larger ratio fills the view and crops the overflow. Example: rotated
        // preview 1280×720 in a 1080×1920 view gives max(0.84375, 2.667) = 2.667, offsetX = (1280
        // − 1080/2.667)/2 = 437.5 and offsetY = (720 − 720)/2 = 0.
        float previewScale = Math.max(viewWidth / previewRotatedWidth,
                viewHeight / previewRotatedHeight);
        previewCropScale = previewScale;
        // The offsets are in preview pixels: half the part of each dimension that falls outside
        // the view after scaling.
        previewCropOffsetX = (previewRotatedWidth - (viewWidth / previewScale)) / 2f;
        previewCropOffsetY = (previewRotatedHeight - (viewHeight / previewScale)) / 2f;

        // The branch follows the display rotation, while the computed preview rotation only drives
        // the last branch.
        if (displayRotation == 90 || displayRotation == 270) {
            // Fill view first, then rotate around center with expanded scale.
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            // Maps the view rectangle onto the swapped buffer rectangle centered in the view,
            // which undoes the default stretch of the buffer to the view.
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Cover scale on the unswapped preview dimensions, applied about the view center.
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // displayRotation is in degrees: 90 turns the preview by -90 and 270 by 90.
            matrix.postRotate(displayRotation - 180, centerX, centerY);
        } else if (displayRotation == 180) {
            // 180° 旋转：先 scale 到目标尺寸，再 rotate 180°
            float scale = Math.max(
                    (float) viewWidth / previewRotatedWidth,
                    (float) viewHeight / previewRotatedHeight);
            // In this branch the matrix turns by a fixed 180 degrees after scaling, without the
            // rect-to-rect step.
            matrix.setScale(scale, scale, centerX, centerY);
            matrix.postRotate(180f, centerX, centerY);
        } else {
            // Fill the view, then apply the preview rotation.
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            // Display rotation 0 and any unexpected value land here, using the same centered swap
            // as the quarter-turn branch.
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) viewHeight / previewSize.getWidth(),
                    (float) viewWidth / previewSize.getHeight());
            matrix.postScale(scale, scale, centerX, centerY);
            // A zero rotation adds no turn to the matrix.
            if (rotation != 0) {
                matrix.postRotate(rotation, centerX, centerY);
            }
        }

        textureView.setTransform(matrix);
        Log.i(TAG, "previewTransform applied preview=" + previewSize.getWidth() + "x" + previewSize.getHeight()
                + " view=" + viewWidth + "x" + viewHeight
                + " displayRotation=" + displayRotation
                + " correction=" + ORIENTATION_CORRECTION_DEG
                + " previewRotation=" + rotation);
    }

    // -------------------------------------------------------------------------
    // Camera open / session
    // -------------------------------------------------------------------------

    private void openCamera(Context context, int viewWidth, int viewHeight) {
        // Stored so that onConfigured can apply the transform once the session exists, even if no
        // size change has arrived yet.
        lastViewWidth = viewWidth;
        lastViewHeight = viewHeight;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            // Open failures go through the capture error path. That always logs, and it reaches a
            // listener only if a capture is pending.
            notifyCaptureError("CameraManager unavailable");
            return;
        }
        try {
            // The first back-facing camera, or the first camera listed when none faces back.
            cameraId = chooseBackCameraId(manager);
            if (cameraId == null) {
                notifyCaptureError("No camera found");
                return;
            }
            cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
            Integer sensorOrientationValue = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = sensorOrientationValue != null ? sensorOrientationValue : 90;

            StreamConfigurationMap map = cameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                notifyCaptureError("Camera configuration unavailable");
                return;
            }

            // The SurfaceTexture size nearest in area to 1280×720 within the 640×480 to 1920×1080
            // bounds.
            previewSize = chooseStreamSize(
                    map.getOutputSizes(SurfaceTexture.class),
                    TARGET_STREAM_WIDTH, TARGET_STREAM_HEIGHT,
                    MIN_STREAM_WIDTH, MIN_STREAM_HEIGHT,
                    MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);
            // The smallest JPEG size within 1920×1080 that is at least half the preview in each
            // dimension. For a 1280×720 preview that means at least 640×360.
            jpegSize = chooseOptimalSize(
                    map.getOutputSizes(ImageFormat.JPEG),
                    previewSize.getWidth(), previewSize.getHeight(),
                    MAX_JPEG_WIDTH, MAX_JPEG_HEIGHT);
            // Chosen separately from the YUV sizes with the same rules, so it can differ from the
            // preview size.
            analysisSize = chooseStreamSize(
                    map.getOutputSizes(ImageFormat.YUV_420_888),
                    TARGET_STREAM_WIDTH, TARGET_STREAM_HEIGHT,
                    MIN_STREAM_WIDTH, MIN_STREAM_HEIGHT,
                    MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);
            Log.e(CAMERA_DEBUG_TAG, "stream preview=" + previewSize.getWidth() + "x" + previewSize.getHeight()
                    + " analysis=" + analysisSize.getWidth() + "x" + analysisSize.getHeight()
                    + " (view=" + viewWidth + "x" + viewHeight + ")");

            // acquireLatestImage in the listener drops older queued images, so three buffers are
            // enough to keep the stream from stalling.
            previewAnalysisReader = ImageReader.newInstance(
                    analysisSize.getWidth(), analysisSize.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            previewAnalysisReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    analyzePreviewFrame(reader);
                }
            }, backgroundHandler);

            // Listeners are bound to backgroundHandler, so saving happens off the main thread.
            stillCaptureReader = ImageReader.newInstance(
                    jpegSize.getWidth(), jpegSize.getHeight(),
                    ImageFormat.JPEG, 2);
            stillCaptureReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    saveStillCapture(reader);
                }
            }, backgroundHandler);

            // The permit is taken before openCamera and returned in each of onOpened,
            // onDisconnected and onError, or by closeCamera when release() comes first. If it
            // cannot be had within 2.5 s, the open is abandoned and reported.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                notifyCaptureError("Camera open timeout");
                return;
            }
            // Device callbacks run on the background thread, where createPreviewSession then runs
            // too.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // After release() the permit was already given back; a late device is closed.
                    if (released) {
                        camera.close();
                        return;
                    }
                    // The permit goes back before the device is stored, so a later closeCamera
                    // finds it available.
                    cameraOpenCloseLock.release();
                    cameraDevice = camera;
                    Log.i(TAG, "camera opened preview=" + previewSize
                            + " analysis=" + analysisSize
                            + " jpeg=" + jpegSize
                            + " sensorOrientation=" + sensorOrientation);
                    // Continues on the background thread to build the three-surface session.
                    createPreviewSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    cameraOpenCloseLock.release();
                    camera.close();
                    cameraDevice = null;
                    // After the device is closed, the error path cancels any capture in flight.
                    notifyCaptureError("Camera disconnected");
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    cameraOpenCloseLock.release();
                    camera.close();
                    cameraDevice = null;
                    notifyCaptureError("Camera open error: " + error);
                }
            }, backgroundHandler);
        } catch (Exception e) {
            Log.e(TAG, "openCamera error", e);
            notifyCaptureError("Camera open failed: " + e.getMessage());
        }
    }

    /**
     * Runs on the background thread from onOpened. It needs the device, a live SurfaceTexture and
     * both readers, which openCamera created before opening.
     */
    private void createPreviewSession() {
        if (cameraDevice == null || textureView == null || released) {
            return;
        }
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (texture == null) {
                notifyCaptureError("Preview surface unavailable");
                return;
            }
            // Makes the texture's buffers match the chosen stream size. The view matrix then
            // corrects the aspect and rotation.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface previewSurface = new Surface(texture);
            // Kept so closeCamera can release it.
            this.previewSurface = previewSurface;

            // All three outputs are declared now so a later still request can target the JPEG
            // reader without rebuilding the session.
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            surfaces.add(previewAnalysisReader.getSurface());
            surfaces.add(stillCaptureReader.getSurface());

            cameraDevice.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // A session configured after release, or after the device was lost, is
                            // ignored.
                            if (cameraDevice == null || released) {
                                return;
                            }
                            captureSession = session;
                            sessionConfigured.set(true);
                            try {
                                // The preview template's repeating request feeds both the
                                // TextureView and the analysis reader.
                                previewRequestBuilder = cameraDevice.createCaptureRequest(
                                        CameraDevice.TEMPLATE_PREVIEW);
                                previewRequestBuilder.addTarget(previewSurface);
                                previewRequestBuilder.addTarget(previewAnalysisReader.getSurface());
                                // Continuous-picture autofocus keeps refocusing on its own, so no
                                // trigger request is needed before a scan or a capture.
                                previewRequestBuilder.set(
                                        CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                applyTargetFpsRange(cameraCharacteristics, previewRequestBuilder);
                                // Starts frames unless pausePreview was called before the session
                                // became ready.
                                startRepeatingSafely();
                                // Falls back to the view's current size when no size has been
                                // recorded.
                                final int viewW = lastViewWidth > 0 ? lastViewWidth : textureView.getWidth();
                                final int viewH = lastViewHeight > 0 ? lastViewHeight : textureView.getHeight();
                                configurePreviewTransform(viewW, viewH);
                                Log.i(TAG, "preview session configured");
                            } catch (CameraAccessException e) {
                                Log.e(TAG, "preview request error", e);
                                notifyCaptureError("Preview start failed");
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            // Reported through the capture error path, so a pending capture fails
                            // with this message.
                            notifyCaptureError("Preview session configure failed");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "createPreviewSession error", e);
            notifyCaptureError("Preview session failed");
        }
    }

    /**
     * Does nothing while paused, before configuration, or after release. Failures such as a closed
     * session are only logged, so callers get no result.
     */
    private void startRepeatingSafely() {
        if (previewPaused || captureSession == null
                || previewRequestBuilder == null || released) {
            return;
        }
        try {
            captureSession.setRepeatingRequest(previewRequestBuilder.build(),
                    null, backgroundHandler);
        } catch (Exception e) {
            Log.e(TAG, "startRepeatingSafely error", e);
        }
    }

    /**
     * Failures are only logged, so pausePreview always completes.
     */
    private void stopRepeatingSafely() {
        if (captureSession == null) {
            return;
        }
        try {
            captureSession.stopRepeating();
        } catch (Exception e) {
            Log.e(TAG, "stopRepeatingSafely error", e);
        }
    }

    /**
     * Runs on the background thread. The JPEG arrives through the still reader's listener, so
     * onCaptureCompleted only logs, and the repeating preview request stays active while analysis
     * skips frames because a capture is in progress.
     */
    private void captureStillInternal() {
        if (cameraDevice == null || captureSession == null
                || stillCaptureReader == null || released) {
            // Ends the capture through the error path, which posts onError and clears the busy
            // flag.
            notifyCaptureError("Capture not ready");
            return;
        }
        try {
            CaptureRequest.Builder requestBuilder = cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_STILL_CAPTURE);
            requestBuilder.addTarget(stillCaptureReader.getSurface());
            requestBuilder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Safe as a byte because captureStill clamped the quality to 1..100.
            requestBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) pendingJpegQuality);
            captureSession.capture(requestBuilder.build(),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session,
                                                       CaptureRequest request,
                                                       TotalCaptureResult result) {
                            Log.i(TAG, "still capture completed");
                        }
                    }, backgroundHandler);
        } catch (Exception e) {
            Log.e(TAG, "captureStillInternal error", e);
            notifyCaptureError("Capture failed");
        }
    }

    // -------------------------------------------------------------------------
    // Analysis path.
    // Copy the frame, convert it to NV21, then decode the full frame.
    // -------------------------------------------------------------------------

    private static final class YuvFrameCopy {
        final int width;
        final int height;
        final byte[] y;
        final byte[] u;
        final byte[] v;
        final int yRowStride;
        final int yPixelStride;
        final int uRowStride;
        final int uPixelStride;
        final int vRowStride;
        final int vPixelStride;

        YuvFrameCopy(int width, int height, byte[] y, byte[] u, byte[] v,
                     int yRowStride, int yPixelStride, int uRowStride, int uPixelStride,
                     int vRowStride, int vPixelStride) {
            this.width = width;
            this.height = height;
            this.y = y;
            this.u = u;
            this.v = v;
            this.yRowStride = yRowStride;
            this.yPixelStride = yPixelStride;
            this.uRowStride = uRowStride;
            this.uPixelStride = uPixelStride;
            this.vRowStride = vRowStride;
            this.vPixelStride = vPixelStride;
        }
    }

    /**
     * Runs on the background thread. The finally block closes every acquired image, even a skipped
     * one, because the reader holds only three and would stop delivering frames once they are all
     * held.
     */
    private void analyzePreviewFrame(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            // Checked after acquiring, so frames are still consumed and released while decoding is
            // off.
            if (released || decodePaused || stillCaptureInProgress || liveScanListener == null) {
                return;
            }
            long now = System.currentTimeMillis();
            // Throttles the copy to one frame per 50 ms.
            if (now - lastAnalyzeTimeMs < ANALYZE_INTERVAL_MS) {
                return;
            }
            lastAnalyzeTimeMs = now;
            YuvFrameCopy frameCopy = copyYuv420888Image(image);
            if (frameCopy == null || decodeExecutor == null) {
                return;
            }
            // Replaces any frame the decode thread has not yet taken, so only the newest frame
            // waits.
            pendingFrame = frameCopy;
            scheduleDecodeLoop();
        } catch (Exception e) {
            Log.e(TAG, "analyzePreviewFrame error", e);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * The compare-and-set lets only one caller queue the loop, and later frames simply refill the
     * mailbox.
     */
    private void scheduleDecodeLoop() {
        if (decodeExecutor == null || released) {
            return;
        }
        if (decodeLoopScheduled.compareAndSet(false, true)) {
            decodeExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    runDecodeLoop();
                }
            });
        }
    }

    /**
     * Drains the mailbox until it is empty. The finally block clears the flag and then checks
     * again, because a frame posted after the loop saw null but before the flag cleared would
     * otherwise wait for the next arrival.
     */
    private void runDecodeLoop() {
        try {
            while (!released) {
                YuvFrameCopy frameCopy = pendingFrame;
                pendingFrame = null;
                if (frameCopy == null) {
                    break;
                }
                decodeFrame(frameCopy);
            }
        } catch (Exception e) {
            Log.e(TAG, "decode loop error", e);
        } finally {
            decodeLoopScheduled.set(false);
            if (pendingFrame != null && !released) {
                scheduleDecodeLoop();
            }
        }
    }

    /**
     * Decodes the whole frame with no crop. The buffer length is checked before and inside
     * decodeNv21, and only the first result is reported.
     */
    private void decodeFrame(YuvFrameCopy frameCopy) {
        if (released || decodePaused || liveScanListener == null) {
            return;
        }
        final int frameWidth = frameCopy.width;
        final int frameHeight = frameCopy.height;
        byte[] nv21Data = yuv420888CopyToNv21(frameCopy);
        if (nv21Data == null) {
            return;
        }
        if (!isValidNv21Buffer(nv21Data, frameWidth, frameHeight,
                "after yuv420888CopyToNv21")) {
            return;
        }

        int decodeRotation = getDecodeRotationDegrees();
        // The analysis and decode sizes are the same because the full frame is decoded, so the
        // crop flag is false.
        logDecodePathThrottled(frameWidth, frameHeight, frameWidth, frameHeight,
                decodeRotation, false);

        long decodeStartMs = System.currentTimeMillis();
        HmsScan[] results = decodeNv21(nv21Data, frameWidth, frameHeight,
                frameWidth, frameHeight, decodeRotation);
        long costMs = System.currentTimeMillis() - decodeStartMs;
        // Decodes over 300 ms are logged as warnings, and faster ones at info level.
        if (costMs > 300) {
            Log.w(TAG, "decode latency ms=" + costMs
                    + " size=" + frameWidth + "x" + frameHeight
                    + " rotation=" + decodeRotation);
        } else {
            Log.i(TAG, "decode latency ms=" + costMs
                    + " size=" + frameWidth + "x" + frameHeight
                    + " rotation=" + decodeRotation);
        }

        // A hit counts only when the first result exists and has a non-empty original value.
        if (results != null && results.length > 0
                && results[0] != null && results[0].getOriginalValue() != null
                && !results[0].getOriginalValue().isEmpty()) {

            final String text = results[0].getOriginalValue();
            final int format = results[0].getScanType();

            // 识别成功：非空内容
            Log.i(SCAN_RESULT_TAG, "识别成功，耗时=" + costMs + "ms，内容=" + text);


            // Checked again on the main thread, because release() may run between posting and
            // running.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released && liveScanListener != null) {
                        liveScanListener.onScanResult(text, format);
                    }
                }
            });
        } else {
            // 未识别
            Log.d(SCAN_RESULT_TAG, "未识别，耗时=" + costMs + "ms size=" + frameWidth + "x" + frameHeight);
        }
    }

    /**
     * Writes at most one summary every two seconds, using the time of the last write.
     */
    private void logDecodePathThrottled(int analysisW, int analysisH, int decodeW, int decodeH,
                                        int rotation, boolean cropUsed) {
        long now = System.currentTimeMillis();
        if (now - lastDecodeDiagLogMs < DECODE_DIAG_LOG_INTERVAL_MS) {
            return;
        }
        lastDecodeDiagLogMs = now;
        Log.e(CAMERA_DEBUG_TAG, "decode path=full"
                + " analysis=" + analysisW + "x" + analysisH
                + " decode=" + decodeW + "x" + decodeH
                + " rotation=" + rotation
                + " cropUsed=" + cropUsed
                + " displayRotation=" + getDisplayRotationDegrees()
                + " sensorOrientation=" + sensorOrientation);
    }

    /**
     * Full-size Y plus quarter-size V and U interleaved. For 1280×720 that is 921,600 + 460,800 =
     * 1,382,400 bytes.
     */
    private static int expectedNv21Length(int width, int height) {
        return width * height * 3 / 2;
    }

    /**
     * Logs the expected and actual NV21 lengths at error level on every decodeNv21 call, with no
     * throttle.
     */
    private void logCameraDebugCheck(byte[] nv21Data,
                                     int analysisWidth, int analysisHeight,
                                     int decodeWidth, int decodeHeight,
                                     int decodeRotation, boolean cropUsed) {
        int expectedLength = expectedNv21Length(decodeWidth, decodeHeight);
        Log.e(CAMERA_DEBUG_TAG, "========== NV21 DATA CHECK ==========");
        Log.e(CAMERA_DEBUG_TAG, "analysisSize=" + analysisWidth + "x" + analysisHeight
                + " decodeSize=" + decodeWidth + "x" + decodeHeight
                + " rotation=" + decodeRotation
                + " cropUsed=" + cropUsed);
        Log.e(CAMERA_DEBUG_TAG, "1. width = " + decodeWidth + ", height = " + decodeHeight);
        Log.e(CAMERA_DEBUG_TAG, "2. width * height = " + (decodeWidth * decodeHeight));
        Log.e(CAMERA_DEBUG_TAG, "3. Expected NV21 length = " + expectedLength);
        Log.e(CAMERA_DEBUG_TAG, "4. Actual nv21Data.length = " + nv21Data.length);
        Log.e(CAMERA_DEBUG_TAG, "5. Is width*height*3/2 == nv21Data.length ? "
                + (expectedLength == nv21Data.length));
        Log.e(CAMERA_DEBUG_TAG, "width=" + decodeWidth
                + ", height=" + decodeHeight
                + ", expected=" + expectedLength
                + ", actual=" + nv21Data.length
                + ", match=" + (expectedLength == nv21Data.length));
    }

    /**
     * Logs and returns false on a null buffer or a length mismatch, so the caller skips the
     * decode.
     */
    private boolean isValidNv21Buffer(byte[] nv21Data, int width, int height, String stage) {
        int expected = expectedNv21Length(width, height);
        if (nv21Data == null || nv21Data.length != expected) {
            Log.e(CAMERA_DEBUG_TAG, "Fatal: refuse decode at " + stage
                    + " expected=" + expected
                    + " actual=" + (nv21Data == null ? 0 : nv21Data.length)
                    + " width=" + width + " height=" + height);
            return false;
        }
        return true;
    }

    // Maps rotation degrees to the MLFrame quadrant value (0..3).
    private static int toMlFrameQuadrant(int rotationDegrees) {
        // Normalizing first means −90 becomes 270 and quadrant 3, and 450 becomes 90 and quadrant
        // 1.
        switch (normalizeRotationQuarterTurns(rotationDegrees)) {
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            case 0:
            default:
                return 0;
        }
    }

    /**
     * Returns null when there are fewer than three planes, and the frame is then skipped. Whole
     * buffers are copied, padding included, and the strides are kept so the converter can index
     * past the padding.
     */
    private static YuvFrameCopy copyYuv420888Image(Image image) {
        Image.Plane[] planes = image.getPlanes();
        if (planes.length < 3) {
            return null;
        }
        return new YuvFrameCopy(
                image.getWidth(),
                image.getHeight(),
                copyPlaneBuffer(planes[0].getBuffer()),
                copyPlaneBuffer(planes[1].getBuffer()),
                copyPlaneBuffer(planes[2].getBuffer()),
                planes[0].getRowStride(),
                planes[0].getPixelStride(),
                planes[1].getRowStride(),
                planes[1].getPixelStride(),
                planes[2].getRowStride(),
                planes[2].getPixelStride());
    }

    /**
     * A duplicate is used so the Image buffer's own position is left unchanged. Rewinding copies
     * from index 0 up to the limit.
     */
    private static byte[] copyPlaneBuffer(ByteBuffer source) {
        ByteBuffer duplicate = source.duplicate();
        ((Buffer) duplicate).rewind();
        byte[] data = new byte[duplicate.remaining()];
        duplicate.get(data);
        return data;
    }

    /**
     * Writes width×height luma bytes and then V,U pairs at half resolution, as NV21 expects. The
     * pixel strides handle both planar chroma (stride 1) and interleaved chroma (stride 2).
     * Example: 4×2 gives 8 Y bytes and 2 pairs, 12 in all.
     */
    private static byte[] yuv420888CopyToNv21(YuvFrameCopy frame) {
        int width = frame.width;
        int height = frame.height;
        int ySize = width * height;
        byte[] nv21 = new byte[ySize + (ySize / 2)];
        int offset = 0;

        for (int row = 0; row < height; row++) {
            // The row stride can exceed the width because of padding, so each row starts at row ×
            // stride and not at row × width.
            int srcRow = row * frame.yRowStride;
            for (int col = 0; col < width; col++) {
                int srcIndex = srcRow + (col * frame.yPixelStride);
                nv21[offset++] = frame.y[srcIndex];
            }
        }

        int uvHeight = height / 2;
        int uvWidth = width / 2;
        for (int row = 0; row < uvHeight; row++) {
            for (int col = 0; col < uvWidth; col++) {
                int uIndex = (row * frame.uRowStride) + (col * frame.uPixelStride);
                int vIndex = (row * frame.vRowStride) + (col * frame.vPixelStride);
                // NV21 stores V before U in each chroma pair.
                nv21[offset++] = frame.v[vIndex];
                nv21[offset++] = frame.u[uIndex];
            }
        }
        return nv21;
    }

    /**
     * Builds an NV21 frame with the rotation given as a quadrant and runs the analyzer. It returns
     * null on an invalid buffer, no results, a null first result or any exception, and otherwise
     * returns all results in SparseArray order.
     */
    private HmsScan[] decodeNv21(byte[] nv21Data,
                                 int analysisWidth, int analysisHeight,
                                 int decodeWidth, int decodeHeight,
                                 int decodeRotation) {
        logCameraDebugCheck(nv21Data, analysisWidth, analysisHeight, decodeWidth,
                decodeHeight, decodeRotation, false);
        if (!isValidNv21Buffer(nv21Data, decodeWidth, decodeHeight, "before analyseFrame")) {
            return null;
        }
        try {
            // The analyzer is rebuilt on demand when its field is null.
            if (scanAnalyzer == null) {
                initScanAnalyzer();
            }
            MLFrame frame =
                    MLFrame.fromByteArray(
                            nv21Data,
                            new MLFrame.Property.Creator()
                                    .setFormatType(ImageFormat.NV21)
                                    .setWidth(decodeWidth)
                                    .setHeight(decodeHeight)
                                    .setQuadrant(toMlFrameQuadrant(decodeRotation))
                                    .create()
                    );
            SparseArray<HmsScan> results = scanAnalyzer.analyseFrame(frame);

            if (results == null || results.size() <= 0 || results.valueAt(0) == null) {
                return null;
            }
            HmsScan[] scans = new HmsScan[results.size()];
            for (int i = 0; i < results.size(); i++) {
                scans[i] = results.valueAt(i);
            }
            return scans;
        } catch (Exception e) {
            Log.e(TAG, "decodeNv21 error", e);
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Still capture
    // -------------------------------------------------------------------------

    private void saveStillCapture(ImageReader reader) {
        // Runs on the background thread when a JPEG is ready. On success it clears the capture
        // state, posts onSuccess and reissues the repeating request. If no file is pending, for
        // example after the timeout fired, it reports "Empty capture image".
        Image image = null;
        FileOutputStream output = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null || pendingCaptureFile == null) {
                notifyCaptureError("Empty capture image");
                return;
            }
            // A JPEG Image has a single plane holding the whole compressed file, so these bytes
            // are written out unchanged.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            output = new FileOutputStream(pendingCaptureFile);
            output.write(bytes);
            output.flush();
            final String path = pendingCaptureFile.getAbsolutePath();
            Log.i(TAG, "saveStillCapture ok path=" + path);
            // The timeout is cancelled before the busy flag clears, so it cannot report an error
            // for a capture that succeeded.
            cancelCaptureTimeout();
            stillCaptureInProgress = false;
            // Taken into a local before the field is cleared, so the posted runnable calls the
            // listener of this capture.
            final CaptureListener listener = captureListener;
            captureListener = null;
            pendingCaptureFile = null;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSuccess(path);
                    }
                }
            });
            // Restarts frames in case an earlier error path had stopped them. It stays a no-op
            // while preview is paused.
            startRepeatingSafely();
        } catch (Exception e) {
            Log.e(TAG, "saveStillCapture error", e);
            notifyCaptureError("Save image failed");
        } finally {
            // The image is closed and the stream closed on success and on failure alike. A failure
            // to close the stream is ignored.
            if (image != null) {
                image.close();
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Discards the latest frame of the reader.
    private void drainReader(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image != null) {
            image.close();
        }
    }

    // -------------------------------------------------------------------------
    // Capture timeout and teardown
    // -------------------------------------------------------------------------

    private void scheduleCaptureTimeout() {
        // Cancelling first keeps only one timeout pending at a time.
        cancelCaptureTimeout();
        captureTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Fires only if the capture is still pending and the controller is still live.
                if (stillCaptureInProgress && !released) {
                    notifyCaptureError("Capture timeout");
                }
            }
        };
        mainHandler.postDelayed(captureTimeoutRunnable, CAPTURE_TIMEOUT_MS);
    }

    private void cancelCaptureTimeout() {
        if (captureTimeoutRunnable != null) {
            mainHandler.removeCallbacks(captureTimeoutRunnable);
            captureTimeoutRunnable = null;
        }
    }

    private void notifyCaptureError(final String message) {
        // Shared failure path. It logs, cancels the timeout and clears the capture state so the
        // next captureStill is accepted, posts onError only if a capture listener was pending, and
        // then tries to restart the repeating request.
        Log.e(TAG, message);
        cancelCaptureTimeout();
        stillCaptureInProgress = false;
        final CaptureListener listener = captureListener;
        captureListener = null;
        pendingCaptureFile = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(message);
                }
            }
        });
        // Restores frames after a failed capture unless preview is paused or no session exists.
        startRepeatingSafely();
    }

    private void closeCamera() {
        // The session is closed before the device and the readers after the device, each in its
        // own try so one failure does not skip the rest. Returning a held permit covers release()
        // arriving while an open is still pending.
        sessionConfigured.set(false);
        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "close session error", e);
        }
        try {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "close device error", e);
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        try {
            if (previewAnalysisReader != null) {
                previewAnalysisReader.close();
                previewAnalysisReader = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "close analysis reader error", e);
        }
        try {
            if (stillCaptureReader != null) {
                stillCaptureReader.close();
                stillCaptureReader = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "close jpeg reader error", e);
        }
        // Checked so the permit count never exceeds one.
        if (cameraOpenCloseLock.availablePermits() == 0) {
            cameraOpenCloseLock.release();
        }
    }

    private void startBackgroundThread() {
        // Does nothing if a thread already exists, so start() can call it again.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread(TAG);
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    private void stopBackgroundThread() {
        // quitSafely lets messages that are already due run. The join waits at most 500 ms, and an
        // interruption is restored on the calling thread.
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    // -------------------------------------------------------------------------
    // Camera selection and sizing
    // -------------------------------------------------------------------------

    private static String chooseBackCameraId(CameraManager manager) throws CameraAccessException {
        // Returns the first back-facing camera in id order.
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        // Returns null only when the device lists no cameras.
        String[] ids = manager.getCameraIdList();
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * Keeps sizes within the bounds and picks the one nearest the target area, preferring the
     * smaller on a tie. Example: from 1920×1080, 960×720 and 640×480, the differences from 921,600
     * are 1,152,000, 230,400 and 614,400, so 960×720 wins. With nothing in bounds, the largest
     * size is returned.
     */
    private static Size chooseStreamSize(Size[] choices, int targetWidth, int targetHeight,
                                         int minWidth, int minHeight, int maxWidth, int maxHeight) {
        // With no choices, a synthetic size comes from clamping the target into the bounds:
        // min(max(640,1280),1920) = 1280 and min(max(480,720),1080) = 720.
        if (choices == null || choices.length == 0) {
            // 保证兜底结果也不低于 min
            return new Size(Math.min(Math.max(minWidth, targetWidth), maxWidth),
                    Math.min(Math.max(minHeight, targetHeight), maxHeight));
        }
        List<Size> optimal = new ArrayList<>();
        for (Size option : choices) {
            // 最小/最大分辨率约束
            if (option.getWidth() >= minWidth &&
                    option.getHeight() >= minHeight &&
                    option.getWidth() <= maxWidth &&
                    option.getHeight() <= maxHeight) {
                optimal.add(option);
            }
        }
        if (optimal.isEmpty()) {
            // 没有满足约束的 size，取最大可用尺寸做降级
            Size fallback = Collections.max(Arrays.asList(choices), new CompareSizesByArea());
            Log.e(CAMERA_DEBUG_TAG, "chooseStreamSize fallback largest=" + fallback
                    + " (no size >= " + minWidth + "x" + minHeight + ")");
            return fallback;
        }
        // 选最接近目标分辨率的尺寸；差值相同时取面积更小的那个
        Size best = null;
        long bestDiff = Long.MAX_VALUE;
        long targetArea = (long) targetWidth * targetHeight;
        for (Size option : optimal) {
            long area = (long) option.getWidth() * option.getHeight();
            long diff = Math.abs(area - targetArea);
            // A tie in difference goes to the smaller area, so a size under the target wins over
            // one equally far above it.
            if (best == null || diff < bestDiff
                    || (diff == bestDiff && area < (long) best.getWidth() * best.getHeight())) {
                best = option;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Returns the smallest size within the maximum that is at least half the requested width and
     * height. Example: for 1280×720 and the choices 4000×3000, 1920×1080 and 640×480, the result
     * is 640×480. With none qualifying it returns the largest choice, and with no choices it
     * returns the maximum.
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height,
                                          int maxWidth, int maxHeight) {
        if (choices == null || choices.length == 0) {
            return new Size(maxWidth, maxHeight);
        }
        List<Size> optimal = new ArrayList<>();
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth
                    && option.getHeight() <= maxHeight
                    && option.getWidth() >= width / 2
                    && option.getHeight() >= height / 2) {
                optimal.add(option);
            }
        }
        if (!optimal.isEmpty()) {
            return Collections.min(optimal, new CompareSizesByArea());
        }
        return Collections.max(Arrays.asList(choices), new CompareSizesByArea());
    }

    /**
     * Prefers a fixed 30 fps range and otherwise takes the first range reaching 30. Example: from
     * [15,30] and [30,30] it picks [30,30]; from [15,30] and [24,60] it picks [15,30]. With
     * neither, the request keeps its default.
     */
    private static void applyTargetFpsRange(CameraCharacteristics characteristics,
                                            CaptureRequest.Builder builder) {
        if (characteristics == null || builder == null) {
            return;
        }
        Range<Integer>[] ranges = characteristics.get(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges == null || ranges.length == 0) {
            return;
        }
        Range<Integer> preferred = null;
        Range<Integer> fallback = null;
        for (Range<Integer> range : ranges) {
            // Both bounds must equal 30, so only a fixed [30,30] range matches and ends the
            // search.
            if (range.getLower() >= 30 && range.getUpper() <= 30) {
                preferred = range;
                break;
            }
            if (range.getUpper() >= 30 && fallback == null) {
                fallback = range;
            }
        }
        Range<Integer> selected = preferred != null ? preferred : fallback;
        if (selected != null) {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, selected);
            Log.i(TAG, "target fps range=" + selected);
        }
    }

    /**
     * Area products are computed in long so large sizes cannot overflow int, and signum reduces
     * the difference to −1, 0 or 1.
     */
    private static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum(
                    (long) lhs.getWidth() * lhs.getHeight()
                            - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
