/*
 * Launches the splash screen with no intent, as on a fresh install, then builds the activity it
 * started, using that same intent. It prints the class name of that activity and every visible
 * text. print walks the view tree depth first and skips hidden views together with their children.
 * A text view prints its text, or its hint when it is empty; a TextInputLayout prints its hint.
 */
package com.brirotra.apps.speakeasyproto;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, as a user opening it on a fresh install: the README's start command.
 * Prints the screen that the launcher opens and the texts it shows.
 */
public class AppStart extends AppTestSupport {
    @Test
    public void start() throws Exception {
        SplashScreenActivity splash = launch(null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class is looked up by name because the launcher can open different screens.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextInputLayout is a ViewGroup. Testing for it first prints its hint and skips its
        // children, so the field inside it is not printed.
        if (view instanceof TextInputLayout) {
            System.out.println("  [" + ((TextInputLayout) view).getHint() + "]");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // String.valueOf turns a null hint into "null", which the check below drops.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!"null".equals(shown)) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
