/*
 * Runs MainActivity's portal flows against a local portal: app and receiver update requests,
 * downloads and installs, other downloads through DownloadManager, file upload and HTTP errors.
 * setUp points every Global portal URL at the portal object before launch. Robolectric's WebView
 * only records the URL it is asked to load, so page() fetches that URL and calls the WebViewClient
 * or download listener in its place. Each page() call therefore moves the app one step. Tests
 * chain page() calls and looper idling to follow the path from update request to portal home to
 * scheduled download.
 */
package com.garrera.vmsapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import standin.PortalStandIn;
import standin.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdatePortalTest extends AppTestBase {
    PortalStandIn mPortal;
    MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mPortal = new PortalStandIn();
        Global.mVmsWebHome = mPortal.url(PortalStandIn.PORTAL_PATH + "?version=1.0");
        // The app appends its version to the update prefixes, as page() results show with "1.0",
        // and the encoded diagnostic text to the receiver prefix.
        Global.mAppUpdateLinkPrefix = mPortal.url("/prod/updaterequest?type=app&version=");
        Global.mReceiverUpdateLinkPrefix = mPortal.url("/prod/updaterequest?type=receiver&version=");
        Global.mSubmitAction = mPortal.url("/cgi/uploadFile");
        activate();
        mActivity = launch();
    }

    @After
    public void tearDown() {
        mPortal.close();
    }

    /** Wi-Fi is up and the service connecting; then the user brings the app to the front again. */
    void bringToFrontOnWifi() throws Exception {
        wifiUp();
        // The wait needs the service connecting and mWifiStateChanged cleared; the pause and
        // resume that follow make the app load the app update request, which the tests' first
        // page() call returns.
        waitFor(() -> mApp.mService.mServiceState == VmsService.SERVICE_STATE_CONNECTING && !mApp.mWifiStateChanged);
        mController.pause().resume();
        idle();
    }

    /**
     * The WebView's part for the URL that the app loaded last: fetch it; a package goes to the
     * DownloadListener, a page through the client's callbacks, and the page's HTML to
     * VmsJs.showHTML when onPageFinished asks for it.
     */
    String page() throws Exception {
        WebView view = mActivity.mWebView;
        String url = shadowOf(view).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String type = connection.getContentType();
        // A response without a content type goes to the DownloadListener as a download, with that
        // null type and the response length, and is not shown as a page.
        if (type == null) {
            shadowOf(view).getDownloadListener().onDownloadStart(url, "", "", type, connection.getContentLengthLong());
            connection.disconnect();
            return url;
        }
        String body = new String(connection.getInputStream().readAllBytes(), UTF_8);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        // The body reaches the app only if onPageFinished asked for the HTML by loading a
        // VmsJs.showHTML javascript: URL; it is wrapped in pre, as plain text shows in a page.
        if (shadowOf(view).getLastLoadedUrl().startsWith("javascript:VmsJs.showHTML(")) {
            mActivity.mJsInterface.showHTML("<html><head></head><body><pre>" + body + "</pre></body></html>");
        }
        // Runs what the callbacks and showHTML posted, so the next getLastLoadedUrl is the app's
        // reaction to this page.
        idle();
        return url;
    }

    /** The portal home is shown; its onPageFinished schedules the download 5 seconds later. */
    void homeThenScheduledDownload() throws Exception {
        assertEquals(Global.mVmsWebHome, page());
        // Advancing the looper's clock by TIMEOUT_SCHEDULE_DOWNLOAD_UPDATE fires the delayed
        // download without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.TIMEOUT_SCHEDULE_DOWNLOAD_UPDATE));
    }

    @Test
    public void appUpdateIsDownloadedAndInstalled() throws Exception {
        // The query in the package name is dropped for the cached and installed file, VmsApp2.apk;
        // install time 0 is in the past, so it installs at once.
        mPortal.addPackage("app", "2.0", "VmsApp2.apk?build=2", "new app".getBytes(UTF_8), 0);
        bringToFrontOnWifi();

        assertEquals(Global.mAppUpdateLinkPrefix + "1.0", page());
        homeThenScheduledDownload();
        assertEquals(mPortal.url("/packages/VmsApp2.apk?build=2"), page());
        Intent[] install = new Intent[1];
        // The download runs off the main thread, so waitFor polls until the install intent
        // appears; it points through the app's provider at the cache copy.
        waitFor(() -> (install[0] = started(mActivity, Intent.ACTION_INSTALL_PACKAGE)) != null);
        assertEquals(Uri.parse("content://com.garrera.vmsapp.provider/cache/VmsApp2.apk"), install[0].getData());
        assertEquals("new app", new String(Files.readAllBytes(new File(mApp.getCacheDir(), "VmsApp2.apk").toPath()), UTF_8));
    }

    @Test
    public void noAppUpdateFoundLoadsPortalHome() throws Exception {
        bringToFrontOnWifi();

        assertEquals(Global.mAppUpdateLinkPrefix + "1.0", page());
        // With no package registered, the update answer sends the WebView straight back to the
        // portal home.
        assertEquals(Global.mVmsWebHome, shadowOf(mActivity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void updateAnswerThatIsNotJsonIsIgnored() throws Exception {
        bringToFrontOnWifi();

        // Cut-short JSON after "updaterequest" must leave mUpdateDownloadLink empty and still lead
        // back to home.
        mActivity.mJsInterface.showHTML("<html><body>updaterequest {\"found\":</body></html>");
        idle();
        assertEquals("", mActivity.mAppUpdatePkg.mUpdateDownloadLink);
        assertEquals(Global.mVmsWebHome, shadowOf(mActivity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void cachedAppUpdateInstallsWithoutDownload() throws Exception {
        File apk = file(mApp.getCacheDir(), "VmsApp2.apk", "cached app");
        mPortal.addPackage("app", "2.0", "VmsApp2.apk", "new app".getBytes(UTF_8), 0);
        bringToFrontOnWifi();

        // A same-named file already in the cache is installed right after the update answer, with
        // no home or download step, and its content stays unchanged.
        page();
        Intent install = started(mActivity, Intent.ACTION_INSTALL_PACKAGE);
        assertNotNull(install);
        assertEquals(Uri.parse("content://com.garrera.vmsapp.provider/cache/VmsApp2.apk"), install.getData());
        assertEquals("cached app", new String(Files.readAllBytes(apk.toPath()), UTF_8));
    }

    @Test
    public void futureInstallTimeInstallsNothingYet() throws Exception {
        File apk = file(mApp.getCacheDir(), "VmsApp2.apk", "cached app");
        // An install time one day ahead (86400000 ms) keeps the cached file as
        // mDownloadedFullFilename but starts no install.
        mPortal.addPackage("app", "2.0", "VmsApp2.apk", "new app".getBytes(UTF_8),
                System.currentTimeMillis() + 86400000L);
        bringToFrontOnWifi();

        page();
        assertEquals(apk.getAbsolutePath(), mActivity.mAppUpdatePkg.mDownloadedFullFilename);
        assertNull(started(mActivity, Intent.ACTION_INSTALL_PACKAGE));
    }

    @Test
    public void receiverUpdatePackagesAreDownloaded() throws Exception {
        String diag = mSeries("V2.202301010000");
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            receiver.mDiagText = diag;
            mPortal.addPackage("receiver", "V2.202401010000", "rcv_a.wpd", "uprev a".getBytes(UTF_8), 0);
            mPortal.addPackage("receiver", "V2.202401010000", "rcv_b.wpd", "uprev b".getBytes(UTF_8), 0);
            bringToFrontOnWifi();
            // The diagnostics must be in Global before the page steps, since the receiver update
            // link embeds them.
            waitFor(() -> diag.equals(Global.mReceiverDiagStr));

            // This first page() answers the app update request; the app then asks for the receiver
            // update, whose URL is the prefix plus the diagnostic text passed through
            // Global.toUrlString.
            page();
            assertEquals(Global.toUrlString(Global.mReceiverUpdateLinkPrefix + diag), page());
            for (String name : new String[]{"rcv_a.wpd", "rcv_b.wpd"}) {
                // One package is downloaded per home load, in the order added: rcv_a.wpd first,
                // then rcv_b.wpd.
                homeThenScheduledDownload();
                assertEquals(mPortal.url("/packages/" + name), page());
                // The uprev download finishes on another thread; it counts as done once the file
                // exists, mIsDownloadingUpdateFile is false and the latest dialog is the
                // completion one.
                waitFor(() -> new File(mApp.getCacheDir(), name).exists() && !mActivity.mIsDownloadingUpdateFile
                        && ShadowAlertDialog.getLatestAlertDialog() != null
                        && "Downloading uprev file completed".equals(
                                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
                // Reset so the next round cannot match this round's completion dialog.
                ShadowAlertDialog.reset();
            }
        }
    }

    @Test
    public void otherDownloadGoesToDownloadManager() {
        // Android's download ids start at 1, Robolectric's at 0: take id 0 first
        ((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(new DownloadManager.Request(Uri.parse(mPortal.url("/packages/none"))));
        // A PDF is not an update package, so it goes to DownloadManager, with a toast naming the
        // URL's last path part.
        shadowOf(mActivity.mWebView).getDownloadListener()
                .onDownloadStart(mPortal.url("/packages/manual.pdf"), "", "", "application/pdf", 10);
        idle();
        assertEquals("Downloading manual.pdf ...", ShadowToast.getTextOfLatestToast());

        // The completion broadcast has to carry mDownloadReference for the app to announce the
        // file as downloaded.
        mActivity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, mActivity.mDownloadReference));
        idle();
        assertEquals("manual.pdf is downloaded", ShadowToast.getTextOfLatestToast());
    }

    void pick(File file) {
        pickerAnswers(mActivity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void chosenFileIsUploadedWithAccessId() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = file(mApp.getCacheDir(), "report.txt", "report body");

        // chooseAndUploadFile opens the chooser and uploads the picked file; the portal must
        // record the file's bytes under its name with ACC1 as access id, and the reply text
        // reaches getUploadFileResult.
        mActivity.mJsInterface.chooseAndUploadFile("ACC1");
        idle();
        pick(file);
        waitFor(() -> mActivity.mJsInterface.getUploadFileResult().contains("<description>success</description>"));
        assertArrayEquals("report body".getBytes(UTF_8), mPortal.mUploads.get("report.txt"));
        assertEquals("ACC1", mPortal.mUploadAccessId);
    }

    @Test
    public void uploadNeedsChosenFileAndReportsTooBig() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without a chosen file, uploadFile only toasts and sends nothing.
        mActivity.mJsInterface.uploadFile();
        idle();
        assertEquals("No file selected", ShadowToast.getTextOfLatestToast());

        // A limit of 4 bytes is below the 11 bytes of "report body", so the portal refuses and the
        // app toasts "file too big".
        mPortal.mMaxUploadSize = 4;
        mActivity.mJsInterface.openFileChooser();
        idle();
        pick(file(mApp.getCacheDir(), "report.txt", "report body"));
        mActivity.mJsInterface.uploadFile();
        waitFor(() -> "file too big".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void portalHomeAnswering403IsReported() throws Exception {
        // The home's 403 is kept in mLastHttpErr with an error toast, while the WebView's last
        // load stays the home URL.
        mPortal.mPortalStatus = 403;
        wifiUp();
        waitFor(() -> mActivity.mLastHttpErr == 403 && ShadowToast.showedToast("Error on loading pages"));
        assertEquals(Global.mVmsWebHome, shadowOf(mActivity.mWebView).getLastLoadedUrl());

        // an uprev going on when the home is loaded again and answers 403 again
        mApp.mService.mUprevVmsThread = mApp.mService.new UprevVmsThread();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.TIMEOUT_TOAST));
        waitFor(() -> mApp.mService.mUprevState == VmsService.UPREV_ERR_SOCKET);
    }
}
