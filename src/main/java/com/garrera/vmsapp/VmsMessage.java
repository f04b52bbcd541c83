package com.garrera.vmsapp;

/**
 * Codes and bundle keys shared between the service, the web bridge and the UI handler.
 */
public class VmsMessage {
    /**
     * 2xx codes report service, uprev and diagnostic state; the KEY_ constants below name their
     * bundle entries.
     */
    static final public int MSG_UPDATE_SVCSTATE         = 201;
    static final public int MSG_UPDATE_UPREVSTATE       = 202;
    static final public int MSG_UPDATE_DIAGSTATE        = 203;

    /**
     * 3xx codes are requests posted by VmsJavascriptInterface; the values must stay distinct.
     */
    static final public int MSG_CHOOSE_FILE             = 301;          // Choose File
    static final public int MSG_UPLOAD_FILE             = 302;          // Upload File
    static final public int MSG_CHOOSE_AND_UPLOAD_FILE  = 303;          // Choose and Upload File
    static final public int MSG_LAUNCH_APP              = 304;          // Launch third party app
    static final public int MSG_HANDLE_HTML_RESPONSE    = 305;          // Handle web service html response.
    static final public int MSG_CHOOSE_AND_READ_FILE    = 306;          // Choose and read file

    public final static String KEY_APPSVC_STATE     = "svcState";
    public final static String KEY_UPREV_STATE      = "uprevState";
    public final static String KEY_DIAG_STATE       = "diagState";

}
