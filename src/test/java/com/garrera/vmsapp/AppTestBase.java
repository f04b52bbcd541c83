package com.garrera.vmsapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app as the framework made it, an activated device, and MainActivity
 * started through the manifest's launcher intent.
 */
abstract class AppTestBase {
    /**
     * This cast fails with ClassCastException unless the running application is a
     * HostVmsApplication.
     */
    final HostVmsApplication mApp = (HostVmsApplication) VmsApplication.getInstance();
    ActivityController<MainActivity> mController;

    @Before
    public void pointAtThisMachine() {
        // Global fields are static, so each test resets them and a previous test's values do not
        // carry over.
        Global.mDiagIpAddr = "127.0.0.1";
        Global.mReceiverDiagStr = "";
    }

    /** What an activated device holds; written before the service's create runs. */
    void activate() throws IOException {
        // A vms.conf in the data directory holding "1.0" marks the device as activated. It must
        // exist before idle() runs the service's create.
        file(new File(mApp.getApplicationInfo().dataDir), "vms.conf", "1.0");
    }

    /** An M-series receiver's diagnostic text at a software version. */
    static String mSeries(String version) {
        return "NDR Model:ISI-1600\nNDR Software Version:" + version + "\nNDR Uprev Level:0\nPatches:none\n";
    }

    /** Runs what is posted to the main looper: the service's create and its binding first. */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    MainActivity launch() {
        // This runs the service create that HostVmsApplication posted, so the service exists
        // before MainActivity starts and binds.
        idle();
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        mController = Robolectric.buildActivity(MainActivity.class, intent);
        mController.setup();
        idle();
        return mController.get();
    }

    /** The first started activity with this action, if MainActivity started one. */
    Intent started(MainActivity activity, String action) {
        // This drains the started-activity queue. Intents before the match are consumed and are
        // gone for later calls.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Android's part when Wi-Fi comes up: a gateway on this machine, then the network callback
     * that MainActivity.onStart registered.
     */
    void wifiUp() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only callbacks registered by now are told, so call this after launch(), because onStart
        // registers them.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Runs the main looper until what the app's threads do makes the condition true. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 100 ms, about 30 seconds, then the test fails.
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Idling runs only the main looper; the sleep gives the app's own threads time to run.
            Thread.sleep(100);
        }
        org.junit.Assert.fail("timed out");
    }

    /** The picker's part: the chooser that MainActivity opened answers with the result. */
    void pickerAnswers(MainActivity activity, int resultCode, Intent data) {
        Intent chooser = started(activity, Intent.ACTION_CHOOSER);
        org.junit.Assert.assertNotNull(chooser);
        shadowOf(activity).receiveResult(chooser, resultCode, data);
    }

    static File file(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @After
    public void tearDownHost() {
        // the app's threads may still post to MainActivity, which is shown no more
        if (mController != null) {
            mController.pause();
        }
        mApp.shutDown();
        // Each test's HostVmsApplication.onCreate builds a new service, so this one is destroyed
        // here rather than outliving the test.
        mApp.mServiceController.destroy();
        // a new process has no FileProvider roots of an earlier test's folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
}
