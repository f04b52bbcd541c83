package com.garrera.vmsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

import standin.PortalStandIn;
import standin.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest extends AppTestBase {
    /**
     * Six groups; wrongMacLengthGives106 gives the device only five, so the service cannot process
     * the authentication input.
     */
    static final String MAC = "02:00:00:00:00:00";
    /**
     * This version is one that mSeriesVersionPicksDeltaCompleteOrNone shows needs no uprev, so
     * tests that send it see diagnostics without an uprev starting.
     */
    static final String NEWEST_MSERIES = mSeries("V2.202301010000");

    ReceiverStandIn mReceiver;
    PortalStandIn mPortal;
    MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mReceiver = new ReceiverStandIn();
        mPortal = new PortalStandIn();
        Global.mVmsWebHome = mPortal.url(PortalStandIn.PORTAL_PATH + "?version=1.0");
        activate();
        mActivity = launch();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this before AppTestBase's tearDownHost, so the receiver and portal close
        // before the app shuts down.
        mReceiver.close();
        mPortal.close();
    }

    /**
     * Model and software version stay fixed; only the patch list changes between cases.
     */
    static String iSeries(String patches) {
        return "NDR Model:SM1000\nNDR Software Version:NDR201507301259\nNDR Uprev Level:8\nPatches:" + patches + "\n";
    }

    /**
     * Looks up a raw resource id by name at run time, giving the same id that mUprevFileResId
     * holds when that file is chosen.
     */
    int raw(String name) {
        return mApp.getResources().getIdentifier(name, "raw", mApp.getPackageName());
    }

    @Test
    public void authenticationAnswersNonceAndLoadsPortal() throws Exception {
        wifiUp();
        // authenticate with MAC must succeed; the service then reaches SERVICE_STATE_CONNECTED and
        // the WebView's last load is the portal home.
        assertTrue(mReceiver.authenticate(MAC));

        waitFor(() -> mApp.mService.mServiceState == VmsService.SERVICE_STATE_CONNECTED);
        assertEquals(Global.mVmsWebHome, shadowOf(mActivity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void wrongMacLengthGives106() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:00:00:00:00");
        // The connection info is set before wifiUp so the service reads the five-group MAC; it
        // then ends in SERVICE_STATE_FAILED_TO_PROCESS_INPUT with the matching toast.
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        wifiUp();

        assertFalse(mReceiver.authenticate(MAC));
        waitFor(() -> mApp.mService.mServiceState == VmsService.SERVICE_STATE_FAILED_TO_PROCESS_INPUT);
        assertEquals("Error on processing input data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void diagnosticsAreReadFromPort9010() throws Exception {
        // Set before wifiUp so that the service's first diagnostic read gets this text.
        mReceiver.mDiagText = NEWEST_MSERIES;
        wifiUp();

        waitFor(() -> ShadowToast.showedToast("Receiver diag is updated"));
        assertEquals(NEWEST_MSERIES, Global.mReceiverDiagStr);
    }

    @Test
    public void incompleteOrNoDiagnosticsFallBackToWebInterface() throws Exception {
        // A text holding only the model line counts as incomplete, so the service takes
        // mWebDiagText instead and Global.mReceiverDiagStr becomes the web text.
        mReceiver.mDiagText = "NDR Model:ISI-1600\n";
        mReceiver.mWebDiagText = NEWEST_MSERIES;
        wifiUp();
        waitFor(() -> NEWEST_MSERIES.equals(Global.mReceiverDiagStr));

        // With no diagnostic text at all, restartDiag also falls back to the web text; the newer
        // version string tells this read apart from the first.
        mReceiver.mDiagText = null;
        mReceiver.mWebDiagText = mSeries("V2.202401010000");
        mApp.mService.restartDiag();
        waitFor(() -> mSeries("V2.202401010000").equals(Global.mReceiverDiagStr));
    }

    @Test
    public void embeddedUprevIsSentToGatewayAndDone() throws Exception {
        // V2.201910291118 selects the delta file, so the bytes the receiver received must equal
        // raw vms_uprev_mseries_delta exactly.
        mReceiver.mDiagText = mSeries("V2.201910291118");
        wifiUp();

        waitFor(() -> ShadowToast.showedToast("The uprev is done"));
        try (InputStream in = mApp.getResources().openRawResource(raw("vms_uprev_mseries_delta"))) {
            assertArrayEquals(in.readAllBytes(), mReceiver.mUprevReceived);
        }
        boolean progressShown = false;
        // Every dialog shown is checked, since the progress dialog may already be closed when the
        // uprev is done.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressShown |= "Updating Receiver ...".equals(shadowOf((AlertDialog) dialog).getTitle().toString());
        }
        assertTrue(progressShown);
    }

    @Test
    public void api23NetworkGoneBeforeItsCapabilitiesIsNoWifi() {
        wifiUp();
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null capabilities model a network that is gone before they can be read; SDK_INT is
        // forced to 23 for onReceive and restored in finally so later tests see the real level,
        // and the outcome must be no Wi-Fi rather than an exception.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            new VmsWifiReceiver().onReceive(mActivity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(mApp.isWifiConnected());
    }

    @Test
    public void mSeriesVersionPicksDeltaCompleteOrNone() {
        VmsService service = mApp.mService;
        // Each call also sets mUprevFileResId, read right after: V2.201910291118 gets the delta
        // file, V2.201801010000 the complete file, and V2.202202151308 or V2.202301010000 none.
        assertTrue(service.shouldDoUprevOnResUprevFile(mSeries("V2.201910291118")));
        assertEquals(raw("vms_uprev_mseries_delta"), service.mUprevFileResId);
        assertTrue(service.shouldDoUprevOnResUprevFile(mSeries("V2.201801010000")));
        assertEquals(raw("vms_uprev_mseries_complete"), service.mUprevFileResId);
        assertFalse(service.shouldDoUprevOnResUprevFile(mSeries("V2.202202151308")));
        assertFalse(service.shouldDoUprevOnResUprevFile(mSeries("V2.202301010000")));
    }

    @Test
    public void iSeriesNeedsOldPatchWithoutNewOne() {
        VmsService service = mApp.mService;
        // wifiwd1.3 dated 202001141752 needs the I-series file; the same patch dated 202202021231
        // needs none, and a date without the wifiwd1.3 name needs none either.
        assertTrue(service.shouldDoUprevOnResUprevFile(iSeries("wifiwd1.3 202001141752")));
        assertEquals(raw("vms_uprev_iseries"), service.mUprevFileResId);
        assertFalse(service.shouldDoUprevOnResUprevFile(iSeries("wifiwd1.3 202202021231")));
        assertFalse(service.shouldDoUprevOnResUprevFile(iSeries("202001141752")));
        // the date of an SE patch counts; no dated patch, or an empty entry, is no error
        assertTrue(service.shouldDoUprevOnResUprevFile(iSeries("wifiwd1.3 SE202001141752")));
        assertFalse(service.shouldDoUprevOnResUprevFile(iSeries("wifiwd1.3 SE202203011200")));
        // Both cases ask for the uprev: the bare name, and the double space whose empty entry sits
        // between name and date.
        assertTrue(service.shouldDoUprevOnResUprevFile(iSeries("wifiwd1.3")));
        assertTrue(service.shouldDoUprevOnResUprevFile(iSeries("wifiwd1.3  202001141752")));
    }

    @Test
    public void receiverStatusMapsToUprevStateAndToast() throws Exception {
        // Each row holds the receiver's status, the expected mUprevState and the expected toast;
        // statuses 2 and 4 both give UPREV_ALREADY_APPLIED, and -2 gives the checksum error.
        Object[][] cases = {
                {0, VmsService.UPREV_DONE, "The uprev is done"},
                {1, VmsService.UPREV_INCORRECT_MODEL, "The uprev is for another model"},
                {2, VmsService.UPREV_ALREADY_APPLIED, "The uprev is already applied"},
                {4, VmsService.UPREV_ALREADY_APPLIED, "The uprev is already applied"},
                {3, VmsService.UPREV_MISSING_COMPONENT, "The uprev is missing a component"},
                {5, VmsService.UPREV_ALREADY_REMOVED, "The uprev is already removed"},
                {-2, VmsService.UPREV_ERR_CHECKSUM, "Uprev error: wrong checksum"},
        };
        wifiUp();
        VmsService service = mApp.mService;
        for (Object[] c : cases) {
            mReceiver.mUprevStatus = (int) c[0];
            // The delta file is set before each restart so every round sends the same file; the
            // state and toast are checked only after mUprevVmsThread is null again, so each row
            // reads its own finished run.
            service.mUprevFileResId = raw("vms_uprev_mseries_delta");
            service.restartUprevVMSThread();
            waitFor(() -> service.mUprevVmsThread == null);
            assertEquals(c[1], service.mUprevState);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }
}
