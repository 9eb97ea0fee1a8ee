/*
 * Tests the launch splash in Robolectric. Each test may point the application's sourceDir at a zip
 * built by apk(), which carries one ID-value pair in an APK Signing Block. It then runs
 * SplashActivity through setup and checks three things: which activity starts next, whether the
 * splash is finishing, and the "show" value that agreeFlag reads from the "PrivacyWindow"
 * preferences. With a channel entry the tests expect a privacy dialog that holds back MainActivity
 * until a button is pressed. The no-channel test also starts MainActivity and asks the Cordova
 * WebViewClient for the page and its scripts.
 */
package com.jalbebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;


import com.jalbebex.appUniverse.MainActivity;
import com.jalbebex.appUniverse.R;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Holds the built APK file; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        // The activities write their preferences through the same application, so agreeFlag and
        // the stored-agreement test see the values the splash uses.
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void noChannelStartsMainActivityWhichLoadsTheCordovaPage() throws Exception {
        // No installApk here, so sourceDir keeps Robolectric's default and the splash finds no
        // channel to act on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Without a dialog the flag is stored as "yes", the same value the exit button stores,
        // while agreeing stores "no".
        assertEquals("yes", agreeFlag());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The cast fails with ClassCastException if the view found under id 100 is not a
        // SystemWebView.
        SystemWebView webView = (SystemWebView) main.findViewById(100);
        // The shadow records the last URL passed to loadUrl, so this checks what MainActivity
        // asked the web view to open.
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        // the page loads cordova.js, which the host serves from the assets with its plugin list
        assertTrue(served(webView, "index.html").contains("<script src=\"cordova.js\"></script>"));
        // Each script the page pulls in is fetched the same way, so a broken link anywhere in the
        // chain fails here.
        assertTrue(served(webView, "cordova.js").contains("cordova_plugins.js"));
        assertTrue(served(webView, "cordova_plugins.js").contains("cordova/plugin_list"));
    }

    /** What Cordova's WebViewClient answers for a request of the page. */
    private static String served(WebView webView, String path) throws Exception {
        // The proxy answers every WebResourceRequest method with the same Uri, so only getUrl
        // gives a usable value; a method with another return type would fail with
        // ClassCastException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://localhost/" + path));
        // A null response, meaning the client did not serve the path, makes the next line throw
        // NullPointerException.
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void listedChannelShowsThePrivacyDialog() throws Exception {
        // The JSON value is written as a pair in the signing block, from where the splash reads
        // the channel name.
        installApk(apk(0x71777777, "{\"channel\":\"Huawei-Channel\"}"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The dialog is shown during setup, and while it is up no activity is started.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
        // The spans are collected over the whole text; the tips must hold exactly two links, and
        // the first one opens the privacy_tips_1 page.
        ClickableSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(tips);
        Intent web = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(splash.getString(R.string.privacy_tips_1), web.getStringExtra("key_title"));
        assertEquals(splash.getString(R.string.privacy_tips_1_url), web.getStringExtra("key_url"));
        // WebActivity receives the title and URL as the key_title and key_url extras; the
        // assertions check the title view and the asset page it loads.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals(splash.getString(R.string.privacy_tips_1), ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("file:///android_asset/agreement.html", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        // Enter stores "no", then starts MainActivity and finishes the splash.
        dialog.findViewById(R.id.btn_enter).performClick();
        assertEquals("no", agreeFlag());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void exitStoresYesAndFinishesWithoutMainActivity() throws Exception {
        // A channel name other than the one in the first test still brings up the dialog.
        installApk(apk(0x71777777, "{\"channel\":\"xiaomi-Channel\"}"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Exit stores "yes" and finishes the splash without starting anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();

        assertEquals("yes", agreeFlag());
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void storedAgreementGoesStraightToMainActivity() throws Exception {
        installApk(apk(0x71777777, "{\"channel\":\"Huawei-Channel\"}"));
        // commit writes synchronously, so the stored "no" is in place before setup reads it, and
        // the dialog is skipped.
        context.getSharedPreferences("PrivacyWindow", Context.MODE_PRIVATE).edit().putString("show", "no").commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void apkWithoutTheChannelEntryHasNoChannel() throws Exception {
        // A signing block that holds only another entry: no channel, so no dialog
        installApk(apk(0x7109871a, "signature"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("yes", agreeFlag());
    }

    /**
     * Returns null when nothing has been stored under "show".
     */
    private String agreeFlag() {
        return context.getSharedPreferences("PrivacyWindow", Context.MODE_PRIVATE).getString("show", null);
    }

    private void installApk(File apk) {
        // Only sourceDir changes; the splash opens whatever file this path names when it looks for
        // the channel.
        context.getApplicationInfo().sourceDir = apk.getPath();
    }

    /** A zip whose APK Signing Block, before the central directory, holds one ID-value pair. */
    private File apk(int id, String value) throws Exception {
        // A one-entry zip gives a valid local entry, central directory and end record; the entry's
        // bytes do not matter.
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{1, 2, 3});
            zip.closeEntry();
        }
        ByteBuffer zipFile = ByteBuffer.wrap(zipBytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // ZipOutputStream writes no zip comment here, so the end-of-central-directory record is
        // the last 22 bytes; the assertion checks its signature.
        int eocd = zipFile.limit() - 22;
        assertEquals(0x06054b50, zipFile.getInt(eocd));
        // Offset 16 of that record holds the byte offset where the central directory starts.
        int centralDir = zipFile.getInt(eocd + 16);

        byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
        // blockSize counts everything after the leading size field: the pair's 8-byte length, the
        // 4-byte id, the value, the trailing 8-byte size and the 16-byte magic. For example,
        // "signature" (9 bytes) gives 8+4+9+8+16 = 45, so the buffer is 53 bytes and the pair
        // length is 13.
        int blockSize = 8 + 4 + valueBytes.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate(8 + blockSize).order(ByteOrder.LITTLE_ENDIAN);
        // The layout is size, one length-prefixed pair, size again, then the magic, as the APK
        // Signing Block format lays it out.
        block.putLong(blockSize).putLong(4 + valueBytes.length).putInt(id).put(valueBytes)
                .putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));

        File file = folder.newFile("app.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Local entries go first, then the block, so the block ends right where the central
            // directory begins, which is where a reader looks for it.
            out.write(zipFile.array(), 0, centralDir);
            out.write(block.array());
            // The recorded central-directory offset moves by the block's full length, 8 +
            // blockSize, so it still points at the directory. It is patched before the tail is
            // written, so the written end record carries the new value.
            zipFile.putInt(eocd + 16, centralDir + block.capacity());
            out.write(zipFile.array(), centralDir, zipFile.limit() - centralDir);
        }
        assertNotNull(file);
        return file;
    }
}
