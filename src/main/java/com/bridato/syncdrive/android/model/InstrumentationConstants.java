package com.bridato.syncdrive.android.model;

/**
 * Instrumentation constants that Constants passes on to its implementers. The screens name their
 * instrumentation screens and events themselves, so none are shared here.
 */
public interface InstrumentationConstants {
}
