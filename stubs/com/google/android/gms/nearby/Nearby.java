// Stand-in for Google Play services Nearby (a service, not served by any registry): only the members this app calls.
package com.google.android.gms.nearby;

import android.app.Activity;

import com.google.android.gms.nearby.messages.MessagesClient;

public final class Nearby {

    private static final MessagesClient CLIENT = new MessagesClient();

    private Nearby() {
    }

    /** The one messages client of this process. */
    public static MessagesClient getMessagesClient(Activity activity) {
        return CLIENT;
    }
}
