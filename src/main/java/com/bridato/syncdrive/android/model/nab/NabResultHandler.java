package com.bridato.syncdrive.android.model.nab;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;

import java.util.Map;

/**
 * Receives the end of an address-book (NAB) call: its action and values, or the failure.
 */
public interface NabResultHandler {

    void onNabCallSuccess(NabActions action, Map<String, Object> result);

    void onNabCallFail(NabException nabException);
}
