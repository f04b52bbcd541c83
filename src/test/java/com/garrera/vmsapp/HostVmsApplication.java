package com.garrera.vmsapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric's stand-in for the Android host's part that it lacks: it creates VmsService and
 * hands its binder to VmsApplication's bindService, as BIND_AUTO_CREATE does on a device, and
 * stands for the platform's crash handler.
 */
public class HostVmsApplication extends VmsApplication {
    ServiceController<VmsService> mServiceController;
    /** What the platform's crash handler, which Android installs before the app starts, was handed. */
    static Throwable sCrash;

    @Override
    public void onCreate() {
        sCrash = null;
        // This is set before super.onCreate, so any handler VmsApplication installs finds it as
        // the previous default.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> sCrash = ex);
        mServiceController = Robolectric.buildService(VmsService.class);
        // The binder is registered now, so bindService hands it over at once, even though the
        // service's create runs later.
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, VmsService.class), mServiceController.get().onBind(null));
        // The create is posted rather than called, so it runs on the next idle(), after the
        // application's onCreate has finished.
        new Handler(Looper.getMainLooper()).post(mServiceController::create);
        super.onCreate();
    }
}
