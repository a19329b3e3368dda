package com.bridato.syncdrive.android.model.application;

/**
 * Receives an error message that is to be shown to the user.
 */
public interface ErrorListener {

    void onError(String message);
}
