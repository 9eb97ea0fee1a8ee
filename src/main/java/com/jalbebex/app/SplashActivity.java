/*
 * Decides at launch whether to show a privacy agreement dialog before opening MainActivity.
 * initView reads the install channel and a stored answer from the "PrivacyWindow" preferences,
 * then either opens MainActivity directly or shows the dialog. The dialog's two highlighted
 * phrases open WebActivity with a title and URL. Its buttons store the user's answer through
 * saveData, which getData reads on the next launch.
 */
package com.jalbebex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;
import com.jalbebex.appUniverse.MainActivity;
import com.jalbebex.appUniverse.R;

public class SplashActivity extends Activity {
    /**
     * Preferences file shared by saveData and getData; KEY_AGREE is the only key written in it.
     */
    private static String SharedPreferenceName = "PrivacyWindow";
    private static String KEY_AGREE = "show";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relaunched from the launcher while the task already exists: just bring it back
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        initView();
    }

    private void initView() {
        ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(this);
        String channel = null;
        if (channelInfo != null) {
            channel = channelInfo.getChannel();
        }
        // Only a stored "no" means the user agreed and skips the dialog. "yes" or a missing value
        // counts as not agreed.
        String showPrivacy = getData(KEY_AGREE, "yes");
        if ("no".equals(showPrivacy)) {
            enterMain();
            return;
        }
        // Only these store channels show the privacy agreement dialog
        if ("Oppo-Channel".equals(channel) || "xiaomi-Channel".equals(channel) || "Vivo-Channel".equals(channel) || "Rongyao-Channel".equals(channel) || "Huawei-Channel".equals(channel)) {
            showUserAgreement();
            return;
        }
        // A channel without the dialog stores "yes" before moving on, so the stored value still
        // reads as not agreed.
        saveData(KEY_AGREE, "yes");
        enterMain();
    }

    /**
     * Zero animation resources turn off the transition, and finish() removes the splash so Back
     * from MainActivity does not return here.
     */
    private void enterMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Passes title and URL under "key_title" and "key_url"; the splash stays on the back stack, so
     * Back returns to the dialog.
     */
    private void enterWeb(String title, String url) {
        Intent intent = new Intent(this, WebActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("key_title", title);
        bundle.putString("key_url", url);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Builds the dialog text from string resources, so each linked phrase must occur verbatim
     * inside privacy_tips for indexOf to find it.
     */
    private void showUserAgreement() {
        final PrivacyDialog dialog = new PrivacyDialog(this);
        TextView tvPrivacyTips = dialog.findViewById(R.id.tv_privacy_tips);
        TextView btnExit = dialog.findViewById(R.id.btn_exit);
        TextView btnEnter = dialog.findViewById(R.id.btn_enter);
        dialog.show();
        String tips = getResources().getString(R.string.privacy_tips);
        String contentKey1 = getResources().getString(R.string.privacy_tips_key1);
        String contentKey2 = getResources().getString(R.string.privacy_tips_key2);
        // indexOf takes the first match, so a phrase repeated earlier in the tips text gets the
        // color and link at that earlier spot.
        int index1 = tips.indexOf(contentKey1);
        int index2 = tips.indexOf(contentKey2);
        final String keyTitle1 = getResources().getString(R.string.privacy_tips_1);
        final String keyTitle2 = getResources().getString(R.string.privacy_tips_2);
        final String keyUrl1 = getResources().getString(R.string.privacy_tips_1_url);
        final String keyUrl2 = getResources().getString(R.string.privacy_tips_2_url);
        SpannableString spannableString = new SpannableString(tips);
        // Each phrase gets both a blue color span and a ClickableSpan over the same range [index,
        // index + length).
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), index1, index1 + contentKey1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), index2, index2 + contentKey2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                enterWeb(keyTitle1, keyUrl1);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                // Turning underline off leaves the blue color as the only visual cue for the link.
                ds.setUnderlineText(false);
            }
        }, index1, index1 + contentKey1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                enterWeb(keyTitle2, keyUrl2);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, index2, index2 + contentKey2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // A highlight color of 0 is fully transparent, so tapping a link shows no selection
        // background.
        tvPrivacyTips.setHighlightColor(0);
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpans.
        tvPrivacyTips.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacyTips.setText(spannableString);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // The dialog takes 80% of the display width; for example, a 1080 px display gives
        // (int)(1080 * 0.8) = 864 px.
        layoutParams.width = (int)(display.getWidth() * 0.8);
        dialog.getWindow().setAttributes(layoutParams);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit stores "yes" and closes only the splash, so the dialog appears again on the
                // next launch.
                dialog.dismiss();
                saveData(KEY_AGREE, "yes");
                finish();
            }
        });
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing stores "no", which makes initView skip the dialog on every later
                // launch.
                dialog.dismiss();
                saveData(KEY_AGREE, "no");
                enterMain();
            }
        });
    }

    private void saveData(String key, String value) {
        // commit() writes synchronously, so the answer is saved before the activity finishes or
        // moves on.
        getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    private String getData(String key, String defValue) {
        // Returns defValue when the key was never saved, which is how a first launch reads as
        // "yes".
        return getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE)
                .getString(key, defValue);
    }
}
