/*
 * Runs a WebView front end for a background service (VmsApplication.getInstance().mService) and
 * chooses which page to show from the service state, Wi-Fi changes and pending update checks.
 * Ordinary page loads go through loadUrl, which blanks the view, starts a repeating loading
 * timeout and probes the URL's HTTP status on a worker thread. Failures and timeouts all lead back
 * to selectUrlToLoad, which picks an app-update query, a receiver-update query or the home page.
 * Update-query pages come back as HTML through the "VmsJs" bridge and are parsed into three
 * UpdatePackageData slots; DownloadUpdateFileThread downloads them and scheduleUpdate installs or
 * announces them. Service, bridge and network events reach the activity through VmsMessageHandler,
 * and nearly all UI work checks mIsResumed, which onResume sets and onPause clears.
 */
package com.garrera.vmsapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FileUploadThread.FileUploadListener so that upload threads started here report back
 * through onUploadFinish and onUploadError.
 */
public class MainActivity extends Activity implements FileUploadThread.FileUploadListener {

    private static final String TAG = "MainActivity";
    /**
     * 5000 ms serves two purposes: the delay between the home page finishing and downloadUpdate
     * running, and the interval at which mLoadingPagesTimeOut re-arms itself while a page loads.
     */
    final static long TIMEOUT_SCHEDULE_DOWNLOAD_UPDATE = 5000L;
    /**
     * Poll period in ms for mServiceCheckTimeOut, which re-posts itself until the service instance
     * exists.
     */
    final static int TIMEOUT_SERVICECHECK = (1000);

    /**
     * Selects what the polling thread in showProgressDialog reads: mDownloadedPercentage for a
     * download, or the service's mUploadedPercentage for a receiver update.
     */
    final static int PROGRESS_TYPE_DOWNLOAD = 0;
    final static int PROGRESS_TYPE_UPDATE_RECEIVER = 1;
    final static int PROGRESS_MAX_VALUE = 100;
    /**
     * 5000 ms delay used for the Wi-Fi wait retry and for the HTTP 403 retry.
     */
    final static int TIMEOUT_TOAST = (5000);
    /**
     * Appended to the target path while an update file downloads; the file gets its final name
     * only after the whole stream is copied, so scheduleUpdate never finds a half-written file
     * under the real name.
     */
    final static String mDlFilenameSuffix = ".1";


    WebView mWebView;

    ProgressDialog mProgressDialog;

    /**
     * Written by DownloadUpdateFileThread as byteTotal * 100 / mContentLength and read every 100
     * ms by the progress polling thread.
     */
    int mDownloadedPercentage;

    /**
     * Content length that the WebView reported for the current update download; it is the
     * percentage denominator and also picks the buffer size and the throttling.
     */
    long mContentLength;

    String mUprevFileDestination = "";

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it and
     * messages sent to it run on the UI thread.
     */
    VmsMessageHandler mHandler = new VmsMessageHandler();
    VmsWebViewClient mVmsWebViewClient = new VmsWebViewClient();
    VmsWebChromeClient mVmsWebChromeClient = new VmsWebChromeClient();

    /**
     * Created once, on the first setWebview call, and re-attached to each new WebView, so the
     * filename and content set on it survive WebView recreation in onResume.
     */
    VmsJavascriptInterface mJsInterface = null;

    /**
     * Counts loading-page ticks with no progress dialog and an HTTP OK status; once it exceeds 5,
     * mLoadingPagesTimeOut gives up and goes back to the home page.
     */
    int mShowLoadingPagesCount;

    boolean mVersionToastDisplayed;

    VmsWifiReceiver vmsWifiReceiver = new VmsWifiReceiver();

    /**
     * Status code from the last probe in loadUrl. HTTP_FORBIDDEN arms a retry, and any non-OK
     * value stops the "loading pages" toast from counting.
     */
    int mLastHttpErr = HttpURLConnection.HTTP_OK;

    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Cleared the first time an update query or download link fails; while it is false,
     * selectUrlToLoad skips update queries and downloadUpdate does nothing. Only onWifiChanged
     * sets it back to true.
     */
    boolean mIsInternetAvailable = true;
    /*
    FileAccess variable declaration BEGIN
     */
    static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Set when the page asks for a file; onPause then keeps the WebView and dialogs while the
     * chooser covers the activity, and onResume skips the reload.
     */
    boolean mFileChooserOpened = false;
    /**
     * Content Uri of the chosen file, consumed by FileUploadThread and cleared when the upload
     * finishes or fails.
     */
    Uri mUploadFile;
    ValueCallback<String> mUploadCallback;
    /**
     * The three flags below record which chooser message arrived, so onActivityResult knows
     * whether to upload the chosen file, read it as text, or only report its path.
     */
    boolean mShouldUpload = false;
    boolean mIsUploading = false;
    boolean mReadTheFile = false;
    /**
     * Set by DownloadUpdateFileThread when the target is an apk; while it is true, onResume does
     * not request another app update check.
     */
    boolean mDownloadingApkUpdate = false;
    String mResponseMsg = "";

    /**
     * The two request codes keep the file-picker read permission apart from the write permission
     * requested at start-up in onRequestPermissionsResult.
     */
    private final static int REQUEST_PERMISSION_STORAGE = 0x64;
    private static final int REQUEST_PERMISSION_STORAGE_INITIAL = 0xC8;



    /**
     * Taken from the MSG_CHOOSE_AND_UPLOAD_FILE message and passed to every FileUploadThread.
     */
    String mAccessId = "";
    /*
    FileAccess variable declaration END
     */
    boolean mShouldRequestAppUpdate = true;
    /**
     * onResume sets both request flags and selectUrlToLoad clears each one as it issues that
     * query, so each resume checks for an app update and a receiver update at most once.
     */
    boolean mShouldRequestReceiverUpdate = true;

    DownloadUpdateFileThread mDownloadUpdateThread;
    /**
     * True while DownloadUpdateFileThread runs; cancel clears it, and the download progress thread
     * watches for that to close the dialog and pick the next page.
     */
    boolean mIsDownloadingUpdateFile;

    DevicePolicyManager mDPM;
    ComponentName mAdminName;
    AlertDialog mUpdateAlertDialog;

    final static int REQUEST_ENABLE_ADMIN = 10;

    /**
     * DownloadManager id of the latest non-update download; 0 means none. The completion receiver
     * matches against it, and onDestroy removes it.
     */
    long mDownloadReference = 0;
    /**
     * Name guessed in onDownloadStart; used as the update file name and in the completion toast.
     */
    String mDlFilename = "";
    final String mDownloadPath = Environment.DIRECTORY_DOWNLOADS;

    /**
     * Set when a package changes or finishes downloading. selectUrlToLoad calls scheduleUpdate
     * only while it is true, and scheduleUpdate clears it first.
     */
    boolean mShouldScheduleUpdate = true;
    /**
     * One slot for the app update and two for receiver updates, matching the "0" and "1" entries
     * of a receiver reply in handleUpdateJsonMsg.
     */
    UpdatePackageData mAppUpdatePkg = new UpdatePackageData();
    UpdatePackageData mRcvUpdatePkg0 = new UpdatePackageData();
    UpdatePackageData mRcvUpdatePkg1 = new UpdatePackageData();

    /**
     * When true, the next CONNECTING or CONNECTED state reloads the page choice, and loadUrl loads
     * URLs directly without blanking the view or probing them.
     */
    boolean mShouldReloadVms;

    /**
     * Mirrors the resumed state; toasts, dialogs, page loads and update scheduling all check it,
     * so nothing is shown while the activity is paused.
     */
    boolean mIsResumed = false;

