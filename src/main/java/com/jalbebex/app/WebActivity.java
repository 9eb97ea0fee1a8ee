/*
 * Reads a title and a URL from the launching intent's extras, shows the title in tv_title and
 * loads the URL into web_view. With no extras, the title is cleared and nothing loads.
 */
package com.jalbebex.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalbebex.appUniverse.R;

/**
 * Shows the page of the extra "key_url" under the title "key_title" (the agreement pages).
 */
public class WebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Bundle extras = getIntent().getExtras();
        String title = extras == null ? null : extras.getString("key_title");
        String url = extras == null ? null : extras.getString("key_url");
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        // A missing URL leaves the WebView blank instead of calling loadUrl with null.
        if (url != null) {
            ((WebView) findViewById(R.id.web_view)).loadUrl(url);
        }
    }
}
