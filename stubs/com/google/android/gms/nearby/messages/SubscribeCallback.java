// Stand-in for Google Play services Nearby Messages (a service): told when a subscription expires.
package com.google.android.gms.nearby.messages;

public class SubscribeCallback {

    public void onExpired() {
    }
}
