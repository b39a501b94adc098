/*
 * Runs the app headless with Robolectric against the stub server. start resolves the manifest's
 * launcher intent and builds that activity. It then waits until the splash has queued its next
 * activity, builds that one too, and prints the visible widgets of each screen as text. The server
 * is stopped in finally, even when a step throws.
 */
package com.fenrevo.druginventory;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test: run it on demand, see README "Start"). Starts the stub server, points the app at it, launches
 * the activity the manifest names as launcher and prints what the user sees: the splash, then the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = TestServer.start();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity splash = show(launch);
            // Polls until the splash has queued a start. Peeking leaves the intent in place, so
            // getNextStartedActivity can take it on the next line.
            TestServer.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
            show(shadowOf(splash).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    private static Activity show(Intent intent) throws Exception {
        // The class is loaded by name from the intent's component, so the intent must name an
        // explicit component. asSubclass throws ClassCastException if the class is not an
        // activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, post-create, resume and visible, so the printed tree is what
        // a user would see.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== " + type.getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    /**
     * Walks the view tree depth first, and a view that is not VISIBLE hides its whole subtree. The
     * order of the checks matters: EditText, CheckBox and Button are all TextViews, and CheckBox
     * is also a Button. Each therefore has to be matched before the broader cases below it.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("[field] " + field.getHint() + ": " + field.getText());
        } else if (view instanceof CheckBox) {
            CheckBox box = (CheckBox) view;
            System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
        } else if (view instanceof Button) {
            System.out.println("[button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
