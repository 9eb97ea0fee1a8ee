package com.jalbebex.appUniverse;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova main activity: loads the content page that res/xml/config.xml names.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
