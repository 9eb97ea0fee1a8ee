package com.jalbebex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.jalbebex.appUniverse.MainActivity;

import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls plugins through the Cordova host the way cordova.js does: window.prompt on MainActivity's
 * SystemWebView (gap_init, then gap: to exec, gap_poll for later results, in polling bridge mode).
 */
public class CordovaBridge {
    /** One plugin result as the bridge encodes it for cordova.js. */
    public static class Result {
        public final boolean ok;
        public final boolean keepCallback;
        public final String callbackId;
        /** A string result without its type mark; JSON, numbers and booleans as they are encoded. */
        public final String message;

        Result(String encoded) {
            ok = encoded.charAt(0) == 'S';
            keepCallback = encoded.charAt(1) == '1';
            String[] parts = encoded.split(" ", 3);
            callbackId = parts[1];
            message = parts[2].startsWith("s") ? parts[2].substring(1) : parts[2];
        }
    }

    public final MainActivity activity;
    private final WebView webView;
    private final int secret;
    private final List<Result> results = new ArrayList<>();
    private int nextId;

    public CordovaBridge() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    /** Runs service.action(args) as cordova.exec does; returns the callback id. */
    public String exec(String service, String action, String args) {
        String callbackId = service + nextId++;
        String gap = new JSONArray().put(secret).put(service).put(action).put(callbackId).toString();
        read(prompt(args, "gap:" + gap));
        return callbackId;
    }

    /** The results callbackId got so far. */
    public List<Result> results(String callbackId) {
        shadowOf(Looper.getMainLooper()).idle();
        String packed;
        do {
            packed = prompt("0", "gap_poll:" + secret);
            read(packed);
        } while (packed != null && packed.endsWith("*"));
        List<Result> mine = new ArrayList<>();
        for (Result result : results) {
            if (result.callbackId.equals(callbackId)) {
                mine.add(result);
            }
        }
        return mine;
    }

    /** The last result of callbackId, waiting up to 10 s for one (plugins answer from other threads). */
    public Result await(String callbackId) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            List<Result> mine = results(callbackId);
            if (!mine.isEmpty()) {
                return mine.get(mine.size() - 1);
            }
            Thread.sleep(20);
        }
        fail("no result for " + callbackId);
        return null;
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult answer = new JsPromptResult(r -> { });
        webView.getWebChromeClient().onJsPrompt(webView, "https://localhost/", message, defaultValue, answer);
        return answer.getStringResult();
    }

    /** Splits the bridge's "<length> <message>" packing. */
    private void read(String packed) {
        int at = 0;
        while (packed != null && at < packed.length() && packed.charAt(at) != '*') {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            results.add(new Result(packed.substring(space + 1, space + 1 + length)));
            at = space + 1 + length;
        }
    }
}
