/*
 * Wire record for one bridge message; the codec accepts only a protocolVersion equal to VERSION
 * (2).
 */
package com.caltevik.herochat.network;

import java.util.Map;

public record BridgeEnvelopeV1(
    int protocolVersion,
    String messageId,
    BridgeEventType eventType,
    long timestamp,
    String bridgeId,
    BridgeOrigin origin,
    String sourceServer,
    String targetServer,
    String channelId,
    String accountUuid,
    String profileUuid,
    String displayName,
    Map<String, String> payload
) {

    public static final int VERSION = 2;

    /**
     * A null payload becomes empty; otherwise Map.copyOf takes an unmodifiable copy, which rejects
     * null keys or values.
     */
    public BridgeEnvelopeV1 {
        payload = payload == null ? Map.of() : Map.copyOf(payload);
    }
}
