/*
 * Drives the JalbebexQrcodeScan plugin through CordovaBridge: exec sends an action, and await or
 * results read its replies. The plugin is taken from the host's plugin manager so that private
 * state can be read by reflection. innerScan and shown wait until the overlay is active for a
 * given callback id. startCamera brings the preview surface up so the scan view opens a camera.
 * frame then feeds TestCodes images through the shadow camera's preview callback. Because the
 * plugin also works off the main thread, waitFor alternates looper time with real sleeps. setUp
 * registers one camera and grants the permission; tearDown clears the camera info and destroys any
 * panel activity.
 */
package com.jalbebex.plugins.qrcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.jalbebex.CordovaBridge;
import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.appUniverse.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** innerScan and hideScan, and the busy rules, through the Cordova host as cordova.js calls them. */
@RunWith(RobolectricTestRunner.class)
public class InnerScanTest {
    /**
     * The service name the plugin is registered under in the host, used for every exec.
     */
    private static final String SERVICE = "JalbebexQrcodeScan";
    /**
     * One overlay area in JSON; assertRejected also passes it as the arguments of every action it
     * tries.
     */
    private static final String AREA = "[{\"width\":200,\"height\":200,\"left\":0,\"top\":0,\"right\":0}]";

    /** A camera another app holds: opening it fails as Android's camera service refuses it. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        /**
         * Both open variants throw, so any attempt by the scan view to open a camera fails.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }

        @Implementation
        protected static Camera open(int cameraId) {
            return open();
        }
    }

    private CordovaBridge bridge;
    private JalbebexQrcodeScan plugin;
    /**
     * Set only by the busy-scans test; tearDown takes it through pause, stop and destroy.
     */
    private ActivityController<ScanWithPanelActivity> panel;

    @Before
    public void setUp() {
        // the back camera of a phone: its sensor turned 90 degrees against the upright screen
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        // Camera id 0 carries the 90-degree orientation.
        ShadowCamera.addCameraInfo(0, back);
        // With the permission granted up front, no action stops for a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge = new CordovaBridge();
        // appView is a private field of the host activity, read by reflection.
        CordovaWebView appView = ReflectionHelpers.getField(bridge.activity, "appView");
        plugin = (JalbebexQrcodeScan) appView.getPluginManager().getPlugin(SERVICE);
    }

