/*
 * Drives the plugin's scanWithPanel and closeScanPanel actions through a CordovaBridge host under
 * Robolectric, then builds the ScanWithPanelActivity the host started from the captured intent,
 * because Robolectric only records started activities. Tests seed MediaStore images with image(),
 * open the panel with open(), tap grid cells, and read the JSON events the panel posts under its
 * callback id, panelId. Album loading and decoding run off the main thread, so waitForGrid and
 * await poll with short sleeps. The fields panel, panelIntent and panelId are set by open and
 * cleared by finishPanel, and the old panel must be finished before the next open, since a second
 * scanWithPanel fails with PANEL_ALREADY_OPEN.
 */
package com.jalbebex.plugins.qrcodescan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.CordovaBridge;
import com.jalbebex.appUniverse.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** scanWithPanel and closeScanPanel through the Cordova host, and the panel's rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScanPanelTest {
    private static final String SERVICE = "JalbebexQrcodeScan";
    /**
     * The panel asks for this pair together for the album, as answer() checks; holding only
     * SELECTED is the partial-access case.
     */
    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    private static final String SELECTED = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;

    private CordovaBridge bridge;
    private Application app;
    /**
     * Null when no panel is open, so tearDown skips closing it.
     */
    private ActivityController<ScanWithPanelActivity> panel;
    /**
     * Kept so finishPanel can hand the panel's result back against the same intent, and so a
     * second panel can be built from it.
     */
    private Intent panelIntent;
    /**
     * Callback id of the scanWithPanel call; every event the panel sends lands under it.
     */
    private String panelId;

    @Before
    public void setUp() {
        bridge = new CordovaBridge();
        app = bridge.activity.getApplication();
        // With one camera at id 0 and both permissions granted, scanWithPanel starts the panel
        // directly; tests remove these to reach NO_CAMERA or the permission prompts.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, IMAGES);
    }

    @After
    public void tearDown() {
        // the panel keeps itself in a static field until it is destroyed
        if (panel != null) {
            panel.close();
        }
    }

    @Test
    public void scanWithPanelDecodesATappedAlbumImage() throws Exception {
        image("code.png", 100, "panel-code");
        // Without isPro, the goods tab is refused before any panel starts, and the callback is
        // ended.
        String goods = bridge.exec(SERVICE, "scanWithPanel", "[{\"initialTabType\":\"goods\"}]");
        assertError(bridge.await(goods), "launch_failed", "PRO_REQUIRED", "商品图片模式需专业版，请升级后再试");

        // A count of 1 works because code.png is the only image in the store.
        RecyclerView grid = open("[{}]", 1);
        String second = bridge.exec(SERVICE, "scanWithPanel", "[{}]");
        assertError(bridge.await(second), "launch_failed", "PANEL_ALREADY_OPEN", "扫码面板已打开，请先关闭后再试");

        cell(grid, 0).performClick();
        JSONObject scan = await(panelId, "scan");
        assertEquals("panel-code", scan.getString("text"));
        // The format matches because TestCodes.png draws a QR code.
        assertEquals(HmsScan.QRCODE_SCAN_TYPE, scan.getInt("format"));
        assertFalse(scan.getBoolean("cancelled"));
        assertEquals("barcode", scan.getJSONObject("selectedTab").getString("type"));
        // scan is followed by the auto-close, the callback's last result
        List<CordovaBridge.Result> results = bridge.results(panelId);
        // decode_start is reported before the result, so this is the exact list on panelId, not
        // just the events it contains.
        assertEquals(Arrays.asList("decode_start", "scan", "close"), actions(results));
        CordovaBridge.Result close = results.get(2);
        assertFalse(close.keepCallback);
        assertTrue(new JSONObject(close.message).getBoolean("afterSuccess"));
        // The auto-close finishes the activity with RESULT_OK.
        assertTrue(panel.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(panel.get()).getResultCode());
    }

    @Test
    public void closeScanPanelClosesTheOpenPanelOrSaysNoneIsOpen() throws Exception {
        open("[{}]", 0);
        // closeScanPanel answers on its own callback id, separate from panelId.
        String close = bridge.exec(SERVICE, "closeScanPanel", "[{\"afterSuccess\":false}]");
        CordovaBridge.Result closed = bridge.await(close);
        assertTrue(closed.ok);
        assertFalse(closed.keepCallback);
        JSONObject body = new JSONObject(closed.message);
        assertEquals("close", body.getString("action"));
        assertFalse(body.getBoolean("afterSuccess"));
        // the panel ends its own callback with a cancel before it finishes
        List<CordovaBridge.Result> results = bridge.results(panelId);
        // The panel's own callback gets only a cancel; the close body goes to the closeScanPanel
        // call.
        assertEquals(Arrays.asList("cancel"), actions(results));
        assertFalse(results.get(0).keepCallback);
        assertTrue(panel.get().isFinishing());
        // a panel created before the closed one is destroyed is the one closeScanPanel finds
        ActivityController<ScanWithPanelActivity> reopened =
                Robolectric.buildActivity(ScanWithPanelActivity.class, panelIntent).setup();
        // This destroys the older panel while the reopened one is alive; the next call still finds
        // the reopened one, so destroying an older instance must not clear a newer one.
        finishPanel();
        assertTrue(bridge.await(bridge.exec(SERVICE, "closeScanPanel", "[{}]")).ok);
        assertTrue(reopened.get().isFinishing());
        // With both destroyed and panel null, no panel is left for the last call.
        reopened.close();

        close = bridge.exec(SERVICE, "closeScanPanel", "[{\"afterSuccess\":true}]");
        assertError(bridge.await(close), "error", "PANEL_NOT_OPEN", "当前没有打开的扫码面板");
    }

    @Test
    public void scanWithPanelNeedsACameraAndItsPermission() throws Exception {
        // With no camera info, the device reports no camera at all.
        ShadowCamera.clearCameraInfo();
        String id = bridge.exec(SERVICE, "scanWithPanel", "[{}]");
        assertError(bridge.await(id), "launch_failed", "NO_CAMERA", "当前设备无法使用相机，可连接蓝牙扫码枪完成扫码");

        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        id = bridge.exec(SERVICE, "scanWithPanel", "[{}]");
        // Answers the host activity's own permission request; a denial ends the call and starts no
        // panel.
        answer(bridge.activity, new String[]{Manifest.permission.CAMERA}, PackageManager.PERMISSION_DENIED);
        assertError(bridge.await(id), "launch_failed", "CAMERA_PERMISSION_DENIED", "需要相机权限，请在设置中开启后再试");

        id = bridge.exec(SERVICE, "scanWithPanel", "[{}]");
        answer(bridge.activity, new String[]{Manifest.permission.CAMERA}, PackageManager.PERMISSION_GRANTED);
        Intent started = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(ScanWithPanelActivity.class.getName(), started.getComponent().getClassName());
        // A granted request starts the panel but posts nothing yet, because the panel is never
        // built here.
        assertTrue(bridge.results(id).isEmpty());
    }

    @Test
    public void albumPermissionDenialsReachJsAndTheHint() throws Exception {
        shadowOf(app).denyPermissions(IMAGES);
        image("photo.png", 100);
        // -1 skips the grid wait, since the album permission is denied and the panel asks first.
        open("[{}]", -1);
        ScanWithPanelActivity activity = panel.get();
        View hint = activity.findViewById(R.id.ll_permission_hint);
        TextView hintText = activity.findViewById(R.id.tv_permission_hint);
        // the panel asks once by itself; an answer to another request code is not its own
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Request code 1 is not the one the saved request used, so the panel must ignore it.
        activity.onRequestPermissionsResult(1, new String[]{IMAGES}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(events(panelId).isEmpty());

        // a first refusal: the system may still ask again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(IMAGES, true);
        answer(activity, request, new String[]{IMAGES, SELECTED},
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertDenied(await(panelId, "permission_denied"), "ALBUM_PERMISSION_DENIED");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("需要相册权限，请在设置中开启后再试", hintText.getText().toString());

        // the hint's button asks again; an interrupted request is a cancel
        activity.findViewById(R.id.tv_go_settings).performClick();
        // No results means answer() sends empty arrays, which is how an interrupted request comes
        // back.
        answer(activity, shadowOf(activity).getNextStartedActivity(), new String[]{IMAGES, SELECTED});
        assertDenied(last(panelId), "PERMISSION_REQUEST_CANCELLED");

        // refused again, now for good: the button opens the app's settings
        activity.findViewById(R.id.tv_go_settings).performClick();
        // Setting rationale to false after the request was made turns the next refusal into a
        // permanent one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(IMAGES, false);
        answer(activity, shadowOf(activity).getNextStartedActivity(), new String[]{IMAGES, SELECTED},
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertDenied(last(panelId), "ALBUM_PERMISSION_PERMANENTLY_DENIED");
        assertEquals("请在系统设置中开启相册权限后再试", hintText.getText().toString());
        // Once denial is permanent, the same button opens settings instead of asking again.
        activity.findViewById(R.id.tv_go_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());

        // granted in the settings: back in the panel the album shows
        shadowOf(app).grantPermissions(IMAGES);
        // Pausing and resuming stands in for returning from settings; the panel checks again on
        // resume.
        panel.pause().resume();
        waitForGrid(1);
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void gridListsNewestFirstOrOldestFirstWithinTheSizeLimit() throws Exception {
        // Dates 100, 300 and 200 differ from insertion order, so the grid's order must come from
        // the date added.
        Uri old = image("old.png", 100);
        Uri big = image("big.png", 300);
        Uri middle = image("middle.png", 200);
        ContentValues size = new ContentValues();
        // This size exceeds the 1000000 limit used later, so big drops out of the second grid,
        // which holds 4 images, not 5.
        size.put(MediaStore.MediaColumns.SIZE, 10_000_000L);
        app.getContentResolver().update(big, size, null, null);

        RecyclerView grid = open("[{}]", 3);
        assertEquals(Arrays.asList(big, middle, old), uris(grid));
        // images taken while the panel was away come in on resume, in the grid's order
        Uri first = image("first.png", 400);
        Uri second = image("second.png", 500);
        panel.pause().resume();
        // Newest first: second (500) and first (400) go before big (300).
        assertEquals(Arrays.asList(second, first, big, middle, old), uris(waitForGrid(5)));
        // Finished before the next open, which would otherwise fail with PANEL_ALREADY_OPEN.
        finishPanel();

        // Ascending by date with the limit: old 100, middle 200, first 400, second 500; third and
        // fourth are added at the end on resume.
        grid = open("[{\"sortBy\":\"date_asc\",\"maxFileSize\":1000000}]", 4);
        assertEquals(Arrays.asList(old, middle, first, second), uris(grid));
        Uri third = image("third.png", 600);
        Uri fourth = image("fourth.png", 700);
        panel.pause().resume();
        assertEquals(Arrays.asList(old, middle, first, second, third, fourth), uris(waitForGrid(6)));
    }

    @Test
    public void partialAccessShowsPickedImagesAndChecksTheirSize() throws Exception {
        shadowOf(app).denyPermissions(IMAGES);
        shadowOf(app).grantPermissions(SELECTED);
        // Made oversized below, so tapping it must fail the size check before any decode.
        Uri large = image("large.png", 200, "big");
        ContentValues size = new ContentValues();
        size.put(MediaStore.MediaColumns.SIZE, 10_000_000L);
        app.getContentResolver().update(large, size, null, null);

        // only the "add more" tile, which opens the system picker; the picked image follows it
        RecyclerView grid = open("[{\"maxFileSize\":1000000}]", 1);
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.ll_add_more_item).getVisibility());
        cell(grid, 0).performClick();
        Intent picker = shadowOf(panel.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // Stands in for the picker returning the large image; the grid then holds the tile at 0
        // and the picked image at 1.
        shadowOf(panel.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(large));
        waitForGrid(2);
        assertEquals(large, uris(grid).get(1));

        cell(grid, 1).performClick();
        JSONObject error = await(panelId, "error");
        assertEquals("FILE_TOO_LARGE", error.getJSONObject("error").getString("code"));
        assertEquals("图片较大，请选择较小的图片", error.getJSONObject("error").getString("message"));
        // Only the error event, with no decode_start, shows the size is checked before decoding
        // starts.
        assertEquals(1, events(panelId).size());
        // A size error leaves the panel open.
        assertFalse(panel.get().isFinishing());
    }

    @Test
    public void searchModeNeedsProAndReturnsThePickedImage() throws Exception {
        Uri photo = image("goods.png", 100);
        open("[{}]", 1);
        RadioButton search = panel.get().findViewById(R.id.rb_search_image);
        // Without isPro, tapping search sends an error and the selection falls back to the scan
        // tab.
        search.performClick();
        JSONObject error = await(panelId, "error");
        assertEquals("PRO_REQUIRED", error.getJSONObject("error").getString("code"));
        assertTrue(((RadioButton) panel.get().findViewById(R.id.rb_scan_image)).isChecked());
        finishPanel();

        // With isPro and the goods tab, a tap returns the image instead of decoding it.
        RecyclerView grid = open("[{\"isPro\":true,\"initialTabType\":\"goods\"}]", 1);
        cell(grid, 0).performClick();
        JSONObject picked = await(panelId, "pick_image");
        assertEquals(photo.toString(), picked.getString("imageUri"));
        assertEquals(path(photo), picked.getString("imagePath"));
        assertEquals("goods", picked.getJSONObject("selectedTab").getString("type"));
        // No decode_start appears in search mode; pick_image is followed by the auto-close.
        assertEquals(Arrays.asList("pick_image", "close"), actions(bridge.results(panelId)));
    }

    // ---------------------------------------------------------------- helpers

    /** Runs scanWithPanel, builds the panel it starts, and waits for `count` grid cells (-1: no wait). */
    private RecyclerView open(String args, int count) throws Exception {
        panelId = bridge.exec(SERVICE, "scanWithPanel", args);
        panelIntent = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(ScanWithPanelActivity.class.getName(), panelIntent.getComponent().getClassName());
        // setup() runs create, start and resume, so the grid starts loading here.
        panel = Robolectric.buildActivity(ScanWithPanelActivity.class, panelIntent).setup();
        // Lets main-thread work posted during setup run before the grid is read.
        idle();
        return count < 0 ? null : waitForGrid(count);
    }

    /** Hands the finished panel's result to the host, as Android does, and destroys the panel. */
    private void finishPanel() {
        // Delivers the panel's result code and intent to the host, matched by the intent that
        // started the panel.
        shadowOf(bridge.activity).receiveResult(panelIntent, shadowOf(panel.get()).getResultCode(),
                shadowOf(panel.get()).getResultIntent());
        panel.close();
        // Cleared so tearDown does not close the destroyed panel again.
        panel = null;
    }

    /** An album image in the MediaStore: a PNG with a QR code per text, added `date` seconds. */
    private Uri image(String name, long date, String... texts) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // Inserted first to get the row's Uri, whose DATA path says where the file must go.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file = new File(path(uri));
        // The path under the store's storage may not exist yet.
        file.getParentFile().mkdirs();
        TestCodes.png(file, texts);
        values.clear();
        values.put(MediaStore.MediaColumns.DATE_ADDED, date);
        // Written after the PNG exists, so SIZE is the file's real length unless a test overwrites
        // it.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        app.getContentResolver().update(uri, values, null, null);
        return uri;
    }

    private String path(Uri uri) {
        // Reads the DATA column, the file path the store gave the row.
        try (Cursor cursor = app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** Answers the last permission request of activity as the system's dialog does. */
    private void answer(Activity activity, String[] names, int... results) {
        // requestPermissions starts a request intent, so the last one is taken from the queue of
        // started activities.
        answer(activity, shadowOf(activity).getNextStartedActivity(), names, results);
    }

    private void answer(Activity activity, Intent request, String[] names, int... results) {
        // The request must name exactly these permissions, in this order.
        assertArrayEquals(names, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, results.length == 0 ? new String[0] : names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Lets the activity handle the result on the main thread before the caller checks.
        idle();
    }

    private RecyclerView waitForGrid(int count) throws Exception {
        RecyclerView grid = panel.get().findViewById(R.id.rv_image_grid);
        // Up to 250 rounds of 20 ms, about 5 s; each round idles the main looper so updates posted
        // from loader threads reach the adapter.
        for (int i = 0; i < 250 && grid.getAdapter().getItemCount() < count; i++) {
            Thread.sleep(20);
            idle();
        }
        // This fails on too many cells as well as too few.
        assertEquals(count, grid.getAdapter().getItemCount());
        return grid;
    }

    private View cell(RecyclerView grid, int position) {
        // RecyclerView binds only laid-out positions, and findViewHolderForAdapterPosition returns
        // null for the rest, so scroll first.
        grid.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            fail("no cell at " + position);
        }
        return holder.itemView;
    }

    /** The grid's images in order, as ImageLoader tagged their views. */
    private List<Uri> uris(RecyclerView grid) {
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            Object tag = cell(grid, i).findViewById(R.id.iv_image).getTag();
            // A cell without a tag, such as the add-more tile, stays null so positions keep
            // matching the grid.
            uris.add(tag == null ? null : Uri.parse((String) tag));
        }
        return uris;
    }

    private List<JSONObject> events(String id) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (CordovaBridge.Result result : bridge.results(id)) {
            // Each result message is parsed as JSON, in the order the bridge recorded them.
            events.add(new JSONObject(result.message));
        }
        return events;
    }

    private JSONObject last(String id) throws Exception {
        // Parses the message bridge.await gives for id; tests use it as the newest event after an
        // answer.
        return new JSONObject(bridge.await(id).message);
    }

    /** The first event of id with that action, waiting up to 10 s (decoding runs on other threads). */
    private JSONObject await(String id, String action) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Scans all events again each round and returns the first match, so a repeated action
            // gives its earliest event.
            for (JSONObject event : events(id)) {
                if (action.equals(event.optString("action"))) {
                    return event;
                }
            }
            Thread.sleep(20);
        }
        fail("no " + action + " for " + id + ": " + events(id));
        // Never reached after fail, but required to end the method.
        return null;
    }

    private static List<String> actions(List<CordovaBridge.Result> results) throws Exception {
        List<String> actions = new ArrayList<>();
        for (CordovaBridge.Result result : results) {
            actions.add(new JSONObject(result.message).getString("action"));
        }
        return actions;
    }

    private static void assertError(CordovaBridge.Result result, String action, String code, String message)
            throws Exception {
        // A failed call reports ok false, keepCallback false and cancelled true, so nothing more
        // comes on that id.
        assertFalse(result.ok);
        assertFalse(result.keepCallback);
        JSONObject body = new JSONObject(result.message);
        assertEquals(action, body.getString("action"));
        assertTrue(body.getBoolean("cancelled"));
        assertEquals(code, body.getJSONObject("error").getString("code"));
        assertEquals(message, body.getJSONObject("error").getString("message"));
    }

    private static void assertDenied(JSONObject event, String code) throws Exception {
        assertEquals("permission_denied", event.getString("action"));
        assertEquals(code, event.getJSONObject("error").getString("code"));
    }

    private static void idle() {
        // The main looper is paused under Robolectric; this advances its clock 50 ms and runs the
        // tasks due by then, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
