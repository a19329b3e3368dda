// Stand-in for Google Play services Nearby Messages (a service): told when a publication expires.
package com.google.android.gms.nearby.messages;

public class PublishCallback {

    public void onExpired() {
    }
}
