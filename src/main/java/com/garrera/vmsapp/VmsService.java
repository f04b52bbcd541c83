/*
 * Keeps a bound service that talks to a device over Wi-Fi using three background threads: one
 * answers challenge nonces, one fetches a diagnostic text, and one streams an update file to the
 * Wi-Fi gateway and reports the device's result. onCreate checks app validity, picks an embedded
 * update resource, and starts the authentication thread and a one-minute validity recheck. A
 * diagnostic run starts again whenever a client sets its message Handler; it reads the device's
 * text over a socket or through two HTTP calls. shouldDoUprevOnResUprevFile then compares model,
 * level, version and patch fields with the embedded update parameters and, if all agree, starts
 * the upload thread. Progress reaches the client only as Handler messages from sendServiceStateMsg
 * and sendUprevStateMsg, which skip repeats; a final uprev state clears the chosen resource and
 * restarts the diagnostic run. The threads share the service's state fields without locks.
 */
package com.garrera.vmsapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VmsService extends Service {
    private static final String TAG = "VmsService";

    /**
     * Service states sent to the client in MSG_UPDATE_SVCSTATE; mServiceState starts at 0, equal
     * to SERVICE_STATE_IDLE, so a first send of IDLE is skipped as a repeat.
     */
    public static final int SERVICE_STATE_IDLE = 0;
    public static final int SERVICE_STATE_START_CONNECTING = 1;
    public static final int SERVICE_STATE_CONNECTING = 2;
    public static final int SERVICE_STATE_CONNECTED = 3;
    public static final int SERVICE_STATE_DISCONNECTED = 4;
    public static final int SERVICE_STATE_START_RECONNECTING = 5;
    /**
     * The error states used here are numbered 101 to 106, between SERVICE_STATE_ERR_START and
     * SERVICE_STATE_ERR_END, while the normal states stay below 100.
     */
    public static final int SERVICE_STATE_ERR_START      = 100;
    public static final int SERVICE_STATE_CONNECTION_BROKEN = 101;
    public static final int SERVICE_STATE_FAILED_TO_RECEIVE  = 103;
    public static final int SERVICE_STATE_FAILED_TO_SEND     = 104;
    public static final int SERVICE_STATE_APP_INVALID       = 105;
    public static final int SERVICE_STATE_FAILED_TO_PROCESS_INPUT   = 106;
    public static final int SERVICE_STATE_ERR_END        = 199;

    /**
     * Uprev states sent in MSG_UPDATE_UPREVSTATE; values of UPREV_DONE or more are results that
     * end an upload, after which sendUprevStateMsg restarts the diagnostic run and drops the
     * upload thread.
     */
    static final int UPREV_IDLE = 0;
    static final int UPREV_PREPARING = 1;
    static final int UPREV_NOUPREV = 2;
    static final int UPREV_ONGOING = 3;
    static final int UPREV_WAIT_RESULT = 4;
    static final int UPREV_DONE = 5;
    static final int UPREV_ALREADY_APPLIED = 10;
    static final int UPREV_ALREADY_REMOVED = 11;
    static final int UPREV_INCORRECT_MODEL = 12;
    static final int UPREV_MISSING_COMPONENT = 13;
    /**
     * A negative status read from the device at the end of an upload becomes mUprevState
     * unchanged, so device results share this negative range with the local errors below.
     */
    static final int UPREV_ERR_CANNOT_OPEN_OUTPUT = -1;
    static final int UPREV_ERR_CHECKSUM = -2;
    static final int UPREV_ERR_SHORT_READ = -3;
    static final int UPREV_ERR_UPREV_ALREADY_APPLIED = -4;
    static final int UPREV_ERR_UNSUPPORTED_UPREV_ALGORITHM = -5;
    static final int UPREV_ERR_ENCRYPTION = -6;
    static final int UPREV_ERR_FILEOPEN = -11;
    static final int UPREV_ERR_SOCKET = -12;
    static final int UPREV_ERR_OTHER = -13;

    /**
     * Diagnostic thread progress; DIAG_COMM_DONE stops startDiag from starting another run, and
     * cancelDiagCommThread turns any other state, DIAG_COMM_ERR included, back into
     * DIAG_COMM_IDLE.
     */
    static final int DIAG_COMM_IDLE = 0;
    static final int DIAG_COMM_ONGOING = 1;
    static final int DIAG_COMM_DONE = 2;
    static final int DIAG_COMM_ERR = -1;

    /**
     * Period in milliseconds between runs of mValidationTimeOut.
     */
    static final int TIMEOUT_VALIDATION = 60000;  //1min

    /**
     * Keys of the colon-separated lines of the diagnostic text; checkDiagIfComplete requires all
     * four to appear, and shouldDoUprevOnResUprevFile reads their values from the parsed map.
     */
    static final String mDiagModelKey = "NDR Model";
    static final String mDiagSoftVerKey = "NDR Software Version";
    static final String mDiagLevelKey = "NDR Uprev Level";
    static final String mDiagPatchesKey = "Patches";

    /**
     * mUprevState and mServiceState change only inside the two send methods, which compare against
     * them to skip repeated states.
     */
    int mUprevState = UPREV_IDLE;
    int mDiagCommState = DIAG_COMM_IDLE;
    /**
     * Rechecked every minute by mValidationTimeOut; each thread reads it before doing work, and
     * generateResponse needs it to include the MAC.
     */
    boolean mAppValid = false;
    /**
     * Result of the last shouldDoUprevOnResUprevFile call; cleared on a Wi-Fi change and after a
     * final uprev result.
     */
    boolean mShouldDoUprev = false;
    /**
     * Set by onWifiStateChanged and cleared by the authentication thread when it reports
     * SERVICE_STATE_START_RECONNECTING.
     */
    boolean mShouldReconnect = false;
    public int mServiceState;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Client Handler; while it is null every send method drops its message, though the state
     * fields still update.
     */
    private Handler mMessageHandler = null;
    /**
     * Created with the thread that builds the service, so mValidationTimeOut runs on that thread's
     * Looper.
     */
    private Handler mTimerHandler = new Handler();
    AuthenticationThread mAuthenticationThread;
    UprevVmsThread mUprevVmsThread;
    DiagCommThread mDiagCommThread;
    /**
     * Path set by doUprev; when it is not empty the upload thread reads this file instead of the
     * raw resource, and since only doUprev assigns it, every later upload keeps using it.
     */
    String mUprevFilename = "";
    /**
     * Upload progress from 0 to 100, reset at the start of each upload run.
     */
    int mUploadedPercentage = 0;
    /**
     * Raw resource id of the embedded update file; 0 means none, which is also what getIdentifier
     * returns for an unknown name.
     */
    int mUprevFileResId = 0;
    /**
     * Set from model substrings in the diagnostic text and again when shouldDoUprevOnResUprevFile
     * picks a series; the upload thread only logs it.
     */
    String unitDetected = "default unit detected";

    // Fixed prefix of the authentication response before nonce and MAC
    private static final byte[] mOutputPre = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing instance, so a client bound in the same process calls the
         * service's methods directly.
         */
        public VmsService getService() {
            return VmsService.this;
        }
    }
     /**
      * Removes any pending copy of itself before re-posting so only one stays queued; once
      * isAppValid returns false it stops re-posting, and the threads see the false mAppValid at
      * their next check.
      */
     Runnable mValidationTimeOut = new Runnable() {
        @Override
        public void run() {
            mTimerHandler.removeCallbacks(mValidationTimeOut);
            mAppValid = VmsApplication.getInstance().isAppValid();
            if (mAppValid) {
                mTimerHandler.postDelayed(mValidationTimeOut, TIMEOUT_VALIDATION);
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service onCreate");

        // Only a valid app gets an update resource, the authentication thread and the timer;
        // otherwise the invalid state is stored, and since mMessageHandler is still null here, no
        // message goes out.
        mAppValid = VmsApplication.getInstance().isAppValid();
        if (mAppValid) {

            BaseResUprevFileData mSeriesBaseRes = new BaseResUprevFileData();
            BaseResUprevFileData iSeriesBaseRes = new BaseResUprevFileData();

            MSeriesResUprevFileData mSeriesRes = new MSeriesResUprevFileData();
            ISeriesResUprevFileData iSeriesRes = new ISeriesResUprevFileData();

            NewUprevFileParams mSeriesParams = mSeriesRes.getmUprevFileParams();
            NewUprevFileParams iSeriesParams = iSeriesRes.getmUprevFileParams();

            // M-series parameters take precedence, and the I-series ones are used only when the
            // M-series type is UPREV_TYPE_NONE; a name with no raw resource yields id 0, which the
            // upload thread treats as no update.
            if (mSeriesParams.getmUprevType() != BaseResUprevFileData.UPREV_TYPE_NONE){
                mSeriesBaseRes.setNewUprevFileParams(mSeriesParams);

                mSeriesBaseRes.setUprevType("MSeries");
                String uprevFileName = mSeriesBaseRes.getNewUprevFileParams().getmUprevFilename();
                mUprevFileResId =  getResources().getIdentifier(uprevFileName, "raw", getApplication().getPackageName());

            }

            else if(iSeriesParams.getmUprevType() != BaseResUprevFileData.UPREV_TYPE_NONE){

                iSeriesBaseRes.setNewUprevFileParams(iSeriesParams);
                iSeriesBaseRes.setUprevType("ISeries");

                String uprevFileName =  iSeriesBaseRes.getNewUprevFileParams().getmUprevFilename();
                mUprevFileResId =  getResources().getIdentifier(uprevFileName, "raw", getApplication().getPackageName());

            }


            // The null check keeps onCreate from starting a second authentication thread.
            if (mAuthenticationThread == null) {
                mAuthenticationThread = new AuthenticationThread();
                mAuthenticationThread.start();
            }
            // First validity recheck one minute after creation.
            mTimerHandler.postDelayed(mValidationTimeOut, TIMEOUT_VALIDATION);
        }
        else {
            sendServiceStateMsg(SERVICE_STATE_APP_INVALID);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service onDestroy");

        // Stops the timer first so it cannot re-post, then cancels each thread and drops its
        // reference; cancel closes sockets, which makes reads blocked on them fail.
        mTimerHandler.removeCallbacks(mValidationTimeOut);
        if (mAuthenticationThread != null) {
            mAuthenticationThread.cancel();
            mAuthenticationThread = null;
        }

        if (mUprevVmsThread != null) {
            mUprevVmsThread.cancel();
            mUprevVmsThread = null;
        }

        if (mDiagCommThread != null) {
            Log.d(TAG, "onDestory Cancel");
            mDiagCommThread.cancelDiagCommThread();
            mDiagCommThread = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Received start id " + startId + ": " + intent);
        // START_NOT_STICKY: the system does not recreate the service after killing it; clients
        // reach it by binding.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Ignored while an upload thread exists or for a null or empty path; the stored path makes the
     * new thread read that file rather than the raw resource.
     */
    void doUprev(String uprevFileName) {
        Log.d(TAG, "doUprev = " + uprevFileName);
        if (mUprevVmsThread == null && uprevFileName != null && !uprevFileName.isEmpty()) {
            mUprevFilename = uprevFileName;
            mUprevVmsThread = new UprevVmsThread();
            mUprevVmsThread.start();
        }
    }

    /**
     * Reports UPREV_ERR_SOCKET only when an upload thread was running; with none, nothing is sent.
     */
    void onHttpErr403() {
        if (mUprevVmsThread != null) {
            mUprevVmsThread.cancel();
            mUprevVmsThread = null;

            sendUprevStateMsg(UPREV_ERR_SOCKET);
        }
    }

    /**
     * Cancels any running diagnostic thread, waits 500 ms on the calling thread, then starts a
     * fresh one, even when an earlier run already reached DIAG_COMM_DONE.
     */
    void restartDiag() {
        if (mDiagCommThread != null) {
            mDiagCommThread.cancelDiagCommThread();
            Log.d(TAG, "restartDiag Cancel");
        }

        pause(500);
        mDiagCommThread = new DiagCommThread();
        mDiagCommThread.start();
    }

    /**
     * Starts a run only when no diagnostic thread is held and no run has finished; restartDiag
     * skips both checks.
     */
    private void startDiag() {
        if (mDiagCommThread != null || mDiagCommState == DIAG_COMM_DONE) {
            return;
        }

        mDiagCommThread = new DiagCommThread();
        mDiagCommThread.start();
    }

    /**
     * The authentication loop reacts to mShouldReconnect on its next pass; a running upload is
     * stopped and the client sees UPREV_IDLE.
     */
    void onWifiStateChanged() {
        mShouldReconnect = true;
        mShouldDoUprev = false;
        if (mUprevVmsThread != null) {
            mUprevVmsThread.cancel();
            mUprevVmsThread = null;

            sendUprevStateMsg(UPREV_IDLE);
        }
    }

    /**
     * Setting a Handler also starts a fresh diagnostic run, so a new client receives
     * MSG_UPDATE_DIAGSTATE once that run succeeds.
     */
    void setMessageHandler(Handler handler) {
        mMessageHandler = handler;
        restartDiag();
    }

    /**
     * Both overloads drop the message when no Handler is set; the Bundle form also drops it when
     * data is null.
     */
    private void sendMessage(int msgId) {
        if (mMessageHandler != null) {
            Message msg = Message.obtain(mMessageHandler, msgId);
            msg.sendToTarget();
        }
    }

    private void sendMessage(int msgId, Bundle data) {
        if (mMessageHandler != null && data != null) {
            Message msg = Message.obtain(mMessageHandler, msgId);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    /**
     * Skips the message when state equals the stored one, but stores a new state even with no
     * Handler, so a Handler set later gets no message for it.
     */
    void sendServiceStateMsg(int state) {
        if (mServiceState != state) {
            mServiceState = state;
            if (mMessageHandler != null) {
                Bundle data = new Bundle();
                data.putInt(VmsMessage.KEY_APPSVC_STATE, state);
                Message msg = Message.obtain(mMessageHandler, VmsMessage.MSG_UPDATE_SVCSTATE);
                msg.setData(data);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Does nothing for a repeated state. Example: UPREV_ALREADY_APPLIED (10) clears the resource
     * id, tells the client, clears the shared diagnostic text, starts a new DiagCommThread and
     * drops the upload thread; UPREV_ERR_CHECKSUM (-2) clears the id and drops the thread but
     * starts no diagnostic run.
     */
    void sendUprevStateMsg(int state) {
        Log.d(TAG, "sendUprevStateMsg");
        if (mUprevState != state) {
            mUprevState = state;

            // Results 5 to 13 and errors -6 to -1 clear the resource id, so a later upload needs a
            // new diagnostic check to choose a file; -11 to -13 keep it.
            if ((mUprevState >= UPREV_DONE && mUprevState <= UPREV_MISSING_COMPONENT) ||
                    (mUprevState >= UPREV_ERR_ENCRYPTION && mUprevState <= UPREV_ERR_CANNOT_OPEN_OUTPUT)){
                mUprevFileResId = 0;
            }

            if (mMessageHandler != null) {
                Bundle data = new Bundle();
                data.putInt(VmsMessage.KEY_UPREV_STATE, state);
                Message msg = Message.obtain(mMessageHandler, VmsMessage.MSG_UPDATE_UPREVSTATE);
                msg.setData(data);
                msg.sendToTarget();
            }

            //restart diag if UPREV_DONE
            if (mUprevState >= UPREV_DONE || mUprevState < 0) {
                // The old diagnostic thread is cancelled and given 100 ms before a new one opens
                // its socket to re-read the device after the result.
                if (mUprevState >= UPREV_DONE) {
                    mShouldDoUprev = false;
                    Global.mReceiverDiagStr = "";
                    if (mDiagCommThread != null) {
                        mDiagCommThread.cancelDiagCommThread();
                        Log.d(TAG, "sendUprevStateMsg Cancel");
                        pause(100);
                    }

                    mDiagCommThread = new DiagCommThread();
                    mDiagCommThread.start();
                }

                // When called from the upload thread itself, this closes that thread's own
                // streams; every such call comes after its last read.
                if (mUprevVmsThread != null) {
                    mUprevVmsThread.cancel();
                    mUprevVmsThread = null;
                }
            }
        }
    }

    /**
     * An interrupt is only logged, so the sleep ends early and the caller carries on.
     */
    void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Log.e(TAG, "pause " + e.toString());
        }
    }


    /**
     * The lower-cased string is what generateResponse copies into the hashed buffer; null is
     * logged and returned when the platform reports no MAC.
     */
    String getWifiMacAddress() {
        WifiManager wifiManager = (WifiManager) this.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String ret = wInfo.getMacAddress();
        if (ret != null) {
            ret = ret.toLowerCase();
        }
        else {
            Log.e(TAG, "WifiMacAddress is null");
        }

        return ret;
    }

    /**
     * Returns whether the embedded update applies to the device described by diagnosticString, and
     * as a side effect chooses mUprevFileResId and unitDetected; mShouldDoUprev is reset first, so
     * every early exit returns false.
     */
    boolean shouldDoUprevOnResUprevFile(String diagnosticString){


        Log.d(TAG, "shouldDoUprevOnResUprevFile string = "+ diagnosticString);

        String diagLv = "";
        String diagPs = "";
        String diagMd = "";
        String diagSv = "";

        mShouldDoUprev = false;

        MSeriesResUprevFileData mSeriesRes = new MSeriesResUprevFileData();
        ISeriesResUprevFileData iSeriesRes = new ISeriesResUprevFileData();
        BaseResUprevFileData baseResUprevFileData = new BaseResUprevFileData();

        // With both series set to UPREV_TYPE_NONE there is nothing to compare and false is
        // returned.
        if ( (mSeriesRes.getmUprevFileParams().getmUprevType() != BaseResUprevFileData.UPREV_TYPE_NONE) ||
                (iSeriesRes.getmUprevFileParams().getmUprevType() != BaseResUprevFileData.UPREV_TYPE_NONE) ) {
            Map<String, String> diagMap = Global.splitToMap(diagnosticString, "\n", ":");
            if (diagMap != null) {

                Log.d(TAG, "diagMap not null");

                diagLv = diagMap.get(mDiagLevelKey);
                diagPs = diagMap.get(mDiagPatchesKey);
                diagMd = diagMap.get(mDiagModelKey);
                diagSv = diagMap.get(mDiagSoftVerKey);

                // Missing keys become empty strings, so the later contains and matches calls never
                // receive null.
                if (diagLv == null) {
                    diagLv = "";
                }
                if (diagPs == null) {
                    diagPs = "";
                }
                if (diagMd == null) {
                    diagMd = "";
                }
                if (diagSv == null) {
                    diagSv = "";
                }

                Log.d(TAG, "diagLv = "+diagLv);
                Log.d(TAG, "diagPs = "+diagPs);
                Log.d(TAG, "diagMd = "+diagMd);
                Log.d(TAG, "diagSv = "+diagSv);


                // contains with an empty diagMd is always true, so a text without the model key
                // selects the M-series branch.
                if (mSeriesRes.getmUprevFileParams().getmModel().contains(diagMd)) {


                    baseResUprevFileData.setNewUprevFileParams(mSeriesRes.getmUprevFileParams());

                    baseResUprevFileData.setUprevType("MSeries");
                    
                    String uprevFileName = baseResUprevFileData.getNewUprevFileParams().getmUprevFilename();
                    mUprevFileResId =  getResources().getIdentifier(uprevFileName, "raw", getApplication().getPackageName());
                    unitDetected = "mSeries";

                    Log.d(TAG, "Found MSeries");
                }
                else if (iSeriesRes.getmUprevFileParams().getmModel().contains(diagMd)) {


                    baseResUprevFileData.setNewUprevFileParams(iSeriesRes.getmUprevFileParams());
                    baseResUprevFileData.setUprevType("ISeries");

                    String uprevFileName = baseResUprevFileData.getNewUprevFileParams().getmUprevFilename();
                    mUprevFileResId =  getResources().getIdentifier(uprevFileName, "raw", getApplication().getPackageName());
                    unitDetected = "iSeries";

                    Log.d(TAG, "Found ISeries");
                }

                // Any outcome other than the M-series branch, no match included, goes to the else
                // branch, which first checks mUprevFileResId.
                if("MSeries".equals(baseResUprevFileData.getUprevType())) {

                    // Only UPREV_TYPE_UPDATE parameters are compared; any other type leaves
                    // mShouldDoUprev false.
                    if (baseResUprevFileData.getNewUprevFileParams().mUprevType == BaseResUprevFileData.UPREV_TYPE_UPDATE) {
                        boolean ndrModel = false;
                        boolean uprevLevel = false;
                        boolean softwareVersion = false;
                        boolean patchString = false;

                        // An empty model or level parameter leaves its flag false, which alone
                        // blocks the upload.
                        if (!baseResUprevFileData.getNewUprevFileParams().mModel.isEmpty()) {
                            if (baseResUprevFileData.getNewUprevFileParams().mModel.contains(diagMd)) {
                                ndrModel = true;
                            }
                        }

                        if (!baseResUprevFileData.getNewUprevFileParams().mUprevLevel.isEmpty()) {
                            if (baseResUprevFileData.getNewUprevFileParams().mUprevLevel.contains(diagLv)) {
                                uprevLevel = true;
                            }
                        }

                        if (!baseResUprevFileData.getNewUprevFileParams().mUprevSoftwareVersion.isEmpty()) {
                            // Both parameters hold two entries split on ';': the file names delta
                            // then complete, and two version strings. Example: "a;b" gives delta
                            // "a" and complete "b".
                            String[] mSeriesMultipleFiles = baseResUprevFileData.getNewUprevFileParams().mUprevFilename.split(";");
                            String mSeriesDeltaFileName = mSeriesMultipleFiles[0];

                            String mSeriesCompleteFileName = mSeriesMultipleFiles[1];
                            String[] mSeriesMultipleSoftwareVersion = baseResUprevFileData.getNewUprevFileParams().mUprevSoftwareVersion.split(";");
                            String version1Str = mSeriesMultipleSoftwareVersion[0];
                            String version2Str = mSeriesMultipleSoftwareVersion[1];
                            // Removing "V2." leaves the digits for Long.valueOf. Example:
                            // "V2.201906010000" becomes 201906010000.
                            String diagSvTrimmed = diagSv.replace("V2.","");

                            Log.d(TAG, "mSeriesDeltaFileName = " + mSeriesDeltaFileName);
                            Log.d(TAG, "mSeriesCompleteFileName = " + mSeriesCompleteFileName);

                            Log.d(TAG, "version1Str = " + version1Str);
                            Log.d(TAG, "version2Str = " + version2Str);

                            // Long.valueOf throws NumberFormatException for a non-numeric
                            // remainder; the exception leaves this method and, in DiagCommThread,
                            // lands in the catch that sets DIAG_COMM_ERR.
                            Log.d(TAG, "diagSvTrimmed = " + Long.valueOf(diagSvTrimmed));

                            // matches uses diagSv as a regular expression that must cover the
                            // whole listed version; if either listed version matches,
                            // softwareVersion stays false and no upload is chosen.
                            if (!version1Str.matches(diagSv) && !version2Str.matches(diagSv)) {

                                // Three outcomes for the trimmed number: from 201905091117 up to
                                // but not including 202202151308 picks the delta file, anything at
                                // or above 202202151308 reaches the second test and gets none, and
                                // below 201905091117 picks the complete file. Example:
                                // 201906010000 picks delta; 202301010000 gives false.
                                if ((Long.valueOf(diagSvTrimmed) >= 201905091117L) && (Long.valueOf(diagSvTrimmed) < 202202151308L)){
                                    // versions in range get the delta uprev file

                                    mUprevFileResId = getResources().getIdentifier(mSeriesDeltaFileName, "raw", getApplication().getPackageName());
                                    Log.d(TAG, "mSeries mUprevFileResId = " + mUprevFileResId);
                                    Log.d(TAG, "mSeries mUprevFileResId filename  = " + mSeriesDeltaFileName);

                                    softwareVersion = true;

                                } else if (Long.valueOf(diagSvTrimmed) >= 201905091117L ) {
                                    // newer versions need no uprev

                                    softwareVersion = false;

                                } else {
                                    // older versions get the complete uprev file

                                    mUprevFileResId = getResources().getIdentifier(mSeriesCompleteFileName, "raw", getApplication().getPackageName());
                                    Log.d(TAG, "mSeries mUprevFileResId = " + mUprevFileResId);
                                    Log.d(TAG, "mSeries mUprevFileResId filename  = " + mSeriesCompleteFileName);
                                    softwareVersion = true;

                                }
                            }

                            Log.d(TAG, "mSeries ndrModel = " + ndrModel);
                            Log.d(TAG, "mSeries uprevLevel = " + uprevLevel);
                            Log.d(TAG, "mSeries patchString = " + patchString);
                            Log.d(TAG, "mSeries softwareVersion = " + softwareVersion);
                        }

                        // No patch check for the M-series; model, level and version must all pass.
                        if (ndrModel && uprevLevel && softwareVersion) {
                            mShouldDoUprev = true;
                        } else {
                            mShouldDoUprev = false;
                        }
                        Log.d(TAG, "mSeries mShouldDoUprev = " + mShouldDoUprev);
                    }

                }else{

                    // A resource id of 0 or less, whether from no series match or no raw file,
                    // means no upload.
                    if (mUprevFileResId <= 0) {

                        Log.d(TAG, "NO iSeries embedded resource id="+ mUprevFileResId);
                        return mShouldDoUprev;

                    } else {

                        Log.d(TAG,"ELSE I-SERIRES");
                        Log.d(TAG,"ELSE I-SERIRES = "+baseResUprevFileData.getNewUprevFileParams().mUprevType);
                      if (baseResUprevFileData.getNewUprevFileParams().mUprevType == BaseResUprevFileData.UPREV_TYPE_UPDATE) {
                            // Latest patch value parsed from the Patches field, or empty when no
                            // token parses.
                            String currentVersionFromPatch = getCurrentVersionFromPatch(diagPs);

                            boolean ndrModel = false;
                            boolean softwareVersion = false;
                            boolean uprevLevel = false;
                            boolean patchString = false;
                            boolean problemAddressed = false;
                            Log.d(TAG,"Execute check for ISERIRES");

                            if (!baseResUprevFileData.getNewUprevFileParams().mModel.isEmpty()) {

                                Log.d(TAG,"I SERIES diag model not empty");

                                    if (baseResUprevFileData.getNewUprevFileParams().mModel.contains(diagMd)) {
                                        Log.d(TAG,"I SERIES diag model is same");
                                        ndrModel = true;
                                    }


                            }

                            if (!baseResUprevFileData.getNewUprevFileParams().mUprevSoftwareVersion.isEmpty()) {

                                Log.d(TAG,"I SERIES diag software version not empty");

                                 // Unlike the M-series branch, the I-series needs diagSv, used as
                                 // a whole-string regular expression, to match the single listed
                                 // version.
                                 if (baseResUprevFileData.getNewUprevFileParams().mUprevSoftwareVersion.matches(diagSv)) {
                                    Log.d(TAG,"I SERIES diag software version matches the diag");
                                    softwareVersion = true;
                                }
                            }

                            if (!baseResUprevFileData.getNewUprevFileParams().mUprevLevel.isEmpty()) {

                                Log.d(TAG,"I SERIES uprev level not empty");

                                // The level also goes through matches here, whereas the M-series
                                // branch only needed contains.
                                if (baseResUprevFileData.getNewUprevFileParams().mUprevLevel.matches(diagLv)) {
                                    Log.d(TAG,"I SERIES uprev level matches the diag");
                                    uprevLevel = true;
                                }

                            }

                            // patchString needs the old-patch text present in diagPs and the
                            // new-patch text absent; problemAddressed needs no parsed patch value
                            // or one below 202202021231. Example: diagPs "X Y" with old patch "X",
                            // new patch "Z" and no token long enough to parse sets both flags
                            // true. An empty old-patch parameter leaves both false.
                            if (!baseResUprevFileData.getNewUprevFileParams().mOldPatches.isEmpty()) {

                                Log.d(TAG,"I SERIES oldpatches  not empty");

                                if (diagPs.contains(baseResUprevFileData.getNewUprevFileParams().mOldPatches)) {
                                    Log.d(TAG,"I SERIES oldpatches  contain wifi patches");

                                    if(!diagPs.contains(baseResUprevFileData.getNewUprevFileParams().mUprevPatches)){
                                        Log.d(TAG,"I SERIES doesnt containt 202202021231");

                                        patchString = true;
                                    }
                                }

                                Log.d(TAG,"I Series current version = "+currentVersionFromPatch);
                                // The empty check short-circuits, so Long.valueOf only sees the
                                // digits produced by a date pattern.
                                if (currentVersionFromPatch.isEmpty() || Long.valueOf(currentVersionFromPatch) < 202202021231L) {

                                    problemAddressed = true;
                                }

                            }

                            Log.d(TAG,"I SERIES ndrModel = " + ndrModel);
                            Log.d(TAG,"I SERIES uprevLevel = " + uprevLevel);
                            Log.d(TAG,"I SERIES patchString = " + patchString);
                            Log.d(TAG,"I SERIES softwareVersion = " + softwareVersion);


                            // All five flags must hold for the I-series upload.
                            if(ndrModel && uprevLevel && patchString && softwareVersion && problemAddressed) {
                                Log.d(TAG,"I SERIES mShouldDoUprev true ");


                                mShouldDoUprev = true;
                            }
                            else {
                                Log.d(TAG,"I SERIES mShouldDoUprev false ");


                                mShouldDoUprev = false;
                            }

                        }
                    }
                }
            } else {
                Log.v("DEN", "9010 output diag is null");
            }
        }else{
            Log.d(TAG, "uprev type is UPREV_TYPE_NONE");
        }

        return mShouldDoUprev;
    }

    /**
     * While an upload is UPREV_ONGOING this method does nothing; otherwise it cancels any old
     * thread, waits 500 ms on the calling thread and starts a new one.
     */
    void restartUprevVMSThread() {
        Log.d(TAG, "restartUprevVMSThread");
        if (mUprevState != UPREV_ONGOING) {
            if (mUprevVmsThread != null) {
                mUprevVmsThread.cancel();
                Log.d(TAG, "restartUprevVMSThread Cancel");
            }
            pause(500);
            mUprevVmsThread = new UprevVmsThread();
            mUprevVmsThread.start();
        }
    }

    /**
     * Sends an HTTP GET to the diagnostic address, reads the whole body, parses it as XML and
     * returns the text of the first accessId element. Any failure returns null, including a
     * missing element, where item(0) is null and getTextContent throws.
     */
    private static String getAccessIdWebCallApi() {
        Log.d(TAG, "getAccessIdWebCallApi");
        BufferedReader in = null;
        String data = null;

        try {
            HttpURLConnection con = (HttpURLConnection) new URL("http://" + Global.mDiagIpAddr + "/cgi/authenticator?KEY=ndr").openConnection();
            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer("");
            String l = "";

            while ((l = in.readLine()) != null) {
                sb.append(l + "\n");
            }

            // The reader is closed here and again in finally; closing a BufferedReader twice has
            // no further effect.
            in.close();

            data = sb.toString();

            InputSource source = new InputSource(new StringReader(data));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(source);

            NodeList nodes = document.getElementsByTagName("accessId");

            data = nodes.item(0).getTextContent();

            return data;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Same HTTP and XML steps as getAccessIdWebCallApi, with the access id appended to the query;
     * returns the text of the first sdcdiag element, or null on any failure.
     */
    private static String getNewDiagOutput(String accessId) {

        Log.d(TAG, "getNewDiagOutput = " + accessId);
        String webCallUrl = "http://" + Global.mDiagIpAddr + "/cgi/diagnostics?accessId=";

        String url = webCallUrl + accessId;

        BufferedReader in = null;
        String data = null;

        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer("");
            String l = "";

            while ((l = in.readLine()) != null) {
                sb.append(l + "\n");
            }

            in.close();

            data = sb.toString();

            InputSource source = new InputSource(new StringReader(data));

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(source);

            NodeList nodes = document.getElementsByTagName("sdcdiag");

            data = nodes.item(0).getTextContent();

            return data;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Returns the text unchanged when all four keys appear anywhere in it, otherwise the web-call
     * result; a null argument throws at contains.
     */
    private static String checkDiagIfComplete(String diagnosticString) {

        Log.d(TAG, "checkDiagIfComplete = "+diagnosticString);

        if(diagnosticString.contains(mDiagLevelKey) && diagnosticString.contains(mDiagPatchesKey) && diagnosticString.contains(mDiagModelKey) && diagnosticString.contains(mDiagSoftVerKey)) {
            return diagnosticString;
        }

        Log.d(TAG, "checkDiagIfComplete is missing information");
        return getDiagnosticThruWebCall();
    }

    /**
     * Returns an empty string when no access id was obtained, but null when the second call fails.
     */
    private static String getDiagnosticThruWebCall(){

        Log.d(TAG, "getDiagnosticThruWebCall");
        String accessId = getAccessIdWebCallApi();

        Log.v("DEN","accessId = "+accessId);

        if ( (accessId == null) || (accessId.isEmpty()) ) {

            return "";
        }
        else {

            return getNewDiagOutput(accessId);
        }
    }


    /**
     * Scans the space-separated patch tokens and keeps the last one that parses with any of three
     * date patterns, reformatted in that pattern; returns an empty string when none parse.
     */
    private String getCurrentVersionFromPatch(String diagnosticString){

        Log.d(TAG, "getCurrentVersionFromPatch = "+diagnosticString);

        String resultDate = "";
        String[] patches = diagnosticString.split(" ");

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMddHHmm");
        SimpleDateFormat formatter3 = new SimpleDateFormat("yyyyMMdd");

        for (String patch : patches) {

            Log.d(TAG, "patches elements = "+patch);

            String trimmedPatch = patch;

            if(patch.startsWith("SE")){
                Log.d(TAG, "SE found elements = ");
                // replace drops every "SE" in the token, not only the leading one.
                trimmedPatch = patch.replace("SE","");
            }

            // Tokens shorter than ten characters or not ending in a digit are skipped before any
            // parsing.
            if ( (trimmedPatch.length() >= 10) && (Character.isDigit(trimmedPatch.charAt(trimmedPatch.length() - 1))) )
            {

                // Patterns are tried from longest to shortest; the first that parses sets
                // resultDate, and a later token that parses overwrites it.
                try{
                    Date date = formatter.parse(trimmedPatch);
                    resultDate = formatter.format(date);
                    Log.d(TAG, "1st formatter = "+resultDate);
                }catch(Exception e) {

                    try{
                        Date date = formatter2.parse(trimmedPatch);
                        resultDate = formatter2.format(date);
                        Log.d(TAG, "2nd formatter = "+resultDate);
                    }catch(Exception ec) {

                        try{
                            Date date = formatter3.parse(trimmedPatch);
                            resultDate = formatter3.format(date);
                            Log.d(TAG, "3nd formatter = "+resultDate);
                        }catch(Exception ec3) {

                            Log.d(TAG, "3 error date parsing = "+ec3.getLocalizedMessage());

                        }

                    }

                }
            }else{
                Log.d(TAG, "does not end with number look = "+patch);

                Log.d(TAG, "less than 10 characters look = "+patch);
            }

        }

        return resultDate;
    }


    /**
     * One diagnostic read: wait for Wi-Fi, open the diagnostic socket, collect the text or fall
     * back to HTTP, publish it and maybe start an upload; it cancels itself at the end, so each
     * instance runs once.
     */
    class DiagCommThread extends Thread
    {
        private Socket mConSocket;
        private DataInputStream mInputStream;
        private OutputStream mOutputStream;
        private boolean mCancelled = false;

        @Override
        public void run() {
            Log.d(TAG, "DiagCommThread running");
            // Does nothing when the app is invalid or the thread was cancelled before run started.
            if (mAppValid && mCancelled == false) {
                mDiagCommState = DIAG_COMM_ONGOING;

                // Polls Wi-Fi once per second; a cancel during the wait returns with
                // DIAG_COMM_IDLE.
                while (!VmsApplication.getInstance().isWifiConnected()) {
                    pause(1000);
                    if (mCancelled) {
                        mDiagCommState = DIAG_COMM_IDLE;
                        return;
                    }
                }

                try {
                    mConSocket = new Socket(Global.mDiagIpAddr, Global.mDiagPort);
                    mOutputStream = mConSocket.getOutputStream();
                    mInputStream = new DataInputStream(mConSocket.getInputStream());

                    String diagStr = "";

                    Log.d(TAG, "first mInputStream.available() = " + mInputStream.available());

                    // Gives the device 2 s to start sending; if nothing is buffered by then, the
                    // HTTP calls supply the text.
                    pause(2000);

                    Log.d(TAG, "after pause = " + mInputStream.available());

                    if (mInputStream.available() <= 0) { //DIAGNOSTIC 9010 is EMPTY

                        diagStr = getDiagnosticThruWebCall();
                        Global.mReceiverDiagStr = diagStr;
                    }
                    else {
                        while (mInputStream.available() <= 0) {
                            if (mCancelled) {
                                Log.d(TAG, " cancelled inputStream");

                                mDiagCommState = DIAG_COMM_IDLE;
                                return;
                            }
                            pause(500);
                        }

                        byte[] buf;
                        // Reads while bytes are buffered, up to 2048 per read with 300 ms between
                        // reads; the loop ends when a pause finds nothing buffered, so the text is
                        // whatever arrived without a longer gap.
                        while (mInputStream.available() > 0) {
                            Log.d(TAG, "reading inputStream");
                            if (mCancelled) {
                                mDiagCommState = DIAG_COMM_IDLE;

                                Log.d(TAG, " cancelled inputStream");

                                return;
                            }
                            buf = new byte[2048];
                            Arrays.fill(buf, (byte) 0);
                            int len = mInputStream.read(buf);
                            if (len > 0) {
                                try {
                                    Log.d(TAG, "reading inputStream TRY");

                                    // Each chunk is decoded with the platform default charset and
                                    // appended.
                                    diagStr = diagStr + new String(buf, 0, len);

                                    Log.d(TAG, "reading inputStream diagStr = "+diagStr);

                                }catch (Exception e) {

                                    Log.e(TAG, "Diag error retrieving " + e.toString());

                                }
                            }
                            pause(300);
                        }
                    }

                    // An incomplete text is replaced by the HTTP result, so text that already came
                    // from HTTP and lacks a key causes both calls to run a second time.
                    diagStr = checkDiagIfComplete(diagStr);
                    Global.mReceiverDiagStr = diagStr;

                    if (diagStr != null && !diagStr.isEmpty()) {
                        Log.d(TAG, "diag null and empty checker");
                        mDiagCommState = DIAG_COMM_DONE;

                        Global.mReceiverDiagStr = diagStr;
                        // Model substrings set unitDetected; a text with none of them keeps the
                        // earlier value, and shouldDoUprevOnResUprevFile may overwrite it.
                        if(diagStr.contains("ISI-1600"))
                        {
                            unitDetected = "mSeries";
                        }

                        else if(diagStr.contains("SM1000"))
                        {
                            unitDetected = "iSeries";
                        }

                        else if(diagStr.contains("SM1500"))
                        {
                            unitDetected = "iSeries";
                        }


                        // The client is told DIAG_COMM_DONE before the upload check, so an
                        // exception in that check leaves the message sent while the state becomes
                        // DIAG_COMM_ERR.
                        if (mMessageHandler != null) {
                            Log.d(TAG, "mMessageHandler != null");
                            Bundle data = new Bundle();
                            data.putInt(VmsMessage.KEY_DIAG_STATE, DIAG_COMM_DONE);
                            Message msg = Message.obtain(mMessageHandler, VmsMessage.MSG_UPDATE_DIAGSTATE);
                            msg.setData(data);
                            msg.sendToTarget();
                        }
                        if (shouldDoUprevOnResUprevFile(diagStr)) {
                            Log.d(TAG, "START UPREVMSTHREAD");
                            Log.d(TAG, "shouldDoUprevOnResUprevFile(diagStr)");
                            // A thread left from an earlier run is replaced through
                            // restartUprevVMSThread; for example, one that ended with
                            // UPREV_NOUPREV (2) stays referenced because that state is below
                            // UPREV_DONE.
                            if (mUprevVmsThread == null) {
                                Log.d(TAG, "mUprevVmsThread == null");
                                mUprevVmsThread = new UprevVmsThread();
                                mUprevVmsThread.start();
                            }else
                            {
                                Log.d(TAG, "mUprevVmsThread IS NOT NULL");
                                restartUprevVMSThread();
                            }
                        }

                    } else {
                        mDiagCommState = DIAG_COMM_ERR;
                    }

                } catch (Exception e) {
                    String log = " error getting diagnostic string=" + e.getMessage();

                    Log.d(TAG, log);

                    mDiagCommState = DIAG_COMM_ERR;
                }
                // Every path that reaches here closes the socket; cancel then resets DIAG_COMM_ERR
                // to DIAG_COMM_IDLE and clears the shared text, while DIAG_COMM_DONE keeps both.
                cancelDiagCommThread();
                Log.d(TAG, "DiagCommThread cancel");
            }
        }

        /**
         * Runs at most once per instance: it sets the flag that the polling loops check, then
         * closes input, output and socket, logging and ignoring close errors.
         */
        void cancelDiagCommThread() {
            Log.d(TAG, "UprevVmsThread Cancelled 1");

            if (mCancelled) {
                return;
            }

            mCancelled = true;
            if (mDiagCommState != DIAG_COMM_DONE) {
                Global.mReceiverDiagStr = "";
                mDiagCommState = DIAG_COMM_IDLE;
            }

            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (Exception e) {

                    Log.e(TAG, "Diag 2 " + e.toString());

                }
                mInputStream = null;
            }

            if (mOutputStream != null) {
                try {
                    mOutputStream.close();
                } catch (Exception e) {

                    Log.e(TAG, "Diag 3 " + e.toString());

                }
                mOutputStream = null;
            }

            if (mConSocket != null) {
                try {
                    mConSocket.close();
                } catch (Exception e) {

                    Log.e(TAG, "Diag 4 " + e.toString());

                }
                mConSocket = null;
            }
        }
    }

    /**
     * One upload: open the update source, connect to the Wi-Fi gateway on the uprev port, send a
     * 19-byte header, stream the rest unless the device has already replied, then turn the 4-byte
     * reply into an uprev state.
     */
    class UprevVmsThread extends Thread {
        private static final int HEADER_LEN = 19;
        private InputStream mUprevFileInputStream;
        private Socket mConSocket;
        private DataInputStream mInputStream;
        private OutputStream mOutputStream;
        private boolean mCancelled = false;

        @Override
        public void run() {
            Log.d(TAG, "UprevVmsThread running");
            // Progress restarts at 0, and the client sees UPREV_PREPARING before the Wi-Fi wait.
            if (mAppValid && mCancelled == false) {
                mUploadedPercentage = 0;
                sendUprevStateMsg(UPREV_PREPARING);

                while (!VmsApplication.getInstance().isWifiConnected()) {
                    pause(1000);
                    if (mCancelled) {
                        sendUprevStateMsg(UPREV_IDLE);

                        return;
                    }
                }
                Log.d(TAG, "UNIT DETECTED VALUE IS =  "+unitDetected);
                long totalLen = 0;
                try {
                    File uprevFile;

                    // A path from doUprev takes precedence over the embedded resource; a missing
                    // or empty file ends as UPREV_NOUPREV.
                    if (mUprevFilename != null && !mUprevFilename.isEmpty()) {
                        Log.d(TAG, "check uprev is filename");

                        uprevFile = new File(mUprevFilename);
                        try {
                            totalLen = uprevFile.length();
                            // File.length returns 0 for a file that does not exist, so a bad path
                            // usually ends here rather than in FileNotFoundException.
                            if (totalLen <= 0) { //length
                                sendUprevStateMsg(UPREV_NOUPREV);

                                return;
                            }
                            mUprevFileInputStream = new FileInputStream(uprevFile);
                        } catch (FileNotFoundException ex) {

                            Log.e(TAG, "Uprev 1 " + ex.toString());

                            sendUprevStateMsg(UPREV_NOUPREV);

                            return;
                        }
                    }
                    else {

                        if (mUprevFileResId <= 0) {
                            sendUprevStateMsg(UPREV_NOUPREV);

                            return;
                        }

                        Log.d(TAG, "check uprev is file resource id from app");
                        try {
                            // The descriptor is opened only to read the length and is closed
                            // again; the stream that is sent comes from openRawResource.
                            AssetFileDescriptor fd = getResources().openRawResourceFd(mUprevFileResId);
                            if (fd != null) {
                                totalLen = fd.getLength();
                                fd.close();
                                if (totalLen <= 0) {
                                    sendUprevStateMsg(UPREV_NOUPREV);

                                    return;
                                }
                            }

                            mUprevFileInputStream = getResources().openRawResource(mUprevFileResId);
                        } catch (Exception ex) {

                            Log.e(TAG, "Uprev 2 " + ex.toString());

                            sendUprevStateMsg(UPREV_NOUPREV);

                            return;
                        }
                    }
                } catch (Resources.NotFoundException e) {
                    sendUprevStateMsg(UPREV_ERR_FILEOPEN);

                    return;
                }
                try {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    int ip = wm.getDhcpInfo().gateway;
                    // The DHCP gateway is an int with the first octet in the low byte. Example:
                    // 0x0101A8C0 gives 192.168.1.1.
                    String dvrIpAddr = String.format( "%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                    Log.d(TAG, "Uprev gateway ip: " + dvrIpAddr);

                    mConSocket = new Socket(dvrIpAddr, Global.mUprevPort);
                    mOutputStream = mConSocket.getOutputStream();
                    mInputStream = new DataInputStream(mConSocket.getInputStream());
                    // UPREV_ONGOING is sent only after the socket connects, and while it holds,
                    // restartUprevVMSThread will not restart the upload.
                    sendUprevStateMsg(UPREV_ONGOING);

                    byte[] buf = new byte[HEADER_LEN];
                    byte[] results = new byte[4];
                    Arrays.fill(results, (byte) 0);

                    // The header is sent only when one read returns all 19 bytes; after a shorter
                    // read nothing is sent, and the body continues from where that read stopped.
                    if (HEADER_LEN == mUprevFileInputStream.read(buf)) {
                        mOutputStream.write(buf, 0, HEADER_LEN);
                        mOutputStream.flush();
                    }

                    // If the device answers the header within about 500 ms, its 4-byte reply is
                    // read directly and the body is not sent.
                    if (mInputStream.available() <= 0) {
                        pause(500);
                    }

                    if (mInputStream.available() <= 0) {
                        buf = new byte[Global.mBufSizeForLoadUpdate];
                        Arrays.fill(buf, (byte) 0);

                        // The length comes from mUprevFilename; for a raw resource that name is
                        // empty and File.length gives 0, so every chunk gets the 100 ms pause.
                        File uprevFile = new File(mUprevFilename);
                        long uprevFileLength = uprevFile.length();

                        int len;
                        long totalLenWritten = 0;
                        while ( (len = mUprevFileInputStream.read(buf)) != -1 ) {
                            mOutputStream.write(buf, 0, len);
                            totalLenWritten += len;
                            // Bytes written over the length measured earlier. Example: 512 of 2048
                            // bytes gives 25.
                            mUploadedPercentage = (int)(totalLenWritten * 100 / totalLen);
                            // Files under 10,240,000 bytes get a 100 ms pause after each chunk.
                            if (uprevFileLength < (10 * 1024 * 1000))
                            {
                                //smaller file
                                pause(100);
                            }

                            // A cancel mid-transfer returns without any state message from this
                            // thread.
                            if (mCancelled) {
                                return;
                            }
                            // Sent for every chunk from 99% on, but sendUprevStateMsg passes only
                            // the first.
                            if (mUploadedPercentage >= 99) {
                                sendUprevStateMsg(UPREV_WAIT_RESULT);
                            }
                        }

                        mOutputStream.flush();

                        // Waits through up to 61 one-second polls for the reply, then reports
                        // UPREV_ERR_OTHER.
                        int nWaitSec = 0;
                        while (mInputStream.available() <= 0) {
                            pause(1000);
                            nWaitSec++;
                            if (mCancelled) {
                                return;
                            }

                            if (nWaitSec > 60) {
                                sendUprevStateMsg(UPREV_ERR_OTHER);

                                return;
                            }
                        }

                        if (mInputStream.available() > 0) {
                            // readFully blocks until all four bytes arrive, even if fewer were
                            // buffered.
                            mInputStream.readFully(results);
                        }
                    }
                    else {
                        mInputStream.readFully(results);
                    }

                    // The reply is one big-endian int. Example: bytes 00 00 00 02 give 2, mapped
                    // to UPREV_ALREADY_APPLIED; FF FF FF FE give -2, kept as -2, the value of
                    // UPREV_ERR_CHECKSUM.
                    ByteBuffer bb = ByteBuffer.wrap(results);
                    bb.rewind();
                    bb.order(ByteOrder.BIG_ENDIAN);
                    int statusRet = bb.getInt();

                    // A non-negative status outside 0 to 5 keeps the current state, so the
                    // following send is a repeat and sends nothing.
                    int newUprevState = mUprevState;
                    if (statusRet >= 0) {
                        switch (statusRet) {
                            case 0:
                                newUprevState = UPREV_DONE;
                                break;
                            case 1:
                                newUprevState = UPREV_INCORRECT_MODEL;
                                break;
                            case 2:
                                newUprevState = UPREV_ALREADY_APPLIED;
                                break;
                            case 4:
                                newUprevState = UPREV_ALREADY_APPLIED;
                                break;
                            case 5:
                                newUprevState = UPREV_ALREADY_REMOVED;
                                break;
                            case 3:
                                newUprevState = UPREV_MISSING_COMPONENT;
                                break;
                        }
                    }
                    else {
                        newUprevState = statusRet;
                    }

                    sendUprevStateMsg(newUprevState);

                } catch (Exception e) {

                    // Any stream failure, including one caused by cancel closing the streams from
                    // another thread, reports UPREV_ERR_SOCKET.
                    Log.d(TAG, "uprev ex " + e.toString());

                    sendUprevStateMsg(UPREV_ERR_SOCKET);
                }
            }
        }


        /**
         * Runs at most once; it closes the source stream, then the socket streams and the socket,
         * so a blocked read or write in run fails with an exception.
         */
        void cancel() {
            Log.d(TAG, "UprevVmsThread Cancelled");

            if (mCancelled) {
                return;
            }
            mCancelled = true;

            if (mUprevFileInputStream != null) {
                try {
                    mUprevFileInputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Uprev 2 " + e.toString());
                }
                mUprevFileInputStream = null;
            }

            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Uprev 3 " + e.toString());
                }
                mInputStream = null;
            }

            if (mOutputStream != null) {
                try {
                    mOutputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Uprev 4 " + e.toString());
                }
                mOutputStream = null;
            }

            if (mConSocket != null) {
                try {
                    mConSocket.close();
                } catch (Exception e) {
                    Log.e(TAG, "Uprev 5 " + e.toString());
                }
                mConSocket = null;
            }
        }
    }

    /**
     * Serves connections from the application's server socket one at a time: each gets one nonce
     * and one digest, then the socket is closed and the loop waits about five seconds before
     * accepting again.
     */
    class AuthenticationThread extends Thread {
        /**
         * 16-byte nonce in; the hashed buffer is 41 bytes: the 8-byte prefix, the nonce and a
         * 17-character MAC such as aa:bb:cc:dd:ee:ff.
         */
        private static final int INPUT_LEN = 16;
        private static final int OUTPUT_LEN = 41;
        private Socket mConSocket;
        private DataInputStream mInputStream;
        private OutputStream mOutputStream;
        private boolean mCancelled = false;

        @Override
        public void run() {
            Log.d(TAG, "AuthenticationThread running");
            sendServiceStateMsg(SERVICE_STATE_START_CONNECTING);

            // Each pass rechecks validity, Wi-Fi and the reconnect flag before accepting; a
            // pending reconnect is reported and the pass restarts after 500 ms.
            while (!mCancelled) {
                if (!mAppValid) {
                    sendServiceStateMsg(SERVICE_STATE_APP_INVALID);
                    return;
                }

                if (!VmsApplication.getInstance().isWifiConnected()) {
                    pause(1000);
                    continue;
                }

                if (mShouldReconnect) {
                    mShouldReconnect = false;
                    sendServiceStateMsg(SERVICE_STATE_START_RECONNECTING);
                    pause(500);
                    continue;
                }

                // CONNECTING is sent only when not already connected, so an established link is
                // not reported again on every pass.
                if (mServiceState != SERVICE_STATE_CONNECTED) {
                    sendServiceStateMsg(SERVICE_STATE_CONNECTING);
                }

                try {
                    // accept blocks until the device connects; an exception from accept or the
                    // stream setup is ignored, and the loop closes and waits as usual.
                    mConSocket = VmsApplication.getInstance().mSvrSocket.accept();
                    mOutputStream = mConSocket.getOutputStream();
                    mInputStream = new DataInputStream(mConSocket.getInputStream());

                    handleNonce();
                } catch (Exception e) {

                }

                closeSocket();

                // Five one-second waits between connections, each checking for a cancel and
                // reporting a pending reconnect.
                for (int i = 0; i < 5; i++) {
                    if (mCancelled) {
                        return;
                    }
                    if (mShouldReconnect) {
                        mShouldReconnect = false;
                        sendServiceStateMsg(SERVICE_STATE_START_RECONNECTING);
                        pause(1000);
                    }
                    else{
                        pause(1000);
                    }
                }

            }
        }

        /**
         * Returns the 41-byte buffer or null. With the app invalid, mac stays empty, so its length
         * 0 fails the check against 41 - 8 - 16 = 17 and null is returned; a MAC of any other
         * length fails the same way.
         */
        byte[] generateResponse(byte[] nonce) {
            byte[] pc = new byte[OUTPUT_LEN];
            String mac = "";
            if (mAppValid) {
                mac = getWifiMacAddress();
                if (mac == null || mac.isEmpty()) {
                    Log.e(TAG, "MAC is null");
                    return null;
                }

                Log.d(TAG, "MAC is " + mac);
            }

            try {
                byte[] bmac = mac.getBytes("US-ASCII");
                if (bmac.length != (pc.length - mOutputPre.length - nonce.length)) {
                    return null;
                }

                System.arraycopy(mOutputPre, 0, pc, 0, mOutputPre.length);
                System.arraycopy(nonce, 0, pc, mOutputPre.length, nonce.length);
                // mac.length() serves as the copy length, which for US-ASCII equals bmac.length.
                System.arraycopy(bmac, 0, pc, mOutputPre.length + nonce.length, mac.length());
                return pc;
            } catch (Exception e) {
                Log.e(TAG, "Authen 2 " + e.toString());
                Global.addLogToFile("Authen 2 " + e.toString());
            }

            return null;
        }

        /**
         * Reads exactly 16 bytes, then writes the 16-byte MD5 digest of the response buffer and
         * reports CONNECTED; a null buffer reports FAILED_TO_PROCESS_INPUT, and a read or write
         * failure reports CONNECTION_BROKEN.
         */
        public void handleNonce() {

            if (mCancelled || mConSocket == null || mInputStream == null || mOutputStream == null) {
                return;
            }

            try {
                byte[] nonce = new byte[INPUT_LEN];
                mInputStream.readFully(nonce);
                byte[] pc = generateResponse(nonce);
                if (pc != null) {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte[] out = md.digest(pc);
                    mOutputStream.write(out);
                    mOutputStream.flush();
                    Log.d(TAG, "handleNonce success");
                    sendServiceStateMsg(SERVICE_STATE_CONNECTED);
                } else {
                    Log.e(TAG, "Error on generateResponse");
                    Global.addLogToFile("Failed to process input");
                    sendServiceStateMsg(SERVICE_STATE_FAILED_TO_PROCESS_INPUT);
                }
            } catch (Exception e) {
                Log.e(TAG, "readFully or write " + e.toString());
                Global.addLogToFile("readFully or write " + e.toString());
                sendServiceStateMsg(SERVICE_STATE_CONNECTION_BROKEN);
            }
        }

        /**
         * Closes quietly and keeps the references, so closing the same objects again in cancel
         * does no harm.
         */
        void closeSocket() {
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (Exception e) {

                }
            }

            if (mOutputStream != null) {
                try {
                    mOutputStream.close();
                } catch (Exception e) {

                }
            }

            if (mConSocket != null) {
                try {
                    mConSocket.close();
                } catch (Exception e1) {

                }
            }
        }

        /**
         * Sets the loop flag and closes the current connection; the run loop sees the flag at its
         * next check.
         */
        public void cancel() {
            Log.d(TAG, "AuthenticationThread cancelled");

            if (mCancelled) {
                return;
            }
            mCancelled = true;

            closeSocket();
        }
    }
}
