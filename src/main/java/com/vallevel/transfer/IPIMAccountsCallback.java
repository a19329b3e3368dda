package com.vallevel.transfer;

import java.util.List;

/**
 * Receives the accounts listed by getAccounts, or the error.
 */
public interface IPIMAccountsCallback {

    void onEnd(List<IPIMContainer> containers);

    void onError(Exception exception);
}
