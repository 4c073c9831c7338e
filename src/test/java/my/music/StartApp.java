/*
 * Prints to standard output each screen the app shows from launch through sign-in: the launcher
 * activity, the login activity it starts, and whatever the sign-in redirect starts. Each screen's
 * content view is walked depth-first, skipping hidden subtrees.
 */
package my.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start (README): the module's app from its launcher intent, signed out, against the VK
 * stand-in. Signs in through the stand-in's page and prints each screen the app shows.
 */
public class StartApp extends RunningApp {

    @Test
    public void start() throws Exception {
        Activity main = launch();
        print(main);
        // Assumes that launching the main activity, signed out, started the login activity.
        Activity login = open(next());
        print(login);
        print(open(signIn(login)));
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName()
                + (activity instanceof AppCompatActivity ? " — " + title(activity) : ""));
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("   page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ListView) {
            // ListView is a ViewGroup, so it is tested first and printed by its adapter rows, not
            // by child views, which hold only the rows laid out.
            for (String row : rows((ListView) view)) {
                System.out.println("   " + row);
            }
        } else if (view instanceof TextView) {
            // Button extends TextView, so buttons are told apart in this branch and printed as
            // [text].
            System.out.println(view instanceof Button ? "   [" + ((Button) view).getText() + "]" : "   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
