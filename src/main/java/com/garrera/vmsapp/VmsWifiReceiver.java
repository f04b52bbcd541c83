/*
 * Turns connectivity broadcasts into a connected or disconnected call on the application instance,
 * which tracks the change and notifies the service. Below API 23 it checks the type of the active
 * NetworkInfo. On API 23 it reads the active Network and its capabilities for a Wi-Fi transport.
 * Any non-Wi-Fi or missing network counts as disconnected.
 */
package com.garrera.vmsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

public class VmsWifiReceiver extends BroadcastReceiver {
    /*
     * Print Logs
     */

    private static final String TAG = "VmsWifiReceiver";

    /*
     * Constructors
     */
    public VmsWifiReceiver() { }

    /*
     * Entry point for the broadcasted intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast reports the current state. onWifiStateChanged drops repeats, so extra
        // broadcasts are harmless.
        Log.d(TAG, "onReceive");
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();

        if (Build.VERSION.SDK_INT < 23) {
            Log.d(TAG, "less than 23");
            // A null NetworkInfo, meaning no active network, falls to the disconnected branch.
            if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                Log.d(TAG, "Have Wifi Connection");
                VmsApplication.getInstance().onWifiStateChanged(true);
            }
            else {
                Log.d(TAG, "Don't have Wifi Connection");
                VmsApplication.getInstance().onWifiStateChanged(false);
            }
        }
        else if (Build.VERSION.SDK_INT == 23) {
            Log.d(TAG, "equal or more than 23");
            // getActiveNetwork exists from API 23, which is why this branch is gated on the SDK
            // level.
            Network activeNetwork = connManager.getActiveNetwork();
            Log.d(TAG,"has network? = " + (activeNetwork != null));
            if (activeNetwork == null) {
                Log.d(TAG, "Don't have Wifi Connection NO ACTIVE NETWORK");
                VmsApplication.getInstance().onWifiStateChanged(false);
            } else {
                // Checks for a Wi-Fi transport on the active network; a network without Wi-Fi
                // transport, or gone before its capabilities are read, counts as disconnected.
                NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    Log.d(TAG, "Have Wifi Connection");
                    VmsApplication.getInstance().onWifiStateChanged(true);

                }
                else {
                    Log.d(TAG, "Don't have Wifi Connection");
                    VmsApplication.getInstance().onWifiStateChanged(false);
                }
            }
        }
    }
}
