/*
 * Runs a full-screen panel with a live camera barcode scanner on top and a scrollable, expandable
 * album grid below, and sends every outcome to a Cordova callback held in static fields keyed by a
 * session id. onCreate reads the intent options, binds views and helper managers, then posts a
 * layout pass that fixes the scan area height and the shutter margin before camera setup and album
 * permission checks start. Grid picks, shutter photos and system-picker images go either to an
 * offline decode on a single-thread executor (scan mode) or to an image-data builder (search
 * mode). Busy flags and a decode generation counter drop overlapping or stale work. Intermediate
 * results keep the callback open; closing sends one final result and finishes.
 */
package com.jalbebex.plugins.qrcodescan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.jalbebex.appUniverse.R;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描+图库面板页面
 * 上方扫码区域，底部为可滚动/展开的图库区域
 */
public class ScanWithPanelActivity extends AppCompatActivity {

    /**
     * Intent extra keys the panel reads its options from; EXTRA_CALLBACK_SESSION_ID is also
     * written into the result intent that finishAfterClose sets before finishing.
     */
    public static final String EXTRA_ALLOW_ALBUM = "allow_album";
    public static final String EXTRA_ALLOW_CAMERA = "allow_camera";
    public static final String EXTRA_AUTO_CLOSE_PANEL = "auto_close_panel";
    public static final String EXTRA_CALLBACK_SESSION_ID = "callback_session_id";
    public static final String EXTRA_COLUMNS = "columns";
    public static final String EXTRA_COMPRESS_QUALITY = "compress_quality";
    public static final String EXTRA_FILE_PROVIDER_AUTHORITY = "file_provider_authority";
    public static final String EXTRA_GRID_COLUMNS = "grid_columns";
    public static final String EXTRA_INITIAL_TAB_TYPE = "initial_tab_type";
    public static final String EXTRA_IS_PRO = "is_pro";
    public static final String EXTRA_MAX_FILE_SIZE = "max_file_size";
    public static final String EXTRA_MODE_HINTS = "mode_hints";
    public static final String EXTRA_PAGE_SIZE = "page_size";
    public static final String EXTRA_PRO_VERSION_TOAST = "pro_version_toast";
    public static final String EXTRA_RETURN_BASE64 = "return_base64";
    public static final String EXTRA_SCAN_FORMATS = "scan_formats";
    public static final String EXTRA_SCAN_PANEL_HEIGHT = "scan_panel_height";
    public static final String EXTRA_SORT_BY = "sort_by";
    public static final String EXTRA_TAB_CONFIG = "tab_config";

    private static final String TAG = "ScanWithPanelActivity";
    private static final String ALBUM_GRID_TAG = "AlbumGrid";
    private static final String ALBUM_DECODE_TAG = "AlbumDecode";
    private static final String QR_TOAST_TAG = "Qrcodescan-Toast";
    private static final String QR_TOAST_PREFIX = "【Qrcodescan-Toast】";
    private static final String PANEL_CALLBACK_TAG = "PanelCallback";

    /**
     * Callback handed over by the plugin side through setCallbackContext; it is static so it can
     * be set before the activity exists, and volatile so a write from any thread is seen by the
     * main thread that sends results.
     */
    private static volatile CallbackContext sCallbackContext;
    /**
     * Zero means no active session; a panel adopts sCallbackContext in
     * rebindCallbackContextIfNeeded only while its own session id equals this value.
     */
    private static volatile long sActiveCallbackSessionId = 0L;

    /**
     * Set in onCreate and cleared in onDestroy only when it still points to the destroyed
     * instance, so it tracks the most recently created panel.
     */
    private static volatile ScanWithPanelActivity currentInstance;

    /**
     * Request code for the system document picker; isExternalActivityRequest and onActivityResult
     * only act on this value.
     */
    private static final int REQUEST_ADD_MORE_IMAGES = 8197;

    /** UI 布局/相机初始化最多重试帧数（主线程 post） */
    private static final int MAX_LAYOUT_MEASURE_RETRIES = 30;

    /**
     * Main-looper handler that reposts the scan line runnable every 10 ms; stopScanLineAnimation
     * removes that runnable from it.
     */
    private final Handler scanLineHandler = new Handler(Looper.getMainLooper());
    private android.widget.FrameLayout scanContainer;
    private android.widget.ImageView ivScanFrame;
    private android.widget.ImageView ivScanLine;
    /**
     * Scan frame rectangle in scanContainer coordinates; it is set empty whenever the frame is
     * hidden, which stops the line animation and makes layoutModeHint hide the barcode hint.
     */
    private final android.graphics.Rect currentScanBox = new android.graphics.Rect();
    private boolean scanLineAnimating = false;
    /**
     * Pixel offset of the scan line below the frame's inner top edge; the animation moves it back
     * and forth between 0 and the maxOffset computed in startScanLineAnimation.
     */
    private int scanLineOffset = 0;
    private boolean scanLineMovingDown = true;
    private Runnable scanLineRunnable;

    private static final String DEFAULT_BARCODE_HINT_TEXT = "扫码快速识别商品条码、小票二维码";

    private View shutterContainer;
    private android.widget.ImageView btnCaptureShutter;

    private TextureView previewTextureView;
    /**
     * Stays -1 until the first measurement; once positive, applyFixedScanContainerHeight returns
     * at once and resolveScanContainerSize uses it instead of the live height, so resizing the
     * grid never changes the scan geometry or preview transform.
     */
    private int fixedScanContainerHeight = -1;
    /**
     * Number of times prepareFixedLayoutAndCamera has reposted itself while waiting for measured
     * heights; capped by MAX_LAYOUT_MEASURE_RETRIES.
     */
    private int layoutMeasureRetryCount = 0;
    /**
     * Recomputed in updateLiveScanForMode and passed to the camera controller; while true,
     * handleLiveScanResult drops any result that still arrives.
     */
    private boolean liveScanDecodePaused = false;

    private ImageView expandToggle;
    private ImageLoader imageLoader;
    private ExecutorService imageDataExecutor;
    private RecyclerView imageGrid;
    private FrameLayout imageGridWrapper;
    private LinearLayout llPermissionHint;
    private ShimmerFrameLayout shimmerView;
    private GridLayout shimmerGrid;
    private RadioGroup rgImageMode;
    private TextView tvPermissionHint;
    private TextView tvModeHint;
    private View modeStripContainer;

