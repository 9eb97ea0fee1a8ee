package com.jalbebex.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.jalbebex.appUniverse.R;

/**
 * The privacy agreement dialog. Its layout is set here, so that SplashActivity can look up
 * tv_privacy_tips, btn_exit and btn_enter before show().
 */
public class PrivacyDialog extends Dialog {
    public PrivacyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);
        setCancelable(false);
    }
}
