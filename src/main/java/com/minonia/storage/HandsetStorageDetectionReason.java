package com.minonia.storage;

/**
 * Why a caller asks for the handset storage details: only to read files, or to write them too.
 * Writing needs a writable secondary storage, so HandsetStorageHandler checks that for
 * READ_WRITE_ACCESS when the read-only secondary storage check is enabled.
 */
public enum HandsetStorageDetectionReason {
    READ_ONLY_ACCESS,
    READ_WRITE_ACCESS
}