    // shows a toast when the download started through the DownloadManager completes
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the completion of the most recently enqueued download, then
            // unregisters itself, so each registration made in onDownloadStart gives at most one
            // toast.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if(mDownloadReference != 0 &&
                    mDownloadReference == referenceId &&
                    mDlFilename != null &&
                    !mDlFilename.isEmpty()) {
                showToastOnUiThread(mDlFilename + " is downloaded");
                unregisterReceiver(this);
            }
        }
    };

    /**
     * Has no overrides; it only names the component that the add-device-admin request and the
     * isAdminActive checks refer to.
     */
    public static class VmsAdmin extends DeviceAdminReceiver {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "onCreate");

        mProgressBar = findViewById(R.id.pbProgress);

        mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminName = new ComponentName(this, VmsAdmin.class);

        // When the app is not a device admin, the "don't show again" marker file is deleted, so
        // the enabled dialog appears again after the user re-grants. The result of the request
        // comes back in onActivityResult under REQUEST_ENABLE_ADMIN.
        if (!mDPM.isAdminActive(mAdminName)) {
            File fileCheckForAdmin = new File(getApplicationInfo().dataDir, Global.mAdminFilename);

            if ((fileCheckForAdmin != null) &&
                    (fileCheckForAdmin.exists())) {
                fileCheckForAdmin.delete();
            }

            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Prevent unexpected uninstallations! \r\nNo security policy is used!");
            startActivityForResult(intent, REQUEST_ENABLE_ADMIN);
        } else {
            // Admin is already active: the enabled dialog is shown on every creation until the
            // user writes the marker file through "Don't Show Again".
            File fileCheckForAdmin = new File(getApplicationInfo().dataDir, Global.mAdminFilename);

            if ((fileCheckForAdmin != null) &&
                    (!fileCheckForAdmin.exists())) {
                showAdminEnabledDialog();
            }
        }

        // When the application reports the app invalid, the activity finishes right after
        // creation, and onDestroy then runs its full teardown.
        boolean valid = VmsApplication.getInstance().isAppValid();
        if (!valid) {
            finish();
        }

    }


    /**
     * Builds a fresh WebView inside laWebview. onResume calls it whenever mWebView is null,
     * because onPause destroys the view unless the file chooser is open.
     */
    void setWebview() {
        Log.d(TAG, "setWebview");
        mWebView = new WebView(this);
        LinearLayout laWebview = findViewById(R.id.laWebview);
        laWebview.addView(mWebView);

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // addView without parameters gives the child LinearLayout's default params, which is why
        // this cast holds; they are then stretched to fill the parent.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        mWebView.setLayoutParams(lp);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom (true);
        webSettings.setBuiltInZoomControls (true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setSaveFormData(false);

        // With the app cache off and LOAD_NO_CACHE, every page is fetched from the network, so
        // service pages always reflect the current state.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mWebView.setDrawingCacheEnabled(false);
        mWebView.setScrollContainer(true);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mWebView.setWebViewClient(mVmsWebViewClient);
        mWebView.setWebChromeClient(mVmsWebChromeClient);

        // Update files (names containing the apk or uprev suffix) are downloaded by
        // DownloadUpdateFileThread with a progress dialog; every other file goes to the system
        // DownloadManager.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.d(TAG, "onDownloadStart");
                mDlFilename = URLUtil.guessFileName(url, contentDisposition, mimetype);

                if(mDlFilename.contains(Global.mApkSuffix) ||
                        mDlFilename.contains(Global.mUprevSuffix)) {
                    mContentLength = contentLength;
                    mDownloadedPercentage = 0;
                    // A running update download is cancelled before a new one starts, with a 300
                    // ms pause before and after the cancel on the calling thread; cancel also
                    // deletes the old partial file.
                    if(mIsDownloadingUpdateFile) {
                        threadSleep(300);
                        if(mDownloadUpdateThread != null) {
                            mDownloadUpdateThread.cancel();
                            mDownloadUpdateThread = null;
                            threadSleep(300);
                        }
                    }

                    // Update files go to the app cache directory by default; the one file name
                    // checked on the next lines goes to the files directory instead.
                    String fullUpdateFilename = VmsApplication.getInstance().getCacheDir() + File.separator + mDlFilename;

                    if("isi_2000_2.201910291118.wpd".equals(mDlFilename)) {
                        fullUpdateFilename = VmsApplication.getInstance().getFilesDir() + File.separator + mDlFilename;
                    }

                    // if app update file then renew by refilling in the required members variable and proceed of downloading
                    // else download the file without renewing
                    boolean bshouldDl = true;
                    // For an apk, mAppUpdatePkg.renew(0, url) decides whether to download; install
                    // time 0 is always at or before now, so scheduleUpdate can install it as soon
                    // as it is downloaded. Uprev files always download.
                    if(mDlFilename.contains(Global.mApkSuffix)) {
                        Log.d(TAG, "mDlFilename.contains(Global.mApkSuffix");
                        bshouldDl = mAppUpdatePkg.renew(0, url);
                    }

                    if(bshouldDl) {
                        Log.d(TAG, "bshouldDl is TRUE");
                        // start downloading of the file
                        mIsDownloadingUpdateFile = true;
                        showProgressDialog("Downloading update file ...",
                                getString(R.string.dont_disconnect_wifi),
                                PROGRESS_TYPE_DOWNLOAD);
                        // The thread writes to fullUpdateFilename plus ".1" and renames on
                        // success; its progress reaches the dialog through mDownloadedPercentage.
                        mDownloadUpdateThread = new DownloadUpdateFileThread(url, fullUpdateFilename);
                        mDownloadUpdateThread.start();
                    }
                    else {
                        // Without a download, the flags are reset and the page choice runs again,
                        // so scheduleUpdate gets another chance to install an already downloaded
                        // package.
                        Log.d(TAG, "bshouldDl is ELSE");
                        mIsDownloadingUpdateFile = false;
                        mShouldScheduleUpdate = true;
                        selectUrlToLoadOnUiThread(true);
                    }
                }
                else {
                    showToastOnUiThread("Downloading " + mDlFilename + " ...");
                    // to show a toast when the download completes
                    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    registerReceiver(downloadReceiver, filter);

                // Goes to the public Downloads directory under the guessed name; the returned id
                // is what the completion receiver compares against.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(mDownloadPath, mDlFilename);
                DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                mDownloadReference =  mgr.enqueue(request);

                }


            }
        });

        if(mJsInterface == null) {
            mJsInterface = new VmsJavascriptInterface(mHandler);
        }

        // The name "VmsJs" must match the script injected in onPageFinished, which sends the
        // update-query HTML back through this bridge.
        mWebView.addJavascriptInterface(mJsInterface, "VmsJs");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Teardown order: stop the update download, remove the tracked system download, shut the
        // application down, destroy the WebView, then end the process.
        if(mDownloadUpdateThread != null) {
            mDownloadUpdateThread.cancel();
            mDownloadUpdateThread = null;
        }
        // Removing the id from DownloadManager stops a download that is still running and deletes
        // its partial or complete file.
        if(mDownloadReference > 0) {
            DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            mgr.remove(mDownloadReference);
            mDownloadReference = 0;
        }

        VmsApplication.getInstance().shutDown();

        if(mWebView != null) {
            LinearLayout laWebview = findViewById(R.id.laWebview);
            laWebview.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }

        // System.exit ends the whole process, so no later callback of this activity or the service
        // runs after destruction.
        System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // onPause destroyed the WebView unless the file chooser was open, so it is rebuilt here
        // before use.
        if (mWebView == null) {
            setWebview();
        }
        mWebView.onResume();
        if(!mVersionToastDisplayed) {
            mVersionToastDisplayed = true;
            Toast toast = Toast.makeText(this, getString(R.string.app_name) + " " + getString(R.string.ver_name),
                    Toast.LENGTH_LONG);
            toast.show();
        }
        mShowLoadingPagesCount = 0;
        mIsResumed = true;

        // While an apk update is downloading, another app update check would only restart it, so
        // this resume skips the app request.
        if(mDownloadingApkUpdate) {
            mShouldRequestAppUpdate = false;
        }
        else {
            mShouldRequestAppUpdate = true;
        }
        mShouldRequestReceiverUpdate = true;

        // Coming back from the file chooser keeps the current page, so the form that asked for the
        // file is not reloaded.
        if(mFileChooserOpened) {
            mShouldReloadVms = false;
            mFileChooserOpened = false;
        }
        else {
            // Otherwise the page choice is redone: the reload flag is set, the last error is
            // cleared, and the service's current state is replayed. With a CONNECTING or CONNECTED
            // state, onServiceStateUpdate then calls selectUrlToLoad; state 105 finishes the
            // activity.
            mShouldReloadVms = true;
            mLastHttpErr = HttpURLConnection.HTTP_OK;
            if (VmsApplication.getInstance().mService != null) {
                if (VmsApplication.getInstance().mService.mServiceState == 105) {
                    finish();
                    return;
                }
                onServiceStateUpdate(VmsApplication.getInstance().mService.mServiceState);
                if (VmsApplication.getInstance().mService.mUprevState == VmsService.UPREV_ONGOING) {
                    onUprevStateUpdate(VmsApplication.getInstance().mService.mUprevState);
                }
                VmsApplication.getInstance().mService.setMessageHandler(mHandler);
            } else {
                // The service does not exist yet, so mServiceCheckTimeOut polls every
                // TIMEOUT_SERVICECHECK ms until it appears and then registers the handler.
                mHandler.removeCallbacks(mServiceCheckTimeOut);
                mHandler.postDelayed(mServiceCheckTimeOut, TIMEOUT_SERVICECHECK);
            }
        }

        // onPause dismissed the dialog without dropping it. It is shown again only if an update
        // download is still running, or a receiver update is ONGOING with less than 100 %
        // uploaded.
        if(mProgressDialog != null) {
            Log.d(TAG, "onResume mProgressDialog NOT NULL");
            boolean bupreving = false;

            if(VmsApplication.getInstance().mService != null) {
                if(VmsApplication.getInstance().mService.mUploadedPercentage < PROGRESS_MAX_VALUE) {
                    if (VmsApplication.getInstance().mService.mUprevState == VmsService.UPREV_ONGOING) {
                        bupreving = true;
                    }
                }
            }

            if((!mIsDownloadingUpdateFile)
                    && (!bupreving) ){
                mProgressDialog.dismiss();
            }
            else {
                Log.d(TAG, "onResume mIsDownloadingUpdateFile || upreving IS TRUE");

                mProgressDialog.show();
            }
        }
        // Runs on every resume, so a storage permission granted later in Settings still triggers
        // the apk clean-up.
        initialInstallCheckPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        mIsResumed = false;
        // Stops service messages reaching the handler while paused and cancels every pending
        // timeout, so none of them loads a page or shows a toast in the background.
        if(VmsApplication.getInstance().mService != null) {
            VmsApplication.getInstance().mService.setMessageHandler(null);
        }
        mHandler.removeCallbacks(mServiceCheckTimeOut);
        mHandler.removeCallbacks(mWaitWifiConnectedTimeOut);
        mHandler.removeCallbacks(mLoadingPagesTimeOut);
        mHandler.removeCallbacks(mHttpErr403TimeOut);
        mShowLoadingPagesCount = 0;

        // The file chooser pauses this activity; returning here keeps the WebView and its form
        // alive for the result.
        if(mFileChooserOpened) {
            return;
        }

        // Otherwise the WebView is destroyed and onResume builds a new one, so every resume starts
        // from a fresh view.
        if(mWebView != null) {
            LinearLayout laWebview = findViewById(R.id.laWebview);
            laWebview.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }

        // dismiss all the dialog when onPause
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if(mUpdateAlertDialog != null) {
            mUpdateAlertDialog.dismiss();
        }
    }

    /**
     * Re-posts itself every TIMEOUT_SERVICECHECK ms until the service exists, then replays its
     * state and registers the handler for later messages.
     */
    Runnable mServiceCheckTimeOut = new Runnable() {
        @Override
        public void run() {
            if(VmsApplication.getInstance().mService != null) {
                updateServiceStateToastOnUiThread();
                VmsApplication.getInstance().mService.setMessageHandler(mHandler);
            }
            else {
                mHandler.postDelayed(mServiceCheckTimeOut, TIMEOUT_SERVICECHECK);
            }
        }
    };

    /**
     * onServiceStateUpdate posts this while Wi-Fi is disconnected, and each run posts it again,
     * giving a check every 5 s until Wi-Fi returns.
     */
    Runnable mWaitWifiConnectedTimeOut = new Runnable() {
        @Override
        public void run() {
            updateServiceStateToastOnUiThread();
        }
    };

    /**
     * Armed after the loadUrl probe gets HTTP 403; 5 s later it reselects the page only if no
     * later probe has changed mLastHttpErr.
     */
    Runnable mHttpErr403TimeOut = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mHttpErr403TimeOut);
            if(mLastHttpErr == HttpURLConnection.HTTP_FORBIDDEN) {
                selectUrlToLoadOnUiThread(true);
            }
        }
    };

    /**
     * Fires every 5 s while a page loads. Example: loadUrl or onPageStarted sets the count to 0;
     * ticks at 5 s through 30 s raise it to 6 if there is no progress dialog and the status is OK;
     * the tick at 35 s sees 6 > 5, shows the timeout toast and goes back to the home page.
     * onPageFinished and onReceivedError cancel the timer.
     */
    Runnable mLoadingPagesTimeOut = new Runnable() {
        @Override
        public void run() {

            if(mShowLoadingPagesCount > 5) { // and load Login page
                Log.d(TAG, "if mLoadingPagesTimeOut = " + mLoadingPagesTimeOut);
                mHandler.removeCallbacks(mLoadingPagesTimeOut);
                showToastOnUiThread(getString(R.string.loading_pages_timeout));
                mShowLoadingPagesCount = 0;
                selectUrlToLoadOnUiThread(true);

            } else {
                Log.d(TAG, "else mLoadingPagesTimeOut = " + mLoadingPagesTimeOut);
                mHandler.removeCallbacks(mLoadingPagesTimeOut);
                mHandler.postDelayed(mLoadingPagesTimeOut, TIMEOUT_SCHEDULE_DOWNLOAD_UPDATE);
                if((mProgressDialog == null) || (!mProgressDialog.isShowing())) {
                    if(mLastHttpErr == HttpURLConnection.HTTP_OK) {
                        mShowLoadingPagesCount += 1;
                        showToastOnUiThread(getString(R.string.loading_pages));
                    }
                }
            }
        }
    };

    /**
     * Toasts are dropped while the activity is paused.
     */
    void showToast(String text) {
        if(mIsResumed) {
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Posted 5 s after the home page finishes while internet is considered available;
     * downloadUpdate then loads the first pending update link.
     */
    Runnable mScheduleDownloadUpdateTimeOut = new Runnable() {
        @Override
        public void run() {
            downloadUpdateOnUiThread();
        }
    };

    /**
     * URLs are loaded directly when a reload is pending or the URL is an update query or download
     * link. Other URLs go through a blanked, cache-cleared view with a loading timeout, plus a
     * worker-thread probe whose HTTP status decides what to do next.
     */
    void loadUrl(WebView webview, String url) {
        Log.d(TAG, "loadUrl = " + url);

        if( (url == null) ||
                (webview == null) ) {
            return;
        }

        // Nothing loads while paused; onResume redoes the page choice.
        if(!mIsResumed) {
            return;
        }
        // Any tick from an earlier load is cancelled so that only the timer armed below counts for
        // this URL.
        mHandler.removeCallbacks(mLoadingPagesTimeOut);
        if( (mShouldReloadVms) ||
                (url.contains(Global.mAppUpdateLinkPrefix)) ||
                (url.contains(Global.mReceiverUpdateLinkPrefix)) ||
                (isUrlDownloadlink(url)) ) {
            Log.d(TAG, "loadUrl mShouldReloadVms= " + mShouldReloadVms);
            webview.loadUrl(url);
        }
        else {
            // Loading about:blank and clearing history, drawing cache and disk cache first makes
            // the target render from a fresh fetch; onPageStarted ignores the blank page.
            showToast(getString(R.string.loading));
            webview.stopLoading();
            webview.loadUrl("about:blank");
            webview.clearHistory();
            webview.destroyDrawingCache();
            webview.clearCache(true);
            webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            else
                webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            mShowLoadingPagesCount = 0;
            mHandler.postDelayed(mLoadingPagesTimeOut, TIMEOUT_SCHEDULE_DOWNLOAD_UPDATE);
            if(url.startsWith(Global.mVmsWebHome)) {
                Global.addLogToFile("load Login page");
            }
            webview.loadUrl(url);

            Log.d(TAG, "loadUrl mIsResumed = " + mIsResumed);
            // The status code comes from a separate HttpURLConnection request to the same URL on
            // this thread; the WebView load itself runs independently.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if(!mIsResumed) {
                        return;
                    }
                    try {
                        Log.d(TAG, "loadUrl try");
                        mHandler.removeCallbacks(mHttpErr403TimeOut);
                        URL u = new URL(url);
                        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
                        mLastHttpErr = urlConnection.getResponseCode();
                        urlConnection.disconnect();
                        Log.d(TAG, "mLastHttpErr=" + mLastHttpErr);
                        // A failing internet URL (an update query or download link) marks internet
                        // unavailable only once, stops any update download and reselects, which
                        // then skips updates and loads the home page.
                        if(mLastHttpErr != HttpURLConnection.HTTP_OK) {
                            Log.d(TAG, "mLastHttpErr=" + mLastHttpErr);
                            if(isInternetUrl(url)) {
                                Log.d(TAG, "loadUrl isInternetUrl");
                                if(mIsInternetAvailable) {
                                    // there is problem on getting internet connection
                                    mIsInternetAvailable = false;
                                    if(mDownloadUpdateThread != null) {
                                        mDownloadUpdateThread.cancel();
                                        mDownloadUpdateThread = null;
                                    }
                                    selectUrlToLoadOnUiThread(true);
                                }
                            }
                            else {
                                // A failing local page shows an error and closes an ongoing
                                // receiver-update dialog. HTTP 403 is reported to the service and
                                // retried after 5 s; any other code sets the reload flag and
                                // replays the service state, which reselects on CONNECTING or
                                // CONNECTED.
                                showToastOnUiThread(getString(R.string.loading_error));
                                if(VmsApplication.getInstance().mService != null) {
                                    if (mProgressDialog != null &&
                                            VmsApplication.getInstance().mService.mUprevState == VmsService.UPREV_ONGOING) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                    if (mLastHttpErr == HttpURLConnection.HTTP_FORBIDDEN) {
                                        VmsApplication.getInstance().mService.onHttpErr403();
                                        mHandler.postDelayed(mHttpErr403TimeOut, TIMEOUT_TOAST);
                                    }
                                    else {
                                        mShouldReloadVms = true;
                                        threadSleep(100);
                                        Log.d(TAG, "ShouldReloadVms = true do updateServiceStateToastOnUiThread");
                                        updateServiceStateToastOnUiThread();
                                    }
                                }

                            }
                        }

                    } catch (Exception e) {
                        // The request itself failed. For an internet URL this is treated like a
                        // bad status; any other URL reselects at once.
                        Log.e(TAG, "loadUrl exception" + e.toString());
                            if(isInternetUrl(url)) {
                                Log.e(TAG, "loadUrl exception isInternetUrl");
                                if(mIsInternetAvailable) {
                                    // there is problem on getting internet connection
                                    Log.e(TAG, "loadUrl exception mIsInternetAvailable");
                                    mIsInternetAvailable = false;
                                    if (mDownloadUpdateThread != null) {
                                        mDownloadUpdateThread.cancel();
                                        mDownloadUpdateThread = null;
                                    }
                                    mIsDownloadingUpdateFile = false;
                                    selectUrlToLoadOnUiThread(true);
                                }
                            }
                            else {
                                Log.e(TAG, "loadUrl exception else");
                                selectUrlToLoadOnUiThread(true);
                            }
                    }
                }
            }).start();
        }
    }

    /**
     * Hands a downloaded apk to the package installer if the application still reports itself
     * valid. From Android N on, the installer gets a FileProvider content Uri, whose authority
     * must match the provider declared for the app, and the activity finishes 5 s later; below N
     * it gets a file Uri and the activity finishes at once.
     */
    void updateApkFile(String filename) {
        Log.d(TAG, "updateApkFile = " + filename);
        if(null != filename &&
                (filename.contains(Global.mApkSuffix))) {

            boolean valid = VmsApplication.getInstance().isAppValid();
            if(!valid) {
                finish();
                return;
            }

            // make the file world-readable so the installer can read it
            File file = new File(filename);
            file.setReadable(true, false);

            int sdk = Build.VERSION.SDK_INT;
            Uri apkUri;
            if (sdk < Build.VERSION_CODES.N) {
                apkUri = Uri.fromFile(file);
            } else {
                apkUri = FileProvider.getUriForFile(MainActivity.this,
                        "com.garrera.vmsapp.provider",
                        file);
            }


            Log.d(TAG, "apkUri = " + apkUri);

            if(sdk >= Build.VERSION_CODES.N) {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, apkUri);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(intent);

                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        finish();
                    }
                }, 5000L);
            }
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW, apkUri);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
                finish();
            }

        }

    }

    /**
     * Tries the app slot, then receiver slot 0, then slot 1. The first slot whose install time has
     * passed and whose downloaded file still exists is applied; a slot whose file has vanished has
     * its name cleared so it can be downloaded again. Only an apk install returns true and stops
     * the chain; an uprev file shows a dialog and the next slot is still tried, and since all
     * slots share mUpdateAlertDialog, a later uprev message replaces an earlier one.
     */
    boolean scheduleUpdate() {
        if(!mIsResumed) {
            return false;
        }

        boolean bresult = false;
        // Cleared first, so the scan runs again only after a download finishes or a package
        // changes.
        mShouldScheduleUpdate = false;

        long timestamp = System.currentTimeMillis();

        if(mAppUpdatePkg.mInstallTime <= timestamp) {
            Log.d(TAG, "scheduleUpdate 1st if");
            if(mAppUpdatePkg.mDownloadedFullFilename != null &&
                    !mAppUpdatePkg.mDownloadedFullFilename.isEmpty()) {
                File file = new File(mAppUpdatePkg.mDownloadedFullFilename);
                if (file.exists()) {
                    Log.d(TAG, "scheduleUpdate 1st if -> file exists");
                    bresult = updateAppOrReceiver(mAppUpdatePkg.mDownloadedFullFilename);
                } else {
                    Log.d(TAG, "scheduleUpdate 1st if -> file does not exists");
                    mAppUpdatePkg.mDownloadedFullFilename = "";
                }
            }
        }

        if(!bresult) {
            if (mRcvUpdatePkg0.mInstallTime <= timestamp) {
                Log.d(TAG, "scheduleUpdate 2nd if");
                if (mRcvUpdatePkg0.mDownloadedFullFilename != null &&
                        !mRcvUpdatePkg0.mDownloadedFullFilename.isEmpty()) {
                    File file = new File(mRcvUpdatePkg0.mDownloadedFullFilename);
                    if (file.exists()) {
                        Log.d(TAG, "scheduleUpdate 2nd if -> file exists");
                        bresult = updateAppOrReceiver(mRcvUpdatePkg0.mDownloadedFullFilename);
                    } else {
                        Log.d(TAG, "scheduleUpdate 2nd if -> file does not exists");
                        mRcvUpdatePkg0.mDownloadedFullFilename = "";
                    }
                }
            }
        }

        if(!bresult) {
            if (mRcvUpdatePkg1.mInstallTime <= timestamp) {
                Log.d(TAG, "scheduleUpdate 3rd if");
                if (mRcvUpdatePkg1.mDownloadedFullFilename != null &&
                        !mRcvUpdatePkg1.mDownloadedFullFilename.isEmpty()) {
                    File file = new File(mRcvUpdatePkg1.mDownloadedFullFilename);
                    if (file.exists()) {
                        Log.d(TAG, "scheduleUpdate 3rd if -> file exists");
                        bresult = updateAppOrReceiver(mRcvUpdatePkg1.mDownloadedFullFilename);
                    } else {
                        Log.d(TAG, "scheduleUpdate 3rd if -> file does not exists");
                        mRcvUpdatePkg1.mDownloadedFullFilename = "";
                    }
                }
            }
        }

        return bresult;
    }

    /**
     * Returns true only for an apk, whose install finishes this activity. An uprev file shows a
     * dialog telling the user to switch Wi-Fi to the receiver and returns false. Null, empty or
     * other names return false and do nothing.
     */
    boolean updateAppOrReceiver(String updatefilename) {
        Log.d(TAG, "UpdateAppOrReceiver filename =  " + updatefilename);
        boolean bresult = false;
        if(updatefilename == null ||
           (updatefilename.isEmpty())) {
            return false;
        }

        if(updatefilename.contains(Global.mApkSuffix)) {
            Log.d(TAG, "file contains .apk suffix do -> updateApkFile");
            bresult = true;
            updateApkFile(updatefilename);
        }
        else if(updatefilename.contains(Global.mUprevSuffix)) {
            showUprevAlertDialog("Downloading uprev file completed", "Change your wifi connection to the receiver");
        }
        return bresult;
    }


    void showToastOnUiThread(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(text);
            }
        });
    }

    /**
     * Reads the service's state when the runnable runs on the UI thread, not when it is posted, so
     * the newest state is used.
     */
    void updateServiceStateToastOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onServiceStateUpdate(VmsApplication.getInstance().mService.mServiceState);
            }
        });
    }

    /**
     * Used from worker threads and WebView callbacks; the argument is passed through unchanged.
     */
    void selectUrlToLoadOnUiThread(final boolean bselectWebHome) {
        Log.d(TAG, "selectUrlToLoadOnUiThread = " + bselectWebHome);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectUrlToLoad(bselectWebHome);
            }
        });
    }

    void scheduleUpdateOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scheduleUpdate();
            }
        });
    }

    // at run time, must be done on UI thread
    void downloadUpdateOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadUpdate();
            }
        });
    }

    /**
     * The response reaches the page through the bridge only while resumed with a web view;
     * otherwise nothing is sent and mResponseMsg keeps the text.
     */
    void sendResponseToWebPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null != mWebView &&
                    mIsResumed) {
                    mJsInterface.setUploadFileResult(mResponseMsg);
                    mResponseMsg = "";
                }
            }
        });
    }

    /**
     * An interrupt only ends the sleep early; it is swallowed and not re-flagged.
     */
    void threadSleep(long milli) {
        try {
            Thread.sleep(milli);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Picks one URL in priority order. Without Wi-Fi it only replays the state, which shows the
     * Wi-Fi toast. A running update download with internet leaves the page alone. Otherwise it
     * tries a pending app-update query, then a pending receiver-update query (only when
     * diagnostics text exists), and finally loads the home page and, if flagged, runs
     * scheduleUpdate.
     */
    void selectUrlToLoad(boolean bselectWebHome) {
        Log.d(TAG, "selectUrlToLoad");
        Log.d(TAG, "selectUrlToLoad mShouldRequestAppUpdate = " + mShouldRequestAppUpdate);
        Log.d(TAG, "selectUrlToLoad mIsInternetAvailable = " + mIsInternetAvailable);
        if (null != mWebView &&
                mIsResumed) {
            boolean bupdateUrlIsLoaded = false;
            if (!VmsApplication.getInstance().isWifiConnected()) {
                Log.d(TAG, "selectUrlToLoad !VmsApplication.getInstance().isWifiConnected())");
                updateServiceStateToastOnUiThread();
                return;
            } else if (mIsDownloadingUpdateFile &&
                    mIsInternetAvailable) {
                Log.d(TAG, "selectUrlToLoad mIsDownloadingUpdateFile and mIsInternetAvailable is TRUE");
                return;
            } else if ((mShouldRequestAppUpdate) &&
                    mIsInternetAvailable) {
                Log.d(TAG, "selectUrlToLoad mShouldRequestAppUpdate && mIsInternetAvailable is TRUE");
                mShouldRequestAppUpdate = false;
                showToast(getString(R.string.checking_app_update));
                // When the application's connection flag is set, the home page is loaded in place
                // of the app-update query, but the request flag is still cleared.
                String urlToRequestUpdate = VmsApplication.getInstance().isConnectedToSkyMate ? Global.mVmsWebHome :
                        Global.mAppUpdateLinkPrefix + getString(R.string.ver_name);
                loadUrl(mWebView, urlToRequestUpdate);
                bupdateUrlIsLoaded = true;
            }

            if ((!bupdateUrlIsLoaded) &&
                    mShouldRequestReceiverUpdate &&
                    mIsInternetAvailable) {
                Log.d(TAG, "selectUrlToLoad !updateUrlIsLoaded");
                if (Global.mReceiverDiagStr != null &&
                        (Global.mReceiverDiagStr.isEmpty() == false)) {
                    showToast(getString(R.string.checking_receiver_update));
                    String rcvVersionStr = Global.mReceiverDiagStr;
                    mShouldRequestReceiverUpdate = false;
                    try {
                        String urlToRequestUpdate = Global.mReceiverUpdateLinkPrefix
                                + rcvVersionStr;
                        // Any exception while building the receiver URL leaves bupdateUrlIsLoaded
                        // false, so the home page is loaded below.
                        urlToRequestUpdate = Global.toUrlString(urlToRequestUpdate);
                        loadUrl(mWebView, urlToRequestUpdate);
                        bupdateUrlIsLoaded = true;
                    } catch (Exception e) {
                        Log.e(TAG, "selectUrlToLoad " + e.toString());
                    }

                }
            }
            if (!bupdateUrlIsLoaded) {
                Log.d(TAG, "!updateUrlIsLoaded");
                loadUrl(mWebView, Global.mVmsWebHome);
                if (mShouldScheduleUpdate) {
                    Log.d(TAG, "!updateUrlIsLoaded mShouldScheduleUpdate");
                    scheduleUpdate();
                }
            }
        }
        else {
            Log.d(TAG, "selectUrlToLoad mWebView == null || !mIsResumed");

        }
    }

    /**
     * Exact match against the three slots' pending links; empty links are skipped so that "" never
     * matches. Because a finished download clears its slot's link, a downloaded package's URL
     * stops counting here.
     */
    boolean isUrlDownloadlink(String url) {
        boolean bresult = false;
        if((url != null) &&
                (!url.isEmpty()) ) {
            if((mAppUpdatePkg.mUpdateDownloadLink != null) &&
                    !mAppUpdatePkg.mUpdateDownloadLink.isEmpty()) {
                bresult = url.equals(mAppUpdatePkg.mUpdateDownloadLink);
            }
            if((!bresult) &&
                (mRcvUpdatePkg0.mUpdateDownloadLink != null) &&
                    !mRcvUpdatePkg0.mUpdateDownloadLink.isEmpty()) {
                bresult = url.equals(mRcvUpdatePkg0.mUpdateDownloadLink);
            }
            if((!bresult) &&
                    (mRcvUpdatePkg1.mUpdateDownloadLink != null) &&
                    !mRcvUpdatePkg1.mUpdateDownloadLink.isEmpty()) {
                bresult = url.equals(mRcvUpdatePkg1.mUpdateDownloadLink);
            }

        }

        return bresult;
    }

    /**
     * Loads the first slot that has a link but no downloaded file. The WebView then raises
     * onDownloadStart, which starts DownloadUpdateFileThread. Only one slot is handled per call;
     * the next one follows the next home-page cycle, after the finished download makes the
     * progress thread reselect.
     */
    boolean downloadUpdate() {
        if(!mIsInternetAvailable ||
                !mIsResumed) {
            return false;
        }
        boolean bresult = false;
        if((mAppUpdatePkg.mUpdateDownloadLink != null) &&
                !mAppUpdatePkg.mUpdateDownloadLink.isEmpty() &&
                ((mAppUpdatePkg.mDownloadedFullFilename == null) ||
                mAppUpdatePkg.mDownloadedFullFilename.isEmpty())) {
            loadUrl(mWebView, mAppUpdatePkg.mUpdateDownloadLink);
            bresult = true;
        }
        if((!bresult) &&
                (mRcvUpdatePkg0.mUpdateDownloadLink != null) &&
                !mRcvUpdatePkg0.mUpdateDownloadLink.isEmpty() &&
                ((mRcvUpdatePkg0.mDownloadedFullFilename == null) ||
                mRcvUpdatePkg0.mDownloadedFullFilename.isEmpty())) {
            loadUrl(mWebView, mRcvUpdatePkg0.mUpdateDownloadLink);
            bresult = true;
        }
        if((!bresult) &&
                (mRcvUpdatePkg1.mUpdateDownloadLink != null) &&
                !mRcvUpdatePkg1.mUpdateDownloadLink.isEmpty() &&
                ((mRcvUpdatePkg1.mDownloadedFullFilename == null) ||
                mRcvUpdatePkg1.mDownloadedFullFilename.isEmpty())) {
            loadUrl(mWebView, mRcvUpdatePkg1.mUpdateDownloadLink);
            bresult = true;
        }

        return bresult;
    }

    /**
     * A new network invalidates the running download and the internet failure mark, re-enables
     * scheduling and asks the service to repeat its diagnostics.
     */
    void onWifiChanged() {
        if(mDownloadUpdateThread != null) {
            mDownloadUpdateThread.cancel();
            mDownloadUpdateThread = null;
        }

        mIsDownloadingUpdateFile = false;
        mIsInternetAvailable = true;
        mShouldScheduleUpdate = true;

        VmsApplication.getInstance().mService.restartDiag();
    }

    /**
     * State 105 finishes the activity even when paused. Otherwise the order is: wait for Wi-Fi,
     * handle a one-time Wi-Fi change, then act on the state. CONNECTING and CONNECTED reload only
     * when mShouldReloadVms is set and clear it, so repeated state messages do not reload; the
     * error states only show a toast.
     */
    void onServiceStateUpdate(int state) {
        Log.d(TAG, "onServiceStateUpdate state = " + state);
        if(state == 105) {
            finish();
            return;
        }
        if( (mWebView == null) ||
                (!mIsResumed) ) {
            return;
        }

        String toastMsg = "";

        mHandler.removeCallbacks(mWaitWifiConnectedTimeOut);
        if (!VmsApplication.getInstance().isWifiConnected()) {
            showToast(getString(R.string.please_verify_wifi));
            // The page is blanked while Wi-Fi is down, and mWaitWifiConnectedTimeOut replays the
            // state every 5 s until Wi-Fi is back.
            mWebView.loadUrl("about:blank");
            mHandler.postDelayed(mWaitWifiConnectedTimeOut, TIMEOUT_TOAST);
            return;
        }

        // reload when the wifi network changed
        if(VmsApplication.getInstance().mWifiStateChanged) {
            // The application's change flag is consumed here, so a single network change triggers
            // one reset and one page choice.
            VmsApplication.getInstance().mWifiStateChanged = false;
            onWifiChanged();

            selectUrlToLoad(true);
            return;
        }

        switch (state) {
            case VmsService.SERVICE_STATE_CONNECTING:
            case VmsService.SERVICE_STATE_CONNECTED:
                if(mShouldReloadVms) {
                    mShouldReloadVms = false;
                    selectUrlToLoad(true);
                }
                break;
            case VmsService.SERVICE_STATE_CONNECTION_BROKEN:
                toastMsg = getString(R.string.connection_broken);
                break;
            case VmsService.SERVICE_STATE_FAILED_TO_RECEIVE:
                toastMsg = getString(R.string.error_on_getting_data_from_vms);
                break;
            case VmsService.SERVICE_STATE_FAILED_TO_SEND:
                toastMsg = getString(R.string.error_on_sending_data_to_vms);
                break;
            case VmsService.SERVICE_STATE_FAILED_TO_PROCESS_INPUT:
                toastMsg = getString(R.string.error_on_processing_input_data);
                break;
            default:
                break;
        }

        if(toastMsg != null &&
                !toastMsg.isEmpty()) {
            showToast(toastMsg);
        }

        // States strictly between SERVICE_STATE_ERR_START and SERVICE_STATE_ERR_END are logged as
        // errors.
        if(state > VmsService.SERVICE_STATE_ERR_START &&
                state < VmsService.SERVICE_STATE_ERR_END) {
            Log.d(TAG, "ServiceState error = " + state);
        }
    }

    /**
     * Maps each receiver-update state to a progress dialog, an alert or a toast. The alert is
     * dismissed on entry; bkeepAlertDlg decides whether its instance is kept for reuse or dropped
     * so that the next alert is built anew. The progress dialog is shared with update downloads,
     * so it is closed for finished states only when no download is running.
     */
    void onUprevStateUpdate(int state) {
        if(!mIsResumed) {
            return;
        }

        boolean bkeepAlertDlg = false;
        String toastMsg = "";

        if(mUpdateAlertDialog != null) {
            mUpdateAlertDialog.dismiss();
        }

        if(!mIsDownloadingUpdateFile) {
            // Relies on every finished or error state being numbered at or above UPREV_DONE.
            if (state >= VmsService.UPREV_DONE) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        }

        switch (state) {
            // During an update download the progress dialog already shows the download, so the
            // receiver progress is not started over it.
            case VmsService.UPREV_ONGOING:
                if(!mIsDownloadingUpdateFile) {
                    showProgressDialog("Updating Receiver ...", getString(R.string.dont_disconnect_wifi), PROGRESS_TYPE_UPDATE_RECEIVER);
                }
                bkeepAlertDlg = true;
                break;
            case VmsService.UPREV_WAIT_RESULT:
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                bkeepAlertDlg = true;
                showUprevAlertDialog(getString(R.string.update_receiver), getString(R.string.uprev_is_applying));
                break;
            case VmsService.UPREV_DONE:
                toastMsg = getString(R.string.uprev_is_done);
                break;
            case VmsService.UPREV_ERR_UPREV_ALREADY_APPLIED:
                toastMsg = getString(R.string.uprev_already_applied);
                break;
            case VmsService.UPREV_MISSING_COMPONENT:
                toastMsg = getString(R.string.uprev_missing_component);
                break;
            case VmsService.UPREV_INCORRECT_MODEL:
                toastMsg = getString(R.string.uprev_incorrect_model);
                break;
            case VmsService.UPREV_ALREADY_APPLIED:
                toastMsg = getString(R.string.uprev_already_applied);
                break;
            case VmsService.UPREV_ALREADY_REMOVED:
                toastMsg = getString(R.string.uprev_already_removed);
                break;
            case VmsService.UPREV_ERR_FILEOPEN:
                toastMsg = getString(R.string.uprev_err_cannot_open_file);
                break;
            case VmsService.UPREV_ERR_CANNOT_OPEN_OUTPUT:
                toastMsg = getString(R.string.uprev_err_cannot_open_output);
                break;
            case VmsService.UPREV_ERR_CHECKSUM:
                toastMsg = getString(R.string.uprev_err_checksum);
                break;
            case VmsService.UPREV_ERR_SHORT_READ:
                toastMsg = getString(R.string.uprev_err_short_read);
                break;
            case VmsService.UPREV_ERR_ENCRYPTION:
                toastMsg = getString(R.string.uprev_err_encryption);
                break;
            case VmsService.UPREV_ERR_UNSUPPORTED_UPREV_ALGORITHM:
                toastMsg = getString(R.string.uprev_err_unsupported_algorithm);
                break;

            case VmsService.UPREV_ERR_OTHER:
                bkeepAlertDlg = true;
                showUprevAlertDialog(getString(R.string.update_receiver), getString(R.string.check_connection_to_receiver));
                break;
            case VmsService.UPREV_ERR_SOCKET:
                bkeepAlertDlg = true;
                showUprevAlertDialog(getString(R.string.update_receiver), getString(R.string.loading_error));
                break;

            // Unknown states keep the current alert instance.
            default:
                bkeepAlertDlg = true;
                break;
        }

        if(!bkeepAlertDlg) {
            if (mUpdateAlertDialog != null) {
                mUpdateAlertDialog.dismiss();
                mUpdateAlertDialog = null;
            }
        }

        if(toastMsg != null &&
                !toastMsg.isEmpty()) {
            showToast(toastMsg);
        }
    }


    /**
     * Starts the app's own launch intent and then ends this process, so the next start begins from
     * a new process.
     */
    void restartApp() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.garrera.vmsapp");
        startActivity(launchIntent);
        System.exit(0);
    }

    /**
     * A URL counts as internet-bound when it contains "updaterequest?" or equals a pending
     * download link; every other URL is treated as a page served by the local service.
     */
    boolean isInternetUrl(String url) {
        if ((url != null) &&
                (!url.isEmpty())) {
            if (url.contains("updaterequest?")) {
                return true;
            }
            if (isUrlDownloadlink(url)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Expects {"updaterequest":{"type":"app" or
     * "receiver","found":"true",...,"update":{"0":{"time":..,"link":..},"1":{...}}}}. The matching
     * slots are cleaned before they are filled, so old links never remain; getString turns a JSON
     * boolean true into "true".
     */
    void handleUpdateJsonMsg(String jsonmsg) {
        try {
            JSONObject jsonRoot = new JSONObject(jsonmsg);
            JSONObject jsonUpdateRequest = jsonRoot.getJSONObject("updaterequest");
            String type = jsonUpdateRequest.getString("type");

            if(type.matches("app")) {
                mAppUpdatePkg.clean();
                String found = jsonUpdateRequest.getString("found");
                // With no update found, the page choice runs again at once; the request flag was
                // already cleared, so it moves on to the next query or the home page.
                if (found.matches("true")) {

                    JSONObject jsonUpdate = jsonUpdateRequest.getJSONObject("update");
                    try {
                        JSONObject obj = jsonUpdate.getJSONObject("0");
                        long installTime = obj.getLong("time");
                        String downloadLink = obj.getString("link");
                        Log.d(TAG, installTime + "  " + downloadLink);
                        // A false result from renew marks an update scan as due, so the next
                        // home-page load runs scheduleUpdate.
                        if(!mAppUpdatePkg.renew(installTime, downloadLink)) {
                            mShouldScheduleUpdate = true;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JsonMsg 1 " + e.toString());
                    }
                }
                else {// no update found
                    selectUrlToLoad(true);
                    return;
                }
            }
            else if(type.matches("receiver")) {
                mRcvUpdatePkg0.clean();
                mRcvUpdatePkg1.clean();
                String found = jsonUpdateRequest.getString("found");
                if (found.matches("true")) {

                    JSONObject jsonUpdate = jsonUpdateRequest.getJSONObject("update");
                    try {
                        // Each entry is parsed in its own try, so a reply that has only "0" still
                        // fills slot 0.
                        JSONObject obj = jsonUpdate.getJSONObject("0");
                        long installTime = obj.getLong("time");
                        String downloadLink = obj.getString("link");
                        Log.d(TAG, installTime + "  " + downloadLink);
                        if(!mRcvUpdatePkg0.renew(installTime, downloadLink)) {
                            mShouldScheduleUpdate = true;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JsonMsg 2 " + e.toString());
                    }
                    try {
                        JSONObject obj = jsonUpdate.getJSONObject("1");
                        long installTime = obj.getLong("time");
                        String downloadLink = obj.getString("link");
                        Log.d(TAG, installTime + "  " + downloadLink);
                        if(!mRcvUpdatePkg1.renew(installTime, downloadLink)) {
                            mShouldScheduleUpdate = true;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JsonMsg 3 " + e.toString());
                    }
                }
                else {// no update found
                    selectUrlToLoad(true);
                    return;
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "JsonMsg 4 " + e.toString());
        }

        // After a found update or a parse error, selectUrlToLoad moves on: for an app reply, the
        // receiver query if it is still pending, otherwise the home page, whose load later leads
        // to downloadUpdate.
        selectUrlToLoad(false);
    }


    /**
     * A single dialog instance is reused: it is hidden if showing, then given the new title and
     * message and shown again.
     */
    void showUprevAlertDialog(String title, String msg) {
        if(!mIsResumed) {
            return;
        }
        if(mUpdateAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);

            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            mUpdateAlertDialog = builder.create();
        }

        if(mUpdateAlertDialog != null) {
            if(mUpdateAlertDialog.isShowing()) {
                mUpdateAlertDialog.dismiss();
            }
            mUpdateAlertDialog.setTitle(title);
            mUpdateAlertDialog.setMessage(msg);
            mUpdateAlertDialog.show();
        }
    }

    ProgressBar mProgressBar;
    /**
     * Reuses one non-cancelable 0–100 dialog and starts a worker thread that polls every 100 ms. A
     * download dialog copies mDownloadedPercentage and closes, then reselects, once
     * mIsDownloadingUpdateFile drops. A receiver dialog copies the service's percentage and closes
     * when its state leaves UPREV_ONGOING.
     */
    void showProgressDialog(String title, String msg, final int progresstype) {
        if(!mIsResumed) {
            return;
        }
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setMax(PROGRESS_MAX_VALUE);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setTitle(title);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Progress cannot exceed the maximum, so the loop ends only through the
                    // returns below or an exception, which ends the thread without a message.
                    while ( mProgressDialog.getProgress() <= mProgressDialog.getMax()) {
                        threadSleep(100);
                        if (progresstype == PROGRESS_TYPE_DOWNLOAD) {
                            mProgressDialog.setProgress(mDownloadedPercentage);
                            if (!mIsDownloadingUpdateFile) {
                                mProgressDialog.dismiss();
                                selectUrlToLoadOnUiThread(true);
                                return;
                            }
                        } else if (progresstype == PROGRESS_TYPE_UPDATE_RECEIVER) {
                            int uploadedPer = VmsApplication.getInstance().mService.mUploadedPercentage;
                            mProgressDialog.setProgress(uploadedPer);
                            if (VmsApplication.getInstance().mService.mUprevState != VmsService.UPREV_ONGOING) {
                                mProgressDialog.dismiss();
                                return;
                            }
                        }
                    }
                }
                catch(Exception e) {

                }
            }
        }).start();
    }

    /**
     * Copies one update URL to a ".1" partial file, renames it on success, and records the result
     * in the slot whose link matches the URL. run always ends through cancel.
     */
    class DownloadUpdateFileThread extends Thread {

        String mUrl = null;
        String mFullUpdateFilename = "";
        InputStream mIs = null;
        OutputStream mOs = null;

        boolean mCancelled = false;

        public DownloadUpdateFileThread(String url, String fullFilename) {
            mUrl = url;
            mFullUpdateFilename = fullFilename;
        }

        @Override
        public void run() {
            Log.d(TAG, "DownloadUpdateFileThread run");
            if(mUrl == null || mFullUpdateFilename == null) {
                cancel();
                return;
            }

            // delete old file
            File f1 = new File(mFullUpdateFilename + mDlFilenameSuffix);
            f1.delete();

            try {
                if(mFullUpdateFilename.contains(Global.mApkSuffix)) {
                    // Recorded before the connection opens, so onResume skips app update checks
                    // for the whole download.
                    mDownloadingApkUpdate = true;
                }

                URL url1 = new URL(mUrl);
                mIs = url1.openStream();
                mOs = new FileOutputStream(mFullUpdateFilename + mDlFilenameSuffix);

                int bufferSize = Global.mBufSizeForLoadUpdate;
                // if file size is huge, set to bigger buffer size
                if(mContentLength > 10240000) {
                    bufferSize = 1024 * 100;
                }
                byte buf[] = new byte[bufferSize];
                Arrays.fill(buf, (byte) 0);
                int len = 0;
                long byteTotal = 0;
                while((len = mIs.read(buf)) != -1) {
                    mOs.write(buf, 0, len);
                    byteTotal += len;

                    // Example: 2,048,000 bytes read of 10,240,000 gives 2,048,000 * 100 /
                    // 10,240,000 = 20 %.
                    mDownloadedPercentage = (int) (byteTotal * 100 / mContentLength);

                    // throttle the smaller downloads
                    if(mContentLength < 10240000) {
                        threadSleep(100);
                    }

                    // Checked after each chunk; cancel has already deleted the partial file and
                    // closed the streams.
                    if(mCancelled) {
                        return;
                    }
                }
                mIs.close();
                mOs.close();
                mIs = null;
                mOs = null;
                // The finished file gets its final name, so scheduleUpdate's exists check succeeds
                // only for a complete download.
                new File(mFullUpdateFilename + mDlFilenameSuffix).renameTo(new File(mFullUpdateFilename));
                // Clearing the slot's link stops downloadUpdate and isUrlDownloadlink from
                // treating it as pending; the slot now points at the local file.
                if(mUrl.equals(mAppUpdatePkg.mUpdateDownloadLink)) {
                    mAppUpdatePkg.mDownloadedFullFilename = mFullUpdateFilename;
                    mAppUpdatePkg.mUpdateDownloadLink = "";
                } else if(mUrl.equals(mRcvUpdatePkg0.mUpdateDownloadLink)) {
                    mRcvUpdatePkg0.mDownloadedFullFilename = mFullUpdateFilename;
                    mRcvUpdatePkg0.mUpdateDownloadLink = "";
                }else if(mUrl.equals(mRcvUpdatePkg1.mUpdateDownloadLink)) {
                    mRcvUpdatePkg1.mDownloadedFullFilename = mFullUpdateFilename;
                    mRcvUpdatePkg1.mUpdateDownloadLink = "";
                }

                mShouldScheduleUpdate = true;
            } catch(IOException e) {
                Log.e(TAG, "DownloadUpdateFileThread " + e.toString());
                File f = new File(mFullUpdateFilename);
                f.delete();
            }
            cancel();
        }

        /**
         * Runs at most once per thread. It clears the download flag, which the progress thread
         * reacts to, and deletes the partial file. After a successful run, the slot's link is
         * already empty, so none of the link branches match and mDownloadingApkUpdate keeps its
         * value.
         */
        public void cancel() {
            if(!mCancelled) {
                mCancelled = true;
            }
            else {
                return;
            }
            mIsDownloadingUpdateFile = false;
            if(mUrl.equals(mAppUpdatePkg.mUpdateDownloadLink)) {
                mAppUpdatePkg.mUpdateDownloadLink = "";
                mDownloadingApkUpdate = false;
            } else if(mUrl.equals(mRcvUpdatePkg0.mUpdateDownloadLink)) {
                mRcvUpdatePkg0.mUpdateDownloadLink = "";
            }else if(mUrl.equals(mRcvUpdatePkg1.mUpdateDownloadLink)) {
                mRcvUpdatePkg1.mUpdateDownloadLink = "";
            }
            // delete pending partial file
            File f1 = new File(mFullUpdateFilename + mDlFilenameSuffix);
            f1.delete();

            if(mIs != null) {
                try {
                    mIs.close();
                } catch (Exception e) {
                }
                mIs = null;
            }
            if(mOs != null) {
                try {
                    mOs.close();
                }catch (Exception e) {
                }
                mOs = null;
            }

        }
    }

    /**
     * Keeps every navigation inside this WebView and drives the loading timer and the update flow
     * from page events.
     */
    private class VmsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "VmsWebViewClient shouldOverrideUrlLoading = " + url);
            mHandler.removeCallbacks(mLoadingPagesTimeOut);
            Global.addLogToFile("Loading " + url);
            // Returns true after loading about:blank and then the target itself, so the WebView's
            // own navigation is skipped and onPageStarted arms the timer only for the target.
            view.loadUrl("about:blank");
            showToast(getString(R.string.loading));
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(
                WebView view, int errorCode, String description,
                String failingUrl) {
            mHandler.removeCallbacks(mLoadingPagesTimeOut);
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.e(TAG, "VmsWebViewClient onReceivedError " + description + "failingUrl = " + failingUrl);

            Log.d(TAG, "isInternetUrl = " + isInternetUrl(failingUrl));

            // A local page error shows a toast and reselects. An internet URL error reselects only
            // while internet is still considered available; this callback does not change that
            // flag.
            if(!isInternetUrl(failingUrl)) {
                showToastOnUiThread(getString(R.string.trying_to_load_pages));
                Global.addLogToFile("WebViewClient onReceivedError " + errorCode);
                selectUrlToLoadOnUiThread(true);
            }
            else {
                if(mIsInternetAvailable) {
                    // there is problem on getting internet connection
                    selectUrlToLoadOnUiThread(true);
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            mHandler.removeCallbacks(mLoadingPagesTimeOut);
            // The default WebViewClient handling cancels the load, so the page is never shown; the
            // page choice then runs again if the service exists.
            super.onReceivedSslError(view, handler, error);
            Log.d(TAG, "VmsWebViewClient onReceivedSslError");
            if(!mIsResumed) {
                return;
            }
            if(VmsApplication.getInstance().mService != null) {
                selectUrlToLoadOnUiThread(true);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "VmsWebViewClient onPageStarted = " + url);
            // about:blank is loaded first before the real url, so the time out scheduler is only set if not about:blank
            if(!url.matches("about:blank")) {
                Log.d(TAG, "VmsWebViewClient onPageStarted does NOT match about:blank = " + url);
                mHandler.removeCallbacks(mLoadingPagesTimeOut);
                mShowLoadingPagesCount = 0;
                mHandler.postDelayed(mLoadingPagesTimeOut, TIMEOUT_SCHEDULE_DOWNLOAD_UPDATE);
                Global.addLogToFile("WebViewClient onPageStarted");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "VmsWebViewClient onPageFinished url = " + url);
            // For real pages, the timer stops. The home page with internet schedules
            // downloadUpdate 5 s later; an update-query page has its whole HTML sent to the
            // bridge's showHTML, and HTML returned as MSG_HANDLE_HTML_RESPONSE reaches
            // handleUpdateJsonMsg.
            if(!url.matches("about:blank")) {
                Log.d(TAG, "VmsWebViewClient onPageFinished does NOT match about:blank = " + url);
                mHandler.removeCallbacks(mLoadingPagesTimeOut);
                Global.addLogToFile("WebViewClient onPageFinished");

                if(!mIsResumed) {
                    return;
                }
                if(mIsInternetAvailable &&
                        url.startsWith(Global.mVmsWebHome)) {
                    Log.d(TAG, "VmsWebViewClient onPageFinished does NOT match about:blank mIsInternetAvailable = " + url);
                    mHandler.removeCallbacks(mScheduleDownloadUpdateTimeOut);
                    mHandler.postDelayed(mScheduleDownloadUpdateTimeOut, TIMEOUT_SCHEDULE_DOWNLOAD_UPDATE);
                }
                else if(url.contains("updaterequest?")) {
                    Log.d(TAG, "VmsWebViewClient onPageFinished does NOT match about:blank ELSE IF = " + url);
                    view.loadUrl("javascript:VmsJs.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }

        }
    }


    /**
     * Has no overrides, so chrome events get the WebChromeClient defaults.
     */
    private class VmsWebChromeClient extends WebChromeClient {


    }

    /**
     * Runs on the main thread and receives messages from the service and from the JavaScript
     * bridge. The state messages go to the update methods, the file messages to the chooser and
     * upload flow, and the HTML reply to the update parser.
     */
    class VmsMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "VmsMessageHandler " + msg.what);
            Bundle data;
            switch (msg.what) {
                case VmsMessage.MSG_UPDATE_SVCSTATE:
                    data = msg.getData();
                    if (data != null) {
                        int state = data.getInt(VmsMessage.KEY_APPSVC_STATE, 0);
                        onServiceStateUpdate(state);
                    }
                    break;
                case VmsMessage.MSG_UPDATE_UPREVSTATE:
                    data = msg.getData();
                    if(data != null) {
                        int state = data.getInt(VmsMessage.KEY_UPREV_STATE, 0);
                        onUprevStateUpdate(state);
                    }
                    break;
                case VmsMessage.MSG_UPDATE_DIAGSTATE:
                    data = msg.getData();
                    if(data != null &&
                            data.getInt(VmsMessage.KEY_DIAG_STATE, 0) == VmsService.DIAG_COMM_DONE) {
                        showToast(getString(R.string.receiver_diag_is_updated));
                    }
                    break;

                case VmsMessage.MSG_CHOOSE_FILE:
                case VmsMessage.MSG_CHOOSE_AND_UPLOAD_FILE:
                case VmsMessage.MSG_CHOOSE_AND_READ_FILE:
                    // The bridge's filename and content are cleared and the mode flags reset
                    // before each chooser request, so a cancelled pick reports null instead of the
                    // previous file.
                    mJsInterface.setFilename(null);
                    mJsInterface.setFileContent(null);
                    mShouldUpload = false;
                    mReadTheFile = false;
                    if(msg.what == VmsMessage.MSG_CHOOSE_AND_UPLOAD_FILE) {
                        mShouldUpload = true;
                        data = msg.getData();
                        if(data != null) {
                            mAccessId = data.getString("AccessId", "");
                        }
                    }
                    if(msg.what == VmsMessage.MSG_CHOOSE_AND_READ_FILE) {
                        mReadTheFile = true;
                    }

                    // Marked open before checkPermission, which shows the picker at once or after
                    // the permission result; this keeps onPause from destroying the page.
                    mFileChooserOpened = true;
                    mUploadFile = null;

                    checkPermission();

                    break;
                case VmsMessage.MSG_UPLOAD_FILE:
                    if(mUploadFile != null) {
                        // Uploads the file chosen earlier, using the last AccessId received.
                        new FileUploadThread(MainActivity.this, mUploadFile, Global.mSubmitAction, mAccessId).start();
                    }
                    else {
                        showToastOnUiThread("No file selected");
                    }
                    break;

                case VmsMessage.MSG_LAUNCH_APP:
                    data = msg.getData();
                    if(data != null) {
                        String appName = data.getString("AppName", "");
                        if(appName == null ||
                                appName.isEmpty()) {
                            showToastOnUiThread("The app for launch is empty");
                        }
                        else {
                            PackageManager pm = getPackageManager();
                            Intent launchIntent = pm.getLaunchIntentForPackage(appName);
                            if (launchIntent != null) {
                                startActivity(launchIntent);
                            } else {
                                // A missing package is reported by its last dotted part:
                                // "a.b.tool" gives "tool not exist"; a name ending in a dot is
                                // shown whole.
                                if (appName.contains(".")) {
                                    int lastIndexOfDot = appName.lastIndexOf(".");
                                    if (lastIndexOfDot < appName.length() - 1) {
                                        appName = appName.substring(lastIndexOfDot + 1);
                                    }
                                }
                                showToastOnUiThread(appName + " not exist");
                            }
                        }
                    }
                    break;

                case VmsMessage.MSG_HANDLE_HTML_RESPONSE:
                    data = msg.getData();
                    if(data != null) {
                        String htmlResponse = data.getString("HtmlResponse", "");
                        if(htmlResponse != null &&
                                !htmlResponse.isEmpty()) {
                            // Html.fromHtml strips the tags, leaving the JSON text, which is
                            // passed on only if it mentions "updaterequest".
                            String htmlResponseText = Html.fromHtml(htmlResponse).toString();
                            if( (htmlResponseText != null) &&
                                    (!htmlResponseText.isEmpty()) &&
                                    (htmlResponseText.contains("updaterequest")) ) {
                                Log.d(TAG, "HtmlResponse " + htmlResponseText);
                                handleUpdateJsonMsg(htmlResponseText);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /*
    FileAccess functions BEGIN
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A chooser result resolves the Uri to a path for the page, then uploads the file, reads
        // it, or both, depending on the flags set by the chooser message. mFileChooserOpened is
        // cleared whatever the result.
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case FILECHOOSER_RESULTCODE :
            {
                if( resultCode == RESULT_OK &&
                        intent != null ) {
                    Uri uri = intent.getData();
                    if(uri != null) {
                        mUploadFile = uri;
                        String pathOfChosenFile = FileUtils.getPath(this, uri);
                        mJsInterface.setFilename(pathOfChosenFile);
                        Log.d(TAG, "FileName chose " + pathOfChosenFile);
                        if(mShouldUpload) {
                            mShouldUpload = false;
                            if (mUploadFile != null) {
                                mIsUploading = true;
                                new FileUploadThread(this, mUploadFile, Global.mSubmitAction, mAccessId).start();
                            }
                            else {
                                showToastOnUiThread("No file selected");
                            }
                        }
                        if(mReadTheFile) {
                            StringBuilder text = new StringBuilder();
                            try {
                                File fileToRead = new File(pathOfChosenFile);
                                // Each line is added with a trailing '\n', so the content always
                                // ends with a newline; the reader is closed even if a read fails.
                                try (BufferedReader br = new BufferedReader(new FileReader(fileToRead))) {
                                    String line;

                                    while ((line = br.readLine()) != null) {
                                        text.append(line);
                                        text.append('\n');
                                    }
                                }
                                // Content is handed over only after a full read; on an IOException
                                // the bridge keeps the null set when the chooser opened.
                                mJsInterface.setFileContent(text.toString());


                            }
                            catch (IOException e) {
                                Log.e(TAG, "File does not exit " + pathOfChosenFile);
                            }

                        }

                    }
                }
                mFileChooserOpened = false;
            }
            break;

            case REQUEST_ENABLE_ADMIN:
            {
                // The dialog appears only if the user accepted and the admin is really active.
                if (resultCode == Activity.RESULT_OK) {
                    mAdminName = new ComponentName(this, VmsAdmin.class);

                    if (mDPM.isAdminActive(mAdminName)) {
                        showAdminEnabledDialog();
                    }
                }
            }
            break;

        }
    }

    /**
     * "Don't Show Again" writes the marker file, which stops onCreate from showing this dialog
     * while admin stays active.
     */
    void showAdminEnabledDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.admin_is_activated)
                .setMessage(R.string.admin_enabled_msg1)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("Don't Show Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        createAdminActivatedFile();
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Only the file's existence matters to onCreate; it is created once, and any write error is
     * logged and ignored.
     */
    public void createAdminActivatedFile() {
        File myFile = new File(getApplicationInfo().dataDir,Global.mAdminFilename);

        if ((myFile != null) &&
                (!myFile.exists())) {
            try {
                FileOutputStream fop = new FileOutputStream(myFile, true);
                if (fop != null) {
                    byte[] contentInBytes = "1".getBytes();
                    fop.write(contentInBytes);

                    fop.flush();
                    fop.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "createAdminActivatedFile " + e.toString());
            }
        }

    }


    /*
    FileAccess functions END
     */

    @Override
    public void onUploadFinish(String responseMsg) {
        // Drops the chosen file and hands the reply to sendResponseToWebPage, which passes it to
        // the page on the UI thread.
        mUploadFile = null;
        mIsUploading = false;
        mResponseMsg = responseMsg;
        sendResponseToWebPage();
    }

    @Override
    public void onUploadError(String errMsg) {
        mIsUploading = false;
        mUploadFile = null;
        showToastOnUiThread(errMsg);
    }


    /*
    FileAccess Permission functions BEGIN
     */


    private void initialInstallCheckPermission() {
        // Applies only from Android M on, and only when a key file exists or, failing that,
        // deleteApkFileIfExist reports more than 0. Since || stops early, deleteApkFileIfExist
        // runs only when isKeyFileExisted is false. Without the write permission it asks for it or
        // explains how to enable it; with it, it removes apks matching the prefix and suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "act initialInstallCheckPermission more than Android M");

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "act initialInstallCheckPermission PERMISSION NOT YET GRANTED");

                if(VmsApplication.getInstance().isKeyFileExisted() ||
                        VmsApplication.deleteApkFileIfExist(Global.mOriginalVmsPath) > 0) {
                    // show permission dialog
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder.setTitle("Enable storage permission");
                        builder.setMessage("Open settings, then tap Permission and turn on for Storage");
                        builder.setPositiveButton("Open settings",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        openSettingsScreen();

                                    }
                                });
                        AlertDialog notPermissiondialog = builder.create();
                        notPermissiondialog.show();

                    } else {
                        requestStoragePermissionInitial();
                    }


                }
            } else {
                Log.d(TAG, "already granted from manual settings!!");

                if(VmsApplication.getInstance().isKeyFileExisted() ||
                        VmsApplication.deleteApkFileIfExist(Global.mOriginalVmsPath) > 0) {
                    VmsApplication.getInstance().isKeyFileExisted();
                    deleteApkIfExisting();
                }

            }
        } else {
            Log.v(TAG, "already granted for lower devices!!");
        }
    }

    /**
     * The picker opens at once when read access is held or the system is below M. After an earlier
     * denial, a dialog leads to Settings and no picker opens; otherwise the permission is
     * requested and onRequestPermissionsResult opens the picker.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setTitle("Enable storage permission");
                    builder.setMessage("Open settings, then tap Permission and turn on for Storage");
                    builder.setPositiveButton("Open settings",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openSettingsScreen();

                                }
                            });
                    AlertDialog notPermissiondialog = builder.create();
                    notPermissiondialog.show();

                } else {
                    requestStoragePermission();
                }
            } else {
                showFilePicker();
            }
        } else {
            Log.v(TAG, "Permission is automatically granted");
            showFilePicker();
        }
    }

    /**
     * Requests the READ_EXTERNAL_STORAGE permission for the file picker.
     */
    private void requestStoragePermission() {


        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_PERMISSION_STORAGE);
    }

    private void requestStoragePermissionInitial() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSION_STORAGE_INITIAL);
    }

    /**
     * Opens this app's details screen; NO_HISTORY keeps it out of the back stack after the user
     * leaves it.
     */
    private void openSettingsScreen() {
        startActivity(new Intent()
                .setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setData(Uri.parse("package:com.garrera.vmsapp"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    }

    /**
     * Any MIME type, limited to openable content; the result arrives in onActivityResult as
     * FILECHOOSER_RESULTCODE.
     */
    private void showFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra("CONTENT_TYPE", "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_RESULTCODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, and a denial does nothing, so the picker or the
        // clean-up simply does not happen.
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE_INITIAL: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "request permission result granted!! ");
                    VmsApplication.getInstance().isKeyFileExisted();
                    deleteApkIfExisting();
                }
                break;
            }

            case REQUEST_PERMISSION_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showFilePicker();
                }
                break;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Deletes files in Global.mOriginalVmsPath whose names start with mApkPrefix and end with
     * mApkSuffix; listFiles returns null when the directory cannot be listed, and nothing is
     * deleted then.
     */
    private void deleteApkIfExisting() {
        Log.d(TAG, "act deleteApkIfExisting");
        final File dir = new File(Global.mOriginalVmsPath);

        if ((dir != null) &&
                dir.isDirectory()) {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return (name.startsWith(Global.mApkPrefix) &&
                            name.endsWith(Global.mApkSuffix));
                }
            };

            File[] files = dir.listFiles(filter);

            if (files == null) {
                return;
            }

            for (File f : files) {
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }

    /*
    FileAccess Permission functions END
     */

    // registers the wifi broadcast receiver below N, the default network callback from N on
    private void registerVmsWifiReceiver() {
        Log.d(TAG, "registerVmsWifiReceiver");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//if less than N
            Log.d(TAG, "registerVmsWifiReceiver less than N");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(vmsWifiReceiver, intentFilter);
        }
        else {
            Log.d(TAG, "registerDefaultNetworkCallback equal or more than N");
            // The callback must already exist, which is why onStart creates it before calling
            // here.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; it is
     * caught so onStop can always call this.
     */
    private void unregisterVmsWifiReceiver() {
        try {
            unregisterReceiver(vmsWifiReceiver);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Undoes the registration made in onStart by the same SDK check, so the receiver or
        // callback is active only while the activity is started.
        super.onStop();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.d(TAG, "unregisterVmsWifiReceiver less than N");
            unregisterVmsWifiReceiver();
        }
        else {
            Log.d(TAG, "unregisterNetworkCallback equal or more than N");
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new callback is created on every start. onAvailable reports Wi-Fi as up, and onLost or
        // onUnavailable report it as down, all for the default network; the application turns
        // these into the change flag that onServiceStateUpdate reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.d(TAG, "networkcallback onAvailable");
                    VmsApplication.getInstance().onWifiStateChanged(true);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Log.d(TAG, "networkcallback onLost");
                    VmsApplication.getInstance().onWifiStateChanged(false);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Log.d(TAG, "networkcallback onUnavailable");
                    VmsApplication.getInstance().onWifiStateChanged(false);
                }
            };

        }
            // Registration happens after the callback is created, so from Android N on the
            // callback passed in is never null.
            registerVmsWifiReceiver();

            Log.d(TAG, "onStart");
    }

}
