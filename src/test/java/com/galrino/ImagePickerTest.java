/*
 * Robolectric tests that drive the ImagePicker plugin through CordovaBridge, the way page script
 * would, and then check the callback results and the files written. Each test runs an action,
 * plays the part of the user or the system (permission answers, PictureSelectionConfig.listener
 * results, camera output, content-resolver streams) and waits for the callback's last result.
 * Helpers build noisy test images, add EXIF rotation, and reset the selector's double-click guard
 * before each pick. The plugin puts its copies in FileHelper's temp folder, so many assertions
 * compare a result's parent folder against it.
 */
package com.galrino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.jalbebex.CordovaBridge;
import com.jalbebex.tools.FileHelper;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.PictureSelectorCameraEmptyActivity;
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * Holds the source images and the targets, and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CordovaBridge bridge;
    private File temp;

    @Before
    public void setUp() {
        bridge = new CordovaBridge();
        // The same folder the plugin writes its scaled, copied and turned images to.
        temp = new File(FileHelper.getTempDirectoryPath(bridge.activity));
        // like a device, give no bitmap for bytes that are no image
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    @Test
    public void compressImageWritesAJpegWithinMaxSize() throws Exception {
        // Random pixels compress poorly, so the source file is large and the 40 KB limit forces
        // compression; the test asserts the result is smaller than the source.
        File photo = image("photo.jpg", 300, 200, Bitmap.CompressFormat.JPEG);
        File target = new File(folder.getRoot(), "small.jpg");

        String id = bridge.exec("ImagePicker", "compressImage",
                "[{\"filePath\":\"file://" + photo + "\",\"maxSize\":40,\"targetFilePath\":\"" + target + "\"}]");
        assertResult(true, target.getPath(), bridge.await(id));
        assertTrue(target.length() <= 40 * 1024 && target.length() < photo.length());
        assertSize(300, 200, target.getPath());

        // A bare path with a target size but no target file: the output lands in the temp folder,
        // scaled to 120x80.
        id = bridge.exec("ImagePicker", "compressImage",
                "[{\"filePath\":\"" + photo + "\",\"maxSize\":40,\"targetWidth\":120,\"targetHeight\":80}]");
        File scaled = new File(bridge.await(id).message);
        assertEquals(temp, scaled.getParentFile());
        assertTrue(scaled.length() <= 40 * 1024);
        assertSize(120, 80, scaled.getPath());

        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "no image".getBytes());
        // Text bytes give no bitmap because of the setUp setting, so the error reply names the
        // path.
        id = bridge.exec("ImagePicker", "compressImage", "[{\"filePath\":\"" + text + "\",\"maxSize\":40}]");
        assertResult(false, "Unable to decode image: " + text, bridge.await(id));
    }

    @Test
    public void getPicturesAsksForStorageAndReturnsPathsOfUprightFiles() throws Exception {
        // Storage has not been granted, so the plugin requests it; answerPermission(false) then
        // denies it and the denial message comes back.
        String id = pick("getPictures", "[{}]");
        answerPermission(false);
        assertResult(false, "授权失败，请重新授权！", bridge.await(id));

        // returnType 0 asks for plain paths.
        id = pick("getPictures", "[{\"returnType\":0}]");
        answerPermission(true);
        assertStarted(PictureSelectorWeChatStyleActivity.class);
        // Android 10+ galleries hand on content:// URIs; an EXIF-turned photo comes back turned upright
        File photo = image("photo.jpg", 40, 30, Bitmap.CompressFormat.JPEG);
        // A content URI whose bytes come from the registered stream, like the URIs a gallery hands
        // out on newer Android versions.
        Uri content = Uri.parse("content://media/external/images/media/7");
        shadowOf(bridge.activity.getContentResolver()).registerInputStream(content, new FileInputStream(photo));
        File turned = turned(image("turned.jpg", 40, 30, Bitmap.CompressFormat.JPEG));
        PictureSelectionConfig.listener.onResult(Arrays.asList(media(content.toString()), media(turned.getPath())));

        // The content item comes back as a byte-for-byte copy in temp, and the turned 40x30 photo
        // comes back as a new upright 30x40 file, also in temp.
        JSONArray paths = new JSONArray(bridge.await(id).message);
        assertEquals(2, paths.length());
        File copy = new File(paths.getString(0));
        assertEquals(temp, copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(temp, new File(paths.getString(1)).getParentFile());
        assertSize(30, 40, paths.getString(1));
    }

    @Test
    public void getPicturesReturnsObjectsWithBase64OrCancelError() throws Exception {
        // Granting storage beforehand means no permission request is made, so the next started
        // activity is the selector itself.
        shadowOf(bridge.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = pick("getPictures", "[{\"returnType\":1,\"enableBase64\":true}]");
        assertStarted(PictureSelectorWeChatStyleActivity.class);
        File png = image("shot.png", 20, 10, Bitmap.CompressFormat.PNG);
        Uri content = Uri.parse("content://media/external/images/media/1004");
        shadowOf(bridge.activity.getContentResolver()).registerInputStream(content, new FileInputStream(png));
        // The file pick comes first and the content pick second, matching indices 0 and 1 below.
        PictureSelectionConfig.listener.onResult(Arrays.asList(media(png.getPath()), media(content.toString())));

        JSONArray images = new JSONArray(bridge.await(id).message);
        assertEquals(content.toString(), images.getJSONObject(1).getString("original_uri"));
        JSONObject image = images.getJSONObject(0);
        assertEquals(20, image.getInt("width"));
        assertEquals(10, image.getInt("height"));
        assertEquals("image", image.getString("type"));
        assertEquals(png.getPath(), image.getString("uri"));
        assertEquals("file://" + png, image.getString("original_uri"));
        assertEquals(png.length(), image.getInt("size"));
        assertEquals("data:image/png;base64," + Base64.encodeToString(Files.readAllBytes(png.toPath()), Base64.NO_WRAP),
                image.getString("base64"));

        // Cancelling gives an error reply rather than an empty list.
        id = pick("getPictures", "[{}]");
        PictureSelectionConfig.listener.onCancel();
        assertResult(false, "No images selected", bridge.await(id));
    }

    @Test
    public void openCameraReturnsTheTakenPhotoOrCompressedOrCutFilesAsTheyAre() throws Exception {
        // With all three permissions granted, openCamera goes straight to the camera screen.
        shadowOf(bridge.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a camera app that takes photos
        ComponentName cameraApp = new ComponentName("com.android.camera", "com.android.camera.Camera");
        // Registers an activity that handles ACTION_IMAGE_CAPTURE, so the selector's camera screen
        // finds an app to start.
        shadowOf(bridge.activity.getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter takesPhotos = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        takesPhotos.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(bridge.activity.getPackageManager()).addIntentFilterForActivity(cameraApp, takesPhotos);
        String id = pick("openCamera", "[{}]");
        Intent started = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(PictureSelectorCameraEmptyActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the camera screen's onCreate, which starts the capture intent checked next.
        PictureSelectorCameraEmptyActivity camera = Robolectric.buildActivity(PictureSelectorCameraEmptyActivity.class, started).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = image("photo.jpg", 12, 9, Bitmap.CompressFormat.JPEG);
        // Writes the photo where the capture intent asked for it, as a camera app would.
        try (OutputStream out = camera.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        // A RESULT_OK to the camera screen makes it report the photo, and the reply must match the
        // bytes written above.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        String taken = new JSONArray(bridge.await(id).message).getString(0);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(taken).toPath()));

        id = pick("openCamera", "[{}]");
        assertStarted(PictureSelectorCameraEmptyActivity.class);
        // Compressed and cut items are answered with their compressPath and cutPath unchanged,
        // even the EXIF-turned one, with no upright copy made.
        LocalMedia compressed = media("/dcim/1.jpg");
        compressed.setCompressed(true);
        compressed.setCompressPath(turned(image("small.jpg", 8, 6, Bitmap.CompressFormat.JPEG)).getPath());
        LocalMedia cut = media("/dcim/2.jpg");
        cut.setCut(true);
        cut.setCutPath(image("cut.jpg", 6, 6, Bitmap.CompressFormat.JPEG).getPath());
        PictureSelectionConfig.listener.onResult(Arrays.asList(compressed, cut));

        JSONArray paths = new JSONArray(bridge.await(id).message);
        assertEquals(compressed.getCompressPath(), paths.getString(0));
        assertEquals(cut.getCutPath(), paths.getString(1));

        id = pick("openCamera", "[{}]");
        PictureSelectionConfig.listener.onCancel();
        // Cancelling the camera reports this message.
        assertResult(false, "No Camera", bridge.await(id));
    }

    @Test
    public void openVideoReturnsVideoDetailsOrCancelError() throws Exception {
        // returnType 1 asks for detail objects instead of URIs.
        String id = pick("openVideo", "[{\"returnType\":1}]");
        assertStarted(PictureSelectorActivity.class);
        File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), new byte[1234]);
        // the frame the shadow's getFrameAtTime() gives
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        LocalMedia video = media("content://media/external/video/media/9");
        // uri, fileName and size are expected to come from this real path, not from the content
        // path.
        video.setRealPath(file.getPath());
        video.setDuration(12500);
        video.setWidth(320);
        video.setHeight(240);
        video.setMimeType("video/mp4");
        PictureSelectionConfig.listener.onResult(Arrays.asList(video));

        JSONObject result = new JSONArray(bridge.await(id).message).getJSONObject(0);
        assertEquals("file://" + file, result.getString("uri"));
        assertSize(32, 24, Uri.parse(result.getString("coverUri")).getPath());
        assertEquals("clip.mp4", result.getString("fileName"));
        assertEquals(1234, result.getLong("size"));
        // The duration of 12500 ms is reported in seconds, as 12.5.
        assertEquals(12.5, result.getDouble("duration"), 0);
        assertEquals(320, result.getInt("width"));
        assertEquals(240, result.getInt("height"));
        assertEquals("video", result.getString("type"));
        assertEquals("video/mp4", result.getString("mime"));

        // Without a returnType, the same pick gives only the file URI.
        id = pick("openVideo", "[{}]");
        PictureSelectionConfig.listener.onResult(Arrays.asList(video));
        assertEquals("file://" + file, new JSONArray(bridge.await(id).message).getString(0));

        id = pick("openVideo", "[{}]");
        PictureSelectionConfig.listener.onCancel();
        assertResult(false, "No videos selected", bridge.await(id));
    }

    @Test
    public void deleteCacheEmptiesTheTempFolderAndReplies() throws Exception {
        assertTrue(new File(temp, "a.jpg").createNewFile());
        assertTrue(new File(temp, "b.jpg").createNewFile());

        // Only the files inside temp are removed; the folder itself remains, since temp.list()
        // returns an empty array rather than null.
        String id = bridge.exec("ImagePicker", "deleteCache", "[{}]");

        assertEquals(0, temp.list().length);
        assertTrue(bridge.await(id).ok);
    }

    /** Execs a picker action; PictureSelector ignores an open that comes within 800 ms (wall clock) of the last. */
    private String pick(String action, String args) throws Exception {
        // Setting the static lastClickTime to 0 by reflection keeps the guard from blocking;
        // without it, a second pick in the same test would start nothing and await would time out.
        Field lastClickTime = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClickTime.setAccessible(true);
        lastClickTime.setLong(null, 0);
        return bridge.exec("ImagePicker", action, args);
    }

    /** Answers the storage permission request as the system's dialog does. */
    private void answerPermission(boolean granted) {
        // The permission request shows up as a started activity carrying the names; replying
        // through receiveResult with those names and a matching results array is how the activity
        // receives the answer.
        Intent request = shadowOf(bridge.activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
        shadowOf(bridge.activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    private void assertStarted(Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(bridge.activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertResult(boolean ok, String message, CordovaBridge.Result result) {
        assertEquals(ok, result.ok);
        assertEquals(message, result.message);
        // Every awaited reply in these tests is final, so keepCallback must be false.
        assertFalse(result.keepCallback);
    }

    private static void assertSize(int width, int height, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header sizes and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Comparing both sizes as one string shows both dimensions when the assertion fails.
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
    }

    private static LocalMedia media(String path) {
        LocalMedia media = new LocalMedia();
        media.setPath(path);
        return media;
    }

    /** The image with an EXIF orientation that says "turn it 90 degrees". */
    private static File turned(File jpeg) throws Exception {
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // ORIENTATION_ROTATE_90 makes readers swap width and height, so an upright copy of a 40x30
        // image is 30x40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return jpeg;
    }

    /** A noisy image (it compresses poorly) written in the given format. */
    private File image(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        int[] pixels = new int[width * height];
        // Seeding with the width makes each size produce the same pixels on every run.
        Random random = new Random(width);
        for (int i = 0; i < pixels.length; i++) {
            // Fully opaque alpha with random RGB; the noise keeps the files large.
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
        return file;
    }
}
