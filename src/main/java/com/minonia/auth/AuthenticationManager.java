package com.minonia.auth;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the access token of the signed-in session and the tokens the server rejected. A rejected
 * token is never handed out again.
 */
@Singleton
public class AuthenticationManager {

    private final Set<String> mExpiredTokens = new HashSet<String>();
    private String mAccessToken;

    @Inject
    public AuthenticationManager() {
    }

    /**
     * The current token, or null when there is none or it was marked expired.
     */
    public synchronized String getAccessToken() {
        return mAccessToken == null || mExpiredTokens.contains(mAccessToken) ? null : mAccessToken;
    }

    /**
     * The token of the session that the app's sign-in gave (NabManager reads it at each login).
     */
    public synchronized void setAccessToken(String token) {
        mAccessToken = token;
    }

    public synchronized void addExpiredAccessToken(String token) {
        if (token != null) {
            mExpiredTokens.add(token);
        }
    }

    /**
     * A token that is still valid; without one the caller must sign in again.
     */
    public synchronized String refreshAccessToken() throws AuthModelException {
        String token = getAccessToken();
        if (token == null) {
            throw new AuthModelException("No valid access token, sign in again");
        }
        return token;
    }
}
