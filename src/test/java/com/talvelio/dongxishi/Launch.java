/*
 * Drives one MainActivity through its whole life under Robolectric. At each stage it prints the
 * button text, whether the splash player and the main container are visible, and the web view's
 * last loaded URL, to be read by eye rather than asserted.
 */
package com.talvelio.dongxishi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

// The app's start: does Android's part (create, start, resume, a tap, destroy) and prints the screen.
// Run alone with: mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        print(activity);
        // Runs 5 s of queued main-looper work, long enough for the countdown to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        print(activity);
        System.out.println("tap the button");
        activity.findViewById(R.id.button).performClick();
        print(activity);
        // Takes the activity through pause and stop before destroy, as the system would.
        controller.pause().stop().destroy();
        System.out.println("destroyed");
    }

    private static void print(MainActivity activity) {
        System.out.println("button: " + ((Button) activity.findViewById(R.id.button)).getText()
                + " | player_view " + (activity.playerView.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " | linear " + (activity.mainContainer.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " | page " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
