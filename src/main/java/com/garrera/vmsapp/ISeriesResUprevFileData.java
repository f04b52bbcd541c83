/*
 * Holds a fixed update-type parameter set for one device series, and mUprevFileParams starts as
 * the very same object, so changes made through it also change mPatch until setmUprevFileParams
 * replaces the reference.
 */
package com.garrera.vmsapp;

public class ISeriesResUprevFileData {
    public final NewUprevFileParams mPatch = new NewUprevFileParams(BaseResUprevFileData.UPREV_TYPE_UPDATE,
            "vms_uprev_iseries", "NDR201507301259", "8", "202202021231", "wifiwd1.3", "SM1000,SM1500");

    public NewUprevFileParams mUprevFileParams = mPatch;

    public NewUprevFileParams getmPatch() {
        return mPatch;
    }

    public NewUprevFileParams getmUprevFileParams() {
        return mUprevFileParams;
    }

    public void setmUprevFileParams(NewUprevFileParams uprevFileParams) {
        this.mUprevFileParams = uprevFileParams;
    }

    @Override
    public String toString() {
        // Returns Object's default class-and-hash form, not the parameters.
        return super.toString();
    }
}
