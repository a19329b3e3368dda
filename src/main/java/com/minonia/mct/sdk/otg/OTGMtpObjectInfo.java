/*
 * Pairs an Android MtpObjectInfo with a path string and, optionally, a type label and a count.
 * Package code builds instances through the constructors; outside code can read every field but
 * can change only the count.
 */
package com.minonia.mct.sdk.otg;

import android.mtp.MtpObjectInfo;

public class OTGMtpObjectInfo
{
    //              INSTANCE VARIABLES
    private MtpObjectInfo mtpObjectInfo;
    private String mtpObjectPath;
    private String type;
    private int count;


    //              CONSTRUCTORS
    OTGMtpObjectInfo()
    {
        setMtpObjectInfo(null);
        setMtpObjectPath(null);
    }

    OTGMtpObjectInfo(final MtpObjectInfo objectInfo, final String path)
    {
        setMtpObjectInfo(objectInfo);
        setMtpObjectPath(path);
    }

    OTGMtpObjectInfo(final MtpObjectInfo objectInfo, final String path, final String fileType, int fileCount)
    {
        setMtpObjectInfo(objectInfo);
        setMtpObjectPath(path);
        setType(fileType);
        setCount(fileCount);
    }

    public MtpObjectInfo getMtpObjectInfo() {
        return mtpObjectInfo;
    }

    private void setMtpObjectInfo(MtpObjectInfo mtpObjectInfo) {
        this.mtpObjectInfo = mtpObjectInfo;
    }

    public String getMtpObjectPath() {
        return mtpObjectPath;
    }

    private void setMtpObjectPath(String mtpObjectPath) {
        this.mtpObjectPath = mtpObjectPath;
    }

    public String getType() {
        return type;
    }
    private void setType(String type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    /**
     * The only public setter, so the count may change after construction while the other fields
     * stay as they were built.
     */
    public void setCount(int count) {
        this.count = count;
    }
}
