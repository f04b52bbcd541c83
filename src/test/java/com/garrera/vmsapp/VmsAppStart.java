/*
 * Runs one Robolectric test that calls launch() to start MainActivity, then prints the service
 * state, the shown toasts and dialogs, the action of any activity it started, the web view's last
 * loaded URL and whether the activity is finishing; nothing is asserted, so it only reports.
 */
package com.garrera.vmsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches the app in Robolectric, its host, as a device would, and prints what the
 * screen shows. Run it with `mvn -q test -Dtest=VmsAppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class VmsAppStart extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = launch();

        System.out.println("service state: " + mApp.mService.mServiceState);
        for (Toast toast : shadowOf(mApp).getShownToasts()) {
            // The toast's message is read from its shadow's text field by reflection.
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only an AlertDialog gives a title and message; any other dialog is printed with
            // toString.
            System.out.println("dialog: " + (dialog instanceof AlertDialog
                    ? shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage()
                    : dialog.toString()));
        }
        // Peeking leaves the intent queued; null means no activity was started.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("started: " + next.getAction());
        }
        // The web view may not exist, so its URL is printed only when it does.
        if (activity.mWebView != null) {
            System.out.println("web view loads: " + shadowOf(activity.mWebView).getLastLoadedUrl());
        }
        System.out.println(activity.isFinishing() ? "MainActivity finished" : "MainActivity is shown");
    }
}
