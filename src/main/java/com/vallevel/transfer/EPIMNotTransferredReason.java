package com.vallevel.transfer;

/**
 * Why a field could not be transferred.
 */
public enum EPIMNotTransferredReason {
    UNKNOW_FIELD,
    UNKNOWN_ATTRIBUTE,
    NOT_SUPPORTED,
    BAD_ENCODING,
    UNKNOWN_REASON
}
