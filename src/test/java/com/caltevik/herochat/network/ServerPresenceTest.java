/*
 * Tests how a bridge presence event looks from one backend server. eventFor maps join, quit and
 * transfer envelopes to a join or quit of that server, or to null. discordEvent turns that into a
 * gameplay-event envelope, and returns null when the server is not involved or the identity is
 * vanished.
 */
package com.caltevik.herochat.network;

import static com.caltevik.herochat.network.BridgeEventType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ServerPresenceTest {
    static final NetworkIdentity CAROL = new NetworkIdentity(UUID.randomUUID(), "Carol", UUID.randomUUID(), "Red Fox",
            "lobby", UUID.randomUUID(), NetworkIdentityScope.PROFILE, PresenceVisibility.PUBLIC);
    /**
     * Its mixed-case "Lobby" shows that server names compare without regard to case.
     */
    static final BridgeEnvelopeV1 TRANSFER = event(PLAYER_TRANSFER, Map.of("fromServer", "survival", "toServer", "Lobby"));

    static BridgeEnvelopeV1 event(BridgeEventType type, Map<String, String> payload) {
        // Timestamp 5 lets the test check that the derived event keeps it.
        return new BridgeEnvelopeV1(2, UUID.randomUUID().toString(), type, 5L, "b", BridgeOrigin.VELOCITY, "proxy", null, null, null, null, null, payload);
    }

    @Test
    void eventForGivesTheTransitionOfTheServer() {
        // "Lobby" matches an identityServer of "lobby".
        assertEquals(PLAYER_JOIN, ServerPresence.eventFor("Lobby", event(PLAYER_JOIN, Map.of("identityServer", "lobby"))));
        assertEquals(PLAYER_QUIT, ServerPresence.eventFor("lobby", event(PLAYER_QUIT, Map.of("identityServer", "lobby"))));
        // A transfer is a join for its destination and a quit for its source. Any other, blank or
        // null server gets null.
        assertEquals(PLAYER_JOIN, ServerPresence.eventFor("lobby", TRANSFER));
        assertEquals(PLAYER_QUIT, ServerPresence.eventFor("survival", TRANSFER));
        assertNull(ServerPresence.eventFor("creative", TRANSFER));
        assertNull(ServerPresence.eventFor(" ", TRANSFER));
        assertNull(ServerPresence.eventFor(null, TRANSFER));
        // No event results from a join elsewhere, a quit without identityServer, a non-presence
        // type, a transfer between two spellings of one server, or a transfer without a
        // destination.
        for (BridgeEnvelopeV1 none : new BridgeEnvelopeV1[] {event(PLAYER_JOIN, Map.of("identityServer", "survival")),
                event(PLAYER_QUIT, Map.of()), event(PRESENCE_UPDATE, Map.of("identityServer", "lobby")),
                event(PLAYER_TRANSFER, Map.of("fromServer", "lobby", "toServer", "LOBBY")), event(PLAYER_TRANSFER, Map.of("fromServer", "lobby"))}) {
            assertNull(ServerPresence.eventFor("lobby", none), none.toString());
        }
    }

    @Test
    void discordEventIsAStableGameplayEventOfPublicIdentities() throws Exception {
        BridgeEnvelopeV1 join = ServerPresence.discordEvent("lobby", TRANSFER, CAROL);
        // The derived envelope must pass codec validation.
        new BridgeEnvelopeCodec().validate(join);
        // Arrays.asList allows the null target server, which List.of would reject. profileUuid
        // carries the account UUID, and displayName the account name.
        assertEquals(java.util.Arrays.asList(GAMEPLAY_EVENT, BridgeOrigin.VELOCITY, "lobby", null, 5L, CAROL.accountUuid().toString(), "Carol"),
                java.util.Arrays.asList(join.eventType(), join.origin(), join.sourceServer(), join.targetServer(), join.timestamp(),
                        join.profileUuid(), join.displayName()));
        assertEquals(Map.of("event_key", "presence.lobby.join", "accountName", "Carol", "server", "lobby"), join.payload());
        // Rebuilding gives an equal envelope, so the message id is not random, yet join and quit
        // for the same transfer still get different ids.
        assertEquals(join, ServerPresence.discordEvent("lobby", TRANSFER, CAROL));
        BridgeEnvelopeV1 quit = ServerPresence.discordEvent("survival", TRANSFER, CAROL);
        assertEquals("presence.survival.quit", quit.payload().get("event_key"));
        assertNotEquals(join.messageId(), quit.messageId());
        // Null both for an uninvolved server and for a vanished identity.
        assertNull(ServerPresence.discordEvent("creative", TRANSFER, CAROL));
        assertNull(ServerPresence.discordEvent("lobby", TRANSFER, new NetworkIdentity(CAROL.accountUuid(), "Carol", null, null,
                "lobby", null, NetworkIdentityScope.ACCOUNT, PresenceVisibility.VANISHED)));
    }
}
