/*
 * Converts network identities, presence operations and Discord presence templates to and from the
 * flat string maps carried in bridge envelope payloads. payload() writes identity fields into a
 * copy of an existing map. identity() and operation() read those fields back from an envelope, and
 * required() rejects mandatory keys that are missing or blank. The two discordTemplates overloads
 * round-trip a template set, and reading falls back to the defaults one field at a time.
 */
package com.caltevik.herochat.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Network identity codec for bridge envelope payloads. */
public final class NetworkIdentityCodec {
    private NetworkIdentityCodec() {}

    /**
     * These strings are the payload keys shared by the writing and reading methods;
     * ServerPresence.eventFor reads the literal "identityServer", so changing SERVER_ID would
     * desynchronise it.
     */
    public static final String ACCOUNT_NAME = "identityAccountName";
    public static final String PROFILE_NAME = "identityProfileName";
    public static final String SERVER_ID = "identityServer";
    public static final String GENERATION = "identityGeneration";
    public static final String SCOPE = "identityScope";
    public static final String VISIBILITY = "identityVisibility";
    public static final String OPERATION = "presenceOperation";
    public static final String DISCORD_MESSAGE = "discordMessage";
    public static final String MENTIONED_ACCOUNTS = "mentionedAccounts";
    public static final String DISCORD_JOIN_FORMAT = "discordJoinFormat";
    public static final String DISCORD_QUIT_FORMAT = "discordQuitFormat";
    public static final String DISCORD_TRANSFER_FORMAT = "discordTransferFormat";
    public static final String DISCORD_PROFILE_IDENTITY_FORMAT = "discordProfileIdentityFormat";
    public static final String DISCORD_ACCOUNT_IDENTITY_FORMAT = "discordAccountIdentityFormat";

    public static Map<String, String> payload(
            Map<String, String> source, NetworkIdentity identity, PresenceUpdate operation) {
        // Copies the source so the caller's map is never mutated, treats a null source as empty,
        // and lets the identity keys written below overwrite any same-named source entries.
        Map<String, String> result = new HashMap<>(source == null ? Map.of() : source);
        result.put(ACCOUNT_NAME, identity.accountName());
        result.put(SERVER_ID, identity.serverId());
        result.put(SCOPE, identity.scope().name());
        result.put(VISIBILITY, identity.visibility().name());
        result.put(OPERATION, operation.name());
        // Null optional fields are left out rather than stored, because Map.copyOf rejects null
        // values; identity() then reads the absent key back as null.
        if (identity.profileName() != null) result.put(PROFILE_NAME, identity.profileName());
        if (identity.generation() != null) result.put(GENERATION, identity.generation().toString());
        return Map.copyOf(result);
    }

    public static NetworkIdentity identity(BridgeEnvelopeV1 envelope) {
        var payload = envelope.payload();
        // Scope is parsed first because it decides whether the envelope's profile UUID is parsed
        // at all; an unknown scope name makes valueOf throw IllegalArgumentException.
        NetworkIdentityScope scope = NetworkIdentityScope.valueOf(required(payload, SCOPE));
        // For ACCOUNT scope the profile UUID is null whatever the envelope holds, generation is
        // parsed only when its key is present, and a missing visibility defaults to PUBLIC.
        return new NetworkIdentity(
                UUID.fromString(envelope.accountUuid()),
                required(payload, ACCOUNT_NAME),
                scope == NetworkIdentityScope.PROFILE ? UUID.fromString(envelope.profileUuid()) : null,
                payload.get(PROFILE_NAME),
                required(payload, SERVER_ID),
                payload.containsKey(GENERATION) ? UUID.fromString(payload.get(GENERATION)) : null,
                scope,
                PresenceVisibility.valueOf(
                        payload.getOrDefault(VISIBILITY, PresenceVisibility.PUBLIC.name())));
    }

    public static PresenceUpdate operation(BridgeEnvelopeV1 envelope) {
        // Throws IllegalArgumentException when the operation key is missing, blank or not a
        // PresenceUpdate constant name.
        return PresenceUpdate.valueOf(required(envelope.payload(), OPERATION));
    }

    public static Map<String, String> discordTemplates(DiscordPresenceTemplates templates) {
        // Map.of rejects null values, so every template field must be non-null here.
        return Map.of(
                DISCORD_JOIN_FORMAT, templates.joinFormat(),
                DISCORD_QUIT_FORMAT, templates.quitFormat(),
                DISCORD_TRANSFER_FORMAT, templates.transferFormat(),
                DISCORD_PROFILE_IDENTITY_FORMAT, templates.profileIdentityFormat(),
                DISCORD_ACCOUNT_IDENTITY_FORMAT, templates.accountIdentityFormat());
    }

    public static DiscordPresenceTemplates discordTemplates(Map<String, String> payload) {
        // Each missing key falls back on its own, so a payload holding only discordJoinFormat
        // yields a custom join format and defaults for the other four.
        DiscordPresenceTemplates defaults = DiscordPresenceTemplates.defaults();
        return new DiscordPresenceTemplates(
                payload.getOrDefault(DISCORD_JOIN_FORMAT, defaults.joinFormat()),
                payload.getOrDefault(DISCORD_QUIT_FORMAT, defaults.quitFormat()),
                payload.getOrDefault(DISCORD_TRANSFER_FORMAT, defaults.transferFormat()),
                payload.getOrDefault(
                        DISCORD_PROFILE_IDENTITY_FORMAT, defaults.profileIdentityFormat()),
                payload.getOrDefault(
                        DISCORD_ACCOUNT_IDENTITY_FORMAT, defaults.accountIdentityFormat()));
    }

    private static String required(Map<String, String> payload, String key) {
        String value = payload.get(key);
        // Whitespace-only values count as missing; the exception message names the key, e.g.
        // "Missing identityScope".
        if (value == null || value.isBlank())
            throw new IllegalArgumentException("Missing " + key);
        return value;
    }
}
