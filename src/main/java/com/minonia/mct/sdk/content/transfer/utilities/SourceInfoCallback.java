/*
 * Exchanges source information with the peer. The library calls getTargetSourceInfo to get the
 * wrapper's own SourceInfo and getTargetEVersion to get a version string. On success, the peer's
 * SourceInfo is stored in the wrapper's sourceInfo field. Unauthorized and error replies are only
 * logged.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IGetSourceInfoCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.events.SourceInfo;

class SourceInfoCallback implements IGetSourceInfoCallback {

    final ServiceWrapperStub outer;

    SourceInfoCallback( final ServiceWrapperStub outer ) {
        this.outer = outer;
    }

    @Override
    public SourceInfo getTargetSourceInfo() {
        Logging.logDebug("mobileContentTransfer_Service", "getSourceInfoJSONString : getTargetSourceInfo()");
        final SourceInfo mySourceInfo = outer.serviceWrapper.getMySourceInfo();
        Logging.logDebug("mobileContentTransfer_Service", "getSourceInfoJSONString : getTargetSourceInfo() returning");
        return mySourceInfo;
    }

    @Override
    public void success(final SourceInfo sourceInfo) {
        Logging.logDebug("mobileContentTransfer_Service", "getSourceInfoJSONString : success()");
        if (sourceInfo != null) {
            // A new SourceInfo is built from the reply rather than the reply being stored; a null
            // reply keeps the earlier value.
            outer.serviceWrapper.sourceInfo = new SourceInfo(sourceInfo);
            Logging.logDebug("mobileContentTransfer_Service", "getSourceInfoJSONString : assigned");
        }
    }

    @Override
    public void onUnauthorized() {
        Logging.logDebug("mobileContentTransfer_Service", "getSourceInfoJSONString : unauthorized()");
    }

    @Override
    public void error(final P2PException ex) {
        Logging.logDebug("mobileContentTransfer_Service", "getSourceInfoJSONString : error() : " + ex.toString());
    }

    @Override
    public String getTargetEVersion() {
        // The same version string is reported on every request.
        return "1";
    }
}
