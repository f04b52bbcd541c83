/*
 * Holds a fixed update-type parameter set for another device series, whose filename and version
 * each hold two semicolon-separated entries. mUprevFileParams starts as the same object as mPatch
 * until it is reassigned.
 */
package com.garrera.vmsapp;

public class MSeriesResUprevFileData {
    public final NewUprevFileParams mPatch = new NewUprevFileParams(BaseResUprevFileData.UPREV_TYPE_UPDATE,
            "vms_uprev_mseries_delta;vms_uprev_mseries_complete",
            "V2.202202151308;V2.202202151252", "0", "", "", "ISI-1600");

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
        // Returns Object's default class-and-hash form.
        return super.toString();
    }
}
