/*
 * Tests the capture actions of the plugin. scan opens ScanActivity, dialogScan a ScanDialog,
 * multiFunScan ScanMultiActivity, and imageScan reads a file. Each exec goes through
 * CordovaBridge. started polls the looper until the plugin has started an activity for a result.
 * The test then builds that activity with Robolectric and drives it with frames, clicks or picked
 * images. deliver hands the result back to the host, and await reads the plugin's reply, checked
 * by assertScan or assertError. Camera permission answers go through answerPermission.
 */
package com.jalbebex.plugins.qrcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.CordovaBridge;
import com.jalbebex.appUniverse.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/** The capture actions of JalbebexQrcodeScan (scan, dialogScan, multiFunScan, imageScan) through the Cordova host. */
@RunWith(RobolectricTestRunner.class)
public class QrcodeScanTest {
    private static final String QR = "JalbebexQrcodeScan";
    /**
     * The message the plugin gives when no code is found; imageScan and the multi-function album
     * path both use it.
     */
    private static final String NO_CODE = "未识别到条码或二维码";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CordovaBridge bridge;

    @Before
    public void setUp() {
        // One registered camera makes the device count as having a camera; the permission is
        // granted after the host is created.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        bridge = new CordovaBridge();
        shadowOf(bridge.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scanReturnsTheDecodedFrameOrACancel() throws Exception {
        // scan_desc sets the page's prompt text, and show_scan_title false hides its title.
        String id = bridge.exec(QR, "scan", "[{\"scan_desc\":\"对准条码\",\"show_scan_title\":false}]");
        IntentForResult request = started(bridge.activity, ScanActivity.class);
        ScanActivity page = Robolectric.buildActivity(ScanActivity.class, request.intent).setup().get();
        assertEquals(View.GONE, page.findViewById(R.id.scan_title).getVisibility());
        assertEquals("对准条码", ((TextView) page.findViewById(R.id.scan_desc)).getText().toString());
        showFrame(ReflectionHelpers.getField(page, "mRemoteView"), "SKU-1001");
        // The decoded frame makes the page finish with a result, which deliver hands back.
        deliver(request, page);
        assertScan("SKU-1001", HmsScan.QRCODE_SCAN_TYPE, false, bridge.await(id));

        id = bridge.exec(QR, "scan", "[]");
        request = started(bridge.activity, ScanActivity.class);
        page = Robolectric.buildActivity(ScanActivity.class, request.intent).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.scan_title).getVisibility());
        // The close button ends the scan as cancelled, with empty text and format 0.
        page.findViewById(R.id.scan_close).performClick();
        deliver(request, page);
        assertScan("", 0, true, bridge.await(id));
    }

