package com.bridato.syncdrive.android.model.configuration;

/**
 * Life cycle state of the application, kept by ApiConfigManager.
 */
public enum ApplicationState {
    STARTING,
    RUNNING,
    CRASHED,
    EXITING
}
