/*
 * Builds MainActivity as a test and prints the class of the fragment in the placeholder, then
 * every text and leaf view under the placeholder; it checks nothing.
 */
package com.alrifen.piratedice.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the manifest declares it and prints the screen that shows. Run only by the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Throws if no fragment sits in the placeholder.
        System.out.println("Showing " + activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_placeholder).getClass().getSimpleName());
        print(activity.findViewById(R.id.fragment_placeholder));
    }

    /**
     * Walks depth-first in child order; TextView is checked first, so buttons print their text,
     * and an empty ViewGroup prints nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else {
            System.out.println(view.getClass().getSimpleName());
        }
    }
}
