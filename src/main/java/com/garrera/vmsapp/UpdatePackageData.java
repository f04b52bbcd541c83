/*
 * Tracks one pending update package: its install time, the local path once the file is in the app
 * cache, or else the link still to be downloaded. renew() sets this state from a link, and clean()
 * resets it and deletes the downloaded file.
 */
package com.garrera.vmsapp;

import android.webkit.URLUtil;

import java.io.File;

public class UpdatePackageData {
        long mInstallTime = 0;
        String mDownloadedFullFilename = "";
        String mUpdateDownloadLink = "";


        void clean() {
            mInstallTime = 0;
            mUpdateDownloadLink = "";
            // The file is deleted before the path is cleared, because after that this object can
            // no longer find it.
            if (mDownloadedFullFilename != null && mDownloadedFullFilename != "") {
                File downloadedFile = new File(mDownloadedFullFilename);
                if (downloadedFile.exists())
                    downloadedFile.delete();
                mDownloadedFullFilename = "";
            }
        }

        /**
         * Returns true only for an .apk or .wpd name not yet cached; for example, a link whose
         * guessed name is VmsApp.apk with no cache file stores the link. Any other name updates
         * only the install time.
         */
        boolean renew(long installTime, String link) {
            boolean waitFlag = false;
            mInstallTime = installTime;
            File file = null;
            String fName = URLUtil.guessFileName(link, null, null);
            if(fName.contains(Global.mApkSuffix) || fName.contains(Global.mUprevSuffix)) {
                file = new File(VmsApplication.getInstance().getCacheDir(), fName);
                if (file != null && file.exists()) {
                    mDownloadedFullFilename = file.getAbsolutePath();
                    mUpdateDownloadLink = "";
                } else {
                    mDownloadedFullFilename = "";
                    mUpdateDownloadLink = link;
                    waitFlag = true;
                }
            }
            return waitFlag;
        }

    }
