/*
 * Holds a fixed patch-type parameter set in the inner class UprevFileParams, which has the same
 * fields as NewUprevFileParams but only defines codes 0 to 4, with no update code.
 * mUprevFileParams starts as the same object as mPatch.
 */
package com.garrera.vmsapp;

public class ResUprevFileData {
    /*
     * Uprev type: 0 = no uprev; 1 = uprev; 2 = undo uprev; 3 = patch; 4 = undo patch
     */
    class UprevFileParams {
        /**
         * The codes match BaseResUprevFileData's first five values, so the two sets can be
         * compared directly.
         */
        public static final int UPREV_TYPE_NONE = 0;
        public static final int UPREV_TYPE_UPREV = 1;
        public static final int UPREV_TYPE_UNDO_UPREV = 2;
        public static final int UPREV_TYPE_PATCH = 3;
        public static final int UPREV_TYPE_UNDO_PATCH= 4;
        public int mUprevType = 0;
        public String mUprevFilename = "";
        public String mUprevSoftwareVersion = "";
        public String mUprevLevel = "";
        public String mUprevPatches = "";
        public String mOldPatches = "";
        public String mModel = "";

        /**
         * UprevFileParams is a non-static inner class, so each instance needs an enclosing
         * ResUprevFileData, as the field initializer below provides.
         */
        public UprevFileParams(int uprevType,
                               String uprevFilename,
                               String uprevSoftwareVersion,
                               String uprevLevel,
                               String uprevPatches,
                               String oldPatches,
                               String model) {
            this.mUprevType = uprevType;
            this.mUprevFilename = uprevFilename;
            this.mUprevSoftwareVersion = uprevSoftwareVersion;
            this.mUprevLevel = uprevLevel;
            this.mUprevPatches = uprevPatches;
            this.mOldPatches = oldPatches;
            this.mModel = model;
        }

    }
    public final UprevFileParams mPatch = new UprevFileParams(UprevFileParams.UPREV_TYPE_PATCH,
            "vms_uprev",
            "NDR201507301259",
            "8",
            "201803281413",
            "wifiwd1.3",
            "SM1000, SM1500");

    /**
     * Reassigning this field leaves mPatch untouched, but mutating the object it points to also
     * changes mPatch.
     */
    public UprevFileParams mUprevFileParams = mPatch;

}
