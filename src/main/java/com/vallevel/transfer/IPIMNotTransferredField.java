package com.vallevel.transfer;

/**
 * A field of an item that was not transferred, and why.
 */
public interface IPIMNotTransferredField {

    EPIMFieldType getType();

    EPIMNotTransferredReason getReason();
}
