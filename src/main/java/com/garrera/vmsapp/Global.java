/*
 * Holds app-wide constants and mutable static settings, such as file names, update and upload
 * endpoints, ports and storage paths. It also provides helpers for timestamped logging to external
 * storage, recursive directory deletion, key-value parsing and URL escaping. init() is meant to
 * run once at startup. addLogToFile builds a timestamped line and passes it to
 * addToExternalStorageFile, which appends it and rotates the file when it grows past a size limit.
 */
package com.garrera.vmsapp;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Global {
    private final static String TAG = "Global";
    public final static String SKYMATE_LOG_FILE = "skymate.log";

    public final static boolean mTest = false;
    public final static boolean mEnableAdminInstall = true;
    /**
     * Both follow mTest, so with mTest false, addLogToFile returns without writing.
     */
    public final static boolean mLogEnable = mTest;
    public final static boolean mUsingDevServer = mTest;

    public final static String mConfFilename = "vms.conf";
    public final static String mKeyFilename = "vmskey.txt";
    public final static String mAdminFilename = "admin.txt";
    public final static String mUprevSuffix= ".wpd";
    public final static String mApkPrefix= "VmsApp";
    public final static String mApkSuffix = ".apk";
    public static String mAppUpdateLinkPrefix =
            "https://updates.example/prod/updaterequest?type=app&version=";
    public static String mReceiverUpdateLinkPrefix =
            "https://updates.example/prod/updaterequest?type=receiver&version=";
    public final static int mPort = 42342;
    public final static int mUprevPort = 9011;
    public final static int mDiagPort = 9010;
    public static String mDiagIpAddr = "192.168.5.1";
    /**
     * These paths are computed once, when the class loads; mAppExtPath is the folder every file
     * written by addToExternalStorageFile goes into.
     */
    public final static String mExtPath = Environment.getExternalStorageDirectory().toString() + File.separator;
    public final static String mAppExtPath = mExtPath + "skymate" + File.separator;
    public final static String mOriginalVmsPath = mExtPath;
    public final static String mVmsCachePath = "Vms" + File.separator;
    public final static int mBufSizeForLoadUpdate = 16*1024;
    /**
     * The byte size at which the log rotates: 5,000,000 in test builds and 100,000,000 otherwise.
     */
    public final static long mMaxLogFileSize = mTest ? 5000000 : 100000000;

    public static String mSubmitAction = "http://portal.example/cgi/uploadFile";
    public static String mVmsWebHome = "http://portal.example/m/index.htm?version=";
    public static String mReceiverDiagStr = "";

    /**
     * Each call appends the version name again, so calling it a second time doubles the suffix. It
     * also removes mAppExtPath and everything under it, including the folder itself.
     */
    public static void init() {
        mVmsWebHome += VmsApplication.getInstance().getString(R.string.ver_name);
        File dir = new File(mAppExtPath);
        cleanDir(dir, true);
    }

    public static String getCurrentTimeStamp() {
        String strCurrentTimeStamp = null;
        try {
            // The tab between date and time makes them separate columns in each log line, and the
            // method returns null if formatting throws.
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd\tHH:mm:ss");
            Date now = new Date();
            strCurrentTimeStamp = sdfDate.format(now);
        } catch (Exception e) {
            Log.e(TAG, "getCurrentTimeStamp " + e.toString());
        }
        return strCurrentTimeStamp;
    }

    /**
     * Rotation example: with maxLen 100, a write that brings the file to 120 bytes renames it to
     * the name plus ".1", replacing any older backup, and the next write starts a new file. Errors
     * are logged and not rethrown.
     */
    public static void addToExternalStorageFile(String text, String fileName, long maxLen) {
        if (text == null || text.isEmpty() || fileName == null || fileName.isEmpty())
            return;
        try {
            File file = new File(mAppExtPath + fileName);
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write(text.getBytes());
                fos.flush();
            }
            long len = file.length();
            if (len > maxLen) {
                File backupFile = new File(mAppExtPath + fileName + ".1");
                if (backupFile.exists()) {
                    backupFile.delete();
                    try {
                        // There is a short pause after deleting the old backup before the rename
                        // reuses its name.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "pause " + e.toString());
                    }
                }
                file.renameTo(backupFile);
                // The rotation note goes through addLogToFile, so it lands at the start of the
                // fresh log and only when logging is enabled.
                addLogToFile(TAG + fileName + " exceed " + maxLen + ". ");
            }
        } catch (Exception e) {
            Log.e(TAG, "addToExternalStorageFile " + e.toString());
        }
    }

    public static void addLogToFile(String text) {
        if (!mLogEnable || text == null || text.isEmpty())
            return;
        String writeStr = "\n" + getCurrentTimeStamp() + "\t" + text;
        addToExternalStorageFile(writeStr, SKYMATE_LOG_FILE, mMaxLogFileSize);
    }

    /**
     * Files go before their folder because File.delete fails on a non-empty directory. deleteSelf
     * is passed down the recursion, so false empties subfolders but keeps them.
     */
    public static void cleanDir(File dir, boolean deleteSelf) {
        if (dir == null || !dir.isDirectory())
            return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    cleanDir(file, deleteSelf);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteSelf)
            dir.delete();
    }

    /**
     * Separators are regular expressions because String.split is used. For example, "a=1;b=;c"
     * with ";" and "=" gives a to "1" and b to "", and skips c because it lacks the separator. A
     * later duplicate key overwrites an earlier one, and null input returns null.
     */
    public static Map<String, String> splitToMap(String source, String entriesSeparator, String keyValueSeparator) {
        if(source == null || entriesSeparator == null || keyValueSeparator == null){
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        String[] entries = source.split(entriesSeparator);
        for(String entry : entries){
            if(!TextUtils.isEmpty(entry) && entry.contains(keyValueSeparator)){
                String[] keyValue = entry.split(keyValueSeparator);
                map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return map;
    }

    /**
     * Convert Non ASCII encoding to urlString
     *
     * @param url before update
     * @return url after update
     * @throws Exception
     */
    static String toUrlString(String url) throws Exception {
        URL u = new URL(url);
        return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toURL().toString();
    }

}
