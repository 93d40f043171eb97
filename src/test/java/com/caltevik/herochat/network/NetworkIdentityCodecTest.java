/*
 * Tests the conversion of a network identity and a presence operation to payload keys and back,
 * along with the Discord template map. Account UUID, profile UUID and display name travel in
 * envelope fields and the rest in identity keys, so decoding reads both. The with() helper edits
 * one key at a time to show exactly which values decoding rejects.
 */
package com.caltevik.herochat.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class NetworkIdentityCodecTest {
    static final UUID ACCOUNT = UUID.randomUUID(), PROFILE = UUID.randomUUID(), GENERATION = UUID.randomUUID();
    static final NetworkIdentity RED_FOX = new NetworkIdentity(ACCOUNT, "Carol", PROFILE, "Red Fox", "survival", GENERATION,
            NetworkIdentityScope.PROFILE, PresenceVisibility.VANISHED);

    /**
     * The account UUID is fixed, while the profile UUID varies per test because identity() reads
     * it from the envelope.
     */
    static BridgeEnvelopeV1 envelope(String profileUuid, Map<String, String> payload) {
        return new BridgeEnvelopeV1(2, UUID.randomUUID().toString(), BridgeEventType.PRESENCE_UPDATE, 1L, "b", BridgeOrigin.VELOCITY, "survival", null,
                null, ACCOUNT.toString(), profileUuid, "Red Fox", payload);
    }

    /**
     * A null value deletes the key: values().remove(null) removes one null entry, the one just
     * put.
     */
    static Map<String, String> with(Map<String, String> payload, String key, String value) {
        Map<String, String> changed = new HashMap<>(payload);
        changed.put(key, value);
        changed.values().remove(null);
        return changed;
    }

    @Test
    void identityRoundTripsThroughThePayload() {
        // Existing entries are kept and identity keys overwrite them, so "old" becomes "survival"
        // and "extra" survives.
        Map<String, String> payload = NetworkIdentityCodec.payload(Map.of("identityServer", "old", "extra", "kept"), RED_FOX, PresenceUpdate.REMOVE);
        assertEquals(Map.of("identityAccountName", "Carol", "identityProfileName", "Red Fox", "identityServer", "survival",
                "identityGeneration", GENERATION.toString(), "identityScope", "PROFILE", "identityVisibility", "VANISHED",
                "presenceOperation", "REMOVE", "extra", "kept"), payload);
        // The round trip works only when the envelope carries the matching profile UUID.
        assertEquals(RED_FOX, NetworkIdentityCodec.identity(envelope(PROFILE.toString(), payload)));
        // Reading the operation does not need a profile UUID.
        assertEquals(PresenceUpdate.REMOVE, NetworkIdentityCodec.operation(envelope(null, payload)));

        NetworkIdentity account = new NetworkIdentity(ACCOUNT, "Carol", null, null, "survival", null,
                NetworkIdentityScope.ACCOUNT, PresenceVisibility.PUBLIC);
        // A null base map is accepted. The result has five keys, two fewer than the seven identity
        // and operation keys of the profile case.
        Map<String, String> accountPayload = NetworkIdentityCodec.payload(null, account, PresenceUpdate.UPSERT);
        assertEquals(5, accountPayload.size());
        // Account scope ignores the envelope's profile UUID; a missing visibility reads as public.
        assertEquals(account, NetworkIdentityCodec.identity(envelope("bad", with(accountPayload, "identityVisibility", null))));
    }

    /** Callers catch RuntimeException: unknown names and bad UUIDs raise IllegalArgumentException, missing profile parts NPE. */
    @Test
    void identityAndOperationRejectMissingOrUnknownValues() {
        // Built from an empty base so that only codec keys are present.
        Map<String, String> valid = NetworkIdentityCodec.payload(Map.of(), RED_FOX, PresenceUpdate.UPSERT);
        // Each variant breaks one key: a missing or unknown scope, a blank account name, a missing
        // server, a bad or missing generation, a missing profile name, or an unknown visibility.
        for (Map<String, String> bad : List.of(with(valid, "identityScope", null), with(valid, "identityScope", "WORLD"),
                with(valid, "identityAccountName", " "), with(valid, "identityServer", null), with(valid, "identityGeneration", "x"),
                with(valid, "identityGeneration", null), with(valid, "identityProfileName", null), with(valid, "identityVisibility", "HIDDEN"))) {
            assertThrows(RuntimeException.class, () -> NetworkIdentityCodec.identity(envelope(PROFILE.toString(), bad)), bad.toString());
        }
        // Profile scope needs a parseable profile UUID in the envelope. An unparseable one raises
        // IllegalArgumentException, and a null one NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> NetworkIdentityCodec.identity(envelope("bad", valid)));
        assertThrows(NullPointerException.class, () -> NetworkIdentityCodec.identity(envelope(null, valid)));
        // An absent and an unknown operation both raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> NetworkIdentityCodec.operation(envelope(null, with(valid, "presenceOperation", null))));
        assertThrows(IllegalArgumentException.class, () -> NetworkIdentityCodec.operation(envelope(null, with(valid, "presenceOperation", "MERGE"))));
    }

    @Test
    void discordTemplatesRoundTripAndFallBackPerKey() {
        DiscordPresenceTemplates custom = new DiscordPresenceTemplates("J {identity}", "Q", "T", "{profile}!", "{account}!");
        // Templates convert to a key map and back without change.
        assertEquals(custom, NetworkIdentityCodec.discordTemplates(NetworkIdentityCodec.discordTemplates(custom)));
        DiscordPresenceTemplates defaults = DiscordPresenceTemplates.defaults();
        // Keys missing from the map fall back one by one to the defaults.
        assertEquals(new DiscordPresenceTemplates("J {identity}", defaults.quitFormat(), defaults.transferFormat(),
                defaults.profileIdentityFormat(), defaults.accountIdentityFormat()),
                NetworkIdentityCodec.discordTemplates(Map.of("discordJoinFormat", "J {identity}")));
        // Converting templates to a map needs every format to be non-null.
        assertThrows(NullPointerException.class, () -> NetworkIdentityCodec.discordTemplates(new DiscordPresenceTemplates(null, "q", "t", "p", "a")));
    }
}
