/*
 * Shows a camera barcode-scanning overlay on top of a Cordova web view and sends what it reads
 * back through a Cordova callback. show hops to the UI thread, and doShow attaches the inflated
 * view to the activity content, placed relative to the web view. Then
 * waitForLayoutThenStartPreview, startCameraPreviewWhenReady and the surface callback lead to
 * startCameraPreviewInternal. Results arrive through the delegate and are posted to the main
 * thread: one-shot mode sends a final result and pauses, while continuous mode keeps the callback
 * open and restarts recognition after a delay. pauseOverlay hides the view but leaves the camera
 * running, destroy tears everything down, and the shared isHiding flag defers show calls that
 * arrive during a hide.
 */
package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.CameraPreview;
import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.jalbebex.appUniverse.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanProvider implements QRCodeView.Delegate {

	private static final String TAG = "ScanProvider";
	private static final String PARAM_LOG = "QrcodeScanParam";

	/**
	 * Delay before recognition restarts after a continuous-mode hit; scheduling again cancels the
	 * pending run, so only one is queued at a time.
	 */
	private static final int CONTINUE_RESTART_DELAY_MS = 250;

	/**
	 * A show that arrives during a hide gets one retry after this delay; if the hide is still
	 * running then, the show fails.
	 */
	private static final int SHOW_RETRY_DELAY_MS = 50;

	private final Activity mActivity;
	private final CordovaInterface cordova;
	private final CordovaWebView mWebView;
	/**
	 * Delegate callbacks and deferred steps are posted here, so the state flags are changed on the
	 * main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private CallbackContext mCallbackContext;
	private BeepManager beepManager;
	private FrameLayout mScanView;
	private HuaweiView mQrCodeView;
	private OnReleaseListener onReleaseListener;
	private ViewGroup overlayParent;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private SurfaceView previewSurfaceView;
	private SurfaceHolder.Callback previewSurfaceCallback;
	private Runnable continueRestartRunnable;

	private int mWidth;
	private int mHeight;

	private boolean isVibrate;
	private boolean isContinue;
	private boolean disableBeep;

	/** 扫码页是否已暂停（隐藏但未销毁） */
	private boolean isOverlayPaused;

	/**
	 * Set only after startCamera and startSpotAndShowRect both return without throwing;
	 * surfaceDestroyed, releaseCameraForOtherScan, onStop and destroy clear it.
	 */
	private boolean cameraPreviewStarted;

	/** 相机和扫码动画等底层资源是否已完全释放 */
	private volatile boolean isCameraReleased = true;

	/** 正在隐藏中，阻止 hide/show 交错 */
	private volatile boolean isHiding;

	/** 正在启动相机预览，防止重复启动 */
	private boolean isStartingPreview;

	/** hide 期间到达的 show 请求 */
	private boolean hasPendingShow;
	/**
	 * Coordinates of the deferred show; a later show in the same hide overwrites them, so only the
	 * last request is used.
	 */
	private int pendingLeft;
	private int pendingRight;
	private int pendingTop;

	/**
	 * Preview size last pushed to the camera preview; zero forces setPreviewSize on the next
	 * start, because any real size differs from it.
	 */
	private int lastPreviewWidth;
	private int lastPreviewHeight;
	/**
	 * Duplicate filter for continuous mode, reset by prepareForNewScan on every show.
	 */
	private String lastScanResult = null;
	private long lastScanTime = 0;

	public interface OnReleaseListener {
		/** 扫码页释放后回调 */
		void onReleased();
	}

	/**
	 * Inflates the scan layout once and keeps it detached; doShow attaches it later.
	 */
	public ScanProvider(CordovaInterface cordovaInter, CordovaWebView webview, CallbackContext callbackContext) {
		mActivity = cordovaInter.getActivity();
		cordova = cordovaInter;
		mCallbackContext = callbackContext;
		mScanView = (FrameLayout) mActivity.getLayoutInflater().inflate(R.layout.scan_view, null);
		mQrCodeView = mScanView.findViewById(R.id.scanView);
		mWebView = webview;
	}

	void setCallbackContext(CallbackContext callbackContext) {
		this.mCallbackContext = callbackContext;
	}

	void setOnReleaseListener(OnReleaseListener listener) {
		this.onReleaseListener = listener;
	}

	boolean isCameraReleased() {
		return isCameraReleased;
	}

	/**
	 * True only while the view is attached, visible, not paused and not in the middle of a hide.
	 */
	boolean isOverlayActive() {
		return mScanView != null
				&& mScanView.getParent() != null
				&& mScanView.getVisibility() == View.VISIBLE
				&& !isOverlayPaused
				&& !isHiding;
	}

	boolean isOverlayPaused() {
		return isOverlayPaused;
	}

	/**
	 * 释放扫码相机（不销毁整个 overlay / HuaweiView）
	 */
	void releaseCameraForOtherScan() {
		// With no view there is nothing to stop, but the flags are still set so callers see a
		// released camera.
		if (mQrCodeView == null) {
			isCameraReleased = true;
			cameraPreviewStarted = false;
			return;
		}
		// Each stop call is wrapped on its own, so a failing stopSpot still lets stopCamera run.
		try {
			mQrCodeView.stopSpot();
		} catch (Exception e) {
			Log.w(TAG, "releaseCamera stopSpot failed", e);
		}
		try {
			mQrCodeView.stopCamera();
		} catch (Exception e) {
			Log.w(TAG, "releaseCamera stopCamera failed", e);
		}
		cameraPreviewStarted = false;
		isCameraReleased = true;
		// Zeroed so the next start applies the preview size again.
		lastPreviewWidth = 0;
		lastPreviewHeight = 0;
		Log.i(PARAM_LOG, "ScanProvider|releaseCameraForOtherScan");
	}

	private void notifyShowFailed(String reason) {
		Log.e(PARAM_LOG, "ScanProvider|showFailed|" + reason);
		if (mCallbackContext != null) {
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, reason);
			// Not keeping the callback ends the JS call with this error.
			result.setKeepCallback(false);
			mCallbackContext.sendPluginResult(result);
		}
	}

	private void prepareForNewScan() {
		lastScanResult = null;
		lastScanTime = 0;
	}

	@Override
	public void onScanQRCodeSuccess(String result, int type) {
		// The delegate may be called off the main thread; posting keeps result handling in order
		// with show and hide.
		mMainHandler.post(() -> handleScanSuccess(result, type));
	}

	private void handleScanSuccess(String result, int type) {
		Log.i(PARAM_LOG, "ScanProvider|scanSuccess|result=" + result + " isContinue=" + isContinue);

		// Takes the type recorded by the view and treats 0 as unknown, falling back to the type
		// passed by the delegate.
		int resultType = mQrCodeView != null ? mQrCodeView.getLastScanType() : type;
		if (resultType == 0) {
			resultType = type;
		}

		if (!isContinue) {
			playSoundOrVibrate();
			final int finalType = resultType;
			// One-shot: pauseOverlay runs at once here because this is the UI thread, so the
			// result is sent after the view is hidden, then the release listener fires. The camera
			// keeps running.
			pauseOverlay(() -> {
				onceScan(result, finalType);
				notifyReleased();
			});
		} else {
			// Continuous: the result may be sent, and recognition is restarted after
			// CONTINUE_RESTART_DELAY_MS either way.
			continueScan(result, resultType);
			scheduleContinueRestart();
		}
	}

	private void scheduleContinueRestart() {
		cancelContinueRestart();
		continueRestartRunnable = new Runnable() {
			@Override
			public void run() {
				// The reference is cleared first so a later cancel does nothing; the run is
				// skipped if continuous mode ended or the overlay was hidden while it waited.
				continueRestartRunnable = null;
				if (mQrCodeView == null || !isContinue || isHiding || isOverlayPaused) {
					return;
				}
				try {
					mQrCodeView.stopSpot();
					mQrCodeView.startSpotAndShowRect();
				} catch (Exception e) {
					Log.w(TAG, "continue restart failed", e);
				}
			}
		};
		mMainHandler.postDelayed(continueRestartRunnable, CONTINUE_RESTART_DELAY_MS);
	}

	private void cancelContinueRestart() {
		if (continueRestartRunnable != null) {
			mMainHandler.removeCallbacks(continueRestartRunnable);
			continueRestartRunnable = null;
		}
	}

	@Override
	public void onCameraAmbientBrightnessChanged(boolean isDark) {
		if (mQrCodeView == null) {
			return;
		}
		String tipText = mQrCodeView.getScanBoxView().getTipText();
		// The dim-light suffix is appended once; on removal the tip is cut at its first
		// occurrence, which also drops any text after it.
		String ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
		if (isDark) {
			if (!tipText.contains(ambientBrightnessTip)) {
				mQrCodeView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
			}
		} else {
			if (tipText.contains(ambientBrightnessTip)) {
				tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
				mQrCodeView.getScanBoxView().setTipText(tipText);
			}
		}
	}

	@Override
	public void onScanQRCodeOpenCameraError() {
		mMainHandler.post(() -> {
			Log.e(TAG, "camera open error, isContinue=" + isContinue
					+ ", previewStarted=" + cameraPreviewStarted);

			// In continuous mode with a running preview, the error is treated as passing: a
			// recognition restart is scheduled and no error is sent.
			if (isContinue && cameraPreviewStarted && !isHiding && !isOverlayPaused && mQrCodeView != null) {
				scheduleContinueRestart();
				return;
			}

			// Otherwise the JS call ends with an error, the overlay pauses and the release
			// listener fires.
			if (mCallbackContext != null) {
				PluginResult result = new PluginResult(PluginResult.Status.ERROR, "相机打开失败");
				result.setKeepCallback(false);
				mCallbackContext.sendPluginResult(result);
			}
			pauseOverlay(this::notifyReleased);
		});
	}

	/**
	 * Call before show; this size sets the overlay size, the scan box and the preview size.
	 */
	void setSize(int w, int h) {
		mWidth = w;
		mHeight = h;
	}

	/**
	 * If a hide is running, the request is stored and checked once after SHOW_RETRY_DELAY_MS: it
	 * runs if the hide has finished and fails otherwise.
	 */
	void show(final int x, final int right, final int top) {
		cordova.getActivity().runOnUiThread(() -> {
			if (isHiding) {
				pendingLeft = x;
				pendingRight = right;
				pendingTop = top;
				hasPendingShow = true;
				mMainHandler.postDelayed(() -> {
					if (hasPendingShow && !isHiding) {
						hasPendingShow = false;
						doShow(pendingLeft, pendingRight, pendingTop);
					} else if (hasPendingShow) {
						hasPendingShow = false;
						notifyShowFailed("扫码视图启动失败");
					}
				}, SHOW_RETRY_DELAY_MS);
				return;
			}
			doShow(x, right, top);
		});
	}

	private void doShow(final int x, final int right, final int top) {
		if (isHiding || mQrCodeView == null || mScanView == null) {
			notifyShowFailed("扫码视图启动失败");
			return;
		}
		if (mActivity.isFinishing()) {
			notifyShowFailed("扫码视图启动失败");
			return;
		}

		// Clears the duplicate filter so the code from the last session is reported again.
		prepareForNewScan();

		// A paused overlay that is still attached is reused: with a live preview only recognition
		// restarts; otherwise relaunch waits for layout and starts the camera.
		if (isOverlayPaused && mScanView.getParent() != null) {
			if (cameraPreviewStarted) {
				resumeOverlay(x, top);
			} else {
				relaunchOverlay(x, top);
			}
			return;
		}

		// Fresh attach: drops a listener and surface callback left from an earlier session.
		removeLayoutListener();
		clearPreviewSurfaceCallback();

		isOverlayPaused = false;
		isCameraReleased = false;
		configureScanBox();
		mQrCodeView.setDelegate(this);
		mScanView.setBackgroundColor(0x00000000);
		mScanView.setTranslationY(0);

		// Only SystemWebView is supported; any other view goes down the camera-error path, which
		// ends the call and pauses.
		if (!(mWebView.getView() instanceof SystemWebView)) {
			onScanQRCodeOpenCameraError();
			return;
		}

		FrameLayout.LayoutParams lp = buildOverlayParams(x, top);
		if (lp == null) {
			onScanQRCodeOpenCameraError();
			return;
		}

		// A view can have only one parent, so it is detached before being added to the content
		// view.
		if (mScanView.getParent() instanceof ViewGroup) {
			((ViewGroup) mScanView.getParent()).removeView(mScanView);
		}

		// buildOverlayParams, called just above, has set overlayParent.
		overlayParent.addView(mScanView, lp);
		mScanView.setVisibility(View.VISIBLE);
		mScanView.bringToFront();
		mScanView.requestLayout();

		Log.i(PARAM_LOG, "ScanProvider|overlay|x=" + lp.leftMargin + " y=" + lp.topMargin
				+ " size=" + mWidth + "x" + mHeight + " isContinue=" + isContinue);

		// The camera start waits for a layout pass so the view has its real size first.
		waitForLayoutThenStartPreview();
	}

	/**
	 * Same steps as resumeOverlay, but used when the preview is not running, so the camera must
	 * start after layout.
	 */
	private void relaunchOverlay(final int x, final int top) {
		configureScanBox();
		FrameLayout.LayoutParams lp = buildOverlayParams(x, top);
		if (lp == null) {
			onScanQRCodeOpenCameraError();
			return;
		}
		mScanView.setLayoutParams(lp);
		mScanView.setVisibility(View.VISIBLE);
		mScanView.bringToFront();
		mQrCodeView.setDelegate(this);
		isOverlayPaused = false;
		isCameraReleased = false;
		Log.i(PARAM_LOG, "ScanProvider|relaunchOverlay|needStartCamera=true");
		waitForLayoutThenStartPreview();
	}

	/**
	 * The camera is still running, so only recognition restarts; if that throws, the flag is
	 * cleared and a full start runs instead.
	 */
	private void resumeOverlay(final int x, final int top) {
		configureScanBox();
		FrameLayout.LayoutParams lp = buildOverlayParams(x, top);
		if (lp == null) {
			onScanQRCodeOpenCameraError();
			return;
		}
		mScanView.setLayoutParams(lp);
		mScanView.setVisibility(View.VISIBLE);
		mScanView.bringToFront();
		mQrCodeView.setDelegate(this);
		isOverlayPaused = false;
		isCameraReleased = false;
		Log.i(PARAM_LOG, "ScanProvider|resumeOverlay|cameraPreviewStarted=" + cameraPreviewStarted);
		try {
			mQrCodeView.startSpotAndShowRect();
		} catch (Exception e) {
			Log.w(TAG, "resumeOverlay startSpot failed", e);
			cameraPreviewStarted = false;
			waitForLayoutThenStartPreview();
		}
	}

	private void configureScanBox() {
		mQrCodeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Square scan box at 60% of the shorter side, centred vertically; for 400x600, the side is
		// 240 and topOffset is (600-240)/2 = 180.
		int rectSize = (int) (Math.min(mWidth, mHeight) * 0.6D);
		mQrCodeView.getScanBoxView().setRectHeight(rectSize);
		mQrCodeView.getScanBoxView().setRectWidth(rectSize);
		int topOffset = (mHeight - rectSize) / 2;
		mQrCodeView.getScanBoxView().setTopOffset(topOffset);
		mQrCodeView.setType(BarcodeType.ALL, 1);
		BGAQRCodeUtil.setDebug(false);
	}

	/**
	 * Margins are the web view's screen position plus the offsets given; a web view at (0,80) with
	 * x=20 and top=100 gives margins 20 and 180. Also records the content view as overlayParent.
	 */
	private FrameLayout.LayoutParams buildOverlayParams(int x, int top) {
		if (!(mWebView.getView() instanceof SystemWebView)) {
			return null;
		}
		SystemWebView webView = (SystemWebView) mWebView.getView();
		int[] location = new int[2];
		webView.getLocationOnScreen(location);
		ViewGroup content = mActivity.findViewById(android.R.id.content);
		if (content == null) {
			return null;
		}
		overlayParent = content;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mWidth, mHeight);
		lp.leftMargin = location[0] + x;
		lp.topMargin = location[1] + top;
		return lp;
	}

	private void waitForLayoutThenStartPreview() {
		removeLayoutListener();
		// One-shot listener: it removes itself on the first layout and then starts the preview
		// only if the overlay is still wanted.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				removeLayoutListener();
				if (isHiding || isOverlayPaused || mQrCodeView == null) {
					return;
				}
				Log.i(PARAM_LOG, "ScanProvider|layoutReady");
				startCameraPreviewWhenReady();
			}
		};
		mScanView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	private void removeLayoutListener() {
		if (layoutListener != null && mScanView != null) {
			ViewTreeObserver observer = mScanView.getViewTreeObserver();
			if (observer.isAlive()) {
				// The shorter removal method exists from API 16; older versions use the older
				// name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					observer.removeOnGlobalLayoutListener(layoutListener);
				} else {
					observer.removeGlobalOnLayoutListener(layoutListener);
				}
			}
			layoutListener = null;
		}
	}

	private void clearPreviewSurfaceCallback() {
		if (previewSurfaceView != null && previewSurfaceCallback != null) {
			try {
				previewSurfaceView.getHolder().removeCallback(previewSurfaceCallback);
			} catch (Exception e) {
				Log.w(TAG, "removeCallback failed", e);
			}
		}
		// References are cleared even when removal threw.
		previewSurfaceCallback = null;
		previewSurfaceView = null;
	}

	private void startCameraPreviewWhenReady() {
		if (isHiding || isOverlayPaused || mQrCodeView == null) {
			return;
		}
		if (cameraPreviewStarted) {
			return;
		}

		// A preview that is not a SurfaceView has no surface to wait for, so it starts at once.
		CameraPreview preview = mQrCodeView.getCameraPreview();
		if (!(preview instanceof SurfaceView)) {
			startCameraPreviewInternal();
			return;
		}

		SurfaceView sv = (SurfaceView) preview;
		// Puts the preview surface above other surface views in the window, though still behind
		// the window itself.
		sv.setZOrderMediaOverlay(true);

		// The callback is already registered and the surface is valid, so surfaceCreated will not
		// fire again; start now.
		if (previewSurfaceView == sv && previewSurfaceCallback != null
				&& sv.getHolder() != null && sv.getHolder().getSurface() != null
				&& sv.getHolder().getSurface().isValid()) {
			Log.i(PARAM_LOG, "ScanProvider|surfaceAlreadyValid");
			startCameraPreviewInternal();
			return;
		}

		// Otherwise register a new callback; the start happens in surfaceCreated.
		clearPreviewSurfaceCallback();
		previewSurfaceView = sv;
		previewSurfaceCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.i(PARAM_LOG, "ScanProvider|surfaceCreated");
				if (!isHiding && !isOverlayPaused && mQrCodeView != null) {
					startCameraPreviewInternal();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.i(PARAM_LOG, "ScanProvider|surfaceDestroyed");
				// Once the surface is gone the preview is treated as stopped, so the next show or
				// resume starts the camera again.
				cameraPreviewStarted = false;
				isStartingPreview = false;
				lastPreviewWidth = 0;
				lastPreviewHeight = 0;
			}
		};
		sv.getHolder().addCallback(previewSurfaceCallback);
	}

	/**
	 * 通过 preview 的消息队列启动 {@link HuaweiView#startCamera()}，避免重复启动
	 */
	private void startCameraPreviewInternal() {
		// isStartingPreview stays true until the posted runnable finishes, which stops duplicate
		// starts.
		if (isHiding || isOverlayPaused || mQrCodeView == null || cameraPreviewStarted || isStartingPreview) {
			return;
		}

		final View previewView = mQrCodeView.getCameraPreview();
		if (previewView == null) {
			isStartingPreview = false;
			onScanQRCodeOpenCameraError();
			return;
		}

		isStartingPreview = true;
		Runnable startPreviewRunnable = new Runnable() {
			@Override
			public void run() {
				// The state is checked again when the runnable runs, because a hide may have
				// happened after the post.
				if (isHiding || isOverlayPaused || mQrCodeView == null || mActivity.isFinishing()) {
					isStartingPreview = false;
					return;
				}
				try {
					// The size is pushed only when it changed since the last start.
					if (mWidth != lastPreviewWidth || mHeight != lastPreviewHeight) {
						applyPreviewSize(previewView);
						lastPreviewWidth = mWidth;
						lastPreviewHeight = mHeight;
						Log.i(PARAM_LOG, "ScanProvider|setPreviewSize|" + mWidth + "x" + mHeight);
					}
					mQrCodeView.startCamera();
					mQrCodeView.startSpotAndShowRect();
					cameraPreviewStarted = true;
					isCameraReleased = false;
					Log.i(PARAM_LOG, "ScanProvider|startCameraDone");
					refreshPreviewSurface();
				} catch (Exception e) {
					Log.e(PARAM_LOG, "ScanProvider|startCameraFailed|" + e.getMessage());
					Log.e(TAG, "start preview failed", e);
					// Failures go through the camera-error path; finally clears isStartingPreview
					// on every path.
					onScanQRCodeOpenCameraError();
				} finally {
					isStartingPreview = false;
				}
			}
		};

		// An attached view runs the start on its next animation frame; otherwise it uses a plain
		// post.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			if (previewView.isAttachedToWindow()) {
				previewView.postOnAnimation(startPreviewRunnable);
			} else {
				previewView.post(startPreviewRunnable);
			}
		} else {
			if (previewView.isAttachedToWindow()) {
				previewView.post(startPreviewRunnable);
			} else {
				previewView.post(startPreviewRunnable);
			}
		}
	}

	private void applyPreviewSize(View preview) {
		if (preview instanceof CameraPreview) {
			((CameraPreview) preview).setPreviewSize(mWidth, mHeight);
		} else {
			mQrCodeView.getCameraPreview().setPreviewSize(mWidth, mHeight);
		}
	}

	private void refreshPreviewSurface() {
		if (mQrCodeView == null) {
			return;
		}
		View preview = mQrCodeView.getCameraPreview();
		if (preview != null) {
			preview.setVisibility(View.VISIBLE);
		}
	}

	void setVibrate(boolean v) {
		isVibrate = v;
	}

	void setContinue(boolean v) {
		isContinue = v;
		Log.i(PARAM_LOG, "ScanProvider|setContinue|" + v);
	}

	void setDisableBeep(boolean v) {
		disableBeep = v;
		// The beep manager is created only when beeping is enabled; without it, playSoundOrVibrate
		// plays no sound.
		if (!v && beepManager == null) {
			beepManager = new BeepManager(mActivity);
		}
	}

	void hide() {
		pauseOverlay(null);
	}

	void hide(final Runnable onComplete) {
		pauseOverlay(onComplete);
	}

	/**
	 * 从界面隐藏扫码，停止识别但保留相机。
	 * <p>hide 完成后允许再次 {@link #show}；回调在视图隐藏后执行。
	 */
	void pauseOverlay(final Runnable onComplete) {
		// Flags are set before the hop to the UI thread, so a show that arrives in between is
		// deferred and continuous restarts stop. The camera is not stopped.
		isHiding = true;
		isContinue = false;
		hasPendingShow = false;
		cancelContinueRestart();

		mActivity.runOnUiThread(() -> {
			pauseOverlayViews();
			isOverlayPaused = true;

			Log.i(PARAM_LOG, "ScanProvider|pauseOverlayDone|cameraPreviewStarted=" + cameraPreviewStarted);
			if (onComplete != null) {
				onComplete.run();
			}
			// Cleared only after onComplete, so a show called from inside onComplete is deferred
			// too.
			isHiding = false;
		});
	}

	/**
	 * Detaches the delegate and stops recognition but leaves the camera on; the view is set to
	 * GONE and stays attached.
	 */
	private void pauseOverlayViews() {
		removeLayoutListener();

		if (mQrCodeView != null) {
			try {
				mQrCodeView.setDelegate(null);
			} catch (Exception e) {
				Log.w(TAG, "setDelegate null failed", e);
			}
			try {
				mQrCodeView.stopSpot();
			} catch (Exception e) {
				Log.w(TAG, "stopSpot failed", e);
			}
		}

		if (mScanView != null) {
			mScanView.setVisibility(View.GONE);
		}
	}

	/**
	 * 彻底销毁扫码页
	 */
	void destroy(final Runnable onComplete) {
		// Preview flags are cleared up front so pending runnables and surface callbacks do
		// nothing.
		isHiding = true;
		isContinue = false;
		hasPendingShow = false;
		cameraPreviewStarted = false;
		isStartingPreview = false;
		isOverlayPaused = false;
		cancelContinueRestart();

		mActivity.runOnUiThread(() -> {
			teardownViews(true);
			isCameraReleased = true;
			lastPreviewWidth = 0;
			lastPreviewHeight = 0;

			Log.i(PARAM_LOG, "ScanProvider|teardownDone|fullDestroy=true");
			if (onComplete != null) {
				onComplete.run();
			}
			isHiding = false;
		});
	}

	/**
	 * With fullDestroy the view references become null, so a later doShow fails; this provider
	 * cannot be shown again after destroy.
	 */
	private void teardownViews(boolean fullDestroy) {
		removeLayoutListener();
		clearPreviewSurfaceCallback();

		if (mQrCodeView != null) {
			try {
				mQrCodeView.setDelegate(null);
			} catch (Exception e) {
				Log.w(TAG, "setDelegate null failed", e);
			}
			try {
				mQrCodeView.stopSpot();
			} catch (Exception e) {
				Log.w(TAG, "stopSpot failed", e);
			}
			try {
				mQrCodeView.stopCamera();
			} catch (Exception e) {
				Log.w(TAG, "stopCamera failed", e);
			}
			if (fullDestroy) {
				try {
					mQrCodeView.onDestroy();
				} catch (Exception e) {
					Log.w(TAG, "onDestroy failed", e);
				}
				mQrCodeView = null;
			}
		}

		if (mScanView != null) {
			try {
				// Removes the view from the recorded parent, or from the web view when no parent
				// was recorded.
				if (overlayParent != null) {
					overlayParent.removeView(mScanView);
				} else if (mWebView != null && mWebView.getView() instanceof SystemWebView) {
					((SystemWebView) mWebView.getView()).removeView(mScanView);
				}
			} catch (Exception e) {
				Log.w(TAG, "removeView failed", e);
			}
			if (fullDestroy) {
				mScanView = null;
			}
		}

		if (fullDestroy) {
			overlayParent = null;
			if (beepManager != null) {
				beepManager.close();
				beepManager = null;
			}
		}
	}

	/**
	 * Stops the camera but keeps the view; the beep manager is closed but kept, and onResume calls
	 * updatePrefs on it.
	 */
	void onStop() {
		if (mQrCodeView != null) {
			try {
				mQrCodeView.stopSpot();
				mQrCodeView.stopCamera();
			} catch (Exception e) {
				Log.w(TAG, "onStop camera failed", e);
			}
		}
		cameraPreviewStarted = false;
		isCameraReleased = true;
		lastPreviewWidth = 0;
		lastPreviewHeight = 0;
		if (beepManager != null) {
			beepManager.close();
		}
	}

	/**
	 * Restarts only an overlay that is visibly shown: the camera starts after layout if it is
	 * stopped, otherwise only recognition restarts.
	 */
	void onResume() {
		if (mQrCodeView != null && !isHiding && !isOverlayPaused
				&& mScanView != null && mScanView.getParent() != null
				&& mScanView.getVisibility() == View.VISIBLE) {
			if (!cameraPreviewStarted) {
				waitForLayoutThenStartPreview();
			} else {
				try {
					mQrCodeView.startSpotAndShowRect();
				} catch (Exception e) {
					Log.w(TAG, "onResume startSpot failed", e);
				}
			}
		}
		if (beepManager != null) {
			beepManager.updatePrefs();
		}
	}

	void onDestroy() {
		destroy(this::notifyReleased);
	}

	private void notifyReleased() {
		if (onReleaseListener != null) {
			onReleaseListener.onReleased();
		}
	}

	/**
	 * Beeps when beeping is enabled; vibrates directly only when beeping is disabled and vibration
	 * is on.
	 */
	private void playSoundOrVibrate() {
		if (!disableBeep) {
			if (beepManager != null) {
				beepManager.playBeepSoundAndVibrate();
			}
		} else if (isVibrate) {
			playVibrate();
		}
	}

	private synchronized void playVibrate() {
		Vibrator mVibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		if (mVibrator != null) {
			mVibrator.vibrate(100);
		}
	}

	private void continueScan(String result, int type) {
		boolean shouldEmit = false;
		long currentTime = System.currentTimeMillis();
		// A new text is sent at once; the same text is sent again only after more than 1000 ms.
		// Hits at 0, 600 and 1200 ms send at 0 and 1200, because 600 does not update lastScanTime.
		if (!result.equals(lastScanResult)) {
			lastScanResult = result;
			lastScanTime = currentTime;
			shouldEmit = true;
		} else if (currentTime - lastScanTime > 1000L) {
			lastScanTime = currentTime;
			shouldEmit = true;
		}
		if (shouldEmit) {
			playSoundOrVibrate();
			JSONObject obj = new JSONObject();
			try {
				obj.put("text", result);
				obj.put("format", type);
				obj.put("cancelled", false);
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
				// Keeping the callback lets JS receive later results from the same call.
				pluginResult.setKeepCallback(true);
				mCallbackContext.sendPluginResult(pluginResult);
			} catch (JSONException e) {
				Log.d(TAG, "continueScan json error", e);
			}
		}
	}

	/**
	 * One-shot result: keepCallback false ends the JS call; exceptions are only logged.
	 */
	private void onceScan(String result, int type) {
		if (mCallbackContext == null) {
			return;
		}
		try {
			JSONObject obj = new JSONObject();
			obj.put("text", result);
			obj.put("format", type);
			obj.put("cancelled", false);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
			pluginResult.setKeepCallback(false);
			mCallbackContext.sendPluginResult(pluginResult);
		} catch (Exception e) {
			Log.d(TAG, "onceScan error", e);
		}
	}

}
