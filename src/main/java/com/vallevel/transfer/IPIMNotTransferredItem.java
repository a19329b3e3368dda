package com.vallevel.transfer;

/**
 * An item that could not be transferred.
 */
public interface IPIMNotTransferredItem {

    String getId();

    String getDisplayName();
}
