/*
 * Translates bridge join, quit and transfer envelopes into what each means for one named server,
 * then builds a Discord gameplay envelope from that result. eventFor matches join and quit against
 * the identity's server and splits a transfer into a join for the destination and a quit for the
 * origin. discordEvent builds on eventFor and derives a name-based id, so the same source message,
 * server and direction always produce the same envelope id.
 */
package com.caltevik.herochat.network;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/** Derives per-server presence transitions from bridge events. */
public final class ServerPresence {
    private ServerPresence() {}

    public static BridgeEventType eventFor(String server, BridgeEnvelopeV1 envelope) {
        // A null or blank server name means no transition is reported.
        if (server == null || server.isBlank()) return null;
        var payload = envelope.payload();
        return switch (envelope.eventType()) {
            // Compared case-insensitively; a missing identityServer key gives false from
            // equalsIgnoreCase and so null.
            case PLAYER_JOIN, PLAYER_QUIT ->
                    server.equalsIgnoreCase(payload.get("identityServer"))
                            ? envelope.eventType()
                            : null;
            case PLAYER_TRANSFER -> {
                String from = payload.get("fromServer");
                String to = payload.get("toServer");
                // A transfer with either end missing, or between names differing only in case, is
                // no transition.
                if (from == null || to == null || from.equalsIgnoreCase(to)) yield null;
                // For a transfer from "lobby" to "survival", server "survival" gets PLAYER_JOIN,
                // "lobby" gets PLAYER_QUIT, and any other server gets null.
                yield server.equalsIgnoreCase(to)
                        ? BridgeEventType.PLAYER_JOIN
                        : server.equalsIgnoreCase(from) ? BridgeEventType.PLAYER_QUIT : null;
            }
            default -> null;
        };
    }

    /**
     * Drops the profile fields and generation, replaces the server, forces ACCOUNT scope and keeps
     * the visibility.
     */
    public static NetworkIdentity accountIdentity(String server, NetworkIdentity identity) {
        return new NetworkIdentity(
                identity.accountUuid(),
                identity.accountName(),
                null,
                null,
                server,
                null,
                NetworkIdentityScope.ACCOUNT,
                identity.visibility());
    }

    public static BridgeEnvelopeV1 discordEvent(
            String server, BridgeEnvelopeV1 source, NetworkIdentity identity) {
        BridgeEventType directional = eventFor(server, source);
        // Vanished identities return null even when a transition exists.
        if (directional == null || identity.visibility() != PresenceVisibility.PUBLIC) return null;
        String eventKey = directional == BridgeEventType.PLAYER_JOIN ? "join" : "quit";
        // nameUUIDFromBytes gives a deterministic name-based UUID, so re-processing the same
        // source for the same server and direction repeats the id.
        String id =
                UUID.nameUUIDFromBytes(
                                (source.messageId() + ":" + server + ":" + eventKey)
                                        .getBytes(StandardCharsets.UTF_8))
                        .toString();
        // The event_key combines server and direction, e.g. "presence.survival.join".
        return new BridgeEnvelopeV1(
                BridgeEnvelopeV1.VERSION,
                id,
                BridgeEventType.GAMEPLAY_EVENT,
                source.timestamp(),
                source.bridgeId(),
                BridgeOrigin.VELOCITY,
                server,
                null,
                null,
                identity.accountUuid().toString(),
                identity.accountUuid().toString(),
                identity.accountName(),
                Map.of(
                        "event_key",
                        "presence." + server + '.' + eventKey,
                        "accountName",
                        identity.accountName(),
                        "server",
                        server));
    }
}