    @After
    public void tearDown() {
        if (panel != null) {
            panel.pause().stop().destroy();
        }
        // ShadowCamera's camera infos are static, so clearing them keeps this test's camera out of
        // the next one.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void innerScanSendsACodeOnceInSingleModeAndKeepsTheCallbackInContinuousMode() throws Exception {
        // The first call runs in single mode, as AREA sets no continuous flag.
        String id = innerScan(AREA);
        Camera camera = startCamera();
        frame(camera, "first");
        after(300); // single mode: the overlay pauses after its code, later frames go nowhere
        frame(camera, "second");
        List<CordovaBridge.Result> results = bridge.results(id);
        // Only the first frame answered; the second came while the overlay was paused.
        assertEquals(1, results.size());
        assertResult(results.get(0), "first", false);
        assertEquals(View.GONE, overlay().getVisibility());

        // The same camera stays in use; the continuous call reuses the open view without starting
        // a new camera.
        id = innerScan("[{\"width\":200,\"height\":200,\"continuous\":true}]");
        frame(camera, "code");
        after(300); // scanning restarts after 250 ms; the same text within 1 s is not sent again
        frame(camera, "code");
        after(300);
        frame(camera, "other");
        // A real 1.1 s pause, longer than the 1 s repeat window, so the third "other" frame is
        // sent again as results index 2.
        Thread.sleep(1100);
        after(300);
        frame(camera, "other");
        after(300);
        // An upright Code 128 barcode shows that a non-QR format is passed on as well.
        shadowOf(camera).invokePreviewCallback(TestCodes.nv21UprightBarcode("6901234567892", 640, 480));
        results = bridge.results(id);
        // The four results are "code", "other", "other" after the pause, and the barcode; the
        // repeated "code" within the window is dropped.
        assertEquals(4, results.size());
        assertResult(results.get(0), "code", true);
        assertResult(results.get(1), "other", true);
        assertResult(results.get(2), "other", true);
        assertEquals(HmsScan.CODE128_SCAN_TYPE, new JSONObject(results.get(3).message).getInt("format"));
        assertEquals("6901234567892", new JSONObject(results.get(3).message).getString("text"));
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void hideScanHidesTheOverlayAndReleasesItsCamera() throws Exception {
        // hideScan with no overlay shown still succeeds.
        assertTrue(bridge.await(exec("hideScan", "[]")).ok);
        innerScan(AREA);
        Camera camera = startCamera();
        assertTrue(bridge.await(exec("hideScan", "[]")).ok);
        assertEquals(View.GONE, overlay().getVisibility());
        assertTrue(shadowOf(camera).isReleased());
        // The view's camera field is cleared as well as released.
        assertNull(ReflectionHelpers.getField(bridge.activity.findViewById(R.id.scanView), "mCamera"));
    }

    @Test
    public void innerScanAndHideScanAnswerTheirOwnCallWhenAnotherActionComesBetween() throws Exception {
        // innerScan starts on the main thread later; an action run before that keeps its own reply
        String id = exec("innerScan", AREA);
        // The empty-path imageScan fails at once with a fixed message, which makes it a
        // recognisable action to run between the two.
        assertEquals("图片路径不能为空", bridge.await(exec("imageScan", "[\"\"]")).message);
        // Waits until the overlay is shown for the earlier id, proving the innerScan reply kept
        // its own callback.
        shown(id);
        frame(startCamera(), "first");
        assertResult(bridge.results(id).get(0), "first", false);

        innerScan(AREA);
        // from Cordova's bridge thread, as on a device: the overlay pauses later on the main thread
        String[] hide = new String[1];
        // A one-element array carries the callback id out of the lambda.
        Thread bridgeThread = new Thread(() -> hide[0] = exec("hideScan", "[]"));
        bridgeThread.start();
        // After join, exec has returned on the other thread, while the overlay's pause still waits
        // on the main thread.
        bridgeThread.join();
        assertEquals("图片路径不能为空", bridge.await(exec("imageScan", "[\"\"]")).message);
        // The hideScan reply, awaited after the imageScan, is still its own success.
        assertTrue(bridge.await(hide[0]).ok);
    }

    @Test
    public void busyScansRejectTheOtherActions() throws Exception {
        innerScan(AREA);
        Camera camera = startCamera();
        // While the inner scan runs, these three actions get the same text message, but
        // scanWithPanel answers with a JSON error carrying a code.
        assertRejected("内嵌扫码进行中，请先调用 hideScan", "scan", "dialogScan", "multiFunScan");
        CordovaBridge.Result refused = bridge.await(exec("scanWithPanel", "[{}]"));
        assertEquals("PLUGIN_BUSY_INNER_SCAN", new JSONObject(refused.message).getJSONObject("error").getString("code"));
        // Rejected calls leave the running scan's camera open.
        assertFalse(shadowOf(camera).isReleased());
        innerScan(AREA); // innerScan and hideScan get through
        assertTrue(bridge.await(exec("hideScan", "[]")).ok);
        // the camera is released now, so a new innerScan waits before it shows: a switch is pending
        exec("innerScan", AREA);
        // The flag is set off the main thread, so it is polled rather than read once.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(plugin, "isInnerScanTransitioning"));
        // A second innerScan during the switch is refused with its own message.
        assertRejected("扫码切换中，请稍后", "innerScan");
        // Advances the main looper 200 ms before the overlay is hidden again.
        after(200);
        assertTrue(bridge.await(exec("hideScan", "[]")).ok);

        exec("dialogScan", "[]");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // An open dialog scan blocks the other three capture actions.
        assertRejected("对话框扫码进行中，请稍后再试", "scan", "innerScan", "multiFunScan");
        // A second dialogScan is not refused: it closes the showing dialog and opens a new one.
        String id = exec("dialogScan", "[]");
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
        // btnOk answers the second call with a cancelled result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(new JSONObject(bridge.await(id).message).getBoolean("cancelled"));

        exec("multiFunScan", "[{}]");
        // The multi-function flag is raised before the page starts, so the other actions are
        // already refused.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(plugin, "isMultiScanActive"));
        assertRejected("多功能扫码正在进行中，请稍后再试", "scan", "innerScan", "dialogScan", "multiFunScan");
        waitFor(() -> shadowOf(bridge.activity).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(bridge.activity).getNextStartedActivityForResult().intent;
        // A cancelled result from the page ends the multi-function scan, so scanWithPanel can
        // start next.
        shadowOf(bridge.activity).receiveResult(started, Activity.RESULT_CANCELED, null);

        exec("scanWithPanel", "[{}]");
        started = shadowOf(bridge.activity).getNextStartedActivityForResult().intent;
        panel = Robolectric.buildActivity(ScanWithPanelActivity.class, started).setup();
        // With the panel open, all four capture actions are refused.
        assertRejected("扫码面板已打开", "scan", "innerScan", "dialogScan", "multiFunScan");
    }

    @Test
    public void innerScanRejectsMissingParametersAndAnEmptyArea() throws Exception {
        // An empty argument array and a zero width each fail before any provider is created.
        assertEquals("参数不能为空", bridge.await(exec("innerScan", "[]")).message);
        assertEquals("扫码区域宽度或高度不能为0",
                bridge.await(exec("innerScan", "[{\"width\":0,\"height\":200}]")).message);
        assertNull(ReflectionHelpers.getField(plugin, "mScanProvider"));
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void aCameraThatWillNotOpenOrAFinishingHostEndTheInnerScan() throws Exception {
        String id = innerScan(AREA);
        HuaweiView view = bridge.activity.findViewById(R.id.scanView);
        // Bringing the surface up makes the view try to open a camera, which the busy shadow
        // refuses.
        bringUpSurface(view);
        waitFor(() -> !bridge.results(id).isEmpty());
        CordovaBridge.Result result = bridge.results(id).get(0);
        // A failure is neither ok nor kept, so the callback ends.
        assertFalse(result.ok || result.keepCallback);
        assertEquals("相机打开失败", result.message);
        assertEquals(View.GONE, overlay().getVisibility());

        // Once the host is finishing, a new innerScan cannot start its view and fails with a
        // different message.
        bridge.activity.finish();
        String next = exec("innerScan", AREA);
        waitFor(() -> !bridge.results(next).isEmpty());
        assertEquals("扫码视图启动失败", bridge.results(next).get(0).message);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void theOverlayTakesItsAreaInDensityPixels() throws Exception {
        innerScan("[{\"width\":101,\"height\":61,\"left\":7,\"top\":9}]");
        View overlay = overlay();
        waitFor(overlay::isLaidOut);
        // The width is 101 dp × 1.5 = 151.5, rounded to 152 px; the height is 61 × 1.5 = 91.5,
        // rounded to 92 px.
        assertEquals(152, overlay.getWidth());
        assertEquals(92, overlay.getHeight());
        int[] at = new int[2];
        int[] web = new int[2];
        overlay.getLocationOnScreen(at);
        bridge.activity.findViewById(100).getLocationOnScreen(web);
        // The offset is measured from the web view (id 100). Left is 7 × 1.5 = 10.5, giving 11 px;
        // top is 9 × 1.5 = 13.5, giving 14 px.
        assertEquals(11, at[0] - web[0]);
        assertEquals(14, at[1] - web[1]);
    }

    /**
     * Returns the callback id of the call, which results and await use to pick its replies.
     */
    private String exec(String action, String args) {
        return bridge.exec(SERVICE, action, args);
    }

    /** Runs innerScan and waits until its overlay shows for this call. */
    private String innerScan(String args) {
        return shown(exec("innerScan", args));
    }

    /** Waits until the overlay shows for innerScan call id. */
    private String shown(String id) {
        waitFor(() -> {
            ScanProvider provider = ReflectionHelpers.getField(plugin, "mScanProvider");
            // Matching the callback id keeps an overlay left from an earlier call from satisfying
            // the wait.
            return provider != null && provider.isOverlayActive()
                    && id.equals(ReflectionHelpers.<CallbackContext>getField(provider, "mCallbackContext").getCallbackId());
        });
        return id;
    }

    private View overlay() {
        // The overlay is the scan view's parent; its visibility shows whether the scan is up.
        return (View) bridge.activity.findViewById(R.id.scanView).getParent();
    }

    /** Lets the overlay lay out and brings its preview surface up, as a device does once it is shown. */
    private void bringUpSurface(HuaweiView view) {
        waitFor(view::isLaidOut);
        after(20);
        ShadowSurfaceView preview = Shadow.extract(view.getCameraPreview());
        // Robolectric creates no real surface, so surfaceCreated is called on every registered
        // callback by hand.
        for (SurfaceHolder.Callback callback : preview.getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getFakeSurfaceHolder());
        }
        after(20);
    }

    /** Brings the overlay's surface up and returns the camera its view then opens. */
    private Camera startCamera() {
        HuaweiView view = bridge.activity.findViewById(R.id.scanView);
        bringUpSurface(view);
        // The camera field is filled only after the surface is up, and possibly later on another
        // thread.
        waitFor(() -> ReflectionHelpers.getField(view, "mCamera") != null);
        return ReflectionHelpers.getField(view, "mCamera");
    }

    private void assertRejected(String message, String... actions) throws Exception {
        for (String action : actions) {
            // Every action gets AREA as its arguments; the action name labels each failed
            // assertion.
            CordovaBridge.Result result = bridge.await(exec(action, AREA));
            assertFalse(action, result.ok);
            assertEquals(action, message, result.message);
        }
    }

    /** Runs the main looper's due tasks until condition holds (the plugin also works on a thread pool). */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of 10 ms of looper time and a 10 ms real sleep, about 5 s of real time,
        // before the test fails.
        for (int i = 0; i < 500; i++) {
            after(10);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives pool threads time to post their work back to the main
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    private static void after(long millis) {
        // idleFor moves the main looper's clock forward by millis and runs every task due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void frame(Camera camera, String text) throws Exception {
        // A 640x480 NV21 frame holding text goes to the camera's preview callback; idle then runs
        // whatever the decode posted.
        shadowOf(camera).invokePreviewCallback(TestCodes.nv21Frame(text, 640, 480, 200));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertResult(CordovaBridge.Result result, String text, boolean keep) throws Exception {
        assertTrue(result.ok);
        assertEquals(keep, result.keepCallback);
        JSONObject json = new JSONObject(result.message);
        assertEquals(text, json.getString("text"));
        assertEquals(1, json.getInt("format"));
        assertFalse(json.getBoolean("cancelled"));
    }
}
