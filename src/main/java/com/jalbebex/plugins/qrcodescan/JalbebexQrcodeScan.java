/*
 * Runs as a Cordova plugin that turns JavaScript actions into camera barcode and QR scans: a
 * full-screen scan page, an inline overlay driven by ScanProvider, a ScanDialog, a multi-function
 * page, decoding of an image file, and a full-screen page with a bottom panel. execute stores each
 * call's arguments and callback in shared fields. callScan then checks the camera, busy state,
 * parameters and camera permission before it starts a flow, and replies arrive later from
 * onActivityResult, onRequestPermissionResult or the flow's own callbacks. The flags
 * isMultiScanActive, isInnerScanStarting and isInnerScanTransitioning, together with the dialog
 * and panel instances, decide which new requests are refused. Panel callbacks belong to an
 * increasing session id shared with ScanWithPanelActivity through the static sPluginRef, so
 * pluginInitialize must have run before the static session helpers return anything.
 */
package com.jalbebex.plugins.qrcodescan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.jalbebex.tools.CameraProvider;
import com.jalbebex.tools.FileHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码扫描Cordova插件
 * <p>
 * 提供多种扫码方式的调用接口：
 * - scan: 默认样式扫码（全屏相机）
 * - innerScan: 内嵌样式扫码（局部相机）
 * - dialogScan: 对话框样式扫码
 * - multiFunScan: 相册+扫码模式
 * - imageScan: 图片扫码
 * - hideScan: 关闭内嵌扫码
 * - scanWithPanel: 全屏扫码 + 底部面板（相册）
 * - closeScanPanel: 关闭 scanWithPanel 面板
 * </p>
 */

public class JalbebexQrcodeScan extends CordovaPlugin {
    public static final String TAG = "JalbebexQrcodeScan";

    /**
     * Log tag for the per-action parameter traces written by logScanParams, kept apart from TAG so
     * these traces can be filtered on their own.
     */
    private static final String PARAM_LOG = "QrcodeScanParam";
    /**
     * Log tag for panel session events: launch, clear, deferred clear and skipped clear.
     */
    private static final String PANEL_CALLBACK_TAG = "PanelCallback";
    /**
     * A compile-time true, so every logScanParams call writes its line.
     */
    private static final boolean PARAM_DEBUG = true;

    /**
     * Reply target for scan, dialogScan, imageScan, hideScan without a provider, and activity
     * results. launchScanWithPanelActivity also sets it to the panel callback, and
     * handleScanWithPanelResult nulls it when it clears a finished session.
     */
    public CallbackContext callbackContext;
    /**
     * Arguments of the most recent action. scan, imageScan and validateInnerScanParams read them,
     * and innerScan and multiFunScan copy them when they start.
     */
    private JSONArray args;
    /**
     * Set only by dialogScan and nulled by every dialog outcome and by onDestroy; a showing dialog
     * makes rejectIfBusy and getCameraBusyCodeForPanel report busy.
     */
    private ScanDialog scanDialog;
    /**
     * Inline-scan provider, created by the first innerScan and reused by later ones. It is dropped
     * only in onDestroy, so after hideScan it stays here with its camera released.
     */
    private ScanProvider mScanProvider;

    /**
     * Option keys read by scan and passed on unchanged as intent extras to ScanActivity; TEXT,
     * FORMAT and CANCELLED are the keys of the result objects sent back to JavaScript.
     */
    public static final String SHOW_SCAN_TITLE = "show_scan_title";
    public static final String SCAN_DESC = "scan_desc";
    public static final String EXTRA_DISABLE_BEEP = "disableBeep";
    public static final String EXTRA_VIBRATE = "vibrate";
    public static final String TEXT = "text";
    public static final String FORMAT = "format";
    public static final String CANCELLED = "cancelled";

    /**
     * Action names matched in execute; the image action is matched by a literal string there.
     */
    private static final String ACTION_SCAN_EVENT = "scan";
    private static final String ACTION_INNER_SCAN_EVENT = "innerScan";
    private static final String ACTION_HIDE_SCAN_EVENT = "hideScan";
    private static final String ACTION_DIALOG_SCAN_EVENT = "dialogScan";
    private static final String ACTION_MULTI_FUN_SCAN_EVENT = "multiFunScan";
    private static final String ACTION_SCAN_WITH_PANEL_EVENT = "scanWithPanel";
    private static final String ACTION_CLOSE_SCAN_PANEL_EVENT = "closeScanPanel";

    /**
     * Codes 0, 2, 3 and 4 serve as permission request codes that onRequestPermissionResult maps
     * back to their flow, and 0 and 4 also serve as activity request codes. Code 5 starts the
     * panel activity, and 6 is the panel's own permission request, so its answer takes a separate
     * branch.
     */
    public static final int REQUEST_CODE_SCAN = 0;
    public static final int REQUEST_CODE_REPEAT_SCAN = 1;
    public static final int REQUEST_CODE_INNER_SCAN = 2;
    public static final int REQUEST_CODE_DIALOG_SCAN = 3;
    public static final int REQUEST_CODE_MULTI_FUN_SCAN = 4;
    private static final int REQUEST_CODE_SCAN_WITH_PANEL = 5;
    private static final int REQUEST_CODE_SCAN_WITH_PANEL_CAMERA = 6;

    public static final int PERMISSION_DENIED_ERROR = 20;

    /**
     * Set when multiFunScan begins and cleared on a parameter error or when request code 4 returns
     * in onActivityResult; while it is true, every camera scan action is refused.
     */
    private boolean isMultiScanActive = false;
    /**
     * True from startInnerScanOnUiThread until its startShow finishes, including while a previous
     * overlay is pausing or a delayed start is waiting.
     */
    private boolean isInnerScanStarting = false;
    /**
     * True while hideScan waits for the overlay pause and while an inline start is in progress;
     * both set it and clear it from their callbacks.
     */
    private volatile boolean isInnerScanTransitioning = false;

    /**
     * Bound to the main looper; it runs the delayed inline start and the closeScanPanel work on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callback of the panel session whose id is panelActiveCallbackSessionId; other code reaches
     * it only through resolvePanelCallbackContext, which checks the id.
     */
    private CallbackContext panelCallbackContext;
    /** The scan that asked for the camera permission, answered in onRequestPermissionResult. */
    private CallbackContext permissionCallbackContext;
    /** The multiFunScan call whose page is open. */
    private CallbackContext multiScanCallbackContext;
    /**
     * With pendingScanWithPanelArgs, holds a panel launch that is waiting for the camera
     * permission answer; both are cleared on every path of that answer.
     */
    private CallbackContext pendingScanWithPanelCbCtx;
    /**
     * Incremented once per panel launch and never reset here, so session ids start at 1 and 0
     * means "no session" in every check.
     */
    private long panelCallbackSessionId = 0;
    /**
     * Id of the panel session whose callback is current, or 0 after it has been cleared or the
     * plugin is destroyed.
     */
    private long panelActiveCallbackSessionId = 0;

    private JSONArray pendingScanWithPanelArgs;

    /**
     * Static link that lets the static session helpers reach the plugin; the most recently
     * initialized instance replaces any earlier one.
     */
    private static volatile JalbebexQrcodeScan sPluginRef;

    protected final static String[] permissions = {Manifest.permission.CAMERA};

