/*
 * Drives the app from its launcher intent through up to ten activities. Each activity is built
 * from the intent the previous one started, and the main looper is idled so posted work and
 * dialogs appear before capture. save prints a view tree's texts through printTexts, draws the
 * tree into a bitmap and writes it as a PNG under SCREENS, numbered by step. A showing dialog is
 * captured under the same step number as its activity.
 */
package com.jalbebex.appUniverse;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app in Robolectric as the launcher does. It starts the
 * manifest's launcher activity, follows each activity that one starts, prints each screen's name
 * and visible texts, and saves a PNG of each screen under target/screens. Not a test: surefire
 * runs it only when named with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * The path is relative to the process's working directory.
     */
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // which the assertion reports.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        SCREENS.mkdirs();
        // The walk stops when an activity starts nothing, or after ten steps, so activities that
        // start each other in a cycle still end.
        for (int step = 1; intent != null && step <= 10; step++) {
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs the tasks posted during setup, so content added after resume is on screen
            // before it is saved.
            ShadowLooper.idleMainLooper();
            System.out.println("== " + type.getName());
            save(activity.getWindow().getDecorView(), step + "-" + type.getSimpleName());
            // getLatestDialog gives the most recent dialog of the whole run, not only this
            // activity's; isShowing filters out dismissed ones.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("-- dialog " + dialog.getClass().getName());
                save(dialog.getWindow().getDecorView(), step + "-" + dialog.getClass().getSimpleName());
            }
            // getNextStartedActivity removes the intent it returns; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void save(View root, String name) throws Exception {
        printTexts(root);
        // createBitmap rejects a zero width or height, so a view that was never laid out (width 0)
        // is drawn into a 1x1 bitmap instead.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Under the class's native graphics mode, drawing fills the bitmap with real pixels.
        root.draw(new Canvas(bitmap));
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen: " + file.getPath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels print too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("   page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        // WebView is itself a ViewGroup, so its children are walked after its URL is printed.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
