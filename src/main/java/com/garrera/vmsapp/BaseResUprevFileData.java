/*
 * Bundles a NewUprevFileParams with a type string, and defines the int uprev type codes 0 to 5
 * that the series classes store in NewUprevFileParams.mUprevType.
 */
package com.garrera.vmsapp;

public class BaseResUprevFileData {
    /**
     * The codes run 0 to 5 with no gaps, and UPREV_TYPE_UPDATE is the value the I-series and
     * M-series presets use.
     */
    public static final int UPREV_TYPE_NONE = 0;
    public static final int UPREV_TYPE_UPREV = 1;
    public static final int UPREV_TYPE_UNDO_UPREV = 2;
    public static final int UPREV_TYPE_PATCH = 3;
    public static final int UPREV_TYPE_UNDO_PATCH= 4;
    public static final int UPREV_TYPE_UPDATE = 5;
    private NewUprevFileParams newUprevFileParams;
    /**
     * Kept as a String, unlike the int codes above, and is not checked against them.
     */
    private String uprevType;

    /**
     * Leaves both fields null until the setters run.
     */
    BaseResUprevFileData(){}

    BaseResUprevFileData(NewUprevFileParams newUprevFileParams,
                         String uprevType) {
        this.newUprevFileParams = newUprevFileParams;
        this.uprevType = uprevType;
    }

    public NewUprevFileParams getNewUprevFileParams() {
        return newUprevFileParams;
    }

    public void setNewUprevFileParams(NewUprevFileParams newUprevFileParams) {
        this.newUprevFileParams = newUprevFileParams;
    }

    public String getUprevType() {
        return uprevType;
    }

    public void setUprevType(String uprevType) {
        this.uprevType = uprevType;
    }

    @Override
    public String toString() {
        return "BaseResUprevFileData{" +
                "newUprevFileParams=" + newUprevFileParams +
                ", UprevType='" + uprevType + '\'' +
                '}';
    }
}
