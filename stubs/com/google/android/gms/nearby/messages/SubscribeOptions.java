// Stand-in for Google Play services Nearby Messages (a service): the strategy and callback of a subscription.
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {

    private final Strategy strategy;
    private final SubscribeCallback callback;

    SubscribeOptions(Strategy strategy, SubscribeCallback callback) {
        this.strategy = strategy;
        this.callback = callback;
    }

    public static class Builder {
        private Strategy strategy;
        private SubscribeCallback callback;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setCallback(SubscribeCallback callback) {
            this.callback = callback;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(strategy, callback);
        }
    }
}
