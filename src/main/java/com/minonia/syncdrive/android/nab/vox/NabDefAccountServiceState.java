package com.minonia.syncdrive.android.nab.vox;

/**
 * Holds the account file path and the restart flag of the account service.
 */
public class NabDefAccountServiceState {
    /**
     * Used to store the file path of the account.
     */
    protected String mAccountFilePath = null;

    /**
     * Whether the service is to be restarted.
     */
    protected boolean mToBeRestarted = false;

    /**
     * Starts with no path and no restart pending.
     */
    public NabDefAccountServiceState() {
        setValues(null, false);
    }

    public void setValues(String aAccountFilePath, boolean aToBeRestarted) {
        mAccountFilePath = aAccountFilePath;
        mToBeRestarted = aToBeRestarted;
    }

    /**
     * @return the mAccountFilePath
     */
    public String getAccountFilePath() {
        return mAccountFilePath;
    }

    /**
     * @return whether the service is to be restarted
     */
    public boolean getToBeRestarted() {
        return mToBeRestarted;
    }

}
