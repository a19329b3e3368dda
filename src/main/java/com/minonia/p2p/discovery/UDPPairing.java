/*
 * Runs peer discovery over UDP port 2934 on one background thread per instance. broadcast() keeps
 * sending an identity, serialized to JSON, to the given address with its last octet set to 255.
 * discover() listens on the port, joins the group when it is a multicast address, and passes each
 * received identity whose key matches the caller's to a callback. Both methods share the thread
 * field and the stop flag, so only one of them runs at a time. A second start is ignored until
 * stop() has joined and cleared the thread.
 */
package com.minonia.p2p.discovery;

import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.helpers.JSONHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPPairing {

    private final ILogging logging;
    private static final int MULTI_CAST_PORT = 2934;
    // The group that discovery listens on; the "p2p.discovery.group" setting points it elsewhere,
    // e.g. at this machine (127.0.0.1), where no group is joined.
    private static final String DISCOVERY_GROUP = System.getProperty("p2p.discovery.group", "239.255.255.250");
    /**
     * Receive buffer of 5120 bytes; a longer datagram is truncated on receive.
     */
    private static final int BUFFER_SIZE = 5 * 1024;
    /**
     * Volatile because stop() writes it on the caller's thread while the worker thread polls it in
     * its loop.
     */
    private volatile boolean stop = false;
    private Thread thread;

    public interface DiscoveryCallback {
        void discovered(Identity identity);
    }

    public UDPPairing(ILogging logging) {
        this.logging = logging;
    }

    public UDPPairing() {
        this(null);
    }

    void logInfo(String message) {

        if (logging != null) {
            logging.logInfo(UDPPairing.class.getSimpleName() + " " + message);
        }
    }

    void logError(String message, Exception exception) {
        if (logging != null) {

            logging.logError(UDPPairing.class.getSimpleName() + " " + message, exception);
        }
    }

    /**
     * Sets the flag, then blocks until the worker finishes its current sleep or receive timeout
     * and exits; the thread is cleared only after join returns, which is what lets broadcast or
     * discover start again.
     */
    public void stop() {
        stop = true;
        if (thread != null) {
            try {
                thread.join();
                thread = null;
            } catch (InterruptedException e) {
            }
        }
    }

    public void broadcast(final InetSocketAddress address, final Identity identity, final int timeout) {

        logInfo("broadcast");

        // A worker from either broadcast or discover already exists, so this call only logs.
        if (thread == null) {
            // Reset here because a previous stop() left the flag true.
            stop = false;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MulticastSocket socket = null;
                    try {
                        JSONHelper helper = new JSONHelper();
                        JSONObject object = helper.asJson(identity);
                        String json = object.toString();
                        logInfo("packet is " + json);
                        byte[] buffer = json.getBytes();
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                        socket = new MulticastSocket();
                        packet.setAddress(getMultiCastAddress(address));
                        packet.setPort(MULTI_CAST_PORT);
                        socket.setBroadcast(true);
                        socket.setSoTimeout(timeout);

                        // Sends the same packet every 250 ms until stop() is called; any exception
                        // ends the thread after logging, and the thread field stays set until
                        // stop().
                        while (!stop) {
                            logInfo("Sending packet");
                            socket.send(packet);
                            Thread.sleep(250);
                        }

                        safeClose(socket);

                    } catch (Exception e) {
                        logError("broadcast failed", e);
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } else {
            logInfo("thread is not null, ignore");
        }
    }

    public void discover(final Identity identity, String eventServiceLocator, final int timeout, final DiscoveryCallback callback) {

        logInfo("discover");

        if (thread == null) {

            stop = false;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    byte[] buffer = new byte[BUFFER_SIZE];
                    MulticastSocket socket = null;
                    try {
                        socket = new MulticastSocket(MULTI_CAST_PORT);
                        InetSocketAddress socketAddress = new InetSocketAddress(getMultiCastAddress(new InetSocketAddress(DISCOVERY_GROUP, MULTI_CAST_PORT)), MULTI_CAST_PORT);
                        InetAddress group = socketAddress.getAddress();
                        if (group.isMulticastAddress()) {
                            socket.joinGroup(group);
                        }
                        // Bounds each receive; a timeout is an IOException, logged by the inner
                        // catch, after which the loop rechecks stop. A timeout of 0 blocks until a
                        // packet arrives, so stop() waits that long.
                        socket.setSoTimeout(timeout);
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                        while (!stop) {
                            try {
                                socket.receive(packet);
                                parsePacket(packet, identity, callback);
                            } catch (IOException e) {
                                logError("discovery failed", e);
                            }
                        }

                        try {
                            if (group.isMulticastAddress()) {
                                socket.leaveGroup(group);
                            }
                        } catch (Exception e) {
                            logError("discovery failed", e);
                        } finally {
                            safeClose(socket);
                        }

                    } catch (IOException e) {
                        logError("discovery failed", e);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Decodes the packet's whole buffer in the platform charset, parses it as JSON, builds an
     * Identity through JSONHelper, and calls the callback only when its key equals the expected
     * identity's key; a packet that fails to parse is logged and dropped.
     */
    void parsePacket(DatagramPacket packet, Identity identity, DiscoveryCallback callback) {

        String json = new String(packet.getData(), 0, packet.getData().length);
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONHelper helper = new JSONHelper();
            Identity discoveredIdentity = helper.identityFromJson(jsonObject);
            if (discoveredIdentity.getKey().compareTo(identity.getKey()) == 0) {
                callback.discovered(discoveredIdentity);
            }
        } catch (P2PJsonException e) {
            logError("parsePacket failed", e);
        } catch (JSONException e) {
            logError("parsePacket failed", e);
        }

    }

    /**
     * Keeps the first three bytes of an IPv4 address and sets the fourth to 255; an address of any
     * other length gives null.
     */
    InetAddress getMultiCastAddress(InetSocketAddress address) throws UnknownHostException {
        byte[] ipAddress = address.getAddress().getAddress();
        if (ipAddress == null) {
            return null;
        }
        if (ipAddress.length != 4) {
            return null;
        }
        ipAddress[3] = (byte) 255;
        return InetAddress.getByAddress(ipAddress);
    }

    /**
     * Closes the socket if one was opened, logging rather than throwing, so it can be called on a
     * socket that was only partly set up.
     */
    void safeClose(MulticastSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {

                logError("safeClose failed", e);
            }
        }
    }


}
