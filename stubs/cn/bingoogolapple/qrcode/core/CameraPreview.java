package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Stand-in for the modified BGAQRCode's CameraPreview (cn.bingoogolapple is not served): the
 * SurfaceView that shows QRCodeView's camera, turned upright for the screen, at the size given by
 * setPreviewSize (or its layout's size before that).
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /** The size this view takes, in pixels. */
    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        requestLayout();
    }

    /** Starts the preview of camera, or stops the current one when camera is null. */
    void setCamera(Camera camera) {
        if (mCamera != null && camera == null) {
            try {
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                Log.w(TAG, "stopPreview failed", e);
            }
        }
        mCamera = camera;
        if (camera != null) {
            camera.setDisplayOrientation(displayOrientation());
            startPreview();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mPreviewWidth > 0 && mPreviewHeight > 0) {
            setMeasuredDimension(mPreviewWidth, mPreviewHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /** The preview goes on the surface once it exists; frames flow either way. */
    private void startPreview() {
        try {
            SurfaceHolder holder = getHolder();
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                mCamera.setPreviewDisplay(holder);
            }
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "startPreview failed", e);
        }
    }

    /** Degrees clockwise that turn the camera's image upright (camera 0 taken as the back one). */
    private int displayOrientation() {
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
}
