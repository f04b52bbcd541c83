/*
 * Sets up the app process on the first onCreate. It initializes globals, chains a logging crash
 * handler and deletes leftover APK files. It then uses a one-shot key file and root checks to
 * decide whether to write vms.conf, records the starting Wi-Fi state, opens a listening socket on
 * Global.mPort and binds VmsService. The constructor stores the instance statically, so receivers
 * and the JavaScript bridge reach it through getInstance. mService is filled by the service
 * connection and read by onWifiStateChanged and shutDown, which releases the binding and socket
 * once.
 */
package com.garrera.vmsapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class VmsApplication extends Application {
    /*
     * Members
     */

	private static VmsApplication sInstance;
	/**
	 * Null until the bound service connects and again after it disconnects, so every use checks it
	 * first.
	 */
	VmsService mService;

    /**
     * Makes a repeated onCreate a no-op; shutDown resets it to false.
     */
    boolean mAppInited = false;
    boolean mExiting = false;

    /**
     * Bound in onCreate and closed in shutDown; a setup failure is only logged, so the socket may
     * be unbound.
     */
    ServerSocket mSvrSocket;
	private boolean mWifiConnected = false;
	/**
	 * Set on every real connectivity change; nothing in this class clears it.
	 */
	boolean mWifiStateChanged = false;
    boolean isConnectedToSkyMate = false;
 

    /*
     * Print Logs
     */
    private static final String TAG = "VmsApplication";

    /*
     * Constructors
     */

    public VmsApplication() {
        // Set here rather than in onCreate, so getInstance works even before onCreate runs.
        sInstance = this;
    }

    public static VmsApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        if (mAppInited)
            return;
        mAppInited = true;

        super.onCreate();

        // initialize Global valuables
        Global.init();

        // Logs an uncaught exception, then hands it on to the platform's own crash handling.
        final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
        // platformHandler was read before this replacement, so the new handler can forward to the
        // previous default instead of swallowing the crash.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Global.addLogToFile("UncaughtException " + ex.toString());
                Log.e(TAG, "UncaughtException " + ex.toString());
                platformHandler.uncaughtException(thread, ex);
            }
        });

        Log.d(TAG, "App start");
        Global.addLogToFile("App start");

        // delete APK files if _originalVmsPath has.
        deleteApkFileIfExist(Global.mOriginalVmsPath);

        // This call deletes the key file when it finds it, so its answer is kept in a local.
        // Example: key present and not rooted writes vms.conf. Key present and rooted deletes the
        // key and vms.conf and writes nothing.
        boolean isKeyFileExisted = isKeyFileExisted();
        if (!isTabletRooted(true)) {
            if (isKeyFileExisted) {
                createConfFile();
            }
        }

        // Starting state only: true when Wi-Fi is enabled and the active network is Wi-Fi. After
        // this, onWifiStateChanged keeps it current.
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                mWifiConnected = true;
            }
        }

        try {
            mSvrSocket = new ServerSocket();
            // Reuse is set before bind so the port can be bound again while an old connection
            // lingers. The 6000 ms timeout makes any accept on this socket give up with a timeout
            // exception after 6 seconds.
            mSvrSocket.setReuseAddress(true);
            mSvrSocket.setSoTimeout(6000);
            mSvrSocket.bind(new InetSocketAddress(Global.mPort));  // Bind a socket on all local addresses
        }
        catch (Exception e) {
            Log.e(TAG, "ServerSocket " + e.toString());
            Global.addLogToFile("ServerSocket " + e.toString());
        }

        // bind to VMS service
        if (!bindService(new Intent(this, VmsService.class), mServiceConnection,
                BIND_AUTO_CREATE)) {
            // Without a service binding the app cannot run, so it tears down at once.
            Log.e(TAG, "failed to bind service");
            shutDown();
        }
    }

    @Override
    public void onTerminate() {
        shutDown();
        Global.addLogToFile("App end");
        super.onTerminate();
    }


    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast only works for a binder returned in the same process by VmsService.
            mService = ((VmsService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

	boolean isWifiConnected() { return mWifiConnected; }

    /**
     * A repeated value, such as true twice, changes nothing the second time: no log and no service
     * call. The gateway test runs only on connect, so a disconnect leaves the gateway flag at its
     * last value.
     */
    public void onWifiStateChanged(boolean isConnected) {

        // determine connected access point is onboard wifi ?
		if (isConnected) {
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

			// formatIpAddress turns the integer gateway into dotted form, and the substring test
			// matches the gateway's network prefix.
			if (Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway).contains("192.168.5.")) {
                isConnectedToSkyMate = true;
			}
			else {
                isConnectedToSkyMate = false;
			}
		}

		if (mWifiConnected != isConnected) {
			mWifiConnected = isConnected;
			mWifiStateChanged = true;

            Global.addLogToFile("Wifi state has changed. mWifiConnected = " + mWifiConnected);

			if (mService != null)
				mService.onWifiStateChanged();
		}
	}

    /**
     * Reports root when the build tags contain "test-keys" or the Superuser APK is present. Errors
     * while probing the file are ignored. With doDelete set, a rooted device also loses vms.conf
     * and its cache directory contents.
     */
    public boolean isTabletRooted(boolean doDelete) {
        // get from build info
        boolean detectRootFromBuildInfo = false;
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            detectRootFromBuildInfo = true;
        }
        boolean existsRootApk = false;
        try {
            File file = new File("/system/app/Superuser.apk");
            if ((file != null) && file.exists()) {
                existsRootApk = true;
            }
        }
        catch (Throwable e1) {
        }

        boolean isRooted = detectRootFromBuildInfo || existsRootApk;

        if (isRooted && doDelete) {
            // delete vms.conf
        	File file = new File(getApplicationInfo().dataDir, "vms.conf");
            if (file != null)
                file.delete();
            Global.cleanDir(getCacheDir(), false);
        }

        return isRooted;
    }

    /**
     * Deletes the key file when it finds it, so only the first call after the file appears returns
     * true.
     */
    public boolean isKeyFileExisted() {
        File file = new File(Global.mOriginalVmsPath, "vmskey.txt");
        if (file != null && file.exists()) {
            file.delete();
            return true;
        }

        return false;
    }

    /**
     * Valid only when the device is not rooted and vms.conf exists. On a rooted device this call
     * also deletes vms.conf.
     */
    public boolean isAppValid() {
        
        // if device is rooted, return false
        if (isTabletRooted(true)) {
            return false;
        }

        File file = null;
        
        file = new File(getApplicationInfo().dataDir, "vms.conf");
        if (file == null || !file.exists())
            return false;

        return true;
    }

    /**
     * Writes the version name as bytes in the platform default charset, only when the file does
     * not exist yet. Errors are only logged.
     */
    public void createConfFile() {
        File file = null;
        FileOutputStream fos = null;

        // try to create vms.conf

        file = new File(getApplicationInfo().dataDir, "vms.conf");
        if (file != null && !file.exists()) {
            try {
                fos = new FileOutputStream(file, true);
                if (fos != null) {

                    // write version to vms.conf file
                    byte[] version = getString(R.string.ver_name).getBytes();
                    fos.write(version);
                    fos.flush();

                    fos.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "createConfFile 1 " + e.toString());
            }
        }
    }

    /**
     * Returns -1 when path is not a directory, 0 when the listing fails, else the count of
     * matching files. The count includes files whose delete failed, so two matches return 2 even
     * if one delete fails.
     */
    static int deleteApkFileIfExist(String path) {
        File file;
        File[] list;

        Log.d(TAG, "deleteApkFileIfExist");
        file = new File(path);
        if ((file == null) || !file.isDirectory())
            return -1;

        list = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File f, String s) {
                if (s.startsWith(Global.mApkPrefix) && s.endsWith(Global.mApkSuffix))
                    return true;
                return false;
            }

        });

        if (list == null)
            return 0;

        int n = list.length;
        for (File f : list) {
            f.delete();
        }

        return n;
    }

    public void shutDown() {
        Log.d(TAG, "App shutDown");

        // mExiting lets this run once, whether reached from onTerminate or a failed bind.
        if (mExiting) {
            return;
        }
        mExiting = true;
        mAppInited = false;

        // Stop and unbind happen only if the service connected. A bind that never connected is not
        // unbound here.
        if (mService != null) {
            mService.stopSelf();
            unbindService(mServiceConnection);
        }

        try {
            mSvrSocket.close();
        }
        catch (IOException e) {
            Log.e(TAG, "shutDown  " + e.toString());
        }
    }

}
