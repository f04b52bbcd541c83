/*
 * Checks whether the app lets itself run: with vms.conf present the service is valid and
 * MainActivity stays; without it, or on a test-keys build, the service reports
 * SERVICE_STATE_APP_INVALID. Also checks that a worker thread's uncaught exception reaches the
 * handler HostVmsApplication installed, and that ManageDataActivity finishes once set up.
 */
package com.garrera.vmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartGateTest extends AppTestBase {

    @Test
    public void activatedDeviceStartsServiceAndShowsVersion() throws Exception {
        activate();
        MainActivity activity = launch();

        assertFalse(activity.isFinishing());
        assertTrue(mApp.mService.mAppValid);
        assertNotEquals(VmsService.SERVICE_STATE_APP_INVALID, mApp.mService.mServiceState);
        assertTrue(ShadowToast.showedToast("VMS App 1.0"));
    }

    @Test
    public void newInstallReportsInvalidAndCloses() {
        MainActivity activity = launch();

        assertEquals(VmsService.SERVICE_STATE_APP_INVALID, mApp.mService.mServiceState);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rootedBuildDeletesConfAndIsInvalid() throws Exception {
        // test-keys is set before activate(), so the conf is written and then deleted when idle()
        // runs the service's create; no activity is launched.
        ShadowBuild.setTags("test-keys");
        activate();
        idle();

        assertFalse(new File(mApp.getApplicationInfo().dataDir, "vms.conf").exists());
        assertEquals(VmsService.SERVICE_STATE_APP_INVALID, mApp.mService.mServiceState);
        assertFalse(mApp.isAppValid());
    }

    @Test
    public void uncaughtExceptionGoesOnToPlatformCrashHandler() throws Exception {
        RuntimeException crash = new IllegalStateException("worker failed");
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        // join() waits until the thread has died and its exception has passed through the default
        // handler; any handler VmsApplication's onCreate sets after HostVmsApplication's must pass
        // the same object on.
        worker.join();

        assertSame(crash, HostVmsApplication.sCrash);
    }

    @Test
    public void manageDataActivityFinishesAtOnce() {
        Activity activity = Robolectric.buildActivity(ManageDataActivity.class).setup().get();

        assertTrue(activity.isFinishing());
    }
}