    /**
     * Publishes this instance for the static helpers; until this runs, resolvePanelCallbackContext
     * returns null for every id.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        sPluginRef = this;
    }

    /**
     * 分析回调 session 仅当为当前生效会话时返回可投递的 context
     * <p>
     * 关闭成功/取消等回调必须使用此方法，不得直接用 this.panelCallbackContext 或 ctx 身份匹配，
     * 防止“关掉上一次还在、重开第二次也在”导致消息投递到错误的 JS 回调
     * </p>
     */
    public static CallbackContext resolvePanelCallbackContext(long sessionId) {
        // Returns the callback only for the current session. Example: launches gave sessions 1 and
        // 2, so a late request for 1 gets null, and only 2 gets the stored callback. Zero or
        // negative ids never match.
        JalbebexQrcodeScan plugin = sPluginRef;
        if (plugin == null || sessionId <= 0) {
            return null;
        }
        if (sessionId != plugin.panelActiveCallbackSessionId) {
            return null;
        }
        return plugin.panelCallbackContext;
    }

    /** 清除指定 session 的面板回调（避免已被新会话覆盖时误清） */
    public static void clearPanelCallbackContextIfSession(long sessionId) {
        // Clears only when the id is still current. Example: with active session 3, a call for 2
        // does nothing, while a call for 3 drops the callback and resets the active id to 0.
        JalbebexQrcodeScan plugin = sPluginRef;
        if (plugin == null || sessionId <= 0) {
            return;
        }
        if (sessionId != plugin.panelActiveCallbackSessionId) {
            return;
        }
        plugin.panelCallbackContext = null;
        plugin.panelActiveCallbackSessionId = 0;
        Log.i(PANEL_CALLBACK_TAG, "pluginClear|session=" + sessionId);
    }

