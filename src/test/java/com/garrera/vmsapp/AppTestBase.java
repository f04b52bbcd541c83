package com.garrera.vmsapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What the tests share: the app as the framework made it, an activated device, and MainActivity
 * started through the manifest's launcher intent.
 */
abstract class AppTestBase {
    final HostVmsApplication mApp = (HostVmsApplication) VmsApplication.getInstance();

    /** What an activated device holds; written before the service's create runs. */
    void activate() throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(mApp.getApplicationInfo().dataDir, "vms.conf"))) {
            out.write("1.0".getBytes());
        }
    }

    /** Runs what is posted to the main looper: the service's create and its binding first. */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    MainActivity launch() {
        idle();
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup();
        idle();
        return controller.get();
    }

    @After
    public void tearDownHost() {
        mApp.shutDown();
        mApp.mServiceController.destroy();
    }
}
