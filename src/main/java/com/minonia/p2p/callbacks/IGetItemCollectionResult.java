package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;

import java.io.InputStream;

/**
 * The server side's answer to an inventory request. The collection is null while the inventory is
 * still being built; meanwhile the partial collection and the progress tell how far it got.
 */
public interface IGetItemCollectionResult {

    ItemCollection getCollection();

    ItemCollection getPartialCollection();

    InputStream getStream();

    Progress getProgress();

    int getProgressPercentage();
}
