package com.minonia.mct.android.ui.launcher;

/**
 * Told by ClientInventoryDataSet when the target's view of the source inventory changes.
 */
public interface ClientInventoryCallback {

    /** Rows of the inventory data set were added or changed. */
    void onClientInventoryUpdated();

    /** The selection of a partial transfer needs more space than the target has. */
    void onItemsSizeExceededDuringPartialTransfer(String size);

    /** The source finished scanning its content. */
    void onInventoryScanCompleted();
}
