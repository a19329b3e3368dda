package com.bridato.syncdrive.android.model;

/**
 * Names of the instrumentation events and screens shared by the model and the screens.
 */
public interface InstrumentationConstants {
}