    @Test
    public void dialogScanReturnsTheDecodedFrameOrACancel() throws Exception {
        String id = bridge.exec(QR, "dialogScan", "[]");
        // The cast fails unless the latest dialog is a ScanDialog.
        ScanDialog dialog = (ScanDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        showFrame(dialog.getRemoteView(), "ORDER-77");
        assertScan("ORDER-77", HmsScan.QRCODE_SCAN_TYPE, false, bridge.await(id));
        // The dialog closes after answering with a code.
        assertFalse(dialog.isShowing());

        id = bridge.exec(QR, "dialogScan", "[]");
        dialog = (ScanDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());
        assertScan("", 0, true, bridge.await(id));
    }

    @Test
    public void multiFunScanReturnsTheCameraConfigOrTheAlbumCode() throws Exception {
        String args = "[{\"scene\":1,\"default\":1,\"list\":[{\"name\":\"入库\",\"desc\":\"扫描入库单\",\"type\":1},"
                + "{\"name\":\"相册\",\"desc\":\"从相册识别\",\"type\":2}],"
                + "\"camera\":{\"name\":\"拍照\",\"desc\":\"对准条码\",\"type\":3}}]";
        String id = bridge.exec(QR, "multiFunScan", args);
        // a second call made before the page starts is refused
        assertError("多功能扫码正在进行中，请稍后再试", bridge.exec(QR, "multiFunScan", args));
        IntentForResult request = started(bridge.activity, ScanMultiActivity.class);
        // The refused second call started no page of its own.
        assertNull(shadowOf(bridge.activity).getNextStartedActivityForResult());
        ScanMultiActivity page = Robolectric.buildActivity(ScanMultiActivity.class, request.intent).setup().get();
        // The page shows the description of the second list entry, matching "default":1.
        assertEquals("从相册识别", ((TextView) page.findViewById(R.id.scan_desc)).getText().toString());
        ViewGroup cameraButton = page.findViewById(R.id.camera_view);
        // The camera button's second child holds the camera item's name.
        assertEquals("拍照", ((TextView) cameraButton.getChildAt(1)).getText().toString());
        // Tapping the camera button returns the camera item itself, with its name, type and desc.
        cameraButton.performClick();
        deliver(request, page);
        JSONObject camera = json(bridge.await(id));
        assertEquals("拍照", camera.getString("name"));
        assertEquals(3, camera.getInt("type"));
        assertEquals("对准条码", camera.getString("desc"));

        // a picked image without a code gives 404; the page may then be opened again
        shadowOf(bridge.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        id = bridge.exec(QR, "multiFunScan", args);
        request = started(bridge.activity, ScanMultiActivity.class);
        // A PNG without any code ends the call with an error.
        deliver(request, pickImage(request, TestCodes.png(folder.newFile("blank.png"))));
        CordovaBridge.Result result = bridge.await(id);
        assertFalse(result.ok);
        assertEquals(NO_CODE, result.message);

        id = bridge.exec(QR, "multiFunScan", args);
        request = started(bridge.activity, ScanMultiActivity.class);
        deliver(request, pickImage(request, TestCodes.png(folder.newFile("code.png"), "BATCH-9")));
        JSONObject album = json(bridge.await(id));
        assertEquals("相册", album.getString("name"));
        assertEquals(2, album.getInt("type"));
        // An album code comes back as "value" beside the picked item's name and type.
        assertEquals("BATCH-9", album.getString("value"));
        assertEquals(HmsScan.QRCODE_SCAN_TYPE, album.getInt("format"));
    }

    @Test
    public void imageScanReturnsEveryCodeInAFile() throws Exception {
        // The two codes may come back in any order, so the texts are compared as a set.
        File two = TestCodes.png(folder.newFile("two.png"), "BOX-1", "BOX-2");
        JSONArray codes = new JSONArray(bridge.await(bridge.exec(QR, "imageScan", "[\"file://" + two + "\"]")).message);
        HashSet<String> texts = new HashSet<>();
        for (int i = 0; i < codes.length(); i++) {
            assertEquals(HmsScan.QRCODE_SCAN_TYPE, codes.getJSONObject(i).getInt("format"));
            texts.add(codes.getJSONObject(i).getString("text"));
        }
        assertEquals(new HashSet<>(Arrays.asList("BOX-1", "BOX-2")), texts);

        // An empty path fails without reading anything.
        assertError("图片路径不能为空", bridge.exec(QR, "imageScan", "[\"\"]"));
    }

    @Test
    public void imageScanResolvesContentUrisAndReportsUnreadableImages() throws Exception {
        Uri shared = Uri.parse("content://media/external/images/media/12");
        // The shadow resolver serves this stream for the content URI; any other content URI has
        // none.
        shadowOf(bridge.activity.getContentResolver()).registerInputStream(shared,
                new FileInputStream(TestCodes.png(folder.newFile("shared.png"), "SHARED-5")));
        String id = bridge.exec(QR, "imageScan", "[\"" + shared + "\"]");
        assertEquals("SHARED-5", new JSONArray(bridge.await(id).message).getJSONObject(0).getString("text"));

        // An unregistered content URI yields the "cannot get path" message.
        assertError("无法获取图片真实路径",
                bridge.exec(QR, "imageScan", "[\"content://media/external/images/media/404\"]"));
        File blank = TestCodes.png(folder.newFile("blank.png"));
        // A plain path without a scheme is accepted too.
        assertError(NO_CODE, bridge.exec(QR, "imageScan", "[\"" + blank + "\"]"));
        // like a device, give no bitmap for bytes that are no image
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "no image".getBytes());
        CordovaBridge.Result failed = bridge.await(bridge.exec(QR, "imageScan", "[\"" + text + "\"]"));
        assertFalse(failed.ok);
        // On a read failure the message starts with a fixed prefix, followed by the failure's
        // details.
        assertTrue(failed.message, failed.message.startsWith("图片扫码失败: "));
    }

    @Test
    public void scanNeedsACameraAndItsPermission() throws Exception {
        // With no camera, dialogScan is refused before any permission check.
        ShadowCamera.clearCameraInfo();
        assertError("当前设备不支持调用摄像头扫码,请连接蓝牙扫码枪", bridge.exec(QR, "dialogScan", "[]"));

        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(bridge.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        String id = bridge.exec(QR, "scan", "[]");
        // A denied answer ends the scan call with an error.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertError("相机权限被拒绝，无法扫码", id);

        // granted, the request code picks the scan kind that asked: here the dialog
        bridge.exec(QR, "dialogScan", "[]");
        // No dialog appears until the permission is granted.
        assertNull(ShadowDialog.getLatestDialog());
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ScanDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scanResultsWithoutDataOrOfUnknownCodesAreErrors() throws Exception {
        // Three cases paired by index: RESULT_OK with no data, code 2 with an empty intent, and
        // code 7 with an empty intent; the first two give the "invalid result" message and 7 gives
        // "Unexpected error".
        int[] codes = {Activity.RESULT_OK, 2, 7};
        Intent[] data = {null, new Intent(), new Intent()};
        String[] errors = {"扫码结果无效", "扫码结果无效", "Unexpected error"};
        for (int i = 0; i < codes.length; i++) {
            String id = bridge.exec(QR, "scan", "[]");
            IntentForResult request = started(bridge.activity, ScanActivity.class);
            // The result is handed straight to the host without building ScanActivity.
            shadowOf(bridge.activity).receiveResult(request.intent, codes[i], data[i]);
            assertError(errors[i], id);
        }
    }

    /** The next activity that from started for a result, which must be of the given class. */
    private static IntentForResult started(Activity from, Class<?> type) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, since the start can come
        // after posted or background work.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
            if (request != null) {
                // A null type skips the class check, as pickImage does for the gallery intent.
                if (type != null) {
                    assertEquals(type.getName(), request.intent.getComponent().getClassName());
                }
                return request;
            }
            Thread.sleep(10);
        }
        fail("nothing started");
        // fail always throws; Java still requires a return here.
        return null;
    }

    /** Hands a finished activity's result back to MainActivity, as Android does. */
    private void deliver(IntentForResult request, Activity finished) {
        // The page must have called finish, so its result code and intent are set.
        assertTrue(finished.isFinishing());
        shadowOf(bridge.activity).receiveResult(request.intent,
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Opens the multi-function page, taps its album button and picks the image from the gallery. */
    private static ScanMultiActivity pickImage(IntentForResult request, File image) throws InterruptedException {
        ScanMultiActivity page = Robolectric.buildActivity(ScanMultiActivity.class, request.intent).setup().get();
        page.findViewById(R.id.image_view).performClick();
        // The gallery pick is started by the page itself, not by the host.
        IntentForResult pick = started(page, null);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // A file Uri of the image stands as the picked gallery item.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // the page hands on a decoded code 100 ms later
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return page;
    }

    /** Answers the camera permission request the plugin made through Cordova. */
    private void answerPermission(int grant) {
        PermissionsRequest asked = shadowOf(bridge.activity).getLastRequestedPermission();
        assertNotNull(asked);
        // Only the first requested permission is checked, and it must be CAMERA.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Android hands permission results back through dispatchActivityResult
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
        // The "@android:requestPermissions:" key and the request code route the answer to the
        // permission callback the plugin is waiting on.
        shadowOf(bridge.activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                asked.requestCode, Activity.RESULT_OK, answer);
    }

    private static void showFrame(Object remoteView, String text) throws Exception {
        // The remote view's private camera field is the camera its preview callback is registered
        // on.
        Camera camera = ReflectionHelpers.getField(remoteView, "camera");
        shadowOf(camera).invokePreviewCallback(TestCodes.nv21Frame(text, 640, 480, 200));
    }

    private static JSONObject json(CordovaBridge.Result result) throws Exception {
        // On failure the assertion message shows the plugin's reply.
        assertTrue(result.message, result.ok);
        return new JSONObject(result.message);
    }

    private static void assertScan(String text, int format, boolean cancelled, CordovaBridge.Result result)
            throws Exception {
        JSONObject scan = json(result);
        assertEquals(text, scan.getString("text"));
        assertEquals(format, scan.getInt("format"));
        assertEquals(cancelled, scan.getBoolean("cancelled"));
    }

    private void assertError(String message, String id) throws InterruptedException {
        CordovaBridge.Result result = bridge.await(id);
        assertFalse(result.ok);
        assertEquals(message, result.message);
    }
}