    /**
     * Returns false only for an unknown action name, which Cordova reports to the caller as an
     * invalid action; every known action returns true, and its reply, error or later result goes
     * through a callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Every action overwrites these shared fields. Asynchronous work that reads them later
        // sees the most recent call's args and callback; innerScan, hideScan, multiFunScan and a
        // camera permission request keep their own.
        this.callbackContext = callbackContext;
        this.args = args;
        logScanParams(action, "executeIn", args != null ? args.toString() : "null");

        if (action.equals(ACTION_SCAN_EVENT) ||
                action.equals(ACTION_INNER_SCAN_EVENT) ||
                action.equals(ACTION_DIALOG_SCAN_EVENT) ||
                action.equals(ACTION_MULTI_FUN_SCAN_EVENT)) {

            // NO_RESULT with keepCallback is sent only when callScan started a flow or a
            // permission request, so the callback stays open for the later result; when callScan
            // returns false, its error has already been sent and closes the call.
            if (callScan(action)) {
                PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);
            }
            return true;
        } else if (action.equals(ACTION_HIDE_SCAN_EVENT)) {
            hideScan();
            return true;
        } else if (action.equals("imageScan")) {
            imageScan();
            return true;
        } else if (action.equals(ACTION_SCAN_WITH_PANEL_EVENT)) {
            // The panel actions take their arguments and callback directly instead of reading the
            // shared fields.
            scanWithPanel(args, callbackContext);
            return true;
        } else if (action.equals(ACTION_CLOSE_SCAN_PANEL_EVENT)) {
            closeScanPanel(args, callbackContext);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forwards the host activity's resume to the inline provider and the dialog when they exist.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (this.mScanProvider != null) {
            this.mScanProvider.onResume();
        }
        if (this.scanDialog != null) {
            this.scanDialog.onResume();
        }
    }

    /**
     * Forwards the host activity's stop to the inline provider and the dialog when they exist.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.mScanProvider != null) {
            this.mScanProvider.onStop();
        }
        if (this.scanDialog != null) {
            this.scanDialog.onStop();
        }
    }

    /**
     * The provider field is nulled before destroy(null) runs, so any code reached during the
     * teardown sees no provider.
     */
    @Override
    public void onDestroy() {
        if (this.mScanProvider != null) {
            ScanProvider provider = this.mScanProvider;
            this.mScanProvider = null;
            provider.destroy(null);
        }
        if (this.scanDialog != null) {
            this.scanDialog.onDestroy();
            this.scanDialog = null;
        }
        // 仅当面板实例已不存在时清理插件侧引用，避免误杀新会话
        if (ScanWithPanelActivity.getCurrentInstance() == null) {
            // The activity's static callback is cleared only for the session this plugin still
            // treats as active. Example: activity active 4 and plugin active 4 clears it; activity
            // 5 with plugin 4 leaves it alone. The plugin's own copy is dropped in either case.
            long scanSessionId = ScanWithPanelActivity.getActiveCallbackSessionId();
            if (scanSessionId > 0 && scanSessionId == this.panelActiveCallbackSessionId) {
                ScanWithPanelActivity.clearCallbackContextIfSession(scanSessionId);
            }
            this.panelCallbackContext = null;
            this.panelActiveCallbackSessionId = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        // scanWithPanel 权限结果独立处理，避免混入 innerScan/dialog 等分支
        if (requestCode == REQUEST_CODE_SCAN_WITH_PANEL_CAMERA) {
            Log.i(TAG, "onRequestPermissionResult scanWithPanel camera grantResults=" + Arrays.toString(grantResults));
            // A single denied entry ends the panel flow with CAMERA_PERMISSION_DENIED and drops
            // the pending launch; no panel is started.
            for (int res : grantResults) {
                if (res == PackageManager.PERMISSION_DENIED) {
                    if (this.pendingScanWithPanelCbCtx != null) {
                        sendPanelLaunchError(this.pendingScanWithPanelCbCtx, "CAMERA_PERMISSION_DENIED");
                    }
                    this.pendingScanWithPanelArgs = null;
                    this.pendingScanWithPanelCbCtx = null;
                    return;
                }
            }
            try {
                if (pendingScanWithPanelArgs != null && pendingScanWithPanelCbCtx != null) {
                    // Busy state is checked again because another scan may have started while the
                    // permission dialog was shown; for example, an inline overlay opened in
                    // between produces PLUGIN_BUSY_INNER_SCAN.
                    String busyCode = getCameraBusyCodeForPanel();
                    if (busyCode != null) {
                        Log.i(TAG, "scanWithPanel permission granted but camera busy: " + busyCode);
                        sendPanelLaunchError(pendingScanWithPanelCbCtx, busyCode);
                    } else {
                        releaseInnerScanCameraIfNeeded();
                        Log.i(TAG, "onRequestPermissionResult launchScanWithPanelActivity");
                        launchScanWithPanelActivity(pendingScanWithPanelArgs, pendingScanWithPanelCbCtx);
                    }
                }
            } catch (JSONException e) {
                if (pendingScanWithPanelCbCtx != null) {
                    Log.e(TAG, "scanWithPanel permission result launch error", e);
                    sendPanelLaunchError(pendingScanWithPanelCbCtx, "LAUNCH_FAILED");
                }
            }
            // Cleared on both the launch and the error path, so a later panel request never picks
            // up these arguments.
            pendingScanWithPanelArgs = null;
            pendingScanWithPanelCbCtx = null;
            return;
        }

        // The scan that asked gets the answer, even if another action has replaced the shared
        // callback while the dialog was shown.
        if (permissionCallbackContext != null) {
            this.callbackContext = permissionCallbackContext;
            permissionCallbackContext = null;
        }
        // Any denied permission ends the flow with an error on the requesting callback; nothing is
        // started.
        for (int res : grantResults) {
            if (res == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.error("相机权限被拒绝，无法扫码");
                return;
            }
        }

        // Maps the request code back to the flow that asked; an unlisted code does nothing once
        // the permission has been granted.
        switch (requestCode) {
            case REQUEST_CODE_SCAN:
                scan();
                break;
            case REQUEST_CODE_INNER_SCAN:
                innerScan();
                break;
            case REQUEST_CODE_DIALOG_SCAN:
                dialogScan();
                break;
            case REQUEST_CODE_MULTI_FUN_SCAN:
                multiFunScan();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Panel results are handled apart from the reply logic below, because the panel activity
        // reports through its session callback rather than through this method.
        if (requestCode == REQUEST_CODE_SCAN_WITH_PANEL) {
            handleScanWithPanelResult(resultCode, intent);
            return;
        }

        if (this.callbackContext != null) {
            // Only the full-screen page and the multi-function page are answered here; other
            // codes, and a null shared callback, get no reply.
            if (requestCode == REQUEST_CODE_SCAN || requestCode == REQUEST_CODE_MULTI_FUN_SCAN) {

                // The multi-function page may be closed long after other actions have replaced the
                // shared callback, so its flag is cleared and the reply is aimed at the context
                // saved when that page was opened.
                if (requestCode == REQUEST_CODE_MULTI_FUN_SCAN) {
                    isMultiScanActive = false;
                    this.callbackContext = multiScanCallbackContext;
                }

                // A successful scan reads SCAN_RESULT and SCAN_RESULT_FORMAT from the intent, with
                // format 0 when that extra is absent.
                if (resultCode == Activity.RESULT_OK) {
                    if (intent == null) {
                        this.callbackContext.error("扫码结果无效");
                        return;
                    }
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put(TEXT, intent.getStringExtra("SCAN_RESULT"));
                        obj.put(FORMAT, intent.getIntExtra("SCAN_RESULT_FORMAT", 0));
                        obj.put(CANCELLED, false);
                    } catch (JSONException e) {
                        Log.d(TAG, "This should never happen");
                    }
                    this.callbackContext.success(obj);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put(TEXT, "");
                        obj.put(FORMAT, 0);
                        obj.put(CANCELLED, true);
                    } catch (JSONException e) {
                        Log.d(TAG, "This should never happen");
                    }
                    this.callbackContext.success(obj);
                } else if (resultCode == 2) {
                    // 多功能扫码页返回的相册/分类结果
                    if (intent == null) {
                        this.callbackContext.error("扫码结果无效");
                        return;
                    }
                    ScanModel model = intent.getParcelableExtra("scanCameraResult");
                    if (model == null) {
                        this.callbackContext.error("扫码结果无效");
                        return;
                    }
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("name", model.getName());
                        obj.put("type", model.getType());
                        obj.put("desc", model.getDesc());
                        obj.put("value", model.getValue());
                        obj.put("format", model.getFormat());
                    } catch (JSONException e) {
                        Log.d(TAG, "This should never happen");
                    }
                    this.callbackContext.success(obj);
                } else if (resultCode == 404) {
                    // 图片中未识别到码
                    this.callbackContext.error("未识别到条码或二维码");
                } else {
                    this.callbackContext.error("Unexpected error");
                }
            }
        }
    }

    /**
     * While the pause runs, the transitioning flag makes innerScan get the switching error and
     * other camera scans get the inline-busy error. The pause callback releases the camera first
     * and clears the flag next, and only then replies success; with no provider it replies at
     * once.
     */
    private void hideScan() {
        logScanParams(ACTION_HIDE_SCAN_EVENT, "invoke", "hasProvider=" + (mScanProvider != null));
        if (mScanProvider != null) {
            isInnerScanTransitioning = true;
            final ScanProvider provider = mScanProvider;
            // The reply goes to this hideScan's callback, even when another action has started
            // before the pause finishes.
            final CallbackContext hideCallbackContext = this.callbackContext;
            provider.pauseOverlay(new java.lang.Runnable() {
                @Override
                public void run() {
                    provider.releaseCameraForOtherScan();
                    isInnerScanTransitioning = false;
                    hideCallbackContext.success();
                }
            });
        } else {
            this.callbackContext.success();
        }
    }

    /**
     * Call the barcode scanner.
     *
     * @return true if the action was valid
     */
    private boolean callScan(String action) {
        // Checks run in this order: camera present, busy state, inline parameters, multi-function
        // already active, permission. Returns false after sending an error and true once a flow
        // has started or a permission request is pending.
        if (!CameraProvider.hasCamera()) {
            this.callbackContext.error("当前设备不支持调用摄像头扫码,请连接蓝牙扫码枪");
            return false;
        }
        if (rejectIfBusy(action)) {
            return false;
        }
        if (ACTION_INNER_SCAN_EVENT.equals(action)) {
            String err = validateInnerScanParams();
            if (err != null) {
                this.callbackContext.error(err);
                return false;
            }
        }
        if (ACTION_MULTI_FUN_SCAN_EVENT.equals(action) && isMultiScanActive) {
            this.callbackContext.error("多功能扫码正在进行中");
            return false;
        }
        // Accept is default.
        boolean hasPermission = PermissionHelper.hasPermission(this, Manifest.permission.CAMERA);
        // When the permission is not granted, the manifest's requested permissions decide what
        // happens: only when CAMERA is declared is a runtime request made. If it is undeclared, or
        // the package lookup fails, the scan goes ahead as if granted.
        if (!hasPermission) {
            hasPermission = true;
            try {
                String[] requestedPermissions = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                if (requestedPermissions != null) {
                    for (String p : requestedPermissions) {
                        if (p.equals(Manifest.permission.CAMERA)) {
                            hasPermission = false;
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // The scan action keeps code 0; the same code is used for the permission request so the
        // answer can restart the right flow.
        int requestCode = REQUEST_CODE_SCAN;
        switch (action) {
            case ACTION_INNER_SCAN_EVENT:
                requestCode = REQUEST_CODE_INNER_SCAN;
                break;
            case ACTION_DIALOG_SCAN_EVENT:
                requestCode = REQUEST_CODE_DIALOG_SCAN;
                break;
            case ACTION_MULTI_FUN_SCAN_EVENT:
                requestCode = REQUEST_CODE_MULTI_FUN_SCAN;
                break;
        }

        // Inline scan leaves the provider's camera alone because startInnerScanOnUiThread pauses
        // and reuses that provider; the full-screen, dialog and multi-function flows release it
        // before they open their own camera.
        if (hasPermission) {
            if (requestCode == REQUEST_CODE_SCAN) {
                releaseInnerScanCameraIfNeeded();
                this.scan();
            } else if (requestCode == REQUEST_CODE_INNER_SCAN) {
                this.innerScan();
            } else if (requestCode == REQUEST_CODE_DIALOG_SCAN) {
                releaseInnerScanCameraIfNeeded();
                this.dialogScan();
            } else if (requestCode == REQUEST_CODE_MULTI_FUN_SCAN) {
                releaseInnerScanCameraIfNeeded();
                this.multiFunScan();
            }
        } else {
            // Saved so the permission answer reaches this call even if another action has replaced
            // the shared callback meanwhile.
            permissionCallbackContext = this.callbackContext;
            PermissionHelper.requestPermission(this, requestCode, Manifest.permission.CAMERA);
        }
        return true;
    }

    private void releaseInnerScanCameraIfNeeded() {
        // Releases only when a provider exists and still holds its camera; a provider already
        // released by hideScan is left as it is.
        if (mScanProvider != null && !mScanProvider.isCameraReleased()) {
            logScanParams("releaseInnerScanCamera", "invoke", "beforeOtherScan=true");
            mScanProvider.releaseCameraForOtherScan();
        }
    }

    /**
     * The first matching rule wins. Example: with an inline overlay visible, innerScan is allowed
     * through to restart it, while dialogScan gets the inline-busy error. A showing dialog lets
     * only dialogScan through, and an open panel refuses every camera scan action.
     */
    private boolean rejectIfBusy(String action) {
        if (isMultiScanActive) {
            this.callbackContext.error("多功能扫码正在进行中，请稍后再试");
            return true;
        }
        // 内嵌切换中只允许 innerScan 参与提示
        if (isInnerScanTransitioning && ACTION_INNER_SCAN_EVENT.equals(action)) {
            this.callbackContext.error("扫码切换中，请稍后");
            return true;
        }
        boolean innerBusy = (mScanProvider != null && mScanProvider.isOverlayActive())
                || isInnerScanStarting
                || isInnerScanTransitioning;
        if (innerBusy) {
            if (ACTION_HIDE_SCAN_EVENT.equals(action) || ACTION_INNER_SCAN_EVENT.equals(action)) {
                return false;
            }
            this.callbackContext.error("内嵌扫码进行中，请先调用 hideScan");
            return true;
        }
        if (scanDialog != null && scanDialog.isShowing()) {
            if (ACTION_DIALOG_SCAN_EVENT.equals(action)) {
                return false;
            }
            this.callbackContext.error("对话框扫码进行中，请稍后再试");
            return true;
        }
        if (ScanWithPanelActivity.getCurrentInstance() != null) {
            if (ACTION_CLOSE_SCAN_PANEL_EVENT.equals(action)) {
                return false;
            }
            this.callbackContext.error("扫码面板已打开");
            return true;
        }
        return false;
    }

    /**
     * Uses the same density scaling as innerScan. Example: width 0, a missing height, or no
     * options object each produce an error; width 200 with height 150 passes. Any exception is
     * returned with its message as the error text.
     */
    private String validateInnerScanParams() {
        try {
            JSONObject params = this.args.optJSONObject(0);
            if (params == null) {
                return "参数不能为空";
            }
            int width = pxToPixel(params.optInt("width", 0));
            int height = pxToPixel(params.optInt("height", 0));
            if (width <= 0 || height <= 0) {
                return "扫码区域宽度或高度不能为0";
            }
        } catch (Exception e) {
            return "参数错误: " + e.getMessage();
        }
        return null;
    }

    /**
     * The first matching source wins: a string entry in args, innerScanContinuous, keepScanning,
     * scanMode, continuous, continue, then false. Example: args ["continuous",
     * {"innerScanContinuous":0}] gives true. innerScanContinuous 2 is neither 0 nor 1, so the
     * checks fall through to keepScanning.
     */
    private boolean parseContinuousMode(JSONArray args, JSONObject params) {
        // 参数可能是字符串（如 "continuous"），不是 JSON 对象，需要特殊处理
        if (args != null) {
            for (int i = 0; i < args.length(); i++) {
                Object arg = args.opt(i);
                if (arg instanceof String) {
                    String modeString = ((String) arg).trim();
                    if ("continuous".equalsIgnoreCase(modeString)) {
                        logScanParams(ACTION_INNER_SCAN_EVENT, "branch", "argsString=continuous -> true");
                        return true;
                    }
                    if ("single".equalsIgnoreCase(modeString)) {
                        logScanParams(ACTION_INNER_SCAN_EVENT, "branch", "argsString=single -> false");
                        return false;
                    }
                }
            }
        }
        if (params == null) {
            logScanParams(ACTION_INNER_SCAN_EVENT, "branch", "params=null -> false");
            return false;
        }
        int innerScanContinuous = params.optInt("innerScanContinuous", -1);
        if (innerScanContinuous == 1) {
            logScanParams(ACTION_INNER_SCAN_EVENT, "branch", "innerScanContinuous=1 -> true");
            return true;
        }
        if (innerScanContinuous == 0) {
            logScanParams(ACTION_INNER_SCAN_EVENT, "branch", "innerScanContinuous=0 -> false");
            return false;
        }
        int keepScanning = params.optInt("keepScanning", -1);
        if (keepScanning == 1) {
            logScanParams(ACTION_INNER_SCAN_EVENT, "branch", "keepScanning=1 -> true");
            return true;
        }
        if (keepScanning == 0) {
            logScanParams(ACTION_INNER_SCAN_EVENT, "branch", "keepScanning=0 -> false");
            return false;
        }
        // 兼容字符串格式 scanMode: "single" 或 "continuous"
        if (params.has("scanMode")) {
            String scanModeString = params.optString("scanMode", "").trim();
            if ("continuous".equalsIgnoreCase(scanModeString)) {
                logScanParams(ACTION_INNER_SCAN_EVENT, "branch", "scanMode=continuous -> true");
                return true;
            }
            if ("single".equalsIgnoreCase(scanModeString)) {
                logScanParams(ACTION_INNER_SCAN_EVENT, "branch", "scanMode=single -> false");
                return false;
            }
        }
        if (params.has("continuous")) {
            boolean result = parseBooleanParam(params, "continuous");
            logScanParams(ACTION_INNER_SCAN_EVENT, "branch", "continuous=" + result);
            return result;
        }
        if (params.has("continue")) {
            boolean result = parseBooleanParam(params, "continue");
            logScanParams(ACTION_INNER_SCAN_EVENT, "branch", "continue=" + result);
            return result;
        }
        logScanParams(ACTION_INNER_SCAN_EVENT, "branch", "default -> false");
        return false;
    }

    /**
     * Booleans are returned as they are, nonzero Integer, Long or Double values count as true, and
     * strings are true only for "true" in any case or "1" after trimming; every other type gives
     * false.
     */
    private boolean parseTruthyValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Integer) {
            return (Integer) value != 0;
        }
        if (value instanceof Long) {
            return (Long) value != 0;
        }
        if (value instanceof Double) {
            return (Double) value != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        return false;
    }

    /**
     * Converts the value the same way as parseTruthyValue, but types not listed fall back to
     * optBoolean with default false. Example: "yes" gives false, 2 gives true, 0.0 gives false.
     */
    private boolean parseBooleanParam(JSONObject params, String key) {
        Object value = params.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Integer) {
            return (Integer) value != 0;
        }
        if (value instanceof Long) {
            return (Long) value != 0;
        }
        if (value instanceof Double) {
            return (Double) value != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        return params.optBoolean(key, false);
    }

    //打开扫码界面扫码
    private void scan() {
        Log.i(TAG, "scan");
        logScanParams(ACTION_SCAN_EVENT, "rawArgs", args != null ? args.toString() : "null");
        final JalbebexQrcodeScan that = this;
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 使用默认扫码界面（ScanActivity）
                Intent scanIntent = new Intent(that.cordova.getActivity().getBaseContext(), ScanActivity.class);
                if (that.args.length() > 0) {
                    for (int i = 0; i < that.args.length(); i++) {
                        JSONObject params;
                        try {
                            params = that.args.getJSONObject(i);
                        } catch (JSONException e) {
                            Log.i("CordovaLog", e.getLocalizedMessage());
                            continue;
                        }

                        if (params.has(SCAN_DESC)) {
                            scanIntent.putExtra(SCAN_DESC, params.optString(SCAN_DESC));
                        }

                        // Defaults when the key is absent: title shown, beep left on, vibration
                        // on.
                        scanIntent.putExtra(SHOW_SCAN_TITLE, params.optBoolean(SHOW_SCAN_TITLE, true));
                        scanIntent.putExtra(EXTRA_DISABLE_BEEP, params.optBoolean(EXTRA_DISABLE_BEEP, false));
                        scanIntent.putExtra(EXTRA_VIBRATE, params.optBoolean(EXTRA_VIBRATE, true));
                        logScanParams(ACTION_SCAN_EVENT, "parsed",
                                "scan_desc=" + params.optString(SCAN_DESC, "") +
                                        " show_scan_title=" + params.optBoolean(SHOW_SCAN_TITLE, true) +
                                        " disableBeep=" + params.optBoolean(EXTRA_DISABLE_BEEP, false) +
                                        " vibrate=" + params.optBoolean(EXTRA_VIBRATE, true));
                    }
                }
                that.cordova.startActivityForResult(that, scanIntent, REQUEST_CODE_SCAN);
            }
        });
    }

    //内嵌样式扫码
    private void innerScan() {
        // Parsing runs on the Cordova thread pool and the overlay is started on the UI thread.
        final JalbebexQrcodeScan that = this;
        // The parameter-error path below and startInnerScanOnUiThread reply through this captured
        // context, and this call's own args are parsed, so an action that runs in between takes
        // neither.
        final CallbackContext ctx = this.callbackContext; // 捕获 callbackContext，防止在异步过程中被修改
        final JSONArray innerArgs = this.args;
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing options object makes the first optInt throw, and the catch below
                    // turns that into a parameter error on the captured callback.
                    JSONObject params = innerArgs.optJSONObject(0);
                    logScanParams(ACTION_INNER_SCAN_EVENT, "rawArgs", innerArgs != null ? innerArgs.toString() : "null");
                    final int width = that.pxToPixel(params.optInt("width", 0));
                    final int height = that.pxToPixel(params.optInt("height", 0));
                    final int left = that.pxToPixel(params.optInt("left", 0));
                    final int right = that.pxToPixel(params.optInt("right", 0));
                    final int top = that.pxToPixel(params.optInt("top", 0));
                    final boolean continueScan = that.parseContinuousMode(innerArgs, params);
                    final boolean isVibrate = params.optBoolean(EXTRA_VIBRATE, true);
                    // Unlike scan, the beep is disabled here unless the options set disableBeep to
                    // false.
                    final boolean disableBeep = params.optBoolean(EXTRA_DISABLE_BEEP, true);
                    logScanParams(ACTION_INNER_SCAN_EVENT, "parsed",
                            "continueScan=" + continueScan +
                                    " width=" + width +
                                    " height=" + height +
                                    " left=" + left +
                                    " top=" + top +
                                    " right=" + right +
                                    " vibrate=" + isVibrate +
                                    " disableBeep=" + disableBeep +
                                    " rawWidth=" + params.optInt("width", 0) +
                                    " rawHeight=" + params.optInt("height", 0));
                    Log.i(TAG, "innerScan args=" + innerArgs.toString() + " continueScan=" + continueScan);
                    // 切换到主线程处理 UI 和插件回调
                    that.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startInnerScanOnUiThread(ctx, width, height, left, right, top, continueScan, isVibrate, disableBeep);
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "innerScan params error", e);
                    that.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isInnerScanStarting = false;
                            ctx.error("参数错误: " + e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Rejects the start while another transition is in progress. Both flags are set before any
     * pause begins, so competing calls see the inline scan as busy; startShow clears them in its
     * finally block even if show throws. A visible overlay is paused first, and the start is
     * scheduled from the pause callback.
     */
    private void startInnerScanOnUiThread(
            final CallbackContext ctx,
            final int width,
            final int height,
            final int left,
            final int right,
            final int top,
            final boolean continueScan,
            final boolean isVibrate,
            final boolean disableBeep
    ) {
        if (isInnerScanTransitioning) {
            ctx.error("扫码切换中，请稍后");
            return;
        }
        isInnerScanStarting = true;
        isInnerScanTransitioning = true;
        final Runnable startShow = new Runnable() {
            @Override
            public void run() {
                final ScanProvider provider;
                try {
                    // An existing provider is reused and pointed at this call's callback. Only a
                    // newly created provider gets the release listener attached.
                    provider = mScanProvider != null ? mScanProvider : new ScanProvider(
                            cordova,
                            webView,
                            ctx
                    );
                    if (mScanProvider != provider) {
                        mScanProvider = provider;
                        provider.setOnReleaseListener(new ScanProvider.OnReleaseListener() {
                            @Override
                            public void onReleased() {
                                logScanParams(ACTION_INNER_SCAN_EVENT, "sessionReleased", "reuseProvider=true");
                            }
                        });
                    } else {
                        provider.setCallbackContext(ctx);
                    }
                    // Size, beep, continuous mode and vibration are set before show, which places
                    // the overlay at the given left, right and top offsets.
                    provider.setSize(width, height);
                    provider.setDisableBeep(disableBeep);
                    provider.setContinue(continueScan);
                    provider.setVibrate(isVibrate);
                    provider.show(left, right, top);
                } finally {
                    isInnerScanStarting = false;
                    isInnerScanTransitioning = false;
                }
            }
        };

        if (mScanProvider != null && mScanProvider.isOverlayActive()) {
            final ScanProvider previous = mScanProvider;
            previous.pauseOverlay(new java.lang.Runnable() {
                @Override
                public void run() {
                    scheduleStartShow(startShow, previous);
                }
            });
        } else {
            scheduleStartShow(startShow, mScanProvider);
        }
    }

    // 相机仍被持有时立即启动；已释放的 provider 延迟启动
    private void scheduleStartShow(final Runnable startShow, final ScanProvider provider) {
        // Example: after hideScan the provider's camera is released, so the start waits
        // CAMERA_RELEASE_FALLBACK_MS; with no provider a new one is created at once; a provider
        // still holding the camera, such as one just paused, starts at once.
        if (provider != null && !provider.isCameraReleased()) {
            startShow.run();
            return;
        }
        if (provider != null) {
            mainHandler.postDelayed(startShow, CAMERA_RELEASE_FALLBACK_MS);
        } else {
            startShow.run();
        }
    }

    /**
     * Delay in milliseconds before the overlay is shown again on a provider whose camera has been
     * released.
     */
    private static final int CAMERA_RELEASE_FALLBACK_MS = 150;

    //多功能扫码
    private void multiFunScan() {
        // This flag is set here, before the parameters are parsed, so a second call made in the
        // meantime is refused. It is cleared on a parameter error and in onActivityResult.
        if (isMultiScanActive) {
            this.callbackContext.error("多功能扫码正在进行中");
            return;
        }
        isMultiScanActive = true;
        // The page's result and a parameter error go to this call, and its own args are parsed,
        // even when another action runs in between.
        multiScanCallbackContext = this.callbackContext;
        final JSONArray multiArgs = this.args;

        final JalbebexQrcodeScan that = this;
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // A missing options object is turned into a JSONException, so it takes the
                    // same error path as a malformed list or camera entry.
                    JSONObject params = multiArgs.optJSONObject(0);
                    if (params == null) {
                        throw new JSONException("参数不能为空");
                    }
                    logScanParams(ACTION_MULTI_FUN_SCAN_EVENT, "rawArgs", multiArgs.toString());
                    final Intent scanIntent = new Intent(that.cordova.getActivity().getBaseContext(), ScanMultiActivity.class);
                    int scene = params.optInt("scene", 0);

                    // Every list item becomes a ScanModel with name, desc (default empty), type
                    // and icon, and the list is always put in the intent, even when empty. A list
                    // entry that is not an object throws and ends the call with a parameter error.
                    ArrayList<ScanModel> scanList = new ArrayList<>();
                    if (params.has("list")) {
                        JSONArray array = params.getJSONArray("list");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.getJSONObject(i);
                            ScanModel model = new ScanModel();
                            model.setName(json.optString("name"));
                            model.setDesc(json.optString("desc", ""));
                            model.setType(json.optInt("type"));
                            model.setIcon(json.optString("icon"));
                            scanList.add(model);
                        }
                    }
                    scanIntent.putExtra("scanScene", scene);

                    // Scene 0 passes only scan_desc, under the name scanDesc. Any other scene
                    // passes an optional cameraConfig model and defaultSelect. Example:
                    // {"scene":1,"default":2} gives scanScene 1 and defaultSelect 2 with no
                    // scanDesc.
                    if (scene == 0) {
                        if (params.has("scan_desc")) {
                            scanIntent.putExtra("scanDesc", params.optString("scan_desc"));
                        }
                    } else {
                        if (params.has("camera")) {
                            JSONObject json = params.getJSONObject("camera");
                            ScanModel model = new ScanModel();
                            model.setName(json.optString("name"));
                            model.setDesc(json.optString("desc"));
                            model.setType(json.optInt("type"));
                            scanIntent.putExtra("cameraConfig", model);
                        }
                        int defaultSelect = params.optInt("default", 0);
                        scanIntent.putExtra("defaultSelect", defaultSelect);
                    }

                    scanIntent.putParcelableArrayListExtra("scanConfigList", scanList);
                    logScanParams(ACTION_MULTI_FUN_SCAN_EVENT, "parsed",
                            "scene=" + scene +
                                    " default=" + params.optInt("default", 0) +
                                    " listSize=" + scanList.size() +
                                    " scan_desc=" + params.optString("scan_desc", ""));
                    that.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Started on the UI thread; the page's result returns to
                            // onActivityResult under request code 4.
                            that.cordova.startActivityForResult(that, scanIntent, REQUEST_CODE_MULTI_FUN_SCAN);
                        }
                    });

                } catch (JSONException e) {
                    Log.e(TAG, "multiFunScan params error", e);
                    that.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isMultiScanActive = false;
                            multiScanCallbackContext.error("参数错误: " + e.getMessage());
                        }
                    });
                }
            }
        });
    }

    //dialog window模式
    private void dialogScan() {
        logScanParams(ACTION_DIALOG_SCAN_EVENT, "rawArgs", this.args != null ? this.args.toString() : "null");
        logScanParams(ACTION_DIALOG_SCAN_EVENT, "parsed", "dialogScan with config from args");
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scanDialog != null) {
                    if (scanDialog.isShowing()) scanDialog.dismiss();
                    scanDialog.onDestroy();
                    scanDialog = null;
                }
                scanDialog = ScanDialog.create(cordova.getActivity());
                scanDialog.open().forResult(new ScanDialog.OnResultCallbackListener() {
                    @Override
                    public void onResult(HmsScan hmsCode) {
                        scanDialog = null;
                        onceScan(hmsCode);
                    }

                    @Override
                    public void onCancel() {
                        scanDialog = null;
                        sendCancelledResult();
                    }

                    @Override
                    public void onError(int errorCode) {
                        scanDialog = null;
                        callbackContext.error("扫码失败");
                    }
                });
            }
        });
    }

    /**
     * Sends the same cancelled object as onActivityResult, with keepCallback false so the callback
     * that execute kept open is closed.
     */
    private void sendCancelledResult() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(TEXT, "");
            obj.put(FORMAT, 0);
            obj.put(CANCELLED, true);
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(false);
            this.callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Log.d(TAG, "This should never happen");
        }
    }

    /**
     * Text comes from the scan's original value and format from its scan type.
     */
    private void onceScan(HmsScan hmsCode) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(TEXT, hmsCode.getOriginalValue());
            obj.put(FORMAT, hmsCode.getScanType());
            obj.put(CANCELLED, false);
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            this.callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Log.d(TAG, "This should never happen");
        }
    }

    /**
     * 图片扫码
     */
    private void imageScan() {
        try {
            String filePath = this.args.optString(0);
            logScanParams("imageScan", "filePathIn", "raw=" + (this.args != null ? this.args.toString() : "null"));

            if (filePath.isEmpty()) {
                this.callbackContext.error("图片路径不能为空");
                return;
            }

            // 如果是 file:// 路径，转换为普通路径
            if (filePath.startsWith("file://")) {
                filePath = filePath.substring(7);
            }

            // 如果是 content:// URI，需要解析出真实路径
            if (filePath.startsWith("content://")) {
                String realPath = FileHelper.getRealPath(Uri.parse(filePath), this.cordova.getActivity());
                if (realPath == null || realPath.isEmpty()) {
                    this.callbackContext.error("无法获取图片真实路径");
                    return;
                }
                filePath = realPath;
            }

            Log.i(TAG, "图片扫码路径: " + filePath);
            logScanParams("imageScan", "parsed", "filePath=" + filePath);

            Bitmap bitmap = ScanUtil.compressBitmap(this.cordova.getActivity(), filePath);
            // 扫码类型 0：识别所有类型
            HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(0)
                    .setPhotoMode(true)
                    .create();
            HmsScan[] obj = ScanUtil.decodeWithBitmap(this.cordova.getActivity(), bitmap, options);

            if (obj != null && obj.length > 0 && obj[0] != null && !TextUtils.isEmpty(obj[0].getOriginalValue())) {
                // 返回所有识别到的结果
                JSONArray results = new JSONArray();
                for (HmsScan hmsScan : obj) {
                    JSONObject resultObj = new JSONObject();
                    resultObj.put(TEXT, hmsScan.getOriginalValue());
                    resultObj.put(FORMAT, hmsScan.getScanType());
                    results.put(resultObj);
                }
                this.callbackContext.success(results);
            } else {
                this.callbackContext.error("未识别到条码或二维码");
            }
        } catch (Exception e) {
            // Any exception, including one from the compress or decode calls, becomes an error
            // carrying the exception message.
            this.callbackContext.error("图片扫码失败: " + e.getMessage());
        }
    }

    /**
     * Multiplies by the display density and rounds. Example: density 3.0 turns 120 into 360;
     * density 2.75 turns 101 into 277.75, which rounds to 278.
     */
    private int pxToPixel(int px) {
        DisplayMetrics metrics = cordova.getActivity().getResources().getDisplayMetrics();
        return Math.round(px * metrics.density);
    }

    /**
     * Writes one "action|stage|payload" line under PARAM_LOG.
     */
    private void logScanParams(String action, String stage, String payload) {
        if (PARAM_DEBUG) {
            Log.i(PARAM_LOG, action + "|" + stage + "|" + payload);
        }
    }

    /**
     * 全屏扫码 + 底部面板（相册等）
     */
    private void scanWithPanel(JSONArray args, final CallbackContext cbCtx) {
        try {
            Log.i(TAG, "scanWithPanel entry");
            if (!CameraProvider.hasCamera()) {
                sendPanelLaunchError(cbCtx, "NO_CAMERA");
                return;
            }

            JSONObject params = null;
            if (args != null && args.length() > 0) {
                params = args.optJSONObject(0);
            }
            if (params == null) {
                params = new JSONObject();
            }

            String tabType = resolveInitialTabType(params);
            boolean isPro = params.optBoolean("isPro", false)
                    || params.optBoolean("isProVersion", false);
            // goods Tab 依赖专业版；免费版本直接拒绝
            if ("goods".equals(tabType) && !isPro) {
                sendPanelLaunchError(cbCtx, "PRO_REQUIRED");
                return;
            }

            // A visible inner-scan overlay is reported as busy and keeps its camera. Only once the
            // busy check passes is the camera of a hidden provider released for the panel.
            String busyCode = getCameraBusyCodeForPanel();
            if (busyCode != null) {
                Log.i(TAG, "scanWithPanel rejected: " + busyCode
                        + " overlayActive=" + (mScanProvider != null && mScanProvider.isOverlayActive())
                        + " cameraReleased=" + (mScanProvider == null || mScanProvider.isCameraReleased())
                        + " innerScanTransitioning=" + isInnerScanTransitioning);
                sendPanelLaunchError(cbCtx, busyCode);
                return;
            }
            releaseInnerScanCameraIfNeeded();

            boolean hasPermission = hasCameraPermission();
            Log.i(TAG, "scanWithPanel hasCameraPermission=" + hasPermission);
            // The pending launch is stored until onRequestPermissionResult; a second panel call
            // before that answer replaces the stored arguments and callback.
            if (!hasPermission) {
                pendingScanWithPanelArgs = args;
                pendingScanWithPanelCbCtx = cbCtx;
                Log.i(TAG, "scanWithPanel requestCameraPermission");
                PermissionHelper.requestPermission(this, REQUEST_CODE_SCAN_WITH_PANEL_CAMERA, Manifest.permission.CAMERA);
                return;
            }

            launchScanWithPanelActivity(args, cbCtx);
        } catch (Exception e) {
            Log.e(TAG, "scanWithPanel error", e);
            sendPanelLaunchError(cbCtx, "LAUNCH_FAILED");
        }
    }

    /**
     * Same manifest fallback as callScan: an ungranted permission counts as granted unless CAMERA
     * is declared in the manifest or the package lookup fails in the other direction, which also
     * counts as granted.
     */
    private boolean hasCameraPermission() {
        boolean hasPermission = PermissionHelper.hasPermission(this, Manifest.permission.CAMERA);
        if (!hasPermission) {
            hasPermission = true;
            try {
                String[] requestedPermissions = cordova.getActivity()
                        .getPackageManager()
                        .getPackageInfo(cordova.getActivity().getPackageName(), PackageManager.GET_PERMISSIONS)
                        .requestedPermissions;
                if (requestedPermissions != null) {
                    for (String p : requestedPermissions) {
                        if (p.equals(Manifest.permission.CAMERA)) {
                            hasPermission = false;
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }
        return hasPermission;
    }

    /**
     * Sources in order: columns, gridColumns, album.columns, album.gridColumns, else 3, and the
     * result is clamped to 2..6. Example: columns 1 gives 2, columns 9 gives 6, and
     * {"album":{"gridColumns":4}} gives 4.
     */
    private int resolveGridColumns(JSONObject params) {
        if (params == null) {
            return 3;
        }
        int columns;
        if (params.has("columns")) {
            columns = params.optInt("columns", 3);
        } else if (params.has("gridColumns")) {
            columns = params.optInt("gridColumns", 3);
        } else if (params.has("album")) {
            JSONObject album = params.optJSONObject("album");
            if (album != null) {
                if (album.has("columns")) {
                    columns = album.optInt("columns", 3);
                } else if (album.has("gridColumns")) {
                    columns = album.optInt("gridColumns", 3);
                } else {
                    columns = 3;
                }
            } else {
                columns = 3;
            }
        } else {
            columns = 3;
        }
        if (columns < 2) {
            columns = 2;
        } else if (columns > 6) {
            columns = 6;
        }
        return columns;
    }

    /**
     * Sources in order: pageSize, then album.pageSize, else 100. The value is not clamped, so 0 or
     * a negative number is passed on as it is.
     */
    private int resolvePageSize(JSONObject params) {
        if (params == null) {
            return 100;
        }
        if (params.has("pageSize")) {
            return params.optInt("pageSize", 100);
        }
        if (params.has("album")) {
            JSONObject album = params.optJSONObject("album");
            if (album != null && album.has("pageSize")) {
                return album.optInt("pageSize", 100);
            }
        }
        return 100;
    }

    /**
     * Sources in order: sortBy, then album.sortBy. Null when neither is present, and
     * launchScanWithPanelActivity then leaves the extra out.
     */
    private String resolveSortBy(JSONObject params) {
        if (params == null) {
            return null;
        }
        if (params.has("sortBy")) {
            return params.optString("sortBy", "date_desc");
        }
        if (params.has("album")) {
            JSONObject album = params.optJSONObject("album");
            if (album != null && album.has("sortBy")) {
                return album.optString("sortBy", "date_desc");
            }
        }
        return null;
    }

    /**
     * options.initialTabType：goods 打开「商品」；缺省或其它值打开「扫码」（barcode 保持缺省语义）
     */
    private String resolveInitialTabType(JSONObject params) {
        // The match is case-sensitive, so "Goods" falls back to barcode with a warning; an empty
        // string or "barcode" falls back without one.
        if (params == null) {
            return "barcode";
        }
        String tabType = params.optString("initialTabType", "barcode");
        if ("goods".equals(tabType)) {
            return "goods";
        }
        if (tabType.length() > 0 && !"barcode".equals(tabType)) {
            Log.w(TAG, "unknown initialTabType=" + tabType + " fallback barcode");
        }
        return "barcode";
    }

    /** 从 options 解析 modeHints 对象 */
    private JSONObject resolveModeHints(JSONObject params) {
        // Accepts a JSON object or JSON text. Example: the string "{\"a\":1}" is parsed, and a
        // blank string gives null. Other types, and text that fails to parse, are logged and give
        // null.
        if (params == null || !params.has("modeHints")) {
            return null;
        }
        try {
            Object raw = params.get("modeHints");
            if (raw instanceof JSONObject) {
                return (JSONObject) raw;
            }
            if (raw instanceof String) {
                String text = ((String) raw).trim();
                if (text.isEmpty()) {
                    return null;
                }
                return new JSONObject(text);
            }
            Log.w(TAG, "resolveModeHints unsupported type: " + (raw != null ? raw.getClass().getName() : "null"));
        } catch (JSONException e) {
            Log.w(TAG, "resolveModeHints invalid: " + params.opt("modeHints"), e);
        }
        return null;
    }

    /**
     * Sources in order: maxFileSize, then album.maxFileSize, else 0. Only values above 0 are put
     * in the intent, so 0 or a negative value means no limit is passed.
     */
    private long resolveMaxFileSize(JSONObject params) {
        if (params == null) {
            return 0;
        }
        if (params.has("maxFileSize")) {
            return params.optLong("maxFileSize", 0);
        }
        if (params.has("album")) {
            JSONObject album = params.optJSONObject("album");
            if (album != null && album.has("maxFileSize")) {
                return album.optLong("maxFileSize", 0);
            }
        }
        return 0;
    }

    /**
     * Copies the options into intent extras with their defaults: album and camera allowed, panel
     * height 220, no base64, quality 90. The column count is sent under two keys, and the file
     * provider authority defaults to the package name plus ".fileProvider". A keep-callback
     * NO_RESULT goes out before the activity starts, so later panel results can reach this
     * callback.
     */
    private void launchScanWithPanelActivity(JSONArray args, final CallbackContext cbCtx) throws JSONException {
        JSONObject params = args.optJSONObject(0);
        if (params == null) {
            params = new JSONObject();
        }
        final AppCompatActivity activity = this.cordova.getActivity();
        Intent intent = new Intent(activity, ScanWithPanelActivity.class);

        if (params.has("scanFormats")) {
            intent.putExtra("scan_formats", params.optInt("scanFormats", 0));
        }
        intent.putExtra("allow_album", params.optBoolean("allowAlbum", true));
        intent.putExtra("allow_camera", params.optBoolean("allowCamera", true));
        intent.putExtra("scan_panel_height", params.optInt("scanPanelHeight", 220));
        intent.putExtra("return_base64", params.optBoolean("returnBase64", false));
        intent.putExtra("compress_quality", params.optInt("compressQuality", 90));
        int gridColumns = resolveGridColumns(params);
        intent.putExtra("columns", gridColumns);
        intent.putExtra("grid_columns", gridColumns);
        intent.putExtra("page_size", resolvePageSize(params));

        String fileProviderAuthority = params.optString("fileProviderAuthority", "");
        if (fileProviderAuthority.isEmpty()) {
            fileProviderAuthority = cordova.getActivity().getPackageName() + ".fileProvider";
        }
        intent.putExtra("file_provider_authority", fileProviderAuthority);

        if (params.has("tabConfig")) {
            intent.putExtra("tab_config", params.optString("tabConfig"));
        }
        String sortBy = resolveSortBy(params);
        if (sortBy != null) {
            intent.putExtra("sort_by", sortBy);
        }
        long maxFileSize = resolveMaxFileSize(params);
        if (maxFileSize > 0) {
            intent.putExtra("max_file_size", maxFileSize);
        }
        if (params.has("proVersionToast")) {
            intent.putExtra("pro_version_toast", params.optString("proVersionToast"));
        }
        boolean isPro = params.optBoolean("isPro", false) || params.optBoolean("isProVersion", false);
        intent.putExtra("is_pro", isPro);

        intent.putExtra("auto_close_panel", params.optBoolean("autoClosePanel", true));
        intent.putExtra("initial_tab_type", resolveInitialTabType(params));
        JSONObject modeHints = resolveModeHints(params);
        if (modeHints != null) {
            intent.putExtra("mode_hints", modeHints.toString());
            Log.i(TAG, "launchScanWithPanelActivity modeHints=" + modeHints);
        } else {
            Log.i(TAG, "launchScanWithPanelActivity modeHints=(none)");
        }

        PluginResult keepRegResult = new PluginResult(PluginResult.Status.NO_RESULT);
        keepRegResult.setKeepCallback(true);
        cbCtx.sendPluginResult(keepRegResult);

        // 每次拉起递增 session，是回调归属的唯一依据
        panelCallbackSessionId++;
        long sessionId = panelCallbackSessionId;
        panelActiveCallbackSessionId = sessionId;
        panelCallbackContext = cbCtx;
        ScanWithPanelActivity.setCallbackContext(cbCtx, sessionId);
        intent.putExtra("callback_session_id", sessionId);
        // The shared callback now points at the panel call; handleScanWithPanelResult nulls it
        // again when it clears this session.
        this.callbackContext = cbCtx;

        logScanParams(ACTION_SCAN_WITH_PANEL_EVENT, "startActivity", params.toString());
        Log.i(TAG, "launchScanWithPanelActivity session=" + sessionId
                + " ctx=" + ctxId(cbCtx)
                + " isPro=" + isPro);
        Log.i(PANEL_CALLBACK_TAG, "launch|session=" + sessionId + " ctx=" + ctxId(cbCtx) + " isPro=" + isPro);
        this.cordova.startActivityForResult(this, intent, REQUEST_CODE_SCAN_WITH_PANEL);
    }

    /**
     * Identity-hash label used only in log lines to tell callback objects apart; null gives
     * "null".
     */
    private static String ctxId(CallbackContext cbCtx) {
        return cbCtx == null ? "null" : "@" + System.identityHashCode(cbCtx);
    }

    /**
     * 在主线程关闭面板，避免异步线程操作 UI
     */
    private void closeScanPanel(final JSONArray args, final CallbackContext cbCtx) {
        // The arguments and callback are captured and read later on the main thread.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                closeScanPanelOnMainThread(args, cbCtx);
            }
        });
    }

    /**
     * afterSuccess defaults to false. When a panel is open, success goes to this call's callback
     * only after the graceful close has run its completion; with no panel the reply is
     * PANEL_NOT_OPEN, and any exception gives PANEL_CLOSE_FAILED.
     */
    private void closeScanPanelOnMainThread(JSONArray args, final CallbackContext cbCtx) {
        try {
            boolean afterSuccess = false;
            if (args != null && args.length() > 0) {
                JSONObject params = args.optJSONObject(0);
                if (params != null) {
                    afterSuccess = params.optBoolean("afterSuccess", false);
                }
            }

            ScanWithPanelActivity panelInstance = ScanWithPanelActivity.getCurrentInstance();
            if (panelInstance != null) {
                Log.i(TAG, "closeScanPanel afterSuccess=" + afterSuccess);
                final boolean finalAfterSuccess = afterSuccess;
                panelInstance.closeScanPanelGracefully(afterSuccess, new Runnable() {
                    @Override
                    public void run() {
                        sendPanelCloseSuccess(cbCtx, finalAfterSuccess);
                    }
                });
            } else {
                sendPanelCloseError(cbCtx, "PANEL_NOT_OPEN");
            }
        } catch (Exception e) {
            Log.e(TAG, "closeScanPanel error", e);
            sendPanelCloseError(cbCtx, "PANEL_CLOSE_FAILED");
        }
    }

    private void handleScanWithPanelResult(int resultCode, Intent data) {
        // Sends nothing to JavaScript; it only decides whether session state can be cleared. A
        // null intent or a missing extra leaves the id at 0, which never matches, so the clear is
        // skipped. The result code only appears in logs. Example: finished 2 with active 2 and no
        // live instance clears; a live instance defers the clear.
        long finishedSession = 0;
        if (data != null) {
            finishedSession = data.getLongExtra("callback_session_id", 0);
        }
        long activeSession = ScanWithPanelActivity.getActiveCallbackSessionId();
        ScanWithPanelActivity instance = ScanWithPanelActivity.getCurrentInstance();

        // 仅当 finish 的 session 仍为当前生效会话且 Activity 已释放时，才清理全局状态
        // 若用户连续开两次，老实例 finish 的 session 与新 active 不相等，跳过清理
        if (finishedSession > 0 && finishedSession == activeSession) {
            if (instance == null) {
                ScanWithPanelActivity.clearCallbackContextIfSession(finishedSession);
                clearPanelCallbackContextIfSession(finishedSession);
                this.callbackContext = null;
                Log.i(PANEL_CALLBACK_TAG, "onActivityResult|cleared session=" + finishedSession + " resultCode=" + resultCode);
            } else {
                Log.i(PANEL_CALLBACK_TAG, "onActivityResult|deferClear session=" + finishedSession
                        + " instanceAlive=true resultCode=" + resultCode);
            }
        } else {
            Log.i(PANEL_CALLBACK_TAG, "onActivityResult|skipClear finished=" + finishedSession
                    + " active=" + activeSession + " instance=" + (instance != null)
                    + " resultCode=" + resultCode);
        }
    }

    /**
     * 返回 scanWithPanel 侧被占用时的错误码，null 表示可拉起。
     */
    private String getCameraBusyCodeForPanel() {
        if (ScanWithPanelActivity.getCurrentInstance() != null) {
            return "PANEL_ALREADY_OPEN";
        }
        if (isMultiScanActive) {
            return "PLUGIN_BUSY";
        }
        if (mScanProvider != null && mScanProvider.isOverlayActive()) {
            return "PLUGIN_BUSY_INNER_SCAN";
        }
        if (isInnerScanStarting || isInnerScanTransitioning) {
            return "PLUGIN_BUSY_INNER_STARTING";
        }
        if (scanDialog != null && scanDialog.isShowing()) {
            return "PLUGIN_BUSY_DIALOG";
        }
        return null;
    }

    /**
     * A null callback is ignored; when the result object cannot be built, the failure is only
     * logged, so the caller gets no reply.
     */
    private void sendPanelLaunchError(CallbackContext ctx, String code) {
        if (ctx == null) {
            return;
        }
        try {
            ctx.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ResultBuilder.buildLaunchFailedResult(code)));
        } catch (JSONException e) {
            Log.e(TAG, "sendPanelLaunchError code=" + code, e);
        }
    }

    /**
     * Sends the close result built from afterSuccess; a null callback is ignored, and a build
     * failure is only logged.
     */
    private void sendPanelCloseSuccess(CallbackContext ctx, boolean afterSuccess) {
        if (ctx == null) {
            return;
        }
        try {
            ctx.sendPluginResult(new PluginResult(PluginResult.Status.OK, ResultBuilder.buildCloseResult(afterSuccess)));
        } catch (JSONException e) {
            Log.e(TAG, "sendPanelCloseSuccess", e);
        }
    }

    /**
     * Sends a panel error with the given code; a null callback is ignored, and a build failure is
     * only logged.
     */
    private void sendPanelCloseError(CallbackContext ctx, String code) {
        if (ctx == null) {
            return;
        }
        try {
            ctx.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ResultBuilder.buildPanelCallbackErrorResult(code)));
        } catch (JSONException e) {
            Log.e(TAG, "sendPanelCloseError code=" + code, e);
        }
    }
}
