package com.crashlytics.android.answers;

import android.util.Log;

/**
 * STAND-IN for Crashlytics Answers, which is not served: writes each custom event with its
 * attributes to the log under the tag "Answers".
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
