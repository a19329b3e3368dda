package com.minonia.mct.sdk.content.extraction.messages;

/**
 * Pairs the id a message has in this device's provider with the id it has on the other side.
 */
public class MessageState {

    private final String clientId;
    private final String serverId;

    public MessageState(String clientId, String serverId) {
        this.clientId = clientId;
        this.serverId = serverId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getServerId() {
        return serverId;
    }
}
