/*
 * Builds MainActivity, then repeatedly builds whatever activity the newest one started, using the
 * intent it sent, until an activity starts nothing. That last activity is the screen a launch ends
 * on. The test then idles the main looper so posted work can run, and prints the class name, the
 * title and the visible text of the view tree, depth first.
 */
package com.solrodor.walkingchallenge.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, in Robolectric, against the stub server that is already
 * running, and prints the screen it reached. Run by name only (see README); not part of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        // Each intent is consumed as it is read, so the loop ends once the newest activity has
        // started nothing.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    /**
     * An invisible view returns before its children are visited, so hidden subtrees print nothing.
     * EditText is checked before TextView because it is a subclass; an empty field prints its hint
     * in brackets.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println("  [" + (edit.getText().length() > 0 ? edit.getText() : edit.getHint()) + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
