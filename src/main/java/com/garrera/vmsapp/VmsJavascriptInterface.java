/*
 * Exposes methods to JavaScript in a WebView page. The page stores and reads filename, file
 * content and upload result strings in fields. It requests native actions by posting VmsMessage
 * codes to the Handler given at construction, with any string argument in a Bundle. JavaScript
 * calls arrive on a WebView background thread, so the UI work happens wherever that Handler's
 * looper runs. Getters give the page "" instead of null.
 */
package com.garrera.vmsapp;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class VmsJavascriptInterface {

    private Handler mHandler;
    private static final String TAG = "VmsJavascriptInterface";
    /**
     * Written by the page through setters, and possibly by native code since the fields are
     * package-visible; read back by the getters.
     */
    String mFilename;
    String mFileContent;
    String mUploadFileResult;

    VmsJavascriptInterface(Handler handler) {
        mHandler = handler;
    }

    @JavascriptInterface
    public void setFilename(String filename) {
        mFilename = filename;
    }

    @JavascriptInterface
    public void setFileContent(String fileContent) {
        mFileContent = fileContent;
    }
    @JavascriptInterface
    public String getFileContent() {
        // Converts null to "" so the page never receives a null value.
        if (mFileContent == null) {
            return "";
        }
        return mFileContent;
    }

    @JavascriptInterface
    public void setUploadFileResult(String result) {
        Log.d(TAG, "setUploadFileResult = " + result);
        mUploadFileResult = result;
    }

    @JavascriptInterface
    public String getUploadFileResult() {
        Log.d(TAG, "getUploadFileResult = " + mUploadFileResult);
        if (mUploadFileResult == null) {
            return "";
        }
        return mUploadFileResult;
    }
    @JavascriptInterface
    public int androidVersion() { return Build.VERSION.SDK_INT;}

    @JavascriptInterface
    public void openFileChooser(){
        Log.d(TAG, "openFileChoose");
        Message msgToUi = new Message();
        msgToUi.what = VmsMessage.MSG_CHOOSE_FILE;
        mHandler.sendMessage(msgToUi);
    }

    @JavascriptInterface
    public void openFileChooserAndReadFile(){
        Log.d(TAG, "openFileChoose and read file");
        Message msgToUi = new Message();
        msgToUi.what = VmsMessage.MSG_CHOOSE_AND_READ_FILE;
        mHandler.sendMessage(msgToUi);
    }

    @JavascriptInterface
    public void uploadFile(){
        Log.d(TAG, "uploadFileCall");
        Message msgToUi = new Message();
        msgToUi.what = VmsMessage.MSG_UPLOAD_FILE;
        mHandler.sendMessage(msgToUi);
    }

    @JavascriptInterface
    public void chooseAndUploadFile(String accessId) {
        Log.d(TAG, "chooseAndUploadFile");
        Message msgToUi = new Message();
        msgToUi.what = VmsMessage.MSG_CHOOSE_AND_UPLOAD_FILE;
        Bundle data = new Bundle();
        data.putString("AccessId", accessId);
        msgToUi.setData(data);
        mHandler.sendMessage(msgToUi);
        mUploadFileResult = null;
    }

    @JavascriptInterface
    public String getFilename(){
        // Both null and empty return "".
        if (mFilename == null || mFilename.isEmpty()) {
            return "";
        }
        return mFilename;
    }
    @JavascriptInterface
    public String getAppInfo() {
        Context context = VmsApplication.getInstance();
        int screenTimeoutSeconds;
        String info = context.getString(R.string.app_name) + " " + context.getString(R.string.ver_name) + "\r\n";

        try {
            screenTimeoutSeconds = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT) / 1000;
            info += context.getString(R.string.screen_timeout) + " " + screenTimeoutSeconds + "seconds\r\n";
        }
        catch (Exception e) {
        }

        return info;
    }

    @JavascriptInterface
    public void launchApp(String appName){
        Log.d(TAG, "launchApp");
        Message msgToUi = new Message();
        msgToUi.what = VmsMessage.MSG_LAUNCH_APP;
        Bundle data = new Bundle();
        data.putString("AppName", appName);
        msgToUi.setData(data);
        mHandler.sendMessage(msgToUi);
    }

    @JavascriptInterface
    public void showHTML(String html) {
        // Null or empty HTML is ignored and nothing is posted.
        if (html == null || html.isEmpty()) {
            return ;
        }
        Log.d(TAG, "html " + html);
        Message msgToUi = new Message();
        msgToUi.what = VmsMessage.MSG_HANDLE_HTML_RESPONSE;
        Bundle data = new Bundle();
        data.putString("HtmlResponse", html);
        msgToUi.setData(data);
        mHandler.sendMessage(msgToUi);
    }

}