    /**
     * Once true, applyFixedShutterPosition and tryFinishInitialLayoutMeasure do nothing, so the
     * shutter keeps the bottom margin computed from the collapsed grid even when the grid expands.
     */
    private boolean shutterPositionFixed = false;
    private int fixedShutterBottomMargin = 0;
    /**
     * Coalesces scheduleLayoutModeHint calls so at most one modeHintLayoutRunnable is queued; the
     * runnable clears the flag before laying out so a later call can queue again.
     */
    private boolean modeHintLayoutScheduled = false;
    private final Runnable modeHintLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            modeHintLayoutScheduled = false;
            if (tvModeHint != null && tvModeHint.getVisibility() == View.VISIBLE) {
                layoutModeHint();
            }
        }
    };

    // ==================== 前端传参字段 ====================
    private boolean barcodeHintShow = true;
    /**
     * Reset to the default by parseModeHints before any JSON is read, so an invalid or partial
     * mode_hints extra still leaves a usable hint.
     */
    private String barcodeHintText = DEFAULT_BARCODE_HINT_TEXT;
    private String goodsHintText = "";

    // 回调上下文（从插件侧接收，通过 sCallbackContext 传递）
    private CallbackContext callbackContext;
    /**
     * Read from the intent in onCreate, 0 when absent; with 0 rebindCallbackContextIfNeeded
     * returns at once, so the panel only ever uses the callback copied from the static field in
     * onCreate.
     */
    private long callbackSessionId = 0L;

    // 相机相关字段
    private PanelCameraController panelCameraController;
    /**
     * Output file of the capture in flight, null when none; capture callbacks compare it by
     * identity to the file they were started with and ignore themselves when it differs.
     */
    private File pendingCaptureOutputFile;
    private boolean isScanning = true;

    // ==================== 管理器实例 ====================
    private PermissionManager permissionManager;
    private ImageQueryManager imageQueryManager;
    private UriPersistenceManager uriPersistenceManager;
    private BeepManager beepManager;

    // ==================== 拍照相关字段 ====================
    private String photoFilePath;
    private String fileProviderAuthority;
    private boolean returnBase64 = false;
    /**
     * JPEG quality passed to the camera controller for stills and to ResultBuilder when building
     * image results.
     */
    private int compressQuality = 90;

    // ==================== 功能开关与图库字段 ====================
    private boolean allowAlbum = true;
    private boolean allowCamera = true;
    private boolean autoClosePanel = true;
    /**
     * Backing list of ImageAdapter; in partial mode the adapter puts an extra add-more cell at
     * position 0, so adapter positions are list indexes plus one.
     */
    private List<ImageQueryManager.AlbumImage> albumImages = new ArrayList<>();
    private int pageSize = 100;
    private String sortBy = "date_desc";
    private int currentPage = 0;
    /**
     * Guards loadAlbumImages, loadMoreImages and refreshAlbumAfterResumeIfNeeded so only one album
     * query changes albumImages at a time; it is set on the main thread and cleared there when the
     * result is applied.
     */
    private boolean isLoadingMore = false;
    /**
     * Turns false once a page returns fewer than pageSize items, after which scrolling no longer
     * calls loadMoreImages.
     */
    private boolean hasMoreData = true;
    /**
     * Clamped to the range 2 to 6 in parseIntentParams; it sets the grid span, the shimmer columns
     * and the square cell size screenWidth / columns.
     */
    private int columns = 3;
    private boolean isGridExpanded = false;
    /**
     * Both heights are recomputed by recalculateGridHeights from the screen size and columns; the
     * wrapper's height is set to whichever matches isGridExpanded.
     */
    private int collapsedGridHeight = 0;
    private int expandedGridHeight = 0;
    /** 展开高度 = 屏幕高 * 0.96 * 系数 */
    private static final float EXPANDED_GRID_SCREEN_RATIO = 0.96f;
    /**
     * With the 0.96 ratio this gives 1.344 times the screen height, e.g. 2400 px becomes 3225 px,
     * which is always above the screen so getGridMaxExpandHeight's limit decides the expanded
     * height in practice.
     */
    private static final float EXPANDED_GRID_HEIGHT_BOOST = 1.4f;
    /** 展开与收起高度最小差值（dp） */
    private static final int GRID_EXPAND_MIN_DELTA_DP = 200;
    /**
     * Gap below the scan frame for the barcode hint, and above the shutter for the goods hint.
     */
    private static final int MODE_HINT_GAP_DP = 20;
    /**
     * Side padding of the mode hint; its width is the screen width minus twice this value.
     */
    private static final int MODE_HINT_HORIZONTAL_PAD_DP = 35;
    /**
     * Side length of the square scan frame before it is clamped to the container's width and
     * height.
     */
    private static final int SCAN_FRAME_SIZE_DP = 240;
    /** 扫描线高度与距扫描框边距（dp），摆放与动画共用 */
    private static final int LINE_HEIGHT_DP = 8;
    private static final int LINE_MARGIN_DP = 5;
    /**
     * Gap between the mode strip and the shutter; it is counted both in the shutter's bottom
     * margin and in the space reserved above the expanded grid.
     */
    private static final int SHUTTER_MODE_GAP_DP = 10;
    private boolean isPro = false;
    /**
     * Replaced in parseIntentParams by the pro_version_toast extra when that extra is present and
     * non-empty.
     */
    private String proVersionToast = "该功能为专业版功能，如需使用请升级到专业版";

    // 面板模式相关字段
    private String currentImageMode = IMAGE_MODE_SCAN; // 当前图片模式：scan 或 search
    /**
     * True while album permission is PARTIAL: the grid then shows persisted URIs plus an add-more
     * cell, paging is off, and picks are persisted on API 34 and above.
     */
    private boolean isPartialMode = false;
    /**
     * Makes the automatic album permission request happen at most once per activity instance;
     * later non-granted states show the hint text instead.
     */
    private boolean albumAutoRequestAttempted = false;
    /**
     * Last album status seen by onAlbumPermissionChanged; onResume compares it with a fresh check
     * to notice a change made in system settings while the panel was hidden.
     */
    private PermissionManager.PermissionStatus albumPermissionStatus;
    /**
     * Action run once after the album permission is granted; a denial clears it without running
     * it.
     */
    private Runnable pendingAlbumPermissionAction;

    /** 切换扫码/搜图模式；搜图模式需专业版，否则退回扫码模式 */
    private final RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Kept so onImageModeChanged can tell a real switch from a repeated check of the same
            // button.
            String previousMode = currentImageMode;
            if (checkedId == R.id.rb_scan_image) {
                currentImageMode = IMAGE_MODE_SCAN;
            } else if (checkedId == R.id.rb_search_image) {
                if (!checkProVersion()) {
                    // Without pro, the listener is detached while the scan button is re-checked so
                    // that check does not re-enter this method; the mode falls back to scan and
                    // onImageModeChanged then sees an unchanged mode.
                    rgImageMode.setOnCheckedChangeListener(null);
                    rgImageMode.check(R.id.rb_scan_image);
                    currentImageMode = IMAGE_MODE_SCAN;
                    rgImageMode.setOnCheckedChangeListener(ScanWithPanelActivity.this.radioGroupListener);
                } else {
                    currentImageMode = IMAGE_MODE_SEARCH;
                }
            }
            onImageModeChanged(previousMode);
        }
    };

    // 图片结果处理防并发字段
    private String lastLiveScanResult = null;
    private long lastLiveScanTime = 0;
    /**
     * Passed unchanged as the scan types to the camera controller and to HmsScanAnalyzerOptions
     * for offline decodes; 0 when the extra is absent.
     */
    private int scanFormats = 0;
    /**
     * True from takePhoto until finishInAppCapture; while set, the shutter, grid picks and mode
     * restarts are refused or deferred.
     */
    private boolean isCapturing = false;
    /**
     * Set on the main thread before an image-data job starts and cleared on the main thread when
     * it ends, so only one job runs at a time; volatile because the worker reads tab data while it
     * is set.
     */
    private volatile boolean isReturningImageData = false;
    /**
     * Single-thread executor, so album decodes run one after another; created lazily and shut down
     * with interruption in onDestroy.
     */
    private ExecutorService albumDecodeExecutor;
    /**
     * Latest submitted decode; cancelling it with interruption makes isDecodeStale true inside the
     * running task.
     */
    private volatile Future<?> currentDecodeFuture;
    /** 递增代次，用于丢弃过期解码任务（换图/返回后回调） */
    private volatile int decodeGeneration = 0;
    /**
     * Folded into liveScanDecodePaused so live camera results are ignored while an offline decode
     * runs.
     */
    private volatile boolean albumDecodeInProgress = false;
    /**
     * Set when the mode changes during a capture or image-data job; runPendingModeRestartIfNeeded
     * applies the mode once both flags are clear.
     */
    private boolean pendingModeRestart = false;
    /**
     * Set in onPause and cleared at the end of onResume; it decides whether onResume rebuilds the
     * camera or only syncs its preview state.
     */
    private boolean wasPaused = false;
    /**
     * Makes closeScanPanelGracefully run its body once and stops later successes from auto-closing
     * again.
     */
    private volatile boolean isFinishingGracefully = false;

    /**
     * Time allowed for each capture attempt; with CAPTURE_MAX_RETRIES of 2 a capture makes at most
     * three attempts.
     */
    private static final long CAPTURE_WATCHDOG_MS = 10000L;
    private static final int CAPTURE_MAX_RETRIES = 2;
    private int captureRetryCount = 0;
    private Runnable captureWatchdogRunnable;
    /**
     * Main-looper handler used for the capture watchdog and to move closeScanPanelGracefully onto
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Requested width and height handed to ImageLoader.calculateInSampleSize when a picked image
     * is loaded from a Uri for decoding.
     */
    private static final int MAX_DECODE_BITMAP_PX = 4096;

    /**
     * Rotations tried in this order only after decoding the unrotated bitmap finds nothing.
     */
    private static final int[] DECODE_ROTATION_RETRIES = new int[] { 90, 270 };

    /**
     * 返回当前面板实例。
     */
    public static ScanWithPanelActivity getCurrentInstance() {
        // Null before the first onCreate and after the latest panel's onDestroy.
        return currentInstance;
    }

    /**
     * 从插件侧设置回调引用和 session id。
     */
    public static void setCallbackContext(CallbackContext ctx, long sessionId) {
        // Overwrites any earlier callback; a running panel whose session no longer matches stops
        // rebinding from the static field but keeps the callback it already holds.
        sCallbackContext = ctx;
        sActiveCallbackSessionId = sessionId;
    }

    public static long getActiveCallbackSessionId() {
        // Returns 0 when no session is active.
        return sActiveCallbackSessionId;
    }

    public static void clearCallbackContextIfSession(long sessionId) {
        // Clears only when the given positive id is still the active one, so an older panel being
        // destroyed cannot drop a newer panel's callback. Example: panel A (session 5) is
        // destroyed after panel B registered session 6; the call with 5 sees 6 and leaves both
        // fields alone.
        if (sessionId > 0 && sessionId == sActiveCallbackSessionId) {
            sCallbackContext = null;
            sActiveCallbackSessionId = 0L;
        }
    }

    /**
     * 清除回调上下文（供插件侧在面板关闭后调用）
     */
    public static void clearCallbackContext() {
        // Unlike clearCallbackContextIfSession, this clears whatever session is active.
        sCallbackContext = null;
        sActiveCallbackSessionId = 0L;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        Log.i(TAG, "onCreate start");

        // Registered before any view work so getCurrentInstance can reach the panel as soon as it
        // exists.
        currentInstance = this;
        callbackSessionId = getIntent().getLongExtra(EXTRA_CALLBACK_SESSION_ID, 0L);
        // The static callback is copied first; the rebind then replaces it when it belongs to
        // another session or is null and the plugin side can resolve one.
        callbackContext = sCallbackContext;
        rebindCallbackContextIfNeeded();
        String sessionInfo = "session=" + callbackSessionId
                + " activeSession=" + sActiveCallbackSessionId
                + " ctx=" + ctxId(callbackContext)
                + " staticCtx=" + ctxId(sCallbackContext);
        if (callbackContext == null) {
            Log.w(TAG, "onCreate callbackContext NULL " + sessionInfo);
            Log.w(PANEL_CALLBACK_TAG, "onCreate|null " + sessionInfo);
        } else {
            Log.i(TAG, "onCreate callbackContext bound " + sessionInfo);
            Log.i(PANEL_CALLBACK_TAG, "onCreate|bound " + sessionInfo);
        }

        setContentView(R.layout.activity_scan_with_panel);
        Log.i(TAG, "onCreate setContentView ok");

        // Order matters: parseIntentParams sets columns, feature flags and hints that initViews
        // uses, and it also creates imageQueryManager, which initManagers keeps instead of
        // recreating.
        parseIntentParams();
        initViews();
        Log.i(TAG, "onCreate initViews ok");
        initManagers();
        Log.i(TAG, "onCreate initManagers ok");

        // Runs last because its posted work needs the views and the permission manager created
        // above.
        prepareFixedLayoutAndCamera();
        Log.i(TAG, "onCreate checkAndRequestPermissions done");
    }

    /**
     * 先在主线程 post 中完成固定布局（延迟取高上移快门），再拉起相机初始化。
     */
    private void prepareFixedLayoutAndCamera() {
        // The grid wrapper is preferred as anchor; if neither view exists there is nothing to
        // measure, so permission and camera setup start at once.
        View layoutAnchor = imageGridWrapper != null ? imageGridWrapper : shutterContainer;
        if (layoutAnchor == null) {
            checkAndRequestPermissions();
            return;
        }
        // The posted runnable runs on the main thread after the view is attached, so heights are
        // usually measured by then; it reposts itself until both the shutter margin and the scan
        // height are known.
        layoutAnchor.post(new Runnable() {
            @Override
            public void run() {
                updateImageGridAnchor();
                recalculateGridHeights();
                applyFixedScanContainerHeight();
                applyFixedShutterPosition();
                // Retries up to MAX_LAYOUT_MEASURE_RETRIES posts; when the count reaches 30 the
                // display height is used as the scan height and the shutter is marked fixed even
                // if its margin was never applied, so setup cannot wait forever.
                if (!shutterPositionFixed || fixedScanContainerHeight <= 0) {
                    layoutMeasureRetryCount++;
                    if (layoutMeasureRetryCount < MAX_LAYOUT_MEASURE_RETRIES) {
                        layoutAnchor.post(this);
                        return;
                    }
                    // Fallback reads the default display metrics through the WindowManager rather
                    // than the resources.
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    if (fixedScanContainerHeight <= 0) {
                        fixedScanContainerHeight = dm.heightPixels;
                    }
                    shutterPositionFixed = true;
                    Log.w(TAG, "prepareFixedLayoutAndCamera fallback after "
                            + layoutMeasureRetryCount + " retries"
                            + " height=" + fixedScanContainerHeight);
                }
                // Camera and album setup start only after the layout is fixed or the fallback
                // applied, so the preview is sized against the final scan height.
                checkAndRequestPermissions();
            }
        });
    }

    /**
     * 记录扫描区高度（取不到时用屏幕高度），之后不再随布局调整。
     */
    private void applyFixedScanContainerHeight() {
        // Runs once: after the first positive height nothing changes it, even when the grid later
        // expands over the scan area.
        if (fixedScanContainerHeight > 0 || scanContainer == null) {
            return;
        }
        // A container not laid out yet reports 0, in which case the screen height from resources
        // is used instead.
        fixedScanContainerHeight = scanContainer.getHeight();
        if (fixedScanContainerHeight <= 0) {
            fixedScanContainerHeight = getResources().getDisplayMetrics().heightPixels;
        }
        Log.i(TAG, "applyFixedScanContainerHeight=" + fixedScanContainerHeight
                + " (full screen, no resize)");
        // Redraws the frame so it is positioned against the newly fixed height.
        updateScanFrameOverlay();
    }

    /**
     * Pins the shutter above the collapsed grid and mode strip, using the collapsed height rather
     * than the live one so expanding the grid does not move it; returns without fixing anything
     * until both heights are measured, and the callers retry.
     */
    private void applyFixedShutterPosition() {
        if (shutterPositionFixed || shutterContainer == null || imageGridWrapper == null) {
            return;
        }
        int gridHeight = collapsedGridHeight > 0
                ? collapsedGridHeight
                : imageGridWrapper.getHeight();
        int modeHeight = modeStripContainer != null ? modeStripContainer.getHeight() : 0;
        if (gridHeight <= 0 || modeHeight <= 0) {
            return;
        }
        // Example: a 1080 px wide screen with 3 columns gives a 360 px collapsed grid; with a 120
        // px mode strip and a 10 dp gap at density 3 (30 px) the bottom margin is 510 px.
        fixedShutterBottomMargin = gridHeight + modeHeight + dp2px(SHUTTER_MODE_GAP_DP);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) shutterContainer.getLayoutParams();
        params.bottomMargin = fixedShutterBottomMargin;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        shutterContainer.setLayoutParams(params);
        shutterPositionFixed = true;
        Log.i(TAG, "applyFixedShutterPosition bottomMargin="
                + fixedShutterBottomMargin
                + " grid=" + gridHeight
                + " mode=" + modeHeight);
        // The goods hint is placed relative to the shutter's top, so it is laid out again now that
        // the shutter has moved.
        scheduleLayoutModeHint();
    }

    /** 图库锚定在底部；模式条贴在图库上方 */
    private void updateImageGridAnchor() {
        // Keeps the grid on the parent's bottom edge and the mode strip directly above it; passing
        // 0 to addRule removes a rule set in the layout file.
        if (imageGridWrapper == null || modeStripContainer == null) {
            return;
        }
        RelativeLayout.LayoutParams gridParams =
                (RelativeLayout.LayoutParams) imageGridWrapper.getLayoutParams();
        gridParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        gridParams.addRule(RelativeLayout.ABOVE, 0);
        imageGridWrapper.setLayoutParams(gridParams);

        RelativeLayout.LayoutParams modeParams =
                (RelativeLayout.LayoutParams) modeStripContainer.getLayoutParams();
        modeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        modeParams.addRule(RelativeLayout.ABOVE, R.id.image_grid_wrapper);
        modeStripContainer.setLayoutParams(modeParams);
    }

    /**
     * Recomputes both heights, clamps the expanded one, and applies the height matching the
     * current state so the wrapper and the arrow icon agree with isGridExpanded.
     */
    private void recalculateGridHeights() {
        if (imageGridWrapper == null) {
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Collapsed height equals one row of square cells, e.g. 1080 / 4 columns = 270 px.
        collapsedGridHeight = screenWidth / columns;
        expandedGridHeight = (int) (screenHeight * EXPANDED_GRID_SCREEN_RATIO
                * EXPANDED_GRID_HEIGHT_BOOST);
        int maxHeight = getGridMaxExpandHeight();
        if (maxHeight > 0 && expandedGridHeight > maxHeight) {
            expandedGridHeight = maxHeight;
        }
        // The minimum delta is applied after the maximum clamp, so toggling always changes the
        // height by at least 200 dp even on a short screen; getGridMaxExpandHeight applies the
        // same floor, so both limits agree.
        int minDelta = dp2px(GRID_EXPAND_MIN_DELTA_DP);
        int minExpanded = collapsedGridHeight + minDelta;
        if (expandedGridHeight < minExpanded) {
            expandedGridHeight = minExpanded;
        }
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) imageGridWrapper.getLayoutParams();
        params.height = isGridExpanded ? expandedGridHeight : collapsedGridHeight;
        imageGridWrapper.setLayoutParams(params);
        if (expandToggle != null) {
            expandToggle.setImageResource(isGridExpanded
                    ? R.drawable.arrow_down
                    : R.drawable.arrow_up);
        }
        Log.i(TAG, "recalculateGridHeights"
                + " collapsed=" + collapsedGridHeight
                + " expanded=" + expandedGridHeight
                + " max=" + maxHeight);
    }

    /** 展开图库的最大高度：屏幕高度减去模式条、快门及间距 */
    private int getGridMaxExpandHeight() {
        // Reserves room for the mode strip, the shutter gap, the shutter and a further 48 dp.
        // Example at density 3 with a 2400 px screen and unmeasured views: 120 + 30 + 162 + 144 =
        // 456 reserved, leaving 1944 px, raised if needed to collapsed height plus 200 dp.
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int modeHeight = resolveViewHeight(modeStripContainer, 40);
        int shutterHeight = resolveViewHeight(shutterContainer, 54);
        int reserved = modeHeight
                + dp2px(SHUTTER_MODE_GAP_DP)
                + shutterHeight
                + dp2px(48);
        int maxHeight = screenHeight - reserved;
        int minDelta = dp2px(GRID_EXPAND_MIN_DELTA_DP);
        int minExpanded = collapsedGridHeight + minDelta;
        if (maxHeight < minExpanded) {
            maxHeight = minExpanded;
        }
        return maxHeight;
    }

    /**
     * Prefers the laid-out height, then the measured height, and falls back to the given dp size
     * when both are still 0.
     */
    private int resolveViewHeight(View view, int fallbackDp) {
        if (view == null) {
            return dp2px(fallbackDp);
        }
        int height = view.getHeight();
        if (height <= 0) {
            height = view.getMeasuredHeight();
        }
        return height > 0 ? height : dp2px(fallbackDp);
    }

    /**
     * Same anchor, height and shutter steps as the first posted layout pass, minus the scan height
     * and retry logic; used when album permission resolves later.
     */
    private void tryFinishInitialLayoutMeasure() {
        if (shutterPositionFixed) {
            return;
        }
        updateImageGridAnchor();
        recalculateGridHeights();
        applyFixedShutterPosition();
    }

    /**
     * Posts the measurement so it runs after the grid wrapper's pending layout; it does nothing
     * once the shutter position is fixed.
     */
    private void scheduleInitialLayoutMeasure() {
        if (shutterPositionFixed || imageGridWrapper == null) {
            return;
        }
        imageGridWrapper.post(new Runnable() {
            @Override
            public void run() {
                tryFinishInitialLayoutMeasure();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds on every start so a callback registered by the plugin while the panel was hidden
        // is picked up.
        rebindCallbackContextIfNeeded();
        Log.i(PANEL_CALLBACK_TAG, "onStart|session=" + callbackSessionId
                + " hasCallback=" + (callbackContext != null)
                + " ctx=" + ctxId(callbackContext));
    }

    /**
     * Read by syncCameraLifecycle to choose between resuming and pausing the preview.
     */
    private boolean activityResumed = false;

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        rebindCallbackContextIfNeeded();
        Log.i(TAG, "onResume activityResumed=true");
        // After a pause the camera is fully released and recreated; on the first resume only the
        // preview state is synced, since the camera may still be waiting for layout.
        if (wasPaused && allowCamera) {
            // 从暂停恢复时重启相机预览
            restartCameraPreviewAfterUnlock();
        } else {
            syncCameraLifecycle();
        }
        if (permissionManager != null) {
            // A status change made in system settings reloads the grid; otherwise an unchanged
            // full-access grid only checks for newly added photos.
            if (permissionManager.checkAlbumPermission() != albumPermissionStatus) {
                onAlbumPermissionChanged();
            } else if (wasPaused && allowAlbum && !isPartialMode && !albumImages.isEmpty()) {
                refreshAlbumAfterResumeIfNeeded();
            }
        }
        // Cleared after use so a later resume without a pause does not rebuild the camera.
        wasPaused = false;
        updateScanFrameOverlay();
    }

    @Override
    protected void onPause() {
        wasPaused = true; // 标记已暂停（恢复时需要重启相机）
        // 页面不可见时暂停预览并停止动画
        activityResumed = false;
        Log.i(TAG, "onPause activityResumed=false");
        stopScanLineAnimation();
        // Clearing the debounce lets the same code be reported again right after the panel comes
        // back.
        resetLiveScanDebounce();
        if (panelCameraController != null) {
            panelCameraController.pausePreview();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        long t0 = System.currentTimeMillis();
        stopScanLineAnimation();
        cancelPendingCaptureRunnables();
        resetLiveScanDebounce();
        // shutdownNow interrupts running image-data and decode work so it stops early.
        if (imageDataExecutor != null) {
            imageDataExecutor.shutdownNow();
            imageDataExecutor = null;
        }
        // Cancelling with interruption makes isDecodeStale true inside the running decode task.
        if (currentDecodeFuture != null) {
            currentDecodeFuture.cancel(true);
            currentDecodeFuture = null;
        }
        if (albumDecodeExecutor != null) {
            albumDecodeExecutor.shutdownNow();
            albumDecodeExecutor = null;
        }
        albumDecodeInProgress = false;
        releaseCamera();
        Log.i(TAG, "onDestroy releaseCamera ms=" + (System.currentTimeMillis() - t0));
        if (beepManager != null) {
            try {
                beepManager.close();
            } catch (Exception e) {
                Log.e(TAG, "beepManager close error", e);
            }
        }
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
        Log.i(PANEL_CALLBACK_TAG, "onDestroy|session=" + callbackSessionId
                + " activeSession=" + sActiveCallbackSessionId
                + " ctx=" + ctxId(callbackContext));
        // Only clears the static callback if it still belongs to this panel's session.
        clearCallbackContextIfSession(callbackSessionId);
        callbackContext = null;
        // A newer panel created before this one is destroyed stays registered.
        if (currentInstance == this) {
            currentInstance = null;
        }

        // Files directly inside panel_temp are deleted first because File.delete only removes
        // empty directories.
        File cacheDir = new File(getCacheDir(), "panel_temp");
        if (cacheDir.exists()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            cacheDir.delete();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes with afterSendResult false, which sends the cancelled result and finishes
        // with RESULT_CANCELED.
        closeScanPanelGracefully(false, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded to PermissionManager, which reports through the callback set in initManagers.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the system picker result is handled, and only with RESULT_OK and a non-null data
        // Uri.
        if (!isExternalActivityRequest(requestCode)) {
            return;
        }
        if (requestCode == REQUEST_ADD_MORE_IMAGES) {
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    handleAddMoreImagesResult(uri);
                }
            }
        }
    }

    // ==================== 参数解析 ====================
    private void parseIntentParams() {
        Intent intent = getIntent();
        returnBase64 = intent.getBooleanExtra(EXTRA_RETURN_BASE64, false);
        compressQuality = intent.getIntExtra(EXTRA_COMPRESS_QUALITY, 90);
        fileProviderAuthority = intent.getStringExtra(EXTRA_FILE_PROVIDER_AUTHORITY);
        allowAlbum = intent.getBooleanExtra(EXTRA_ALLOW_ALBUM, true);
        allowCamera = intent.getBooleanExtra(EXTRA_ALLOW_CAMERA, true);
        isPro = intent.getBooleanExtra(EXTRA_IS_PRO, false);
        proVersionToast = intent.getStringExtra(EXTRA_PRO_VERSION_TOAST);
        // An absent or empty extra keeps the built-in pro message.
        if (proVersionToast == null || proVersionToast.isEmpty()) {
            proVersionToast = "该功能为专业版功能，如需使用请升级到专业版";
        }
        pageSize = intent.getIntExtra(EXTRA_PAGE_SIZE, 100);
        sortBy = intent.getStringExtra(EXTRA_SORT_BY);
        if (sortBy == null || sortBy.isEmpty())
            sortBy = "date_desc";
        // Read with a default of 0 and handed to ImageQueryManager, which enforces it in
        // isFileSizeAllowed.
        long maxFileSize = intent.getLongExtra(EXTRA_MAX_FILE_SIZE, 0);
        // columns：优先读 columns，向后兼容 grid_columns
        columns = intent.getIntExtra(EXTRA_COLUMNS, intent.getIntExtra(EXTRA_GRID_COLUMNS, 3));
        if (columns < 2)
            columns = 2;
        if (columns > 6)
            columns = 6;
        scanFormats = intent.getIntExtra(EXTRA_SCAN_FORMATS, 0);
        autoClosePanel = intent.getBooleanExtra(EXTRA_AUTO_CLOSE_PANEL, true);
        Log.i(TAG, "parseIntentParams isPro=" + isPro
                + " columns=" + columns
                + " allowAlbum=" + allowAlbum
                + " allowCamera=" + allowCamera
                + " autoClosePanel=" + autoClosePanel);
        // Fills in the package-based authority when the extra was empty.
        resolveFileProviderAuthority();
        // Created here so sort order and size limit are set before initManagers runs.
        imageQueryManager = new ImageQueryManager();
        imageQueryManager.setSortBy(sortBy);
        imageQueryManager.setMaxFileSize(maxFileSize);
        parseModeHints(intent);
    }

    /**
     * Expected shape is {"barcode":{"show":bool,"text":string},"goods":{"text":string}}; defaults
     * are restored first, so a missing or invalid extra leaves the default barcode hint and an
     * empty goods hint.
     */
    private void parseModeHints(Intent intent) {
        barcodeHintShow = true;
        barcodeHintText = DEFAULT_BARCODE_HINT_TEXT;
        goodsHintText = "";
        String modeHintsJson = intent.getStringExtra(EXTRA_MODE_HINTS);
        if (modeHintsJson == null || modeHintsJson.isEmpty()) {
            Log.i(TAG, "parseModeHints using native defaults (no mode_hints extra)");
            return;
        }
        try {
            JSONObject hints = new JSONObject(modeHintsJson);
            JSONObject barcodeHint = hints.optJSONObject("barcode");
            if (barcodeHint != null) {
                // Keys are checked with has so an absent key keeps the default instead of being
                // overwritten.
                if (barcodeHint.has("show")) {
                    barcodeHintShow = barcodeHint.optBoolean("show", true);
                }
                if (barcodeHint.has("text")) {
                    String text = barcodeHint.optString("text", DEFAULT_BARCODE_HINT_TEXT);
                    // Blank barcode text keeps the default; only non-blank text is trimmed and
                    // stored.
                    if (text != null && !text.trim().isEmpty()) {
                        barcodeHintText = text.trim();
                    }
                }
            }
            JSONObject goodsHint = hints.optJSONObject("goods");
            if (goodsHint != null && goodsHint.has("text")) {
                String text = goodsHint.optString("text", "");
                // Goods text is stored trimmed even when blank, and an empty goods text hides the
                // hint in search mode.
                goodsHintText = text != null ? text.trim() : "";
            }
            Log.i(TAG, "parseModeHints barcodeShow=" + barcodeHintShow
                    + " barcodeText=" + barcodeHintText
                    + " goodsText=" + goodsHintText);
        } catch (JSONException e) {
            Log.w(TAG, "parseModeHints invalid json: " + modeHintsJson, e);
        }
    }

    private void updateModeHintDisplay() {
        if (tvModeHint == null) {
            return;
        }
        // The hint is always hidden while the grid is expanded, since the grid then covers its
        // area.
        if (isGridExpanded) {
            tvModeHint.setVisibility(View.GONE);
            return;
        }
        String text = null;
        // Scan mode needs both the show flag and non-empty text; search mode needs non-empty goods
        // text.
        if (IMAGE_MODE_SCAN.equals(currentImageMode)) {
            if (barcodeHintShow && barcodeHintText != null && !barcodeHintText.isEmpty()) {
                text = barcodeHintText;
            }
        } else {
            if (goodsHintText != null && !goodsHintText.isEmpty()) {
                text = goodsHintText;
            }
        }
        if (text != null) {
            tvModeHint.setText(text);
            tvModeHint.setVisibility(View.VISIBLE);
            scheduleLayoutModeHint();
        } else {
            tvModeHint.setVisibility(View.GONE);
        }
    }

    private void scheduleLayoutModeHint() {
        if (tvModeHint == null || tvModeHint.getVisibility() != View.VISIBLE) {
            return;
        }
        // Already queued: the pending runnable will lay out the latest text and mode.
        if (modeHintLayoutScheduled) {
            return;
        }
        modeHintLayoutScheduled = true;
        // Posting on the shutter defers the layout until the shutter's pending layout has run, so
        // its top edge is current.
        View anchor = shutterContainer != null ? shutterContainer : tvModeHint;
        anchor.post(modeHintLayoutRunnable);
    }

    private void layoutModeHint() {
        if (tvModeHint == null || tvModeHint.getVisibility() != View.VISIBLE) {
            return;
        }
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) tvModeHint.getLayoutParams();
        if (params == null) {
            return;
        }
        // All relative rules are cleared and the hint is placed with an absolute top margin from
        // the parent's top edge.
        params.addRule(RelativeLayout.ABOVE, 0);
        params.addRule(RelativeLayout.BELOW, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        int gap = dp2px(MODE_HINT_GAP_DP);
        int sidePad = dp2px(MODE_HINT_HORIZONTAL_PAD_DP);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int hintWidth = screenWidth - sidePad * 2;
        // Measured at the exact final width with unbounded height so its height is known before
        // layout; the goods placement needs it.
        tvModeHint.measure(
                View.MeasureSpec.makeMeasureSpec(hintWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int hintHeight = tvModeHint.getMeasuredHeight();
        int topMargin;
        // Scan mode puts the hint below the frame: e.g. container top 0, box bottom 1160 and a 60
        // px gap give a top margin of 1220. A hidden frame leaves the box empty, and then the hint
        // is hidden.
        if (IMAGE_MODE_SCAN.equals(currentImageMode)) {
            if (currentScanBox.isEmpty() || scanContainer == null) {
                tvModeHint.setVisibility(View.GONE);
                Log.i(TAG, "layoutModeHint skipped: scan box empty");
                return;
            }
            topMargin = scanContainer.getTop() + currentScanBox.bottom + gap;
            Log.i(TAG, "layoutModeHint mode=barcode top=" + topMargin
                    + " scanTop=" + scanContainer.getTop()
                    + " boxBottom=" + currentScanBox.bottom
                    + " gap=" + MODE_HINT_GAP_DP + "dp");
        } else {
            // Goods mode puts the hint above the shutter, so without a visible shutter the hint is
            // hidden.
            if (shutterContainer == null || shutterContainer.getVisibility() != View.VISIBLE) {
                tvModeHint.setVisibility(View.GONE);
                Log.i(TAG, "layoutModeHint skipped: shutter not visible");
                return;
            }
            // Example: shutter top 1500, gap 60 and hint height 90 give 1350; the result is never
            // placed above 8 dp from the top.
            topMargin = shutterContainer.getTop() - gap - hintHeight;
            if (topMargin < dp2px(8)) {
                topMargin = dp2px(8);
            }
            Log.i(TAG, "layoutModeHint mode=goods top=" + topMargin
                    + " shutterTop=" + shutterContainer.getTop()
                    + " labelH=" + hintHeight
                    + " gap=" + MODE_HINT_GAP_DP + "dp");
        }
        params.width = hintWidth;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.leftMargin = sidePad;
        params.rightMargin = sidePad;
        params.topMargin = topMargin;
        tvModeHint.setLayoutParams(params);
    }

    // ==================== 视图与管理器初始化 ====================

    private static final String IMAGE_MODE_SCAN = "scan";
    private static final String IMAGE_MODE_SEARCH = "search";

    private void initViews() {
        scanContainer = findViewById(R.id.scan_container);
        ivScanFrame = findViewById(R.id.iv_scan_frame);
        ivScanLine = findViewById(R.id.iv_scan_line);
        shutterContainer = findViewById(R.id.shutter_container);
        modeStripContainer = findViewById(R.id.mode_strip_container);
        btnCaptureShutter = findViewById(R.id.btn_capture_shutter);
        beepManager = new BeepManager(this);
        imageGrid = findViewById(R.id.rv_image_grid);
        imageGridWrapper = findViewById(R.id.image_grid_wrapper);
        expandToggle = findViewById(R.id.iv_expand_toggle);
        rgImageMode = findViewById(R.id.rg_image_mode);
        llPermissionHint = findViewById(R.id.ll_permission_hint);
        tvPermissionHint = findViewById(R.id.tv_permission_hint);
        shimmerView = findViewById(R.id.shimmer_container);
        shimmerGrid = findViewById(R.id.shimmer_grid);
        tvModeHint = findViewById(R.id.tv_mode_hint);
        initShimmerGrid();

        if (btnCaptureShutter != null) {
            btnCaptureShutter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCaptureShutterClick();
                }
            });
        }

        // Only "goods" starts in search mode; any other value or no extra starts in scan mode.
        String initialTabType = getIntent().getStringExtra(EXTRA_INITIAL_TAB_TYPE);
        if (initialTabType == null)
            initialTabType = "barcode";
        currentImageMode = IMAGE_MODE_SCAN;
        // The listener is detached while the starting button is checked, so neither the pro check
        // nor onImageModeChanged runs for the initial tab.
        rgImageMode.setOnCheckedChangeListener(null);
        if ("goods".equals(initialTabType)) {
            currentImageMode = IMAGE_MODE_SEARCH;
            rgImageMode.check(R.id.rb_search_image);
        } else {
            rgImageMode.check(R.id.rb_scan_image);
        }
        rgImageMode.setOnCheckedChangeListener(radioGroupListener);

        // The hint's settings button requests permission or opens app settings, depending on the
        // current status.
        findViewById(R.id.tv_go_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAlbumPermissionActionClick();
            }
        });

        // Runs after the mode is set because visibility, the scan frame and the hint text all
        // depend on currentImageMode; before layout the frame is sized from display metrics.
        initImageGrid();
        initExpandToggle();
        initPanelBackButton();
        applyFeatureVisibility();
        updateScanFrameOverlay();
        updateModeHintDisplay();
    }

    /** 面板返回栏：清除顶部边距与内边距，并绑定返回点击 */
    private void initPanelBackButton() {
        View backBar = findViewById(R.id.panel_back_bar);
        View btnBack = findViewById(R.id.btn_panel_back);
        if (backBar == null || btnBack == null) {
            return;
        }
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) backBar.getLayoutParams();
        if (lp != null) {
            lp.topMargin = 0;
            backBar.setLayoutParams(lp);
        }
        backBar.setPadding(0, 0, 0, 0);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar's back button goes through onBackPressed, so it sends the same cancelled
                // result as the system back key.
                onBackPressed();
            }
        });
    }

    private void applyFeatureVisibility() {
        // Disabling the album hides the grid and its toggle; the permission hint is also forced
        // hidden.
        int albumVisibility = allowAlbum ? View.VISIBLE : View.GONE;
        if (imageGridWrapper != null) {
            imageGridWrapper.setVisibility(albumVisibility);
        }
        if (expandToggle != null) {
            expandToggle.setVisibility(albumVisibility);
        }
        if (llPermissionHint != null && !allowAlbum) {
            llPermissionHint.setVisibility(View.GONE);
        }
        if (shutterContainer != null) {
            updateShutterVisibility();
        }
    }

    /** 仅选搜图模式且允许拍照时显示快门；扫一扫模式不显示拍照 */
    private void updateShutterVisibility() {
        if (shutterContainer == null) {
            return;
        }
        // The shutter is also hidden while the grid is expanded.
        boolean show = allowCamera
                && IMAGE_MODE_SEARCH.equals(currentImageMode)
                && !isGridExpanded;
        shutterContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** 恢复后释放并重新初始化相机 */
    private void restartCameraPreviewAfterUnlock() {
        Log.i(TAG, "restartCameraPreviewAfterUnlock");
        // Clears the pending flag so a layout listener left from before the pause cannot block a
        // later scheduleCameraInit.
        cameraInitPending = false;
        releaseCamera();
        initCameraIfNeeded();
        updateScanFrameOverlay();
    }

    // ==================== 图库初始化 ====================

    private void initImageGrid() {
        if (imageGrid == null)
            return;
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        imageGrid.setLayoutManager(layoutManager);
        imageAdapter = new ImageAdapter();
        imageGrid.setAdapter(imageAdapter);
        ViewGroup.LayoutParams gridParams = imageGridWrapper.getLayoutParams();
        // collapsedGridHeight is still 0 here because the first layout pass has not run, so a 100
        // dp placeholder height is used until recalculateGridHeights sets the real one.
        int initGridHeight = collapsedGridHeight > 0 ? collapsedGridHeight : dp2px(100);
        gridParams.height = initGridHeight;
        imageGridWrapper.setLayoutParams(gridParams);
        if (expandToggle != null) {
            expandToggle.setImageResource(R.drawable.arrow_up);
        }
        imageGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging runs only on downward scrolls in full-access mode; partial mode has no
                // further pages.
                if (dy > 0 && !isPartialMode) {
                    GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
                    if (lm != null && !isLoadingMore && hasMoreData) {
                        int totalItems = lm.getItemCount();
                        int lastVisible = lm.findLastVisibleItemPosition();
                        // Loads the next page once the last visible item is within 6 of the end,
                        // e.g. 100 items and last visible position 94.
                        if (lastVisible >= totalItems - 6) {
                            loadMoreImages();
                        }
                    }
                }
            }
        });
    }

    private void initExpandToggle() {
        if (expandToggle == null)
            return;
        expandToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleImageGrid();
            }
        });
    }

    /** 用 GridLayout 展示骨架屏，与真实图库列数一致 */
    private void initShimmerGrid() {
        if (shimmerGrid == null) return;
        shimmerGrid.removeAllViews();
        shimmerGrid.setColumnCount(columns);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Skeleton cells use the same square size as real cells, e.g. a 1080 px screen with 3
        // columns gives six 360 px cells in two rows.
        int itemSize = screenWidth / columns;
        int itemCount = columns * 2;
        for (int i = 0; i < itemCount; i++) {
            View skeleton = getLayoutInflater().inflate(
                    R.layout.item_shimmer_image, shimmerGrid, false);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = itemSize;
            lp.height = itemSize;
            // Each skeleton is placed explicitly by column and row derived from its index.
            lp.columnSpec = GridLayout.spec(i % columns);
            lp.rowSpec = GridLayout.spec(i / columns);
            skeleton.setLayoutParams(lp);
            shimmerGrid.addView(skeleton);
        }
    }

    private void showShimmer() {
        if (shimmerView != null) {
            shimmerView.setVisibility(View.VISIBLE);
            shimmerView.startShimmer();
        }
        if (imageGrid != null) {
            // INVISIBLE rather than GONE keeps the grid's space while the shimmer covers it.
            imageGrid.setVisibility(View.INVISIBLE);
        }
    }

    private void hideShimmer() {
        if (shimmerView != null) {
            shimmerView.stopShimmer();
            shimmerView.setVisibility(View.GONE);
        }
        if (imageGrid != null) {
            imageGrid.setVisibility(View.VISIBLE);
        }
    }

    // ==================== 管理器初始化 ====================
    private void initManagers() {
        if (imageQueryManager == null)
            imageQueryManager = new ImageQueryManager();
        imageLoader = new ImageLoader(this);
        permissionManager = new PermissionManager(this);
        uriPersistenceManager = new UriPersistenceManager(this);
        // Camera grant schedules camera setup; album grant refreshes the grid and then runs any
        // pending album action.
        permissionManager.setOnPermissionCallback(new PermissionManager.OnPermissionCallback() {
            @Override
            public void onPermissionGranted(String permissionType) {
                if ("camera".equals(permissionType)) {
                    scheduleCameraInit();
                } else if ("album".equals(permissionType)) {
                    onAlbumPermissionChanged();
                    runPendingAlbumPermissionAction();
                }
            }

            @Override
            public void onPermissionDenied(String permissionType, JSONObject errorResult) {
                if ("album".equals(permissionType)) {
                    // An album denial drops the pending action so it cannot run after a later
                    // grant.
                    pendingAlbumPermissionAction = null;
                    onAlbumPermissionChanged();
                }
                sendPermissionDeniedResult(errorResult);
            }
        });
    }

    private void checkAndRequestPermissions() {
        // Camera setup is scheduled without a permission check here; the album path may show the
        // system permission dialog.
        scheduleCameraInit();
        onAlbumPermissionChanged();
    }

    private void updateAlbumPermissionHintText(PermissionManager.PermissionStatus status) {
        if (tvPermissionHint == null) {
            return;
        }
        // Only the permanently denied case gets its own message code; every other status uses the
        // plain denied code.
        String code = status == PermissionManager.PermissionStatus.DENIED_PERMANENTLY
                ? "ALBUM_PERMISSION_PERMANENTLY_DENIED"
                : "ALBUM_PERMISSION_DENIED";
        tvPermissionHint.setText(PanelErrorMessages.messageForCode(code));
    }

    private void onAlbumPermissionChanged() {
        if (!allowAlbum) {
            return;
        }
        // Stored so onResume can detect a change made outside the panel.
        PermissionManager.PermissionStatus status = permissionManager.checkAlbumPermission();
        albumPermissionStatus = status;
        Log.i(TAG, "onAlbumPermissionChanged status=" + status);

        // Full access: the hint is hidden, the layout measurement is retried, and the first page
        // is loaded on a background thread.
        if (status == PermissionManager.PermissionStatus.GRANTED) {
            isPartialMode = false;
            llPermissionHint.setVisibility(View.GONE);
            expandToggle.setVisibility(View.VISIBLE);
            updateImageGridAnchor();
            scheduleInitialLayoutMeasure();
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
            loadAlbumImages();
        } else if (status == PermissionManager.PermissionStatus.PARTIAL) {
            isPartialMode = true;
            llPermissionHint.setVisibility(View.GONE);
            expandToggle.setVisibility(View.VISIBLE);
            updateImageGridAnchor();
            scheduleInitialLayoutMeasure();
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
            loadPersistedImages();
        } else if (status == PermissionManager.PermissionStatus.DENIED_PERMANENTLY) {
            isPartialMode = false;
            albumImages.clear();
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
            updateAlbumPermissionHintText(status);
            llPermissionHint.setVisibility(View.VISIBLE);
            expandToggle.setVisibility(View.VISIBLE);
        } else {
            isPartialMode = false;
            albumImages.clear();
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
            expandToggle.setVisibility(View.VISIBLE);
            // 未授权：进入图库时立即拉起系统权限请求弹窗（仅首次触发一次）
            if (!albumAutoRequestAttempted) {
                albumAutoRequestAttempted = true;
                llPermissionHint.setVisibility(View.GONE);
                permissionManager.requestAlbumPermission();
            } else {
                // Any later non-granted, non-permanent status shows the hint instead of asking
                // again.
                updateAlbumPermissionHintText(status);
                llPermissionHint.setVisibility(View.VISIBLE);
            }
        }
    }

    private void ensureAlbumPermission(Runnable onGranted) {
        PermissionManager.PermissionStatus status = permissionManager.checkAlbumPermission();
        if (status == PermissionManager.PermissionStatus.GRANTED
                || status == PermissionManager.PermissionStatus.PARTIAL) {
            if (onGranted != null) {
                onGranted.run();
            }
            return;
        }
        if (status == PermissionManager.PermissionStatus.DENIED_PERMANENTLY) {
            updateAlbumPermissionHintText(status);
            llPermissionHint.setVisibility(View.VISIBLE);
            return;
        }
        pendingAlbumPermissionAction = onGranted;
        permissionManager.requestAlbumPermission();
    }

    /**
     * The field is cleared before running so an action that asks for permission again cannot be
     * run twice.
     */
    private void runPendingAlbumPermissionAction() {
        if (pendingAlbumPermissionAction != null) {
            Runnable action = pendingAlbumPermissionAction;
            pendingAlbumPermissionAction = null;
            action.run();
        }
    }

    private void onAlbumPermissionActionClick() {
        PermissionManager.PermissionStatus status = permissionManager.checkAlbumPermission();
        if (status == PermissionManager.PermissionStatus.DENIED_PERMANENTLY) {
            // Permanent denial can only be changed in system settings; onResume then sees the
            // changed status and reloads the grid.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } else {
            permissionManager.requestAlbumPermission();
        }
    }

    /**
     * Prevents a second global layout listener from being added while one is still waiting for a
     * measured container.
     */
    private boolean cameraInitPending = false;

    private void scheduleCameraInit() {
        // Nothing to schedule when the camera already exists, the container is missing or a
        // listener is already waiting.
        if (panelCameraController != null || scanContainer == null || cameraInitPending) {
            return;
        }
        cameraInitPending = true;
        scanContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waits for a layout in which the container has a nonzero size, then removes
                // itself so setup happens once.
                if (scanContainer.getWidth() > 0 && scanContainer.getHeight() > 0) {
                    scanContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    initCameraIfNeeded();
                }
            }
        });
    }

    /**
     * 扫描区与预览布局尺寸；取不到时用屏幕尺寸。
     */
    private int[] resolveScanContainerSize() {
        // Width is always live; height uses the fixed value when known so grid changes do not
        // shift the scan geometry.
        int viewWidth = scanContainer.getWidth();
        int viewHeight = fixedScanContainerHeight > 0
                ? fixedScanContainerHeight
                : scanContainer.getHeight();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Unmeasured dimensions fall back to the display size from resources.
        if (viewWidth <= 0) {
            viewWidth = dm.widthPixels;
        }
        if (viewHeight <= 0) {
            viewHeight = dm.heightPixels;
        }
        return new int[] { viewWidth, viewHeight };
    }

    private void syncCameraLifecycle() {
        if (panelCameraController == null) {
            return;
        }
        // Follows activityResumed, so a camera created while the panel is paused stays paused.
        if (activityResumed) {
            panelCameraController.resumePreview();
            Log.i(TAG, "syncCameraLifecycle resume");
        } else {
            panelCameraController.pausePreview();
            Log.i(TAG, "syncCameraLifecycle pause");
        }
    }

    private Rect buildScanBoundingBox(int viewWidth, int viewHeight) {
        // Search mode uses the whole container as both the drawn area and the decode region.
        if (!IMAGE_MODE_SCAN.equals(currentImageMode)) {
            return new Rect(0, 0, viewWidth, viewHeight);
        }
        // Example at density 3: a 720 px frame in a 1080 x 2400 container gives left 180, top 800
        // - 360 = 440 and bottom 1160.
        int frameSize = (int) (SCAN_FRAME_SIZE_DP * getResources().getDisplayMetrics().density);
        if (frameSize > viewWidth) {
            frameSize = viewWidth;
        }
        if (frameSize > viewHeight) {
            frameSize = viewHeight;
        }
        int left = (viewWidth - frameSize) / 2;
        int right = left + frameSize;
        // The frame is centred on the upper third of the container and clamped to its top edge.
        int top = viewHeight / 3 - frameSize / 2;
        if (top < 0) {
            top = 0;
        }
        int bottom = top + frameSize;
        // If the frame would extend past the bottom, it is moved up so it ends at the bottom, and
        // clamped again at 0.
        if (bottom > viewHeight) {
            bottom = viewHeight;
            top = bottom - frameSize;
            if (top < 0) {
                top = 0;
            }
        }
        return new Rect(left, top, right, bottom);
    }

    private void updateScanFrameOverlay() {
        if (ivScanFrame == null || scanContainer == null) {
            return;
        }
        // Hidden in search mode or while the grid is expanded; the box is emptied and the line
        // animation stopped, but the preview transform and hint are still refreshed.
        if (!IMAGE_MODE_SCAN.equals(currentImageMode) || isGridExpanded) {
            ivScanFrame.setVisibility(View.GONE);
            if (ivScanLine != null) {
                ivScanLine.setVisibility(View.GONE);
            }
            currentScanBox.setEmpty();
            stopScanLineAnimation();
            refreshCameraPreviewLayout();
            scheduleLayoutModeHint();
            return;
        }
        int[] size = resolveScanContainerSize();
        Rect box = buildScanBoundingBox(size[0], size[1]);
        // The frame is placed with margins inside the scan container's FrameLayout.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                box.width(), box.height());
        frameParams.leftMargin = box.left;
        frameParams.topMargin = box.top;
        ivScanFrame.setLayoutParams(frameParams);
        ivScanFrame.setVisibility(View.VISIBLE);
        currentScanBox.set(box);
        updateScanLineOverlay(currentScanBox);
        // An animation already running keeps its current offset instead of restarting from the
        // top.
        if (!scanLineAnimating) {
            startScanLineAnimation();
        }
        refreshCameraPreviewLayout();
        scheduleLayoutModeHint();
    }

    /** 按扫描框与当前偏移摆放扫描线 */
    private void updateScanLineOverlay(Rect box) {
        if (ivScanLine == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int margin = (int) (LINE_MARGIN_DP * density);
        int lineHeight = (int) (LINE_HEIGHT_DP * density);
        // The line is inset by the margin on both sides; a box narrower than two margins uses the
        // full box width.
        int lineWidth = box.width() - margin * 2;
        if (lineWidth < 0) {
            lineWidth = box.width();
        }
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
                lineWidth, lineHeight);
        lineParams.leftMargin = box.left + margin;
        lineParams.topMargin = box.top + margin + scanLineOffset;
        ivScanLine.setLayoutParams(lineParams);
        ivScanLine.setVisibility(View.VISIBLE);
    }

    private void startScanLineAnimation() {
        if (ivScanLine == null || currentScanBox.isEmpty()) {
            return;
        }
        stopScanLineAnimation();
        float density = getResources().getDisplayMetrics().density;
        int margin = (int) (LINE_MARGIN_DP * density);
        int lineHeight = (int) (LINE_HEIGHT_DP * density);
        // Example at density 3: a 720 px box with a 15 px margin and a 24 px line gives 720 - 30 -
        // 24 = 666, so one sweep of 1 px every 10 ms takes about 6.7 seconds.
        int maxOffset = Math.max(0, currentScanBox.height() - margin * 2 - lineHeight);
        scanLineOffset = 0;
        scanLineMovingDown = true;
        scanLineAnimating = true;
        scanLineRunnable = new Runnable() {
            @Override
            public void run() {
                // A hidden line or a cleared flag ends the loop without reposting.
                if (!scanLineAnimating || ivScanLine == null || ivScanLine.getVisibility() != View.VISIBLE) {
                    return;
                }
                if (currentScanBox.isEmpty()) {
                    stopScanLineAnimation();
                    return;
                }
                if (scanLineMovingDown) {
                    scanLineOffset++;
                    if (scanLineOffset >= maxOffset) {
                        scanLineMovingDown = false;
                    }
                } else {
                    scanLineOffset--;
                    if (scanLineOffset <= 0) {
                        scanLineMovingDown = true;
                    }
                }
                updateScanLineOverlay(currentScanBox);
                // Moves one pixel per tick and reverses at 0 and maxOffset.
                scanLineHandler.postDelayed(this, 10);
            }
        };
        scanLineHandler.post(scanLineRunnable);
    }

    private void stopScanLineAnimation() {
        // Clearing the flag first stops a tick already running from reposting itself.
        scanLineAnimating = false;
        if (scanLineRunnable != null) {
            scanLineHandler.removeCallbacks(scanLineRunnable);
            scanLineRunnable = null;
        }
    }

    private void refreshCameraPreviewLayout() {
        if (panelCameraController == null) {
            return;
        }
        int[] size = resolveScanContainerSize();
        // Uses the same fixed container size as the overlay, then recomputes the decode region.
        panelCameraController.updatePreviewTransform(size[0], size[1]);
        updateCameraScanRoi();
    }

    private void updateCameraScanRoi() {
        if (panelCameraController == null) {
            return;
        }
        int[] size = resolveScanContainerSize();
        Rect box = buildScanBoundingBox(size[0], size[1]);
        // The decode region is the same rectangle as the drawn frame, or the whole container in
        // search mode.
        panelCameraController.updateScanDecodeRoi(size[0], size[1], box);
    }

    private void onImageModeChanged(String previousMode) {
        // A repeat of the current mode only reapplies the live scan state, without touching the
        // hint.
        if (previousMode != null && previousMode.equals(currentImageMode)) {
            updateLiveScanForMode();
            return;
        }
        // Switching during a capture or image-data job is deferred until that work finishes.
        if (isCapturing || isReturningImageData) {
            pendingModeRestart = true;
            return;
        }
        updateLiveScanForMode();
        updateModeHintDisplay();
    }

    private void updateLiveScanForMode() {
        boolean scanMode = IMAGE_MODE_SCAN.equals(currentImageMode);
        if (!scanMode) {
            resetLiveScanDebounce();
        }
        // Live decoding is paused for any of three reasons: an offline decode running, an expanded
        // grid, or search mode.
        liveScanDecodePaused = albumDecodeInProgress || isGridExpanded || IMAGE_MODE_SEARCH.equals(currentImageMode);
        if (panelCameraController != null) {
            panelCameraController.setDecodePaused(liveScanDecodePaused);
        }
        updateScanFrameOverlay();
        updateCameraScanRoi();
        updateShutterVisibility();
    }

    private void runPendingModeRestartIfNeeded() {
        // Called when a capture or image-data job ends; it applies a deferred mode switch only
        // once both are idle.
        if (!pendingModeRestart || isCapturing || isReturningImageData) {
            return;
        }
        pendingModeRestart = false;
        updateLiveScanForMode();
        updateModeHintDisplay();
    }

    private void resetLiveScanDebounce() {
        // Forgetting the last code means the next scan is always emitted.
        lastLiveScanResult = null;
        lastLiveScanTime = 0;
    }

    private boolean shouldEmitLiveScanResult(String text) {
        if (text == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // A repeat of the last text is emitted only after more than one second and then restarts
        // the timer. Example: "A" at 0 ms is sent, "A" at 500 ms dropped, "A" at 1200 ms sent, and
        // "B" at 1300 ms sent at once.
        if (lastLiveScanResult != null && text.equals(lastLiveScanResult)) {
            if (now - lastLiveScanTime > 1000L) {
                lastLiveScanTime = now;
                return true;
            }
            return false;
        }
        lastLiveScanResult = text;
        lastLiveScanTime = now;
        return true;
    }

    private void initCameraIfNeeded() {
        if (panelCameraController != null) {
            cameraInitPending = false;
            return;
        }
        try {
            Log.i(TAG, "initCamera start formats=" + scanFormats);
            if (previewTextureView == null) {
                previewTextureView = new TextureView(this);
                FrameLayout.LayoutParams textureParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                // Inserted at index 0 so the scan frame, line and other overlays inside the
                // container draw on top of the preview.
                scanContainer.addView(previewTextureView, 0, textureParams);
            }
            panelCameraController = new PanelCameraController();
            // Scan results are moved to the UI thread before handleLiveScanResult runs, since it
            // touches views and state owned by the main thread.
            panelCameraController.start(this, previewTextureView, scanFormats,
                    new PanelCameraController.LiveScanListener() {
                        @Override
                        public void onScanResult(final String text, final int format) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleLiveScanResult(text, format);
                                }
                            });
                        }
                    });
            isScanning = true;
            int[] size = resolveScanContainerSize();
            Log.i(TAG, "initCamera end container=" + size[0] + "x" + size[1]);
            // After creation the pause state, lifecycle, overlay and preview transform are applied
            // in that order so the new controller matches the current mode and activity state.
            updateLiveScanForMode();
            syncCameraLifecycle();
            updateScanFrameOverlay();
            refreshCameraPreviewLayout();
        } catch (Exception e) {
            Log.e(TAG, "initCamera error", e);
            // The half-started controller is dropped, or scheduleCameraInit would never retry.
            releaseCamera();
            notifyPanelError("initCamera", "CAMERA_INIT_FAILED");
        } finally {
            // Runs on success and failure alike so scheduleCameraInit can be called again.
            cameraInitPending = false;
        }
    }

    private void handleLiveScanResult(String text, int format) {
        // Results are dropped outside scan mode, while paused, or as near-duplicates.
        if (!IMAGE_MODE_SCAN.equals(currentImageMode)) {
            return;
        }
        if (liveScanDecodePaused) {
            return;
        }
        if (!shouldEmitLiveScanResult(text)) {
            return;
        }
        // Beep and vibration happen only for results that pass every filter.
        if (beepManager != null) {
            beepManager.playBeepSoundAndVibrate();
        }
        Log.i(TAG, LIVE_SCAN_LOG_SEP);
        Log.i(TAG, "liveScan success text=" + text + " format=" + format);
        Log.i(TAG, LIVE_SCAN_LOG_SEP);
        // sendSuccessResult may close the panel afterwards, depending on the action field
        // ResultBuilder put into the result.
        try {
            JSONObject result = ResultBuilder.buildScanResult(
                    text, format, getCurrentTabName(), getCurrentTabType());
            sendSuccessResult(result);
        } catch (JSONException e) {
            Log.e(TAG, "buildScanResult error", e);
        }
    }

    private void releaseCamera() {
        if (panelCameraController != null) {
            panelCameraController.release();
            panelCameraController = null;
        }
        // The texture view is removed too, so the next initCameraIfNeeded creates a fresh one.
        if (previewTextureView != null && scanContainer != null) {
            scanContainer.removeView(previewTextureView);
            previewTextureView = null;
        }
        isScanning = false;
    }

    // ==================== 搜图模式专业版权限校验 ====================
    private boolean checkProVersion() {
        // Without pro, the frontend gets a PRO_REQUIRED panel error and the caller stops.
        if (!isPro) {
            notifyPanelError("checkProVersion", "PRO_REQUIRED");
            return false;
        }
        return true;
    }

    private String getCurrentTabName() {
        return IMAGE_MODE_SEARCH.equals(currentImageMode) ? "选择商品图片" : "选择条码/小票图片";
    }

    private String getCurrentTabType() {
        // "goods" and "barcode" match the values accepted by the initial tab type extra.
        return IMAGE_MODE_SEARCH.equals(currentImageMode) ? "goods" : "barcode";
    }

    private void expandImageGrid() {
        if (!isGridExpanded) {
            toggleImageGrid();
        }
    }

    private void toggleImageGrid() {
        // Recomputing first snaps the wrapper to the height of the current state, so the animation
        // always starts from a settled height.
        recalculateGridHeights();
        int targetHeight = isGridExpanded ? collapsedGridHeight : expandedGridHeight;
        int currentHeight = imageGridWrapper.getLayoutParams().height;
        if (currentHeight == targetHeight) {
            Log.w(TAG, "toggleImageGrid no height change"
                    + " from=" + currentHeight
                    + " collapsed=" + collapsedGridHeight
                    + " expanded=" + expandedGridHeight);
        }
        animateGridHeight(currentHeight, targetHeight);
        // The flag flips when the animation starts, so the arrow, live scan pause and hint react
        // at once; onAnimationEnd only sets the final height.
        isGridExpanded = !isGridExpanded;
        expandToggle.setImageResource(isGridExpanded ? R.drawable.arrow_down : R.drawable.arrow_up);
        updateLiveScanForMode();
        updateModeHintDisplay();
    }

    private void animateGridHeight(int fromHeight, final int toHeight) {
        if (fromHeight == toHeight) {
            return;
        }
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageGridWrapper
                .getLayoutParams();
        // Linear in the interpolated time: from 360 to 1944 px the delta is 1584, so halfway the
        // height is 360 + 792 = 1152.
        final int delta = toHeight - fromHeight;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                params.height = fromHeight + (int) (delta * interpolatedTime);
                imageGridWrapper.setLayoutParams(params);
            }
        };
        animation.setDuration(300L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The exact target is set at the end because the interpolated steps truncate to
                // whole pixels.
                params.height = toHeight;
                imageGridWrapper.setLayoutParams(params);
                imageGridWrapper.requestLayout();
                if (expandToggle != null) {
                    expandToggle.setImageResource(isGridExpanded
                            ? R.drawable.arrow_down
                            : R.drawable.arrow_up);
                }
                // The preview and hint are refreshed only after the final height is in place.
                refreshCameraPreviewLayout();
                updateModeHintDisplay();
            }
        });
        imageGridWrapper.startAnimation(animation);
    }

    private void onCaptureShutterClick() {
        // Busy state sends a busy notice instead of starting a second capture.
        if (isCapturing || isReturningImageData) {
            notifyBusy("onCaptureShutterClick");
            return;
        }
        if (IMAGE_MODE_SEARCH.equals(currentImageMode)) {
            if (!checkProVersion()) {
                return;
            }
        }
        // Without camera permission this only requests it; the grant callback schedules camera
        // setup, and the user has to press the shutter again.
        if (permissionManager.checkCameraPermission() != PermissionManager.PermissionStatus.GRANTED) {
            permissionManager.requestCameraPermission();
            return;
        }
        takePhoto();
    }

    private void showImageConfirmPreview(final Uri imageUri, final String photoPath) {
        if (imageUri == null && (photoPath == null || photoPath.isEmpty())) {
            return;
        }
        try {
            final Uri previewUri = imageUri != null ? imageUri : Uri.fromFile(new File(photoPath));
            final Dialog dialog = new Dialog(this,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_image_confirm);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    if (photoPath != null) {
                        deleteTempPhotoFile(photoPath);
                    }
                }
            });

            PinchZoomImageView photoView = dialog.findViewById(R.id.photo_view);
            if (photoView != null) {
                android.graphics.Bitmap bitmap = imageLoader.loadBitmapSync(previewUri);
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                }
            }

            TextView btnCancel = dialog.findViewById(R.id.btn_preview_cancel);
            TextView btnConfirm = dialog.findViewById(R.id.btn_preview_confirm);

            if (btnCancel != null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (photoPath != null) {
                            deleteTempPhotoFile(photoPath);
                        }
                        dialog.dismiss();
                    }
                });
            }

            if (btnConfirm != null) {
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IMAGE_MODE_SEARCH.equals(currentImageMode)) {
                            if (!checkProVersion())
                                return;
                        }
                        dialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                proceedWithSelectedImage(imageUri, photoPath);
                            }
                        });
                    }
                });
            }

            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "showImageConfirmPreview error", e);
        }
    }

    private void deleteTempPhotoFile(String photoPath) {
        if (photoPath == null || photoPath.isEmpty()) {
            return;
        }
        File photoFile = new File(photoPath);
        if (photoFile.exists()) {
            photoFile.delete();
        }
        // Clears the stored path only when it is the same file, so deleting another file keeps the
        // current photo's path.
        if (photoPath.equals(this.photoFilePath)) {
            this.photoFilePath = null;
        }
    }

    private void proceedWithSelectedImage(Uri imageUri, String photoPath) {
        if (photoPath != null && !photoPath.isEmpty()) {
            handlePhotoResult(photoPath);
            return;
        }
        if (imageUri != null) {
            handleImagePickResult(imageUri);
        }
    }

    // ==================== 拍照功能 ====================
    private void takePhoto() {
        if (isCapturing || isReturningImageData) {
            notifyBusy("takePhoto");
            return;
        }
        // A missing controller, for example after a failed init, is reported instead of captured.
        if (panelCameraController == null) {
            notifyPanelError("takePhoto", "CAMERA_INIT_FAILED");
            return;
        }
        try {
            // createImageFile returns null on failure, which is reported as a capture failure.
            File photoFile = createImageFile();
            if (photoFile == null) {
                notifyPanelError("takePhoto", "CAPTURE_FAILED");
                return;
            }
            // State is set before the first attempt: output file, path, retry count, busy flag and
            // a disabled shutter.
            pendingCaptureOutputFile = photoFile;
            photoFilePath = photoFile.getAbsolutePath();
            captureRetryCount = 0;
            isCapturing = true;
            setShutterEnabled(false);
            Log.i(TAG, "takePhoto in-app start path=" + photoFilePath);
            runCaptureAttempt();
        } catch (Exception e) {
            Log.e(TAG, "takePhoto error", e);
            notifyPanelError("takePhoto", "CAPTURE_FAILED");
            deleteTempPhotoFile(photoFilePath);
            finishInAppCapture(false);
        }
    }

    private void runCaptureAttempt() {
        // Finishing, destroyed, no pending file or no controller all end the capture as failed
        // without trying again.
        if (isFinishing() || isDestroyed() || pendingCaptureOutputFile == null || panelCameraController == null) {
            finishInAppCapture(false);
            return;
        }
        // Each attempt gets its own watchdog, replacing the previous one.
        scheduleCaptureWatchdog();
        // A callback that comes after the watchdog ended this capture, or for an older capture,
        // is dropped.
        final File attemptFile = pendingCaptureOutputFile;
        panelCameraController.captureStill(pendingCaptureOutputFile, compressQuality,
                new PanelCameraController.CaptureListener() {
                    @Override
                    public void onSuccess(String photoPath) {
                        // A callback for a capture already ended by the watchdog or by a newer
                        // capture finds a different or null pending file and is ignored.
                        if (pendingCaptureOutputFile != attemptFile) {
                            return;
                        }
                        cancelCaptureWatchdog();
                        Log.i(TAG, "takePhoto in-app success path=" + photoPath);
                        handlePhotoResult(photoPath);
                        finishInAppCapture(true);
                    }

                    @Override
                    public void onError(String message) {
                        if (pendingCaptureOutputFile != attemptFile) {
                            return;
                        }
                        cancelCaptureWatchdog();
                        // Up to two retries: the first and second errors retry, and the third ends
                        // the capture with CAPTURE_FAILED and deletes the file.
                        if (captureRetryCount < CAPTURE_MAX_RETRIES) {
                            captureRetryCount++;
                            Log.i(TAG, "takePhoto retry attempt=" + captureRetryCount);
                            runCaptureAttempt();
                            return;
                        }
                        Log.e(TAG, "takePhoto in-app error: " + message);
                        notifyPanelError("runCaptureAttempt", "CAPTURE_FAILED");
                        deleteTempPhotoFile(photoFilePath);
                        finishInAppCapture(false);
                    }
                });
    }

    private void scheduleCaptureWatchdog() {
        cancelCaptureWatchdog();
        captureWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                // A watchdog that fires after the capture already ended does nothing.
                if (!isCapturing) {
                    return;
                }
                Log.e(TAG, "takePhoto watchdog timeout");
                notifyPanelError("scheduleCaptureWatchdog", "CAPTURE_TIMEOUT");
                deleteTempPhotoFile(photoFilePath);
                finishInAppCapture(false);
            }
        };
        mainHandler.postDelayed(captureWatchdogRunnable, CAPTURE_WATCHDOG_MS);
    }

    private void cancelCaptureWatchdog() {
        if (captureWatchdogRunnable != null) {
            mainHandler.removeCallbacks(captureWatchdogRunnable);
            captureWatchdogRunnable = null;
        }
    }

    private void cancelPendingCaptureRunnables() {
        cancelCaptureWatchdog();
    }

    private void setShutterEnabled(boolean enabled) {
        if (btnCaptureShutter != null) {
            btnCaptureShutter.setEnabled(enabled);
            // Disabled shutters are also dimmed to half opacity.
            btnCaptureShutter.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    private void finishInAppCapture(boolean success) {
        cancelCaptureWatchdog();
        // Flags are cleared before runPendingModeRestartIfNeeded, which does nothing while
        // isCapturing is still set.
        isCapturing = false;
        pendingCaptureOutputFile = null;
        setShutterEnabled(true);
        runPendingModeRestartIfNeeded();
        if (!success) {
            Log.i(TAG, "takePhoto in-app finished with error");
        }
    }

    private void resolveFileProviderAuthority() {
        if (fileProviderAuthority != null && !fileProviderAuthority.isEmpty()) {
            return;
        }
        // Falls back to the package name plus ".fileProvider" when no authority was passed.
        fileProviderAuthority = getPackageName() + ".fileProvider";
        Log.i(TAG, "resolveFileProviderAuthority=" + fileProviderAuthority);
    }

    private boolean isFileProviderAvailable() {
        resolveFileProviderAuthority();
        if (fileProviderAuthority == null || fileProviderAuthority.isEmpty()) {
            return false;
        }
        try {
            return getPackageManager().resolveContentProvider(fileProviderAuthority, 0) != null;
        } catch (Exception e) {
            Log.e(TAG, "isFileProviderAvailable error", e);
            return false;
        }
    }

    private File createImageFile() {
        try {
            // The name is SCAN_ plus a timestamp, and createTempFile adds a unique suffix; if
            // getExternalFilesDir returns null, createTempFile uses the system temporary
            // directory.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "SCAN_" + timeStamp;
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Exception e) {
            Log.e(TAG, "createImageFile error", e);
            return null;
        }
    }

    // ==================== 图库选择结果处理 ====================
    private void handleImagePickResult(Uri imageUri) {
        if (imageUri == null)
            return;
        logAlbumDecode("handleImagePickResult", "uri=" + imageUri
                + " mode=" + currentImageMode
                + " threadId=" + Thread.currentThread().getId()
                + " gridExpanded=" + isGridExpanded
                + " liveScanPaused=" + liveScanDecodePaused
                + " isCapturing=" + isCapturing
                + " isReturningImageData=" + isReturningImageData);
        // Busy work is checked before size, so a busy panel reports busy rather than size errors.
        if (isCapturing || isReturningImageData) {
            notifyBusy("handleImagePickResult");
            return;
        }
        // Oversized files are refused with FILE_TOO_LARGE before any decoding or copying.
        if (!imageQueryManager.isFileSizeAllowed(this, imageUri)) {
            logAlbumDecode("handleImagePickResult", "reason=size_exceeded uri=" + imageUri);
            notifyPanelError("handleImagePickResult", "FILE_TOO_LARGE");
            return;
        }
        // On API 34 and above in partial mode, the picked Uri is persisted so it appears in the
        // grid next time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && isPartialMode) {
            uriPersistenceManager.persistUri(imageUri);
        }
        // Search mode returns the image itself; scan mode decodes a barcode from it.
        if (IMAGE_MODE_SEARCH.equals(currentImageMode)) {
            logAlbumDecode("handleImagePickResult", "branch=search");
            returnImageData(imageUri, "pick_image");
        } else {
            logAlbumDecode("handleImagePickResult", "branch=scan uri=" + imageUri);
            // A resolvable file path is preferred for decoding; otherwise the Uri is streamed.
            String path = ImageQueryManager.getPathFromUri(this, imageUri);
            if (path != null && !path.isEmpty()) {
                logAlbumDecode("handleImagePickResult", "branch=scan_path path=" + path);
                submitAlbumDecode(imageUri, path, "album");
            } else {
                logAlbumDecode("handleImagePickResult", "branch=scan_uri uri=" + imageUri);
                submitAlbumDecode(imageUri, null, "album");
            }
        }
    }

    private void handlePhotoResult(String photoPath) {
        if (photoPath == null || photoPath.isEmpty())
            return;
        // A file Uri is built so search mode can return the photo through the same path as picked
        // images.
        Uri photoUri = Uri.fromFile(new File(photoPath));
        logAlbumDecode("handlePhotoResult", "photoPath=" + photoPath + " mode=" + currentImageMode);
        if (IMAGE_MODE_SEARCH.equals(currentImageMode)) {
            returnImageData(photoUri, "take_photo");
        } else {
            submitAlbumDecode(photoUri, photoPath, "camera");
        }
    }

    private void ensureAlbumDecodeExecutor() {
        // Recreated lazily after onDestroy cleared it.
        if (albumDecodeExecutor == null) {
            albumDecodeExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * 提交离线条码解码任务。仅扫一扫模式；解码期间暂停实时扫码，完成后恢复。
     */
    private void submitAlbumDecode(final Uri imageUri, final String photoPath, final String origin) {
        ensureAlbumDecodeExecutor();
        rebindCallbackContextIfNeeded();
        // A newer pick cancels the earlier decode with interruption before anything else.
        if (currentDecodeFuture != null) {
            currentDecodeFuture.cancel(true);
            logAlbumDecode("submitAlbumDecode", "cancelled reason=new_pick uri=" + imageUri);
        }
        // Incrementing the generation makes every result and UI callback of older decodes stale.
        // Example: pick A gets generation 1, pick B generation 2; A's finally block sees 2 and
        // leaves live scanning paused for B.
        final int generation = ++decodeGeneration;
        pauseLiveScanForAlbumDecode();
        try {
            // The frontend gets a decode-start result before the work is submitted; a JSON failure
            // is reported as LAUNCH_FAILED but the decode still runs.
            notifyFrontend(ResultBuilder.buildDecodeStartResult(
                    imageUri, origin, getCurrentTabName(), getCurrentTabType()));
        } catch (JSONException e) {
            Log.e(TAG, "buildDecodeStartResult error", e);
            notifyPanelError("submitAlbumDecode", "LAUNCH_FAILED");
        }
        logQrToast("submitAlbumDecode", "识别中...");
        logAlbumDecode("submitAlbumDecode", "generation=" + generation + " source=" + origin
                + " uri=" + imageUri + " path=" + photoPath);
        currentDecodeFuture = albumDecodeExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    runAlbumDecodeTask(imageUri, photoPath, origin, generation);
                } finally {
                    // Only the latest generation resumes live scanning, on the UI thread, so a
                    // cancelled task cannot unpause it while a newer decode is running.
                    if (generation == decodeGeneration) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resumeLiveScanAfterAlbumDecode();
                            }
                        });
                    }
                }
            }
        });
    }

    private void runAlbumDecodeTask(final Uri imageUri, final String photoPath,
            final String origin, final int generation) {
        long t0 = System.currentTimeMillis();
        Bitmap bitmap = null;
        try {
            // Checked before loading and again after, since loading a large image can take long
            // enough for a newer pick to arrive.
            if (isDecodeStale(generation)) {
                logAlbumDecode("runAlbumDecodeTask", "skipped reason=stale_generation gen=" + generation);
                return;
            }
            if (photoPath != null && !photoPath.isEmpty()) {
                bitmap = scanBarcodeFromImage(photoPath, origin);
            } else if (imageUri != null) {
                bitmap = scanBarcodeFromUri(imageUri);
            }
            if (isDecodeStale(generation)) {
                logAlbumDecode("runAlbumDecodeTask", "skipped reason=stale_after_load gen=" + generation);
                return;
            }
            // A bitmap that could not be loaded is reported as IMAGE_LOAD_FAILED, unless the task
            // went stale meanwhile.
            if (bitmap == null) {
                notifyPanelErrorOnUiThread(generation, "runAlbumDecodeTask",
                        "IMAGE_LOAD_FAILED");
                return;
            }
            HmsScan[] results = decodeBitmapWithRetry(bitmap, generation);
            handleScanDecodeResult(results, imageUri, generation);
        } catch (JSONException e) {
            Log.e(TAG, "runAlbumDecodeTask error", e);
            logAlbumDecode("runAlbumDecodeTask", "error=" + e.getMessage()
                    + " costMs=" + (System.currentTimeMillis() - t0));
            notifyPanelErrorOnUiThread(generation, "runAlbumDecodeTask",
                    "IMAGE_LOAD_FAILED");
        } finally {
            // The task owns the loaded bitmap and recycles it; results were already extracted into
            // strings or JSON by then.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /** 从本地路径加载待解码位图 */
    private Bitmap scanBarcodeFromImage(String photoPath, String origin) {
        File photoFile = new File(photoPath);
        logAlbumDecode("scanBarcodeFromImage", "path=" + photoPath
                + " source=" + origin
                + " threadId=" + Thread.currentThread().getId()
                + " fileBytes=" + (photoFile.exists() ? photoFile.length() : -1));
        long t0 = System.currentTimeMillis();
        // Loading and downscaling from a file path are done by HMS ScanUtil.compressBitmap.
        Bitmap bitmap = ScanUtil.compressBitmap(this, photoPath);
        if (bitmap == null) {
            logAlbumDecode("scanBarcodeFromImage", "bitmap=null costMs=" + (System.currentTimeMillis() - t0));
        } else {
            logAlbumDecode("scanBarcodeFromImage", "bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " config=" + bitmap.getConfig()
                    + " costMs=" + (System.currentTimeMillis() - t0));
        }
        return bitmap;
    }

    /** 从 Uri 加载待解码位图 */
    private Bitmap scanBarcodeFromUri(Uri imageUri) {
        logAlbumDecode("scanBarcodeFromUri", "uri=" + imageUri + " threadId=" + Thread.currentThread().getId());
        long t0 = System.currentTimeMillis();
        // Uri sources, such as content URIs without a file path, go through the two-pass sampled
        // load.
        Bitmap bitmap = loadDecodeBitmapFromUri(imageUri);
        if (bitmap == null) {
            logAlbumDecode("scanBarcodeFromUri", "bitmap=null costMs=" + (System.currentTimeMillis() - t0));
        } else {
            logAlbumDecode("scanBarcodeFromUri", "bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " costMs=" + (System.currentTimeMillis() - t0));
        }
        return bitmap;
    }

    private Bitmap loadDecodeBitmapFromUri(Uri imageUri) {
        InputStream input = null;
        try {
            input = getContentResolver().openInputStream(imageUri);
            if (input == null) {
                logAlbumDecode("loadDecodeBitmapFromUri", "openInputStream failed uri=" + imageUri);
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size; the stream is then closed and reopened
            // because the bounds pass has consumed it.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            input = null;

            // The sample size comes from ImageLoader.calculateInSampleSize with 4096 by 4096 as
            // the requested size, which limits memory for very large images.
            options.inSampleSize = ImageLoader.calculateInSampleSize(
                    options, MAX_DECODE_BITMAP_PX, MAX_DECODE_BITMAP_PX);
            options.inJustDecodeBounds = false;
            input = getContentResolver().openInputStream(imageUri);
            if (input == null) {
                return null;
            }
            return BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {
            logAlbumDecode("loadDecodeBitmapFromUri", "error=" + e.getMessage() + " uri=" + imageUri);
            return null;
        } finally {
            // Closes whichever stream is still open, including after an exception.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private HmsScan[] decodeBitmapWithRetry(Bitmap bitmap, int generation) {
        // The plain bitmap is tried first, then 90 and 270 degrees, stopping at the first
        // non-empty result.
        HmsScan[] results = decodeBitmapOnce(bitmap, 0, generation);
        if (hasScanResults(results)) {
            return results;
        }
        for (int rotation : DECODE_ROTATION_RETRIES) {
            // Rotated retries stop as soon as the decode goes stale or its thread is interrupted.
            if (isDecodeStale(generation) || Thread.currentThread().isInterrupted()) {
                logAlbumDecode("decodeBitmap", "retry skipped rotation=" + rotation
                        + " reason=stale_or_interrupted gen=" + generation);
                break;
            }
            Bitmap rotated = rotateBitmap(bitmap, rotation);
            if (rotated == null) {
                continue;
            }
            try {
                logAlbumDecode("decodeBitmap", "retry rotation=" + rotation
                        + " gen=" + generation);
                results = decodeBitmapOnce(rotated, rotation, generation);
                if (hasScanResults(results)) {
                    return results;
                }
            } finally {
                // Each rotated copy is recycled after its attempt; the original bitmap stays for
                // runAlbumDecodeTask to recycle.
                if (rotated != bitmap && !rotated.isRecycled()) {
                    rotated.recycle();
                }
            }
        }
        // When nothing was found, the last attempt's result, which may be null or empty, is
        // returned for the failure branch.
        return results;
    }

    private static boolean hasScanResults(HmsScan[] results) {
        // Only the first entry is checked, and it must have a non-empty original value.
        return results != null && results.length > 0
                && results[0] != null
                && results[0].originalValue != null
                && !results[0].originalValue.isEmpty();
    }

    private HmsScan[] decodeBitmapOnce(Bitmap bitmap, int rotationApplied, int generation) {
        // A stale generation returns null without decoding.
        if (isDecodeStale(generation)) {
            return null;
        }
        long t0 = System.currentTimeMillis();
        logAlbumDecode("decodeBitmap", "before size=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " photoMode=true rotationApplied=" + rotationApplied + " gen=" + generation);
        // Photo mode with the configured scan types, the same types used by live scanning.
        HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(scanFormats)
                .setPhotoMode(true)
                .create();
        HmsScan[] results = ScanUtil.decodeWithBitmap(this, bitmap, options);
        int count = results != null ? results.length : 0;
        String detail = count > 0 && results[0] != null
                ? " textLen=" + (results[0].originalValue != null ? results[0].originalValue.length() : 0)
                        + " format=" + results[0].scanType
                : "";
        logAlbumDecode("decodeBitmap", "after count=" + count
                + " costMs=" + (System.currentTimeMillis() - t0) + detail);
        return results;
    }

    private static Bitmap rotateBitmap(Bitmap source, int degrees) {
        // A null source or zero rotation returns the source unchanged; a failure returns null and
        // the caller skips that rotation.
        if (source == null || degrees == 0) {
            return source;
        }
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isDecodeStale(int generation) {
        // Stale means a newer decode was submitted or this thread was interrupted by cancel(true)
        // or shutdownNow.
        return generation != decodeGeneration || Thread.currentThread().isInterrupted();
    }

    private void pauseLiveScanForAlbumDecode() {
        // Marked before submission so live results are dropped from the moment the decode starts.
        albumDecodeInProgress = true;
        if (panelCameraController != null) {
            panelCameraController.setDecodePaused(true);
        }
        logAlbumDecode("pauseLiveScanForAlbumDecode", "albumDecodeInProgress=true");
    }

    private void resumeLiveScanAfterAlbumDecode() {
        // The progress flag is cleared before updateLiveScanForMode so the recomputed pause state
        // no longer includes it.
        albumDecodeInProgress = false;
        updateLiveScanForMode();
        logAlbumDecode("resumeLiveScanAfterAlbumDecode", "albumDecodeInProgress=false");
    }

    private void handleScanDecodeResult(final HmsScan[] results, final Uri imageUri, final int generation)
            throws JSONException {
        // Results of an older decode are dropped before any JSON is built.
        if (isDecodeStale(generation)) {
            logAlbumDecode("handleScanDecodeResult", "skipped reason=stale_generation gen=" + generation);
            return;
        }
        if (hasScanResults(results)) {
            String result = results[0].originalValue;
            int format = results[0].scanType;
            logAlbumDecode("handleScanDecodeResult", "success textLen=" + result.length()
                    + " format=" + format
                    + " action=scan uri=" + imageUri);
            // The result object is built on the worker, then delivered on the UI thread only if
            // the decode is still current there.
            final JSONObject resultObj = ResultBuilder.buildScanResult(
                    result, format, getCurrentTabName(), getCurrentTabType());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isDecodeStale(generation)) {
                        notifyFrontend(resultObj);
                    }
                }
            });
        } else {
            // A failed decode sends a decode-failed result, which still names the current tab.
            logAlbumDecode("handleScanDecodeResult", "failed action=decode_failed uri=" + imageUri);
            logQrToast("handleScanDecodeResult", "未识别到条码");
            final JSONObject failedObj = ResultBuilder.buildBarcodeDecodeFailedResult(
                    getCurrentTabName(), getCurrentTabType());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isDecodeStale(generation)) {
                        notifyFrontend(failedObj);
                    }
                }
            });
        }
    }

    private void notifyPanelErrorOnUiThread(final int generation, final String method,
            final String errorCode) {
        // Errors from a decode are checked for staleness on the UI thread so a superseded decode
        // cannot report failures.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDecodeStale(generation)) {
                    notifyPanelError(method, errorCode);
                }
            }
        });
    }

    /**
     * 异步返回图片数据
     */
    private void returnImageData(final Uri imageUri, final String action) {
        // Only one image-data job runs at a time; a second request gets a busy notice.
        if (isReturningImageData) {
            Log.w(TAG, "returnImageData ignored: already in progress");
            notifyBusy("returnImageData");
            return;
        }
        // Created lazily and shut down in onDestroy.
        if (imageDataExecutor == null) {
            imageDataExecutor = Executors.newSingleThreadExecutor();
        }
        isReturningImageData = true;
        Log.i(TAG, "returnImageData start action=" + action + " uri=" + imageUri);
        imageDataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Path resolution and optional base64 encoding run on the worker thread
                    // because they read the image content.
                    String realPath = ImageQueryManager.getPathFromUri(ScanWithPanelActivity.this, imageUri);
                    String tabName = getCurrentTabName();
                    String tabType = getCurrentTabType();
                    final JSONObject result;
                    // take_photo builds a photo result; every other action builds an image result.
                    if ("take_photo".equals(action)) {
                        result = ResultBuilder.buildPhotoResult(imageUri, realPath, tabName, tabType,
                                returnBase64, compressQuality, ScanWithPanelActivity.this);
                    } else {
                        result = ResultBuilder.buildImageResult(imageUri, realPath, tabName, tabType,
                                returnBase64, compressQuality, ScanWithPanelActivity.this);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The busy flag is cleared on the main thread before sending, so an
                            // auto-close triggered by the send sees the panel idle.
                            isReturningImageData = false;
                            Log.i(TAG, "returnImageData success action=" + action);
                            sendSuccessResult(result);
                            runPendingModeRestartIfNeeded();
                        }
                    });
                } catch (JSONException e) {
                    // On a JSON failure nothing is sent, but the busy flag is still cleared and
                    // any deferred mode switch applied.
                    Log.e(TAG, "returnImageData error", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isReturningImageData = false;
                            runPendingModeRestartIfNeeded();
                        }
                    });
                }
            }
        });
    }

    private void refreshAlbumAfterResumeIfNeeded() {
        // Only an already loaded full-access grid is refreshed, and never while a page load is
        // running.
        if (!allowAlbum || isPartialMode || isLoadingMore || albumImages.isEmpty() || imageQueryManager == null) {
            return;
        }
        // The check looks at least two rows deep, e.g. pageSize 100 and 3 columns gives 100.
        int count = Math.max(columns * 2, pageSize);
        HashSet<Long> existingIds = new HashSet<>();
        for (ImageQueryManager.AlbumImage img : albumImages) {
            existingIds.add(img.id);
        }
        // With ascending order the newest image is at the end of the list, so the tail is compared
        // instead of the head.
        boolean sortAsc = "date_asc".equals(sortBy);
        List<ImageQueryManager.AlbumImage> headPage = imageQueryManager.queryImages(this, count, 0);
        if (headPage.isEmpty()) {
            return;
        }
        long currentHeadId;
        long newestId;
        if (sortAsc) {
            currentHeadId = albumImages.get(albumImages.size() - 1).id;
            newestId = headPage.get(headPage.size() - 1).id;
        } else {
            currentHeadId = albumImages.get(0).id;
            newestId = headPage.get(0).id;
        }
        // An unchanged newest id means no new photos, so nothing else is queried.
        if (newestId == currentHeadId) {
            return;
        }
        // Known ids are excluded so images already in the list are never inserted twice.
        List<ImageQueryManager.AlbumImage> newImages = imageQueryManager.queryNewImagesNotInIds(
                this, existingIds, count);
        if (newImages.isEmpty()) {
            return;
        }
        // New images go to the end in ascending order and to the front in descending order, with
        // matching insert notifications.
        if (sortAsc) {
            albumImages.addAll(newImages);
            if (imageAdapter != null) {
                imageAdapter.notifyItemRangeInserted(albumImages.size() - newImages.size(), newImages.size());
            }
        } else {
            albumImages.addAll(0, newImages);
            if (imageAdapter != null) {
                int startPos = isPartialMode ? 1 : 0;
                imageAdapter.notifyItemRangeInserted(startPos, newImages.size());
            }
        }
        Log.i(TAG, "refreshAlbumAfterResume inserted=" + newImages.size()
                + " total=" + albumImages.size());
        // An expanded grid re-applies its heights after the insertion.
        if (isGridExpanded) {
            recalculateGridHeights();
        }
    }

    // ==================== 图片查询 ====================
    private void loadAlbumImages() {
        // Only one load at a time; the first page replaces the whole list.
        if (isLoadingMore)
            return;
        isLoadingMore = true;
        currentPage = 0;
        showShimmer();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query runs on a plain background thread; the list and adapter are only
                // changed on the UI thread.
                final List<ImageQueryManager.AlbumImage> images = imageQueryManager.queryImages(
                        ScanWithPanelActivity.this, pageSize, 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rebindCallbackContextIfNeeded();
                        Log.i(PANEL_CALLBACK_TAG, "loadAlbumImages|session=" + callbackSessionId
                                + " hasCallback=" + (callbackContext != null)
                                + " ctx=" + ctxId(callbackContext)
                                + " staticCtx=" + ctxId(sCallbackContext));
                        // The list is replaced in place because the adapter reads this same list
                        // object.
                        albumImages.clear();
                        albumImages.addAll(images);
                        // A full page means more may follow, e.g. pageSize 100 returning 100 keeps
                        // paging, while 37 stops it.
                        hasMoreData = images.size() >= pageSize;
                        logAlbumGridBatch("loadAlbumImages", 0, images);
                        if (imageAdapter != null) {
                            imageAdapter.notifyDataSetChanged();
                        }
                        hideShimmer();
                        isLoadingMore = false;
                    }
                });
            }
        }).start();
    }

    private void loadMoreImages() {
        // Does nothing during another load or after the last page.
        if (isLoadingMore || !hasMoreData)
            return;
        isLoadingMore = true;
        // The offset is the current list size, so the next page starts right after the loaded
        // items.
        final int offset = albumImages.size();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageQueryManager.AlbumImage> images = imageQueryManager.queryImages(
                        ScanWithPanelActivity.this, pageSize, offset);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty page ends paging without touching the list.
                        if (images.isEmpty()) {
                            hasMoreData = false;
                        } else {
                            albumImages.addAll(images);
                            hasMoreData = images.size() >= pageSize;
                            // Page number only for the log, e.g. offset 200 with pageSize 100 is
                            // page 2; Math.max avoids division by zero when pageSize is 0.
                            int page = offset / Math.max(pageSize, 1);
                            logAlbumGridBatch("loadMoreImages", page, images);
                            if (imageAdapter != null) {
                                imageAdapter.notifyItemRangeInserted(
                                        albumImages.size() - images.size(), images.size());
                            }
                        }
                        isLoadingMore = false;
                    }
                });
            }
        }).start();
    }

    private void loadPersistedImages() {
        // 部分授权：展示已持久化的图片
        List<Uri> persistedUris = uriPersistenceManager.getPersistedUris();
        // Runs synchronously on the main thread; persisted entries carry only a Uri and no id.
        albumImages.clear();
        for (Uri uri : persistedUris) {
            ImageQueryManager.AlbumImage img = new ImageQueryManager.AlbumImage();
            img.uri = uri.toString();
            albumImages.add(img);
        }
        // Partial mode never pages.
        hasMoreData = false;
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }
    }

    // ==================== 追加图片 ====================
    private void openSystemImagePicker() {
        try {
            // ACTION_OPEN_DOCUMENT opens the system document picker limited to images; the result
            // comes back through onActivityResult.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // Requests read access to the returned Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_ADD_MORE_IMAGES);
        } catch (Exception e) {
            Log.e(TAG, "openSystemImagePicker error", e);
            notifyPanelError("openSystemImagePicker", "PICKER_UNAVAILABLE");
        }
    }

    private void handleAddMoreImagesResult(Uri uri) {
        // The image is added to the grid only if the Uri was persisted.
        if (uriPersistenceManager.persistUri(uri)) {
            ImageQueryManager.AlbumImage img = new ImageQueryManager.AlbumImage();
            img.uri = uri.toString();
            albumImages.add(img);
            if (imageAdapter != null) {
                // The adapter position counts the add-more cell, e.g. the fourth image in partial
                // mode is at position 1 + 4 - 1 = 4.
                int pos = (isPartialMode ? 1 : 0) + albumImages.size() - 1;
                imageAdapter.notifyItemInserted(pos);
            }
        }
    }

    // ==================== 图片预览 ====================
    private void showImagePreview(Uri imageUri) {
        try {
            // Full-screen preview dialog; the bitmap is loaded synchronously on the main thread
            // before showing.
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_image_preview);
            // Dismissal re-syncs the camera with the activity state.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    syncCameraLifecycle();
                }
            });
            View.OnClickListener dismissClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };

            // Taps on the root, the preview container or a confirmed single tap on the image all
            // dismiss the dialog.
            View rootContent = dialog.findViewById(android.R.id.content);
            if (rootContent != null) {
                rootContent.setOnClickListener(dismissClick);
            }
            View previewRoot = dialog.findViewById(R.id.preview_root);
            if (previewRoot != null) {
                previewRoot.setOnClickListener(dismissClick);
            }
            PinchZoomImageView photoView = dialog.findViewById(R.id.photo_view);
            if (photoView != null) {
                android.graphics.Bitmap bitmap = imageLoader.loadBitmapSync(imageUri);
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                }
                photoView.setOnSingleTapConfirmedListener(new PinchZoomImageView.OnSingleTapConfirmedListener() {
                    @Override
                    public void onSingleTapConfirmed() {
                        dialog.dismiss();
                    }
                });
            }

            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "showImagePreview error", e);
        }
    }

    // ==================== 适配器 ====================
    private ImageAdapter imageAdapter;

    /**
     * Binds albumImages into square cells, with an extra add-more cell at position 0 in partial
     * mode; a cell tap runs the pick flow and the preview icon opens the preview dialog.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_album_image, parent, false);
            // Cells are square with side screenWidth / columns, matching the collapsed grid height
            // of one row.
            int blockSize = getResources().getDisplayMetrics().widthPixels / columns;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(blockSize, blockSize);
            } else {
                params.width = blockSize;
                params.height = blockSize;
            }
            view.setLayoutParams(params);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // In partial mode position 0 is the add-more cell, which opens the system picker.
            if (isPartialMode && position == 0) {
                holder.imageView.setVisibility(View.GONE);
                holder.previewIcon.setVisibility(View.GONE);
                holder.addMoreItem.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSystemImagePicker();
                    }
                });
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.addMoreItem.setVisibility(View.GONE);
                // In partial mode positions are shifted by one to skip the add-more cell.
                int imageIndex = isPartialMode ? position - 1 : position;
                ImageQueryManager.AlbumImage image = albumImages.get(imageIndex);
                final Uri imageUri = Uri.parse(image.uri);
                Log.d(ALBUM_GRID_TAG, "bind|pos=" + position
                        + " index=" + imageIndex
                        + " id=" + image.id
                        + " uri=" + image.uri
                        + " name=" + image.displayName);
                imageLoader.loadImage(imageUri, holder.imageView);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isCapturing || isReturningImageData) {
                            notifyBusy("ImageAdapter.onClick");
                            return;
                        }
                        // Search mode requires pro before any image is used; file size is checked
                        // before the pick flow starts.
                        if (IMAGE_MODE_SEARCH.equals(currentImageMode)) {
                            if (!checkProVersion())
                                return;
                        }
                        // 文件大小校验
                        if (!imageQueryManager.isFileSizeAllowed(ScanWithPanelActivity.this, imageUri)) {
                            notifyPanelError("ImageAdapter.onClick", "FILE_TOO_LARGE");
                            return;
                        }
                        // The pick flow checks busy state and size again and then chooses between
                        // decode and image return.
                        handleImagePickResult(imageUri);
                    }
                });
                holder.previewIcon.setVisibility(View.VISIBLE);
                holder.previewIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImagePreview(imageUri);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // One extra item for the add-more cell in partial mode.
            return (isPartialMode ? 1 : 0) + albumImages.size();
        }

        /**
         * Holds the image, add-more and preview views of a recycled cell; onBindViewHolder sets
         * their visibility on every bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            android.widget.ImageView imageView;
            android.widget.LinearLayout addMoreItem;
            android.widget.ImageView previewIcon;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv_image);
                addMoreItem = itemView.findViewById(R.id.ll_add_more_item);
                previewIcon = itemView.findViewById(R.id.iv_preview);
            }
        }
    }

    // ==================== 结果发送 ====================
    private static final String LIVE_SCAN_LOG_SEP = "--------------------------------------------------";

    /**
     * Logs the batch size, the running total and up to the first three items of the batch.
     */
    private void logAlbumGridBatch(String method, int page, List<ImageQueryManager.AlbumImage> batch) {
        StringBuilder sb = new StringBuilder();
        sb.append(method)
                .append("|page=").append(page)
                .append(" count=").append(batch.size())
                .append(" total=").append(albumImages.size());
        int previewCount = Math.min(batch.size(), 3);
        for (int i = 0; i < previewCount; i++) {
            ImageQueryManager.AlbumImage item = batch.get(i);
            sb.append(" [").append(i).append("]")
                    .append("id=").append(item.id)
                    .append(" uri=").append(item.uri);
        }
        Log.i(ALBUM_GRID_TAG, sb.toString());
    }

    /**
     * 发送成功结果给前端（多次调用回调）
     */
    private void sendSuccessResult(JSONObject result) {
        // The callback is rebound first; if still missing, the result is only logged and dropped.
        rebindCallbackContextIfNeeded();
        if (callbackContext == null) {
            Log.w(TAG, "sendSuccessResult SKIPPED callbackContext null"
                    + " session=" + callbackSessionId
                    + " action=" + (result != null ? result.optString("action", "") : ""));
            Log.w(PANEL_CALLBACK_TAG, "sendSuccessResult|skipped|null"
                    + " session=" + callbackSessionId
                    + " activeSession=" + sActiveCallbackSessionId
                    + " staticCtx=" + ctxId(sCallbackContext)
                    + " action=" + (result != null ? result.optString("action", "") : ""));
            return;
        }
        String action = result != null ? result.optString("action", "") : "";
        Log.i(TAG, "sendSuccessResult action=" + action
                + " session=" + callbackSessionId
                + " ctx=" + ctxId(callbackContext));
        Log.i(PANEL_CALLBACK_TAG, "sendSuccessResult|action=" + action
                + " session=" + callbackSessionId
                + " ctx=" + ctxId(callbackContext));
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
        // keepCallback true leaves the frontend callback open for further results.
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        // Auto-close is checked only after the result has been sent.
        maybeAutoClosePanelAfterSuccess(action);
    }

    private static boolean shouldAutoCloseForAction(String action) {
        // Only scan, pick_image and take_photo results can auto-close the panel.
        return "scan".equals(action)
                || "pick_image".equals(action)
                || "take_photo".equals(action);
    }

    private void maybeAutoClosePanelAfterSuccess(String action) {
        // Auto-close closes with afterSendResult true, so the final result is a close result
        // rather than a cancellation.
        if (!autoClosePanel || !shouldAutoCloseForAction(action)) {
            return;
        }
        // A panel already closing is not closed a second time.
        if (isFinishingGracefully || isFinishing()) {
            return;
        }
        Log.i(TAG, "autoClosePanel action=" + action);
        closeScanPanelGracefully(true, null);
    }

    /**
     * 发送权限拒绝结果
     */
    private void sendPermissionDeniedResult(JSONObject errorDetail) {
        try {
            // The code comes from the permission manager's error detail, defaulting to
            // ALBUM_PERMISSION_DENIED.
            String code = errorDetail != null
                    ? errorDetail.optString("code", "ALBUM_PERMISSION_DENIED")
                    : "ALBUM_PERMISSION_DENIED";
            JSONObject result = ResultBuilder.buildPermissionDeniedResult(code);
            sendSuccessResult(result);
        } catch (JSONException e) {
            Log.e(TAG, "sendPermissionDeniedResult error", e);
        }
    }

    /**
     * 从插件侧关闭面板
     */
    public void sendCancelledAndFinish() {
        // Plugin-side closes are treated as cancellations, like the back key.
        closeScanPanelGracefully(false, null);
    }

    /**
     * 优雅关闭：取消拍照超时监听并释放相机，发送最终结果后 finish
     */
    public void closeScanPanelGracefully(final boolean afterSendResult, final Runnable afterFinish) {
        // Calls from other threads are reposted to the main thread with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeScanPanelGracefully(afterSendResult, afterFinish);
                }
            });
            return;
        }
        // Already closing: the body does not run again, but a given afterFinish is still posted.
        if (isFinishingGracefully || isFinishing()) {
            if (afterFinish != null) {
                mainHandler.post(afterFinish);
            }
            return;
        }
        // Set before any cleanup so re-entrant calls during release see the panel as closing.
        isFinishingGracefully = true;
        cancelPendingCaptureRunnables();
        Log.i(TAG, "closeScanPanelGracefully afterSuccess=" + afterSendResult
                + " capturing=" + isCapturing
                + " returning=" + isReturningImageData);
        long t0 = System.currentTimeMillis();
        // The camera is released before the final result and finish so it is freed as early as
        // possible.
        releaseCamera();
        Log.i(TAG, "closeScanPanelGracefully releaseCamera ms=" + (System.currentTimeMillis() - t0));
        finishAfterClose(afterSendResult, afterFinish);
    }

    private void finishAfterClose(boolean afterSendResult, Runnable afterFinish) {
        try {
            // A cancelled result goes to the frontend unless closing follows a sent success, in
            // which case a close result is sent.
            if (!afterSendResult) {
                sendFinalResult(ResultBuilder.buildCancelledResult());
            } else {
                sendFinalResult(ResultBuilder.buildCloseResult(true));
            }
        } catch (JSONException e) {
            Log.e(TAG, "finishAfterClose error", e);
        }
        // The result intent carries the session id so the caller can match this result to its
        // session.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_CALLBACK_SESSION_ID, callbackSessionId);
        setResult(afterSendResult ? RESULT_OK : RESULT_CANCELED, resultIntent);
        finish();
        // afterFinish runs synchronously right after finish is requested.
        if (afterFinish != null) {
            afterFinish.run();
        }
    }

    /** session 匹配时重新绑定 CallbackContext（静态引用或从插件侧解析） */
    private void rebindCallbackContextIfNeeded() {
        // Without a positive session id the panel never rebinds.
        if (callbackSessionId <= 0) {
            return;
        }
        CallbackContext resolved = null;
        String source = null;
        // The static callback is used only when it belongs to this panel's session.
        if (sCallbackContext != null && callbackSessionId == sActiveCallbackSessionId) {
            resolved = sCallbackContext;
            source = "static";
        } else if (sCallbackContext != null && callbackSessionId != sActiveCallbackSessionId) {
            Log.w(TAG, "rebind skipped sessionMismatch session=" + callbackSessionId
                    + " activeSession=" + sActiveCallbackSessionId);
            return;
        } else {
            // With no static callback, the plugin is asked for this session's callback, and a
            // callback it returns is published to the static fields as the active session.
            CallbackContext fromPlugin = JalbebexQrcodeScan.resolvePanelCallbackContext(callbackSessionId);
            if (fromPlugin != null) {
                resolved = fromPlugin;
                source = "plugin";
                sCallbackContext = fromPlugin;
                sActiveCallbackSessionId = callbackSessionId;
            }
        }
        if (resolved == null) {
            return;
        }
        // The field is only replaced, and the change logged, when the resolved callback is a
        // different object.
        if (callbackContext != resolved) {
            CallbackContext prev = callbackContext;
            callbackContext = resolved;
            Log.i(TAG, "rebind callbackContext session=" + callbackSessionId
                    + " source=" + source
                    + " prevCtx=" + ctxId(prev)
                    + " newCtx=" + ctxId(callbackContext));
            Log.i(PANEL_CALLBACK_TAG, "rebind|session=" + callbackSessionId
                    + " source=" + source
                    + " prevCtx=" + ctxId(prev)
                    + " newCtx=" + ctxId(callbackContext));
        }
    }

    private static String ctxId(CallbackContext ctx) {
        // Identity hash for logs, so two callbacks can be told apart without printing them.
        return ctx == null ? "null" : "@" + System.identityHashCode(ctx);
    }

    private void sendFinalResult(JSONObject result) {
        rebindCallbackContextIfNeeded();
        if (callbackContext == null) {
            Log.w(PANEL_CALLBACK_TAG, "sendFinalResult|skipped|null"
                    + " session=" + callbackSessionId
                    + " staticCtx=" + ctxId(sCallbackContext)
                    + " action=" + (result != null ? result.optString("action", "") : ""));
            return;
        }
        String action = result != null ? result.optString("action", "") : "";
        Log.i(PANEL_CALLBACK_TAG, "sendFinalResult|action=" + action
                + " session=" + callbackSessionId
                + " ctx=" + ctxId(callbackContext)
                + " keepCallback=false");
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
        // keepCallback false sends the last result the frontend callback gets from this panel.
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void logAlbumDecode(String method, String detail) {
        // All offline decode logs share one tag, in the form method|detail.
        Log.i(ALBUM_DECODE_TAG, method + "|" + detail);
    }

    /** 输出带 Toast 前缀的 logcat 日志 */
    private void logQrToast(String method, String message) {
        Log.i(QR_TOAST_TAG, QR_TOAST_PREFIX + method + "|" + message);
    }

    private void notifyFrontend(final JSONObject result) {
        // Runs immediately on the main thread and is posted there otherwise, because sending uses
        // main-thread state.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                rebindCallbackContextIfNeeded();
                String action = result != null ? result.optString("action", "") : "";
                Log.i(PANEL_CALLBACK_TAG, "notifyFrontend|action=" + action
                        + " session=" + callbackSessionId
                        + " hasCallback=" + (callbackContext != null)
                        + " ctx=" + ctxId(callbackContext));
                sendSuccessResult(result);
            }
        };
        // Main-thread callers get the result sent synchronously, before the caller continues.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            runOnUiThread(task);
        }
    }

    private void notifyBusy(final String method) {
        // The busy notice is logged with the toast prefix and then sent to the frontend on the
        // main thread.
        logQrToast(method, "请稍候...");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = ResultBuilder.buildBusyResult(
                            getCurrentTabName(), getCurrentTabType());
                    notifyFrontend(result);
                } catch (JSONException e) {
                    Log.e(TAG, "notifyBusy error", e);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            runOnUiThread(task);
        }
    }

    private void notifyPanelError(final String method, final String errorCode) {
        // The log message is looked up from the error code; the frontend receives the code
        // together with the current tab.
        logQrToast(method, PanelErrorMessages.messageForCode(errorCode));
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = ResultBuilder.buildPanelErrorResult(
                            errorCode, getCurrentTabName(), getCurrentTabType());
                    notifyFrontend(result);
                } catch (JSONException e) {
                    Log.e(TAG, "notifyPanelError error", e);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            runOnUiThread(task);
        }
    }

    // ==================== 工具方法 ====================
    private int dp2px(int dp) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private boolean isExternalActivityRequest(int requestCode) {
        // Only the picker request code is handled by onActivityResult.
        return requestCode == REQUEST_ADD_MORE_IMAGES;
    }
}
