/*
 * Robolectric test that boots the app as BillingApp, starts a PcServer on the port and password
 * from system properties, launches ControlsActivity and then follows every activity it starts in
 * turn. The screen reached last is printed by a tree walk of its visible text views and spinners,
 * after a line with the server address.
 */
package com.dravora.cwt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravora.cwt.activities.ControlsActivity;
import com.dravora.cwt.pcserver.PcServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's start command: Robolectric hosts the app as Android would (the application from
 * the manifest with the billing service present, then the launcher activity and whatever it
 * starts), with the PC server stand-in on 127.0.0.1, and prints the screen the user ends up on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BillingApp.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // -Dport and -Dpassword override the defaults 9050 and "secret".
        PcServer server = new PcServer(Integer.getInteger("port", 9050), System.getProperty("password", "secret")).start();
        Activity activity = Robolectric.buildActivity(ControlsActivity.class).setup().get();
        // Each started intent is built and set up as an activity, which may itself start another;
        // the loop ends when nothing more was started, leaving the last screen in activity.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Runs main-thread work posted during setup so the printed views are settled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", PC server on 127.0.0.1:" + server.getPort());
        print(activity.getWindow().getDecorView());
        server.close();
    }

    private static void print(View view) {
        // An invisible group is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Also covers TextView subclasses such as EditText and Button; the hint is printed in
        // brackets when set.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        } else if (view instanceof Spinner) {
            System.out.println("  Spinner: " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
