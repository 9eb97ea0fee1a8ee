/*
 * Full-screen scanning page. onCreate reads the caller's extras for title visibility, description
 * text and feedback choice, builds a single-shot RemoteView that decodes all supported code types,
 * and places it in scan_frame. The first result carrying a non-empty value goes through
 * returnResult, which gives a beep or a vibration and finishes with RESULT_OK; the close button
 * finishes with RESULT_CANCELED. Each activity lifecycle callback is passed on to the RemoteView
 * in step with the activity.
 */
package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.appUniverse.R;

/**
 * The full-screen page of the scan action. Shows its title (unless show_scan_title is false) and
 * the scan_desc text, scans with a RemoteView and returns RESULT_OK with SCAN_RESULT and
 * SCAN_RESULT_FORMAT, or RESULT_CANCELED on back or close.
 */
public class ScanActivity extends Activity {

    /**
     * Created in onCreate and used by every later lifecycle callback.
     */
    private RemoteView mRemoteView;
    /**
     * Null when the caller disabled beeps, in which case mVibrate decides the feedback.
     */
    private BeepManager mBeepManager;
    private boolean mVibrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scan);
        Intent intent = getIntent();
        findViewById(R.id.scan_title).setVisibility(
                intent.getBooleanExtra(JalbebexQrcodeScan.SHOW_SCAN_TITLE, true) ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.scan_desc)).setText(intent.getStringExtra(JalbebexQrcodeScan.SCAN_DESC));
        // Feedback as ScanProvider gives it: the beep manager when beeps are on, else a vibration
        if (!intent.getBooleanExtra(JalbebexQrcodeScan.EXTRA_DISABLE_BEEP, false)) {
            mBeepManager = new BeepManager(this);
        }
        // Vibration defaults to on, but it only applies when there is no beep manager.
        mVibrate = intent.getBooleanExtra(JalbebexQrcodeScan.EXTRA_VIBRATE, true);

        // setContinuouslyScan(false) asks the view for a single scan instead of a stream of
        // results.
        mRemoteView = new RemoteView.Builder().setContext(this).setContinuouslyScan(false)
                .setFormat(HmsScan.ALL_SCAN_TYPE).build();
        mRemoteView.onCreate(savedInstanceState);
        mRemoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] results) {
                // An empty array, a null entry or an empty value does not end the page.
                if (results != null && results.length > 0 && results[0] != null
                        && !TextUtils.isEmpty(results[0].getOriginalValue())) {
                    returnResult(results[0]);
                }
            }
        });
        ((FrameLayout) findViewById(R.id.scan_frame)).addView(mRemoteView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        findViewById(R.id.scan_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void returnResult(HmsScan scan) {
        // Any callback that arrives after finish has been called is dropped, so there is no second
        // beep and no second result.
        if (isFinishing()) {
            return;
        }
        if (mBeepManager != null) {
            mBeepManager.playBeepSoundAndVibrate();
        } else if (mVibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // A single 100 ms pulse.
                vibrator.vibrate(100);
            }
        }
        Intent data = new Intent();
        // The caller reads the result from these two extra keys.
        data.putExtra("SCAN_RESULT", scan.getOriginalValue());
        data.putExtra("SCAN_RESULT_FORMAT", scan.getScanType());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mRemoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBeepManager != null) {
            // Paired with close in onPause, so the beep manager is set up again on every resume.
            mBeepManager.updatePrefs();
        }
        mRemoteView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBeepManager != null) {
            mBeepManager.close();
        }
        mRemoteView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mRemoteView.onStop();
    }

    @Override
    protected void onDestroy() {
        // The RemoteView is destroyed before super.onDestroy, the reverse of the order used in
        // onCreate.
        mRemoteView.onDestroy();
        super.onDestroy();
    }
}
