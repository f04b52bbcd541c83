/*
 * A mutable value object describing one uprev package: a type code, filename, software version,
 * level, new and old patch lists, and model. Fields are public and also have getters and setters,
 * so direct access and the accessors read and write the same state. The series data classes build
 * their presets from it.
 */
package com.garrera.vmsapp;

public class NewUprevFileParams {
    /**
     * Holds one of the BaseResUprevFileData codes 0 to 5; the series presets store
     * UPREV_TYPE_UPDATE.
     */
    public int mUprevType = 0;
    /**
     * The string fields may pack several entries into one value, as with semicolon-separated
     * filenames or a comma-separated model list.
     */
    public String mUprevFilename = "";
    public String mUprevSoftwareVersion = "";
    public String mUprevLevel = "";
    public String mUprevPatches = "";
    public String mOldPatches = "";
    public String mModel = "";

    /**
     * Arguments are stored as given with no checks, so a null argument replaces the empty-string
     * default.
     */
    public NewUprevFileParams(int uprevType,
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

    public int getmUprevType() {
        return mUprevType;
    }

    public void setmUprevType(int mUprevType) {
        this.mUprevType = mUprevType;
    }

    public String getmUprevFilename() {
        return mUprevFilename;
    }

    public void setmUprevFilename(String mUprevFilename) {
        this.mUprevFilename = mUprevFilename;
    }

    public String getmUprevSoftwareVersion() {
        return mUprevSoftwareVersion;
    }

    public void setmUprevSoftwareVersion(String mUprevSoftwareVersion) {
        this.mUprevSoftwareVersion = mUprevSoftwareVersion;
    }

    public String getmUprevLevel() {
        return mUprevLevel;
    }

    public void setmUprevLevel(String mUprevLevel) {
        this.mUprevLevel = mUprevLevel;
    }

    public String getmUprevPatches() {
        return mUprevPatches;
    }

    public void setmUprevPatches(String mUprevPatches) {
        this.mUprevPatches = mUprevPatches;
    }

    public String getmOldPatches() {
        return mOldPatches;
    }

    public void setmOldPatches(String mOldPatches) {
        this.mOldPatches = mOldPatches;
    }

    public String getmModel() {
        return mModel;
    }

    public void setmModel(String mModel) {
        this.mModel = mModel;
    }
}
