/*
 * Ui is a set of static helpers the tests use to act as a user. Each helper idles the main looper
 * after acting, so posted work has run before the caller asserts. launch keeps the last
 * MainActivity's controller in a static field; comeBack and recreate work on that controller, so
 * one of start or launch must come first. through joins a screen started for a result to its
 * caller.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * What the tests do as a user: start the app, press toolbar buttons and keys, tap views, and
 * take a screen that the app started for a result through to its answer.
 */
class Ui {
    static SharedPreferences prefs() {
        // Settings.prefName names the preference file the app reads its settings from.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Settings.prefName, Context.MODE_PRIVATE);
    }

    /**
     * Puts every action on the first toolbar row (as PrefToolActivity can) and starts the app.
     */
    static MainActivity start() {
        // commit writes the layout before launch, so MainActivity reads it while starting.
        prefs().edit().putString("TOOLBAR0", allActions()).commit();
        return launch(null);
    }

    static MainActivity launch(Intent intent) {
        // With storage mounted and the permission granted, MainActivity starts without asking for
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * The field is static, shared by every test in the run and replaced on each launch. It is null
     * before the first launch, and then comeBack throws.
     */
    private static ActivityController<MainActivity> controller;

    /**
     * The outline screen comes back to the front, as after a screen it started is closed.
     */
    static void comeBack() {
        // Running pause then resume replays the callbacks the outline screen gets on coming back
        // to the front.
        controller.pause().resume();
        idle();
    }

    /**
     * The screen is made again, as after a rotation.
     */
    static MainActivity recreate() {
        controller.recreate();
        idle();
        return controller.get();
    }

    /**
     * The string is "0,1,2,...,45": 46 action ids separated by commas.
     */
    static String allActions() {
        StringBuilder ids = new StringBuilder("0");
        for (int i = 1; i <= 45; i++) ids.append(',').append(i);
        return ids.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static OutlineView outline(Activity activity) {
        return activity.findViewById(R.id.outline_outlineView);
    }

    static void press(Activity activity, int action) {
        // The int is boxed, so the tag must be an equal Integer. An action missing from the
        // toolbar gives null, and the click throws.
        View button = activity.findViewById(R.id.outline_toolbar).findViewWithTag(action);
        button.performClick();
        idle();
    }

    /**
     * Down and up share one time stamp and a repeat count of 0, as a single key press.
     */
    static void key(Activity activity, int keyCode, int meta) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0, meta));
        idle();
    }

    /**
     * Taps the view's centre through its window, as a finger does.
     */
    static void tap(View view, int taps) {
        tap(view.getRootView(), view, taps);
    }

    /**
     * Delivers taps at the centre of view to target, which is view or holds it.
     */
    static void tap(View target, View view, int taps) {
        // The centre is given relative to target, since dispatchTouchEvent takes target's
        // coordinates. Example: view at (100,200) in the window, target at (0,50), view 80 by 40
        // gives x=140, y=170.
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        target.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f;
        float y = at[1] - origin[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++) {
            // Taps are 100 ms apart, each lifted 20 ms after it went down, so taps above 1 arrive
            // as quick repeated taps.
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, x, y, 0));
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 20, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Advancing the clock 600 ms lets delayed callbacks posted by the taps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static int[] depths(OutlineView outline) {
        int[] depths = new int[outline.getItemCount()];
        // Depths come back in item order, one per visible outline item.
        for (int i = 0; i < depths.length; i++) depths[i] = outline.itemAt(i).getDepth();
        return depths;
    }

    /**
     * Builds the screen that activity started last, lets act work on it, and hands its result
     * back to activity.
     */
    static <T extends Activity> T through(Activity activity, Class<T> screen, java.util.function.Consumer<T> act) {
        // This consumes the last for-result intent; with none pending it gives null and the call
        // throws.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        T started = Robolectric.buildActivity(screen, request).setup().get();
        idle();
        act.accept(started);
        idle();
        // This delivers the started screen's result code and data to activity, as onActivityResult
        // would.
        shadowOf(activity).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
        return started;
    }
}
