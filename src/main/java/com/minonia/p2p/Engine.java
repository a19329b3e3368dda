/*
 * Holds the state shared by the engine subclasses: configuration, session token, optional
 * encryption, last-activity time and a version Compatibility record. The constructor validates its
 * arguments and then builds the Compatibility object along with a callback that hands it to
 * request handlers. Most accessors are synchronized on the instance, so the token, key, versions
 * and activity time can be set and read from different threads.
 */
package com.minonia.p2p;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.utilities.Compatibility;
import com.minonia.p2p.utilities.Version;

/**
 * Base class providing common methods.
 */
abstract class Engine extends HttpEngine{
    IConfiguration configuration;
    private String token;
    Encryption encryption;
    long lastActivity;
    private Compatibility compatibility;
    protected BaseHandler.ICompatibilityCallback compatibilityCallback;

    /**
     * The logging argument is passed to the superclass before it is null-checked here. Checks run
     * in a fixed order: configuration, then its API version, then logging, and the first failure
     * throws IllegalArgumentException.
     */
    Engine(IConfiguration configuration, ILogging logging) {
        super(0, logging);
        if (configuration == null) {
            throw new IllegalArgumentException("configuration cannot be null");
        } else if (configuration.getApiVersion() == null) {
            throw new IllegalArgumentException("configuration.ApiVersion cannot be null");
        } else if (logging == null) {
            throw new IllegalArgumentException("logging cannot be null");
        } else {
            this.configuration = configuration;
            createCompatibility();
        }
    }

    public ILogging getLogging() {
        return logging;
    }

    public IConfiguration getConfiguration() {
        return configuration;
    }

    public synchronized void setLocalVersion(Version version) {
        compatibility.setLocalVersion(version);
    }

    public synchronized void setRemoteVersion(Version version) {
        compatibility.setRemoteVersion(version);
    }

    public synchronized void setRemoteVersionAndOs(Version version, String remoteOs) {
        compatibility.setRemoteVersion(version);
        compatibility.setOs(remoteOs);
    }

    public synchronized Version getLocalVersion() {
        return compatibility.getLocalVersion();
    }

    public synchronized Version getRemoteVersion() {
        return compatibility.getRemoteVersion();
    }

    public synchronized void setComparisonDepth(int depth) {
        compatibility.setComparisonDepth(depth);
    }

    public synchronized int getComparisonDepth() {
        return compatibility.getComparisonDepth();
    }

    void createCompatibility() {
        this.compatibility = new Compatibility(new Version(0, 0, 0, 0), new Version(0, 0, 0, 0));
        // The callback reads Engine.this.compatibility each time it is asked, so a handler always
        // gets the object currently held in the field.
        this.compatibilityCallback = new BaseHandler.ICompatibilityCallback() {
            @Override
            public Compatibility getCompatibility() {
                return Engine.this.compatibility;
            }
        };
    }

    /**
     * A null key sets encryption to null, after which isEncrypted returns false. Any other value
     * builds a new Encryption from the base64 string and replaces the previous one.
     */
    public synchronized void setEncryptionKey(String keyBase64) {
        if (keyBase64 != null) {
            encryption = new Encryption(keyBase64);
        } else {
            encryption = null;
        }
    }

    public Encryption getEncryption() {
        return encryption;
    }

    public synchronized boolean isEncrypted(){
        return encryption!=null;
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }

    public synchronized String getToken() {
        return token;
    }

    /**
     * The time is taken from System.currentTimeMillis(). getLastActivity returns 0 until the first
     * call, because a long field defaults to zero.
     */
    protected synchronized void syncLastActivity() {
        lastActivity = System.currentTimeMillis();
    }

    public synchronized long getLastActivity() {
        return lastActivity;
    }

    public Compatibility getCompatibility() {
        return compatibility;
    }
}
