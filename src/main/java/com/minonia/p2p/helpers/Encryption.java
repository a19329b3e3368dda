/*
 * Builds cipher input streams that encrypt or decrypt data read from another stream using the
 * stored key. The static whichCipher switch, shared by all instances, picks the Java or OpenSSL
 * stream class at each call. Any other value gives a Java stream in unencrypted mode. The
 * four-argument overloads delegate with a packet size of 0.
 */
package com.minonia.p2p.helpers;

import android.text.TextUtils;

import com.minonia.p2p.common.ILogging;

import java.io.InputStream;

public class Encryption {

    /** Encryption algorithm for the Java Security Service provider. */
    static final String DEFAULT_KEY_ALGORITHM = "AES";
    static final String DEFAULT_CIPHER_ALGORITHM = DEFAULT_KEY_ALGORITHM + "/ECB/PKCS5Padding";

    /**
     * Mode codes handed to the stream classes. The values 102 and 103 below are settings for
     * whichCipher, not modes.
     */
    public static final int UNENCRYPTED_MODE = 0;
    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;
    public static final int USE_JAVA_CIPHER = 102;  // Supplied by Java..
    public static final int USE_OSSL_CIPHER = 103;  // Supplied by OpenSSL

    /**
     * Public and static, so a change applies to every later encrypt or decrypt call on any
     * instance. Streams already created keep their class.
     */
    public static int whichCipher = USE_JAVA_CIPHER;

    private String encryptionKey;

    public Encryption(String encryptionKey)
    {
        // TextUtils.isEmpty treats both null and "" as empty, and both are stored as null. Other
        // keys are trimmed, so a key made only of spaces becomes an empty string rather than null.
        this.encryptionKey = TextUtils.isEmpty(encryptionKey) ? null : encryptionKey.trim();
    }

    public InputStream encrypt(InputStream input,
                               int packetSize,
                               long contentLength,
                               ILogging logging,
                               SNCRCipherInputStreamMgr.Callback callback) {

        if(whichCipher == USE_JAVA_CIPHER) {
            return new SNCRCipherInputStreamJava(input, ENCRYPT_MODE, encryptionKey,
                                                 packetSize, contentLength, logging, callback);
        }
        if(whichCipher == USE_OSSL_CIPHER) {
            return new SNCRCipherInputStreamOSSL(input, ENCRYPT_MODE, encryptionKey,
                                                 packetSize, contentLength, logging, callback);
        }
        // Fallback when whichCipher matches neither constant: the data passes through a Java
        // stream in UNENCRYPTED_MODE.
        return new SNCRCipherInputStreamJava(input, UNENCRYPTED_MODE, encryptionKey,
                                             packetSize, contentLength, logging, callback);
    }

    public InputStream decrypt(InputStream input,
                               int packetSize,
                               long contentLength,
                               ILogging logging,
                               SNCRCipherInputStreamMgr.Callback callback) {

        if(whichCipher == USE_JAVA_CIPHER) {
            return new SNCRCipherInputStreamJava(input, DECRYPT_MODE, encryptionKey,
                                                 packetSize, contentLength, logging, callback);
        }
        if(whichCipher == USE_OSSL_CIPHER) {
            return new SNCRCipherInputStreamOSSL(input, DECRYPT_MODE, encryptionKey,
                                                 packetSize, contentLength, logging, callback);
        }
        return new SNCRCipherInputStreamJava(input, UNENCRYPTED_MODE, encryptionKey,
                                             packetSize, contentLength, logging, callback);
    }

    public InputStream encrypt(InputStream input,
                               long contentLength,
                               ILogging logging,
                               SNCRCipherInputStreamMgr.Callback callback) {

        return encrypt(input, 0,
                       contentLength, logging, callback);
    }

    public InputStream decrypt(InputStream input,
                               long contentLength,
                               ILogging logging,
                               SNCRCipherInputStreamMgr.Callback callback) {

        return decrypt(input, 0,
                       contentLength, logging, callback);
    }
}
