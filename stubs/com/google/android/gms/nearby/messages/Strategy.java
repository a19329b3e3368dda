// Stand-in for Google Play services Nearby Messages (a service): discovery mode and time to live.
package com.google.android.gms.nearby.messages;

public class Strategy {

    private final int discoveryMode;
    private final int ttlSeconds;

    Strategy(int discoveryMode, int ttlSeconds) {
        this.discoveryMode = discoveryMode;
        this.ttlSeconds = ttlSeconds;
    }

    public int getTtlSeconds() {
        return ttlSeconds;
    }

    public static class Builder {
        private int discoveryMode = 3;
        private int ttlSeconds = 300;

        public Builder setDiscoveryMode(int discoveryMode) {
            this.discoveryMode = discoveryMode;
            return this;
        }

        public Builder setTtlSeconds(int ttlSeconds) {
            this.ttlSeconds = ttlSeconds;
            return this;
        }

        public Strategy build() {
            return new Strategy(discoveryMode, ttlSeconds);
        }
    }
}
