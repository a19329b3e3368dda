package com.minonia.dc;

import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.mdi.MdiDataCollection;

/**
 * Holds the data collections of one transfer session: the local device's, the remote device's,
 * and the local MDI collection. The app binds it to
 * com.bridato.syncdrive.android.model.dc.DataCollectionWrapperImpl.
 */
public interface DataCollectionWrapper {

    DataCollection getLocalCollection();

    void setLocalCollection(DataCollection localCollection);

    DataCollection getRemoteCollection();

    void setRemoteCollection(DataCollection remoteCollection);

    MdiDataCollection getLocalMdiCollection();
}
