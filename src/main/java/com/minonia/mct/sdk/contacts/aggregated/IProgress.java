package com.minonia.mct.sdk.contacts.aggregated;

import com.vallevel.transfer.ITransferListener;

/**
 * Progress of an aggregated contacts extraction or insertion: start, progress (data transferred,
 * items transferred, items in all) and end, as the vCard handler reports them.
 */
public interface IProgress extends ITransferListener {
}
