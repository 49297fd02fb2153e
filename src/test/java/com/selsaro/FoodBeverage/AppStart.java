/*
 * Runs the app headless: main hands this class to JUnit, whose Robolectric runner executes start,
 * which calls launch and then prints each string from screenTexts, one per line. launch and
 * screenTexts are static so other tests can reuse them. screenTexts only reads what launch left on
 * screen once the main looper went idle, so it is called after launch.
 */
package com.selsaro.FoodBeverage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start in its host (the README's start command): Robolectric creates MyApplication and
 * launches the activity that the manifest names as launcher, as Android does, and main prints
 * the texts that the screen then shows, an open dialog's included.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // Set before JUnitCore builds the Robolectric runner, which reads this property while
        // setting up its Android environment; it tells Robolectric not to use preinstrumented
        // Android jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when every test passed and 1 otherwise; failure stack traces have
        // already gone to standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        for (String text : screenTexts(launch())) {
            System.out.println(text);
        }
    }

    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the intent a home screen would fire: the manifest's launcher activity for this
        // package.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup drives the activity through create, start and resume to a visible window;
            // passing the launch intent makes getIntent match a real start.
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            // Runs tasks posted during startup, so work queued then, dialogs included, has
            // finished before texts are read.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of the activity's window, then those of each open dialog. */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps dialogs that were later dismissed, so only those still showing
            // are read.
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view hides its whole subtree, so its children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are collected; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first, parent before children: a layout holding TextView A and then a GONE Button
        // B yields just [A].
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
