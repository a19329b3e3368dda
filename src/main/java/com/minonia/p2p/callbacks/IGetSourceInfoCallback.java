/*
 * Receives SourceInfo on success, and returns a target version string and a target SourceInfo when
 * asked.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.events.SourceInfo;

public interface IGetSourceInfoCallback extends IClientRequestCallback {
	void success(SourceInfo sourceInfo);
	String getTargetEVersion();
	SourceInfo getTargetSourceInfo();
}
