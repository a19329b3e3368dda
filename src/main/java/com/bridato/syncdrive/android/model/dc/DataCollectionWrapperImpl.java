/*
 * Holds the shared local, remote and local MDI data collections for the injected singleton, each
 * created once when the object is constructed. The setters replace the held references, and the
 * MDI collection has no setter.
 */
package com.bridato.syncdrive.android.model.dc;

import com.minonia.dc.DataCollectionWrapper;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.mdi.MdiDataCollection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DataCollectionWrapperImpl implements DataCollectionWrapper {

    /**
     * Package-private, so code in the same package can reach these fields without going through
     * the accessors.
     */
    DataCollection local = new DataCollection();
    DataCollection remote = new DataCollection();
    MdiDataCollection localMdi = new MdiDataCollection();

    @Inject
    public DataCollectionWrapperImpl() {
    }

    @Override
    public synchronized DataCollection getLocalCollection() {
        return local;
    }

    @Override
    public void setLocalCollection(DataCollection localCollection) {
        this.local = localCollection;
    }

    @Override
    public DataCollection getRemoteCollection() {
        return remote;
    }

    @Override
    public void setRemoteCollection(DataCollection remoteCollection) {
        this.remote = remoteCollection;
    }

    @Override
    public MdiDataCollection getLocalMdiCollection() {
        return localMdi;
    }
}
