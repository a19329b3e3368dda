package com.minonia.p2p.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Discovery on loopback: one side broadcasts its identity, the other finds the peer with the same
 * key. UDPPairing fixes its port (2934), so the test cannot pick another one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UDPPairingTest {

    @Test
    public void discoverFindsTheBroadcastingPeerWithTheSameKey() throws Exception {
        UDPPairing listener = new UDPPairing();
        UDPPairing stranger = new UDPPairing();
        UDPPairing source = new UDPPairing();
        final AtomicReference<Identity> found = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            listener.discover(new Identity("pairing-key", "target", "Target"), null, 200, new UDPPairing.DiscoveryCallback() {
                @Override
                public void discovered(Identity identity) {
                    found.compareAndSet(null, identity);
                    latch.countDown();
                }
            });
            // A peer with another key is not reported.
            stranger.broadcast(new InetSocketAddress("127.0.0.1", 0), new Identity("other-key", "x", "Stranger", "127.0.0.1", 1), 200);
            source.broadcast(new InetSocketAddress("127.0.0.1", 0), new Identity("pairing-key", "source", "Source", "127.0.0.1", 4242), 200);

            assertTrue("no peer discovered", latch.await(10, TimeUnit.SECONDS));
            Identity peer = found.get();
            assertEquals("Source", peer.getDisplayName());
            assertEquals("127.0.0.1", peer.getAddress());
            assertEquals(4242, peer.getPort());
        } finally {
            source.stop();
            stranger.stop();
            listener.stop();
        }
    }
}
