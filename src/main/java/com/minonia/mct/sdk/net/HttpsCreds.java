/*
 * Holds a keystore name and credential for HTTPS use and returns empty values in place of nulls.
 * It also exposes two build-config strings and the fixed PKCS12 keystore type.
 */
package com.minonia.mct.sdk.net;

import com.minonia.mct.sdk.BuildConfig;

public class HttpsCreds {
    private static final String USE_KEYSTORE_TYPE = "PKCS12";
    private String mKeystoreName, mCredential;
    public HttpsCreds(String keystoreName, String credential)
    {
        mKeystoreName = keystoreName;
        mCredential = credential;
    }

    public String getKeyStoreName() {
        return mKeystoreName == null ? "" : mKeystoreName;
    }
    public char[] getCredential(){
        // A null credential yields an empty char array rather than null.
        return (mCredential == null ? "" : mCredential).toCharArray();
    }
    public String getObfName() {
        return BuildConfig.mct_keystore_name;
    }
    public String getObfCred() {
        return BuildConfig.mct_keystore_cred;
    }
    public String getKeyStoreType()
    {
        String type = USE_KEYSTORE_TYPE;
        return type;
    }
}
